/*
 * Serves the promotion-package pages: a searchable list, creation of a draft head, head and body
 * editing, body-row deletion, adding goods chosen in the shop selector, Excel import and export, a
 * barcode PDF, and product-detail pages for PC and phone that list the promotions a part belongs
 * to. Each handler builds its page from framework UI components and sends data work to local
 * services, mainly PdmServices.TAppTranSP and StockServices. State that crosses requests lives in
 * per-user MemoryBuffer entries keyed by page name. saveData, deleteBody, contentDeleteBody,
 * appendBody and printBarcode read the document number from the buffer of the modify page, and
 * selectProduct reads the price type that modify and saveData store there.
 */
package com.sytenix.pdm.forms;

import static java.lang.String.format;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.log.KnowallException;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.Barcode128Template;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.phone.Block106;
import cn.cerc.ui.phone.Block115;
import cn.cerc.ui.phone.Block116;
import cn.cerc.ui.phone.Block601;
import cn.cerc.ui.phone.Block602;
import cn.cerc.ui.phone.Block901;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISection;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUl;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UICheckBox;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.corp.EanbleSalesPromotion;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFieldset;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.other.UIInputText;
import site.diteng.common.my.forms.ui.other.UISwiper;
import site.diteng.common.my.forms.ui.page.JspPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;

/**
 * Registers the form under module TOrd in the basic-settings menu group and requires the
 * sell.base.manage permission for every entry point. Prototype scope means the Spring container
 * hands out a fresh instance on each lookup, so instance state such as the injected list is not
 * shared between callers. The class also implements ShoppingForm, which is why appendBody is
 * written as a callback taking a ShoppingHandle rather than as a page.
 */
@Webform(module = "TOrd", name = "促销包设置", group = MenuGroupEnum.基本设置)
@Permission("sell.base.manage")
@Component
@Scope("prototype")
public class TFrmTranSP extends CustomForm implements ShoppingForm {
    /**
     * Used in one place, productDetail_phone, to record a failed product lookup together with the
     * request data the service received.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmTranSP.class);
    /**
     * Supplies the company's industry code in productDetail. That code decides which parameters
     * the "add to document" link sends and whether the "all discounted goods" link is shown.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * List page. It builds a search form whose values persist in the user's buffer, runs
     * TAppTranSP.Search with the search row, and shows the results in a grid that links each
     * document to modify. Toolbar links lead to part maintenance, the part search, exports and
     * Excel import.
     */
    public IPage execute() {
        // 导向界面
        var jspPage = new UICustomPage(this);
        var footer = jspPage.getFooter();
        // 增加按钮
        var ps = new PassportRecord(this, "sell.base.manage");
        // The Add button appears only for users whose passport grants append on sell.base.manage.
        // It posts to appendHead, which creates a draft and redirects to its edit page.
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加"), "TFrmTranSP.appendHead");
        }
        // This buffer, keyed by user and "TFrmTranSP", is what the search form is bound to. It
        // also carries a one-time message under "msg", read at the end of this block. The
        // try-with-resources closes it when the page is built.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSP")) {
            var search = new VuiForm(jspPage.getContent());
            // The form posts back to this same handler. Binding it to the buffer lets the criteria
            // survive between visits, and it starts from an empty DataRow that the defaults below
            // fill in.
            search.buffer(buff).action("TFrmTranSP").dataRow(new DataRow()).strict(false);
            var style = search.defaultStyle();
            // On phones the optional date-range blocks start hidden. On PC they use the "show by
            // choice" mode and a separate template id, so phone and PC keep separate layout
            // configurations.
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            // 快速搜索
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(
                            style.getString(Lang.as("单据编号"), "TBNo_"), "MaxRecord_"));
            // The document-number filter starts at "SP*" and the row limit at 500. These values
            // are put into the row before loadConfig and readAll run.
            search.dataRow().setValue("TBNo_", "SP*");
            search.dataRow().setValue("MaxRecord_", 500);

            // 更多条件
            search.addBlock(style.getString(Lang.as("管理编号"), "ManageNo_").autofocus(true));
            // Promotion type codes are stored as strings "0", "1" and "2" for single-item
            // discount, buy M get N and combination offer. The empty key means no filter on type.
            search.addBlock(style.getString(Lang.as("促销类别"), "SPType_").toMap("", Lang.as("*.所有类别"))
                    .toMap("0", Lang.as("0.单项打折")).toMap("1", Lang.as("1.买M送N")).toMap("2", Lang.as("2.组合优惠"))
            );
            search.addBlock(
                    style.getDateRange(Lang.as("生效日期"), "BeginFrom_", "BeginTo_").placeholder("yyyy-MM-dd")
                            .pattern("\\d{4}-\\d{2}-\\d{2}")
            ).display(display);
            search.addBlock(style.getString(Lang.as("售价类别"), "PriceType_")
                    .toMap("", Lang.as("*.所有售价")).toMap("0", Lang.as("0.出厂价")).toMap("1", Lang.as("1.批发价"))
                    .toMap("2", Lang.as("2.零售价")));
            // Status filter keys: "" for every document, "-2" for valid documents, "0" for drafts,
            // "1" for active and "-1" for void. The default set just below is "-2".
            search.addBlock(style.getString(Lang.as("单据状态"), "Status_")
                    .toMap("", Lang.as("所有单据")).toMap("-2", Lang.as("有效单据"))
                    .toMap("0", Lang.as("草稿状态")).toMap("1", Lang.as("生效状态")).toMap("-1", Lang.as("作废状态"))
            );
            search.dataRow().setValue("Status_", "-2");
            search.addBlock(
                    style.getDateRange(Lang.as("失效日期"), "EndFrom_", "EndTo_").placeholder("yyyy-MM-dd")
                            .pattern("\\d{4}-\\d{2}-\\d{2}")
            ).display(display);
            // Saved form configuration is loaded first, then readAll fills the row from the
            // request using "submit" as the submit key. Only after both does the row go to the
            // Search service.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The whole search row is passed as the service input. Field codes such as TBNo_,
            // Status_ and BeginFrom_ are therefore the parameter names the Search service
            // receives.
            var svr = PdmServices.TAppTranSP.Search.callLocal(this, search.dataRow());
            // On failure the page shows the service message and returns early, without a grid,
            // toolbar links or the buffered message.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            // Renders the document number and is also given Status_, so the cell can show the
            // document state. Its URL builder below turns every number into a link to
            // TFrmTranSP.modify carrying that row's tbNo.
            var col1 = new TBNoField(grid, Lang.as("促销编号"), "TBNo_", "Status_");
            col1.setShortName("");
            col1.createUrl((dataRow, url) -> {
                url.setSite("TFrmTranSP.modify");
                url.putParam("tbNo", dataRow.getString("TBNo_"));
            });
            // The radio field labels stored codes by list position: 0 shows 单项打折, 1 shows 买M送N, 2
            // shows 组合优惠. The price-type column below follows the same order as its search
            // options.
            var col2 = new RadioField(grid, Lang.as("类别"), "SPType_", 6);
            col2.add(Lang.as("单项打折"), Lang.as("买M送N"), Lang.as("组合优惠"));
            var col3 = new RadioField(grid, Lang.as("售价"), "PriceType_", 4);
            col3.add(Lang.as("出厂价"), Lang.as("批发价"), Lang.as("零售价"));
            var col4 = new StringField(grid, Lang.as("促销说明"), "Subject_", 20);
            var col5 = new DateField(grid, Lang.as("生效时间"), "BeginDate_");
            var col6 = new DateField(grid, Lang.as("失效时间"), "EndDate_");

            var line1 = grid.getLine(1);
            new StringField(line1, "", "blank");// 空一格
            new StringField(line1, Lang.as("备注"), "Remark_");
            // Phones get an explicit four-row card layout per record and skip the remark handling.
            // On PC the default master line is kept and the remark row is adjusted instead.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            } else {
                // The hook acts only on lines whose field list mentions Remark_, so master lines
                // stay visible. A record with an empty remark hides its second row.
                grid.setBeforeOutput((line) -> {
                    if (line.getFields().toString().contains("Remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    }
                });
                // The remark cell spans all master columns except one, which the spacer takes. For
                // example, seven master fields give the remark a colspan of 6, so spacer plus
                // remark fill 7 columns.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }

            var toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, "TFrmTranSP");

            var section = new UISheetUrl(toolbar);
            section.addUrl().setSite("TFrmPartInfo").setName(Lang.as("商品资料维护"));
            section.addUrl().setSite("TFrmTranSP.searchPart").setName(Lang.as("促销商品查询"));

            // Export and import links appear only when the passport grants output. Both export
            // links carry the Search service id and its export key, so the export handler can
            // repeat the same query.
            if (ps.isOutput()) {
                var section3 = new UISheetExportUrl(toolbar);
                var url1 = section3.addUrl();
                url1.setName(Lang.as("导出所有促销包明细")).setSite("TFrmTranSP.exportDetail");
                url1.putParam("service", svr.id());
                url1.putParam("exportKey", svr.getExportKey());

                var url2 = section3.addUrl();
                url2.setName(Lang.as("导出所有促销包清单")).setSite("TFrmTranSP.exportList");
                url2.putParam("service", svr.id());
                url2.putParam("exportKey", svr.getExportKey());

                var section4 = new UISheetUrl(toolbar);
                var url3 = section4.addUrl();
                url3.setName(Lang.as("从Excel导入")).setSite("TFrmTranSP.importExcel");
            }

            // A message stored under "msg" is shown once and then blanked, so it does not come
            // back on the next visit.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under the list page's buffer name. Unlike exportList it also sets
     * TAppTranSP.Download as the download service; the service id and export key arrive from the
     * links built in execute.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).setDownloadService(PdmServices.TAppTranSP.Download).export("TFrmTranSP", "TFrmTranSP.exportDetail");
    }

    /**
     * Queues the list export with no download service set, unlike exportDetail, using the list
     * page's buffer name and this action name.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranSP", "TFrmTranSP.exportList");
    }

    /**
     * Searches body rows across promotion packages through TAppTranSP.searchPartDetail, with free
     * text, document number, date ranges, promotion type and price type. Results appear in a grid
     * with an Excel export link.
     */
    public IPage searchPart() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSP", Lang.as("促销包设置"));
        header.setPageTitle(Lang.as("促销商品查询"));

        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询促销包中的商品信息"));

        // This page keeps its own buffer, keyed by "TFrmTranSP.searchPart", so its criteria are
        // separate from the list page. exportPart later queues its export under that same name.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSP.searchPart")) {
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action("TFrmTranSP.searchPart").dataRow(new DataRow()).strict(false);
            var style = search.defaultStyle();
            var display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchPart_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchPart_search_pc");
            }
            // 商品搜索
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(
                            style.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true), "MaxRecord_"));
            search.dataRow().setValue("MaxRecord_", 500);
            // 更多条件
            search.addBlock(style.getString(Lang.as("单据编号"), "TBNo_"));
            // The document-number filter starts at "SP*", so only promotion numbers match unless
            // the user changes it.
            search.dataRow().setValue("TBNo_", "SP*");
            search.addBlock(style.getDateRange(Lang.as("生效日期"), "BeginFrom_", "BeginTo_").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
            search.addBlock(style.getDateRange(Lang.as("失效日期"), "EndFrom_", "EndTo_").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
            search.addBlock(style.getString(Lang.as("促销类别"), "SPType_")
                    .toMap("", Lang.as("*.所有类别")).toMap("0", Lang.as("0.单项打折"))
                    .toMap("1", Lang.as("1.买M送N")).toMap("2", Lang.as("2.组合优惠")));
            search.addBlock(style.getString(Lang.as("售价类别"), "PriceType_")
                    .toMap("", Lang.as("*.所有售价")).toMap("0", Lang.as("0.出厂价"))
                    .toMap("1", Lang.as("1.批发价")).toMap("2", Lang.as("2.零售价")));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The search row goes to searchPartDetail as it stands. On failure the message is
            // shown and no grid or export link is built.
            var svr = PdmServices.TAppTranSP.searchPartDetail.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            var it = new ItField(grid);
            // Links the document number together with the row's It_ sequence, so the link can
            // point at the row inside its document.
            var col1 = new TBLinkField(grid, Lang.as("单号"), "TBNo_", "It_");
            var col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");
            var col3 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            var col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            var col5 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
            var col6 = new DoubleField(grid, Lang.as("折数"), "Discount_", 4);
            var col7 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            var col8 = new BooleanField(grid, Lang.as("赠品"), "IsSpare_", 2);

            // Only phones get a stacked layout. PC uses the grid's default single line with every
            // column above.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col1, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }

            // The export link passes the searchPartDetail service id and export key, so exportPart
            // repeats exactly this query.
            var section = new UISheetExportUrl(toolbar);
            section.addUrl().setSite("TFrmTranSP.exportPart").setName(Lang.as("导出到Excel")).putParam("service", svr.id())
                    .putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            // Clears the message after showing it, as the list page does, so the text is shown on
            // one visit only.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues the part-search export under the searchPart buffer name, which must match the name
     * used when that page ran.
     */
    public IPage exportPart() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranSP.searchPart", "TFrmTranSP.exportPart");
    }

    /**
     * Edit page for one promotion package, built on CustomModifyDocument. The anonymous subclass
     * supplies hooks for scripts, head fields, body grid, footer, toolbar links, totals, print
     * links and buffer updates, and build.execute() calls them. The download, modify and
     * status-update services are set just before execute.
     */
    public IPage modify() throws WorkingException, DataValidateException {

        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSP", Lang.as("促销包设置"));

        var build = new CustomModifyDocument(this, jspPage) {
            /**
             * 初始化 js 或 css
             *
             * @param search
             */
            @Override
            public void initScript(UIFormHorizontal search) {
                // The page script receives the document status, so client code can tell drafts
                // from other states. It also receives the user's auto-save interval in seconds
                // from TranAutoSave.
                jspPage.addScriptFile("js/base/sp/TFrmTranSP_modify.js");
                var status = search.current().getInt("Status_"); // 获取单据状态
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            /**
             * 初始化单据头字段
             */
            @Override
            public void initHeadFields(UIFormHorizontal search) {
                // The number and start date are read-only here, because appendHead sets them when
                // it creates the draft. The end date stays editable but must match yyyy-MM-dd and
                // is required.
                new StringField(search, Lang.as("促销单号"), "TBNo_").setReadonly(true);
                new DateField(search, Lang.as("生效日期"), "BeginDate_").setReadonly(true);

                new DateField(search, Lang.as("失效日期"), "EndDate_")
                        .setDialog(DialogConfig.showDateDialog()) //
                        .setPlaceholder("yyyy-MM-dd") //
                        .setPattern("\\d{4}-\\d{2}-\\d{2}") // 正则表达式
                        .setRequired(true);

                new StringField(search, Lang.as("促销说明"), "Subject_") //
                        .setPlaceholder(Lang.as("促销说明不允许为空"));

                {
                    // Option keys match the search form: promotion type 0, 1, 2 and price type 0
                    // factory, 1 wholesale, 2 retail. Values outside these keys have no label.
                    var fdSPType = new OptionField(search, Lang.as("促销类别"), "SPType_");
                    fdSPType.put("0", Lang.as("0.单项打折")); // 【0 单项打折】【1 买M送N】【2 组合优惠】
                    fdSPType.put("1", Lang.as("1.买M送N"));
                    fdSPType.put("2", Lang.as("2.组合优惠"));

                    var fdPriceType = new OptionField(search, Lang.as("售价类别"), "PriceType_");
                    fdPriceType.put("0", Lang.as("0.出厂价"));
                    fdPriceType.put("1", Lang.as("1.批发价"));
                    fdPriceType.put("2", Lang.as("2.零售价"));
                }

                new StringField(search, Lang.as("管理编号"), "ManageNo_");
                new StringField(search, Lang.as("备注"), "Remark_");
                // Updater and creator are read-only. Each field pairs a user code column with the
                // column holding the display name.
                new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
            }

            /**
             * 初始化单据身字段
             *
             * @param grid
             */
            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                var it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setShortName("");
                var col12 = new StringField(grid, Lang.as("商品料号"), "PartCode_", 6);
                // Two fields are bound to PartCode_: col12 shows the raw code and col1 shows
                // description and spec. Only col1 appears in the phone layout, and col12 is passed
                // separately to the PC column manager.
                var col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                var col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                var col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
                col3.getEditor().setOnUpdate("onGridEdit()");
                col3.setReadonly(status != 0);
                var col4 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
                var col5 = new DoubleField(grid, Lang.as("折数"), "Discount_", 4);
                col5.getEditor().setOnUpdate("onGridEdit()");
                col5.setReadonly(status != 0);
                var col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
                col6.getEditor().setOnUpdate("onGridEdit()");
                col6.setReadonly(status != 0);
                var col7 = new BooleanField(grid, Lang.as("赠品"), "IsSpare_", 2);
                col7.getEditor().setOnUpdate("onGridEdit()");
                col7.setReadonly(status != 0);

                var opera = new OperaField(grid);
                opera.setName(Lang.as("查看"));

                // The delete column the base class supplies is added only for drafts, so rows of
                // active or void packages cannot be removed from this grid.
                if (status == 0) {
                    grid.addComponent(fdDelete);
                }

                // Remark toggle per row: the link calls displaySwitchID for the id of the record's
                // second table row. The third record, for example, gets
                // javascript:displaySwitchID('tr3_1').
                var opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setValue(Lang.as("备注"));
                opera2.setName(Lang.as("备注"));
                opera2.setShortName("");
                opera2.createUrl((dataRow, url) ->
                        url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", dataRow.dataSet().recNo()))
                );

                // 表二：专用于扩展字段
                new StringField(grid.getLine(1), "", "_blank");
                // The remark input follows the same draft-only rule as the body fields. The remark
                // cell spans the full master field count.
                new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2).setReadonly(status != 0);
                grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // On phones a draft's first row also carries the view and delete operations, while
                // non-drafts show only sequence and description. PC instead loads the saved column
                // layout under "TFrmTranSP.modify", passing col12 and whether the grid is
                // editable.
                if (getClient().isPhone()) {
                    if (status == 0) {
                        grid.addLine().addItem(it, col1, opera, fdDelete);
                    } else {
                        grid.addLine().addItem(it, col1);
                    }
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                } else {
                    // 备注为空的行，不显示
                    grid.setBeforeOutput((line3) -> line3.setVisible(!"".equals(line3.dataSet().getString("Remark_"))));
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col12);
                    var gcm = new GridColumnsManager(this, grid);
                    // The page name matches setCustomGrid's owner page, so column choices saved
                    // there apply to this grid. The boolean is the draft flag.
                    gcm.loadFromMongo("TFrmTranSP.modify", items, status == 0);
                }
                return opera;
            }

            /**
             * 初始化表单对应的按钮事件
             */
            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
                // Adding goods is allowed only on drafts and only with append permission. The
                // button opens selectProduct with the current document number in the query string.
                if (status == 0) {
                    var ps = new PassportRecord(this, "sell.base.manage");
                    if (ps.isAppend()) {
                        footer.addButton(Lang.as("增加"), "TFrmTranSP.selectProduct?tbNo=" + dataOut().head().getString("TBNo_"));
                    }
                }
            }

            // 首页工具条 header
            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("维护促销包"));
                // The help text tells users the price type may be changed only while the body is
                // empty.
                section1.addLine(Lang.as("售价类别近当单身为空时，才允许修改！"));
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                double totalNum = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    totalNum += dataOut.getDouble("Num_");
                }
                new StrongItem(section).setName(Lang.as("数量")).setValue(totalNum).setId("totalNum");
            }

            /**
             * 单头附加功能
             */
            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                // The table-customisation link is offered only for drafts viewed on a non-phone
                // client, matching the PC-only column manager in initBodyFields.
                UISheetUrl section = new UISheetUrl(toolbar);
                int status = dataOut.head().getInt("Status_");

                if (status == 0 && !jspPage.getForm().getClient().isPhone()) {
                    section.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranSP.setCustomGrid");
                }
            }

            // Left empty on purpose, as its comment says, so no template PDF entries are added to
            // the export section.
            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
                // none 代表不显示模版 PDF 功能
            }

            // Adds the barcode print link, which opens printBarcode for this document in a new
            // browser tab.
            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                // 打印模版接口
                UrlRecord url = section.addUrl();
                url.setName(Lang.as("促销条码"));
                url.setSite("TFrmTranSP.printBarcode");
                url.putParam("tbNo", tbNo);
                url.setTarget("_blank");
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");

                var shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) { // 允许編輯与刪除的狀態
                    shop.write(TBType.SP, tbNo, dataOut.size());
                } else { // 单据提交后，删除购物车中对应单据
                    shop.delete(TBType.SP, tbNo);
                }
                buff.setValue("priceType", head.getString("PriceType_"));
            }
        };
        build.setFormId("TFrmTranSP");
        build.setFormName(Lang.as("促销包"));
        build.setServiceDownload("TAppTranSP.Download");
        build.setServiceModify("TAppTranSP.Modify");
        build.setServiceUpdateStatus("TAppTranSP.update_status");
        build.execute();
        return jspPage;
    }

    /**
     * AJAX save. The request's "data" JSON holds the head and the edited rows. The handler
     * downloads the full document again, copies the submitted head over it, then copies six fields
     * of each submitted row onto the stored row with the same It_. The result is sent through
     * TAppTranSP.Modify and written to the response as a ResultMessage, and the method returns
     * null.
     */
    public String saveData() throws IOException {
        var rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        var dataSet = new DataSet();
        dataSet.setJson(val);

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSP.modify")) {
            // The document number is read from the modify page's buffer, not from the request. A
            // missing number stops the save with a message before any service is called.
            var tbNo = buff.getString("tbNo");

            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }

            var svr1 = new LocalService(this, PdmServices.TAppTranSP.Download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }
            var dataOut = (DataSet) svr1.dataOut();
            // The submitted head values overwrite the downloaded head, while fields not submitted
            // keep their stored values.
            dataOut.head().copyValues(dataSet.head());

            // Only these six fields are copied from submitted rows. A row posted as It_=3, Num_=5,
            // for example, changes Num_ on stored row 3 and leaves PartCode_, GoodUP_ and the
            // other columns as downloaded.
            var defs = new FieldDefs();
            for (String code : Arrays.asList("It_", "Num_", "Discount_", "OriUP_", "IsSpare_",
                    "Remark_")) {
                defs.add(code);
            }

            dataSet.first();
            while (dataSet.fetch()) {
                // A submitted sequence with no stored row aborts the whole save with a message.
                // Modify is then never called, so rows copied earlier in the loop are not saved.
                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }
                dataOut.copyRecord(dataSet.current(), defs);
            }

            var svr = PdmServices.TAppTranSP.Modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            // The price type is stored in the buffer whether Modify succeeded or not, so
            // selectProduct uses the head value just submitted.
            buff.setValue("priceType", dataOut.head().getString("PriceType_"));
            getResponse().getWriter().print(rm);
            return null;
        }
    }

    /**
     * 删除促销表身
     */
    public IPage deleteBody() throws IOException {
        var jspPage = new JspPageDialog(this);
        var rm = new ResultMessage();
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSP.modify")) {
            var tbNo = jspPage.getValue(buff, "tbNo");

            var svr1 = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }

            var dataOut = (DataSet) svr1.dataOut();
            // 刪除明細
            String it = getRequest().getParameter("it");
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            // 提交至服务
            var svr2 = PdmServices.TAppTranSP.Modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Edit page for a single body record, built by BuildModifyRecord with the form id plus
     * download and modify service names. The breadcrumb leads back to the list and the package
     * edit page.
     */
    public IPage modifyBody() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSP", Lang.as("促销包设置"));
        header.addLeftMenu("TFrmTranSP.modify", Lang.as("修促销包"));
        header.setPageTitle(Lang.as("修促销包单身"));

        return new BuildModifyRecord() {

            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow headIn = search.current();
                jspPage.addScriptFile("js/base/sp/TFrmTranSP_modifyBody-1.js");
                // The record's status is passed to the page script so client code can act on the
                // document state.
                jspPage.addScriptCode(html -> html.println("page_main(%s);", headIn.getString("Status_")));
            }

            @Override
            public void initFields(UIFormVertical form, DataRow record) {
                // Shows description and spec as one read-only text, joined by a full-width comma
                // when spec is not empty: "Bolt" and "M6" become "Bolt，M6", while an empty spec
                // leaves just "Bolt".
                new StringField(form, Lang.as("品名规格"), "descSpec").createText((rs, html) -> {
                    String descSpec = rs.getString("Desc_");
                    String sepc = rs.getString("Spec_");
                    if (!"".equals(sepc)) {
                        descSpec = descSpec + "，" + sepc;
                    }
                    html.println(descSpec);
                }).setReadonly(true);
                new StringField(form, Lang.as("单位"), "Unit_").setReadonly(true);
                new DoubleField(form, Lang.as("数量"), "Num_").setOnclick("this.select();").setAutofocus(true);
                new DoubleField(form, Lang.as("标准价"), "GoodUP_", 4).setReadonly(true);
                // Discount and unit price each call their own client handler on input. Clicking a
                // numeric box selects its contents so a typed value replaces the old one.
                new DoubleField(form, Lang.as("折数"), "Discount_", 4).setOnclick("this.select();").setOninput("Discount_oninput()");
                new DoubleField(form, Lang.as("单价"), "OriUP_", 4).setOnclick("this.select();").setOninput("OriUP_oninput()");
                new BooleanField(form, Lang.as("赠品"), "IsSpare_", 2);
                new StringField(form, Lang.as("备注"), "Remark_");
            }

            // No adjustment before posting; the record goes to TAppTranSP.Modify as edited.
            @Override
            public void beforePost(DataSet dataSet) {
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                var section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("请依照实际情况填写"));
            }
        }.build(jspPage, this, "TFrmTranSP", "TAppTranSP.Download",
                "TAppTranSP.Modify");
    }

    /**
     * Redirect version of deleteBody. The same download, delete and modify steps run, but the
     * result goes into the modify page's "msg" buffer entry and the browser is sent back to
     * TFrmTranSP.modify.
     */
    public IPage contentDeleteBody() {
        var jspPage = new JspPageDialog(this);

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSP.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");

            var svr1 = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "TFrmTranSP.modify");
            }
            DataSet dataOut = svr1.dataOut();
            // 刪除明細
            String it = getRequest().getParameter("it");
            if (dataOut.locate("It_", it)) {
                dataOut.delete();
            }
            // 提交至服务
            var svr2 = PdmServices.TAppTranSP.Modify.callLocal(this, dataOut);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, "TFrmTranSP.modify");
    }

    /**
     * Creates an empty draft package: effective today, expiring seven days later, price type 0 and
     * promotion type 0, status 0 and Final_ false, for the current company. TAppTranSP.Append
     * returns the new number and the browser is redirected to its edit page.
     */
    public IPage appendHead() throws WorkingException {
        var head = new DataRow();
        head.setValue("BeginDate_", new FastDate());
        // The end date is today plus seven days, so a package created on day N expires on day N+7
        // unless the user changes it.
        head.setValue("EndDate_", new FastDate().inc(Datetime.DateType.Day, 7));
        head.setValue("PriceType_", 0);
        head.setValue("SPType_", 0);
        head.setValue("CorpNo_", getCorpNo());
        head.setValue("TB_", TBType.SP.name());
        head.setValue("Status_", 0);
        head.setValue("Final_", false);

        // 调用服务
        var svr = PdmServices.TAppTranSP.Append.callLocal(this, head);
        // A failed append becomes a WorkingException, so no redirect happens and the framework
        // handles the error.
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        // 读取返回单号
        String tbNo = svr.dataOut().head().getString("TBNo_");
        // 重新导向到修改界面
        return new RedirectPage(this, String.format("TFrmTranSP.modify?tbNo=%s", tbNo));
    }

    /**
     * Opens the product selector registered for this form. The price type is read straight from
     * the Redis record of the selector's owner page, using the same key scheme MemoryBuffer uses,
     * and passed as the PriceType_ filter.
     */
    public IPage selectProduct() throws TBNotSupportException {

        var gather = SelectPageFactory.get(this, "TFrmTranSP.selectProduct");
        var buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("PriceType_", buff.getString("priceType"));
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) {
        // The two arrays are parallel: position i of the product row is copied to position i of
        // the body row. Only the first pair differs, mapping the product's Code_ to PartCode_.
        String[] sourceFields = {"Code_", "GoodUP_", "Discount_", "OriUP_", "Remark_", "Desc_", "Spec_", "Unit_"};
        String[] targetFields = {"PartCode_", "GoodUP_", "Discount_", "OriUP_", "Remark_", "Desc_", "Spec_", "Unit_"};
        // The target package comes from the modify page's buffer, so the callback adds to
        // whichever document that page last recorded.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSP.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 默认打开单据内容
            var obj = new TranSPRecord(this);
            DataSet dsSP = obj.open(tbNo);
            DataRow headSP = dsSP.head();
            // 填充单据内容
            for (ShopRecord rs : items) {
                String partCode = rs.getPartCode();
                double num = rs.getNum();
                // 查询商品资料
                var svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of(//
                        "PartCode_", partCode, //
                        "PriceType_", headSP.getInt("PriceType_")));

                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet dataSource = svr.dataOut();
                // Zero or several matches both reject the whole batch. The message names the part
                // code that was not unique.
                if (dataSource.size() != 1) {
                    sh.addMessage(format(Lang.as("商品编号【%s】不是唯一的，无法添加商品！"), partCode));
                    return;
                }
                // 定位此商品是否重复
                boolean spareStatus = rs.isSpare();
                // Rows merge on part code and gift flag together. If row "A", not gift, has Num_
                // 2, adding 3 more of it gives 5, while adding "A" as a gift appends a separate
                // row.
                if (dsSP.locate("PartCode_;IsSpare_", partCode, spareStatus)) {
                    dsSP.setValue("Num_", dsSP.getDouble("Num_") + num);
                } else { // 添加到单据中
                    dsSP.append();
                    dsSP.copyRecord(dataSource.current(), sourceFields, targetFields);
                    dsSP.setValue("CorpNo_", this.getCorpNo());
                    dsSP.setValue("TBNo_", tbNo);
                    // The sequence is set from the new row's position, so the fifth row in the set
                    // gets It_ 5.
                    dsSP.setValue("It_", dsSP.recNo());
                    dsSP.setValue("Num_", num);
                    dsSP.setValue("IsSpare_", spareStatus);
                    dsSP.setValue("Final_", false);
                }
            }
            // 添加完成后将商品在单据保存起来
            if (!obj.save(true)) {
                sh.addMessage(obj.getMessage());
                return;
            }
            sh.addMessage(format(Lang.as("已添加商品至单据 %s"), tbNo));
            sh.setResult(true);
            sh.setNum(dsSP.size());
            // 更新商城购物车
            var shop = Application.getBean(this, ShoppingImpl.class);
            // The cart now records the package with its new row count, matching what updateBuffer
            // writes for drafts.
            shop.write(TBType.SP, tbNo, dsSP.size());

        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * PC product detail page. It loads the product from stock balance when a supplier is given,
     * otherwise from part stock, and gathers main and other image URLs from storage. For a
     * Classify_ 1 product it loads its sub-items and option list. When sales promotion is enabled
     * it collects every package that includes the part. The page then shows part info, option
     * buttons, sub-item grid, promotion sections, images and, where allowed, an add button.
     */
    public IPage productDetail() throws TBNotSupportException, WorkingException {

        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("js/swiper/swiper2.css");
        jspPage.addCssFile("jui/phone/swiper.min.css");
        jspPage.addCssFile("css/productDetail.css");
        jspPage.addScriptFile("js/jui.vine/productDetail.js");
        jspPage.addScriptFile("js/swiper/swiper2.min.js");
        jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品详情"));
        setName(Lang.as("商品详情"));
        UIToolbar toolbar = jspPage.getToolBar();
        {
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("商品详情"));
        }

        // 前端只需传入 商品编号/售价类别
        String cusCode = getRequest().getParameter("cusCode");
        String partCode = getRequest().getParameter("partCode");
        String supCode = getRequest().getParameter("supCode");
        // A missing or empty "tb" parameter falls back to the SP document type. ofElseThrow then
        // rejects any name that is not a TBType, before any service runs.
        String tb = Optional.ofNullable(getRequest().getParameter("tb")).filter(Utils::isNotEmpty).orElse(TBType.SP.name());
        TBType.ofElseThrow(tb);

        ServiceSign svr;
        DataRow dataIn = new DataRow();
        // A supplier code selects the stock-balance search with PartCode_ and SupCode_. Otherwise
        // the part-stock download is called with Code_, CusCode_ and searchAll set.
        if (supCode != null && !"".equals(supCode)) {
            dataIn.setValue("PartCode_", partCode);
            dataIn.setValue("SupCode_", supCode);
            svr = StockServices.TAppStockBalance.Search.callLocal(this, dataIn);
        } else {
            dataIn.setValue("Code_", partCode);
            dataIn.setValue("CusCode_", cusCode);
            dataIn.setValue("searchAll", true);
            svr = StockServices.TAppPartStock.download.callLocal(this, dataIn);
        }
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet ds2 = svr.dataOut();

        // A grid with no owner is the default. It is replaced and placed on the page only in the
        // Classify_ 1 branch, so other products show no sub-item grid.
        DataGrid grid = new DataGrid(null);

        DataSet option = new DataSet();

        UIDiv initBox = new UIDiv(jspPage.getContent());
        initBox.setId("initBox");
        jspPage.addScriptCode(html -> html.print("initPage();"));
        // For a Classify_ 1 product the Option_ column holds a JSON data set of option names and
        // values, and its sub-items are fetched as Classify_ 2 rows whose Marque_ equals this part
        // code.
        if (ds2.getInt("Classify_") == 1) {
            option.setJson(ds2.getString("Option_"));
            String action = getRequest().getParameter("action");

            String service = "TAppPartStock.download";
            Object[] params = new Object[]{};
            DataRow headIn = new DataRow();
            // When an "action" page name is given, that page's buffer can override the service and
            // supply extra inputs. The backtick-separated "params" string is read as key/value
            // pairs: "A`1`B`2" sets A=1 and B=2.
            if (action != null && !"".equals(action)) {
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), action)) {
                    if (buff.exists("serviceCode")) {
                        service = buff.getString("serviceCode");
                    }
                    if (buff.exists("params")) {
                        params = buff.getString("params").split("`");
                        for (int i = 0; i < params.length; i += 2) {
                            headIn.setValue("" + params[i], params[i + 1]);
                        }
                    }
                }
            }
            // A supplier code overrides any buffered service and switches to the stock-balance
            // search with the supplier added.
            if (supCode != null && !"".equals(supCode)) {
                service = "TAppStockBalance.Search";
                headIn.setValue("SupCode_", supCode);
            }

            headIn.setValue("Marque_", partCode);
            headIn.setValue("Classify_", 2);
            ServiceSign svr2 = new ServiceSign(service).callLocal(this, headIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            // Every sub-item's quantity is zeroed, so the grid's quantity inputs start at 0.
            for (DataRow record : svr2.dataOut()) {
                record.setValue("Num_", 0);
            }
            // Grid choice: a buffered action gets the standard-price grid, a supplier gets the
            // stock-planning grid, and otherwise the retail-price grid is used. Each is owned by
            // the page and later moved into the sub-item fieldset.
            if (action != null && !"".equals(action)) {
                grid = getGoodUPGrid(jspPage, svr2.dataOut(), cusCode, tb);
            } else {
                if (supCode != null && !"".equals(supCode)) {
                    grid = getGridDA(jspPage, svr2.dataOut(), supCode, tb);
                } else {
                    grid = this.getListUPGrid(jspPage, svr2.dataOut(), cusCode, tb);
                }
            }
        }

        List<String> mainImages = new ArrayList<>();
        List<String> otherImages = new ArrayList<>();
        {
            MyOss myOss = new MyOss(this);
            DataSet ds = new DataSet();
            // A Classify_ 2 product looks up files under its Marque_ value, while any other
            // product uses its own part code.
            if (ds2.getInt("Classify_") == 2) {
                ds = myOss.getFileLinkList(this.getCorpNo(), ds2.getString("Marque_"));
            } else {
                ds = myOss.getFileLinkList(this.getCorpNo(), partCode);
            }
            while (ds.fetch()) {
                String fileType = ds.getString("key2_");
                String fileId = ds.getString("file_id_");
                // Files tagged "mainImages" feed the swiper and "otherImages" feed the photo list.
                // A file whose URL cannot be resolved is skipped and other tags are ignored.
                if ("mainImages".equals(fileType)) {
                    Optional<String> fileUrl = myOss.getUrl(this.getCorpNo(), fileId, null);
                    fileUrl.ifPresent(mainImages::add);
                }
                if ("otherImages".equals(fileType)) {
                    Optional<String> fileUrl = myOss.getUrl(this.getCorpNo(), fileId, null);
                    fileUrl.ifPresent(otherImages::add);
                }
            }
        }

        // The linked map keeps packages in the order GetSPPart returns them, so promotion sections
        // appear in that order.
        Map<String, DataSet> items = new LinkedHashMap<>();
        if (EanbleSalesPromotion.isOn(this)) {
            // 得到参与的单据
            var svr1 = PdmServices.TAppTranSP.GetSPPart.callLocal(this, DataRow.of(//
                    "CusCode_", cusCode, //
                    "PartCode_", partCode));
            if (svr1.isFail()) {
                // A failed lookup of a package or its detail throws, and the whole page fails
                // rather than showing partial promotions.
                throw new WorkingException(svr1.message());
            }
            DataSet dsSP = svr1.dataOut();
            while (dsSP.fetch()) {
                var tbNo = dsSP.getString("TBNo_");

                // 得到单据明细
                var svr2 = PdmServices.TAppTranSP.GetSPDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr2.isFail()) {
                    throw new WorkingException(svr2.message());
                }
                DataSet dataOut = svr2.dataOut();
                String subject = dataOut.head().getString("Subject_");
                String remark = dataOut.head().getString("Remark_");
                // The head's Subject_ is replaced by Remark_ when a remark exists: subject "Spring
                // sale" with an empty remark stays "Spring sale", and any remark text takes its
                // place.
                dataOut.head().setValue("Subject_", "".equals(remark) ? subject : remark);
                // 忽略不是主商品的折数
                if (dataOut.head().getInt("SPType_") == 0) {
                    while (dataOut.fetch()) {
                        if (!partCode.equals(dataOut.getString("PartCode_"))) {
                            dataOut.delete();
                        }
                    }
                }
                items.put(tbNo, dataOut);
            }
        }

        // An empty option list means a product with no selectable options. A checked chkPartCode
        // checkbox carrying the product code lets the client's add action pick up this part.
        if (option.eof()) {
            UIInput chkPartCode = new UIInput(jspPage.getContent());
            chkPartCode.setName("chkPartCode").setValue(ds2.getString("Code_")).setInputType("checkbox");
            chkPartCode.setChecked(true);
        }

        UIDiv partDetail = new UIDiv(jspPage.getContent());
        partDetail.setCssClass("partDetail");

        // 头部
        {
            UIDiv part = new UIDiv(partDetail);
            part.setCssClass("part");

            if (mainImages != null && mainImages.size() > 0) {
                UISwiper swiper = new UISwiper(part);
                for (Object image : mainImages) {
                    swiper.addImage(image.toString());
                }
                swiper.showButton();
            } else {
                UIDiv noImage = new UIDiv(part);
                noImage.setText(Lang.as("暂无商品主图")).setCssClass("noImage").toString();
            }

            {
                UIUl infoList = new UIUl(part);
                infoList.setCssClass("partInfo");
                infoList.addItem().setText(String.format("%s<i>%s</i>", Lang.as("商品品牌："), ds2.getString("Brand_")));
                infoList.addItem().setText(String.format("%s<i>%s,%s,%s</i>", Lang.as("商品系列："), ds2.getString("Class1_"), ds2.getString("Class2_"), ds2.getString("Class3_")));
                infoList.addItem().setText(String.format("%s<i>%s</i>", Lang.as("商品编号："), ds2.getString("Code_")));
                infoList.addItem().setText(String.format("%s<i>%s,%s</i>", Lang.as("品名规格："), ds2.getString("Desc_"), ds2.getString("Spec_")));
                infoList.addItem().setText(String.format("%s<i>%s</i>", Lang.as("商品单位："), ds2.getString("Unit_")));
                infoList.addItem().setText(String.format("%s<i>%s / %s</i>", Lang.as("包装单位："), ds2.getString("BoxNum_"), ds2.getString("BoxUnit_")));
                infoList.addItem().setText(String.format("%s<i>%s</i>", Lang.as("上市时间："), "0".equals(ds2.getString("PushMonth_")) ? Lang.as("(暂无)") : ds2.getString("PushMonth_")));
                infoList.addItem().setText(String.format("%s<i class='colorRed'>￥%s</i>", Lang.as("零售价格："), ds2.getString("ListUP_")));
            }
        }

        // 型号子项列表
        if (ds2.getInt("Classify_") == 1) {
            UIFieldset fieldset = new UIFieldset(partDetail);
            fieldset.setTitle(Lang.as("型号子项列表"));
            fieldset.setCssClass("borderGray").setId("marque");

            UIDiv marqueBox = new UIDiv(null);
            fieldset.addLine(marqueBox);
            marqueBox.setCssClass("marque-box");
            if (!option.eof()) {
                option.first();
                while (option.fetch()) {
                    UIDiv options = new UIDiv(null);
                    options.setCssClass("option").setId(String.format("option%s", option.recNo()));
                    UILabel marqueName = new UILabel(options);
                    marqueName.setFor(String.format("property_%s", option.getString("Name_")));
                    marqueName.setText(option.getString("Name_") + "：");

                    // 添加各个选项到按钮组
                    for (String str : option.getString("Option_").split(",")) {
                        new UIButton(options).setText(str).setValue(option.getString("Name_"));
                    }
                    // The first five options go straight into the box, with an "expand" tip after
                    // the fifth. From the sixth on, each goes into its own "marque-more" div.
                    // Seven options give five visible rows, the tip, then two extra divs.
                    if (option.recNo() > 5) {
                        UIDiv marqueMore = new UIDiv(marqueBox);
                        marqueMore.setCssClass("marque-more");
                        options.setOwner(marqueMore);
                    } else {
                        options.setOwner(marqueBox);
                        if (option.recNo() == 5) {
                            UISpan uiSpan = new UISpan(marqueBox);
                            uiSpan.setText(Lang.as("展开↓")).setCssClass("marque-more-tips");
                        }
                    }
                }
            }
            fieldset.addLine(grid);
            UIInput addShopCard = new UIInput(null);
            addShopCard.setValue(Lang.as("加入购物车")).setInputType("button");
            // The add-to-cart button passes the target document type to the client function
            // postPartSubList.
            addShopCard.setCssClass("addShopButton").setCssProperty("onclick", format("postPartSubList(\"%s\")", tb));
            fieldset.addLine(addShopCard);
            jspPage.addScriptCode(html -> html.println("$('#grid').removeClass('scrollArea');"));
        }
        // 单据价格
        {
            String industryCode = ourInfoList.getIndustryCode(getCorpNo());
            if (items.size() > 0) {
                items.forEach((key, dataOut) -> {
                    UIDiv div5 = new UIDiv(partDetail);

                    UISection section = new UISection(div5);
                    UIDiv partTitle = new UIDiv(section);
                    partTitle.setCssClass("discountTitle");
                    // Type 0 packages get a single-discount section. Every other type, including 1
                    // and 2, falls to the combination-style section below that lists all rows.
                    if ("0".equals(dataOut.head().getString("SPType_"))) {
                        new UISpan(partTitle).setText(Lang.as("促销包：单项打折"));
                        dataOut.first();

                        // For companies whose industry code equals "YJ003" the add link sends the
                        // product code instead of a row sequence, with double quotes swapped for
                        // single quotes. Those companies also do not get the "all discounted
                        // goods" link.
                        if ("YJ003".equals(industryCode)) {
                            // 加入单据
                            Map<String, String> params = new HashMap<>();
                            params.put("fromTB", TBType.SP.name());
                            params.put("tbNo", key);
                            params.put("toTB", tb);
                            params.put("partCode", ds2.current().getString("Code_"));
                            String json = JsonTool.toJson(params);
                            json = json.replaceAll("\"", "'");
                            new UIUrl(partTitle).setSite(format("javascript:shop_addTBNo(%s)", json)).setText(Lang.as("加入单据"));
                        } else {
                            // 加入单据
                            Map<String, String> params = new HashMap<>();
                            params.put("fromTB", TBType.SP.name());
                            params.put("tbNo", key);
                            params.put("toTB", tb);
                            // After the rewind the current row is the first one left. Following
                            // the type 0 filtering above, that is this part's row, whose sequence
                            // is sent as "its".
                            params.put("its", dataOut.getString("It_"));
                            String json = JsonTool.toJson(params);
                            new UIUrl(partTitle).setSite(format("javascript:shop_addTBNo(%s)", json)).setText(Lang.as("加入单据"));
                        }

                        UIDiv contents = new UIDiv(section);
                        contents.setCssClass("contents");

                        new UISpan(contents).setText(Lang.as("促销说明：%s"), dataOut.head().getString("Subject_"));
                        // 当前商品折扣
                        String discount = Lang.as("当前商品折扣: ") + dataOut.getString("Discount_");
                        if (!"YJ003".equals(industryCode)) {
                            discount += format("(<a href='TFrmTranSP.spDetail?tbNo=%s&tb=%s'>%s</a>)", key, tb, Lang.as("所有打折商品"));
                        }
                        new UISpan(contents).setText(discount);
                    } else {
                        // 加入单据
                        Map<String, String> params = new HashMap<>();
                        params.put("fromTB", TBType.SP.name());
                        params.put("tbNo", key);
                        params.put("toTB", tb);
                        String json = JsonTool.toJson(params);
                        // 加入单据
                        new UISpan(partTitle).setText(Lang.as("促销包：组合优惠 %s"), format("<a href='javascript:shop_addTBNo(%s)'>%s</a>", json, Lang.as("加入单据")));
                        UIDiv contents = new UIDiv(section);
                        contents.setCssClass("contents");
                        // 显示配件
                        new UISpan(contents).setText(Lang.as("促销说明：%s"), dataOut.head().getString("Subject_"));
                        UISpan span = null;

                        dataOut.first();
                        while (dataOut.fetch()) {
                            span = new UISpan(contents);
                            var spanText = String.format(Lang.as("品名规格： %s，%s 单位： %s，单价：%s"), dataOut.getString("Desc_"), dataOut.getString("Spec_"), dataOut.getString("Unit_"), dataOut.getString("OriUP_"));
                            // Gift rows get a red "(free)" marker after their price.
                            if (dataOut.getBoolean("IsSpare_")) {
                                spanText += "<font color='red'>（送）</font>";
                            }
                            span.setText(spanText);
                        }
                    }
                });
            }
        }

        // 其他图片
        {
            UIComponent clear = new UIDiv(partDetail).setCssClass("clear");
            UIDiv tips = new UIDiv(clear).setText(Lang.as("实物图片"));
            tips.setCssClass("tips");

            UIDiv imageList = new UIDiv(clear);
            imageList.setCssClass("imageList");
            if (otherImages != null && otherImages.size() > 0) {
                for (Object imgUrl : otherImages) {
                    new UIImage(imageList).setSrc(String.valueOf(imgUrl));
                }
            } else {
                new UIDiv(imageList).setText(Lang.as("暂无商品实物图片")).setCssClass("noData");
            }
        }

        UIFooter footer = jspPage.getFooter();
        var shop = Application.getBean(this, ShoppingImpl.class);
        // 非型号商品、购物车中有对应单据、售价不为 0 时才显示「添加」按钮
        if (ds2.getInt("Classify_") != 1 && shop.read(TBType.ofElseThrow(tb)) != null && ds2.getDouble("OriUP_") != 0) {
            new UIText(footer).setText(String.format("&nbsp;%s", Lang.as("数量：")));
            new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer);
            footer.addButton(Lang.as("添加"), format("javascript:postPartCode(false, false, '%s')", tb));
        }

        return jspPage;
    }

    /**
     * Phone product detail page, built from phone blocks. Unlike the PC page, "tb" may be absent
     * and is validated only when given. A product lookup that returns nothing stops with a
     * message, and promotions are queried without checking the sales-promotion switch.
     */
    public IPage productDetail_phone() throws TBNotSupportException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品详情"));
        jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
        jspPage.addScriptFile("js/jui.vine/swiper.min.js");
        jspPage.addCssFile("jui/phone/swiper.min.css");
        jspPage.addCssFile("css/TFrmProSearch-productDetail-2.css");
        // Client script for the option list: clicking "expand" shows the hidden option rows as
        // flex and relabels the control "collapse", and clicking again hides them.
        jspPage.addScriptCode(html -> {
            html.println("initSwiper();");
            // 型号展开收缩点击事件
            html.println("$(\".optionBoxMore\").on(\"click\",function(){");
            html.println("      if($(this).hasClass(\"active\")){");
            html.println("           $(this).text(\"%s↓\");", Lang.as("展开"));
            html.println("           $(\".option-more\").hide();");
            html.println("           $(this).removeClass(\"active\");");
            html.println("      }else{");
            html.println("           $(this).text(\"%s↑\");", Lang.as("收起"));
            html.println("           $(\".option-more\").css({'display':'flex','display':'-webkit-flex'});");
            html.println("           $(this).addClass(\"active\");");
            html.println("      }");
            html.println("});");
        });


        // 前端只需传入 商品编号/售价类别
        String cusCode = getRequest().getParameter("cusCode");
        String partCode = getRequest().getParameter("partCode");
        String supCode = getRequest().getParameter("supCode");
        String tb = getRequest().getParameter("tb");
        if (Utils.isNotEmpty(tb)) {
            TBType.ofElseThrow(tb);
        }
        ServiceSign svr;
        if (supCode != null && !supCode.isEmpty()) {
            svr = StockServices.TAppStockBalance.Search.callLocal(this,
                    DataRow.of("PartCode_", partCode, "SupCode_", supCode));
        } else {
            DataRow headIn = DataRow.of("Code_", partCode, "CusCode_", cusCode, "searchAll", true);
            svr = StockServices.TAppPartStock.download.callLocal(this, headIn);
        }
        if (svr.isFail()) {
            // Logs the failure with the service input attached as JSON, then shows the message to
            // the user.
            log.error(Lang.as("促销包明细页面获取商品资料异常 {}"), svr.message(), new KnowallException().add(svr.dataIn().json()));
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet ds2 = svr.dataOut();
        if(ds2.eof()){
            jspPage.setMessage(Lang.as("没有找到商品信息。请联系客服进行处理"));
            return jspPage;
        }

        List<String> mainImages = new ArrayList<>();
        List<String> otherImages = new ArrayList<>();
        {
            MyOss myOss = new MyOss(this);
            DataSet ds = new DataSet();
            if (ds2.getInt("Classify_") == 2) {
                ds = myOss.getFileLinkList(this.getCorpNo(), ds2.getString("Marque_"));
            } else {
                ds = myOss.getFileLinkList(this.getCorpNo(), partCode);
            }
            while (ds.fetch()) {
                String fileType = ds.getString("key2_");
                String fileId = ds.getString("file_id_");
                if ("mainImages".equals(fileType)) {
                    Optional<String> fileUrl = myOss.getUrl(this.getCorpNo(), fileId, null);
                    fileUrl.ifPresent(mainImages::add);
                }
                if ("otherImages".equals(fileType)) {
                    Optional<String> fileUrl = myOss.getUrl(this.getCorpNo(), fileId, null);
                    fileUrl.ifPresent(otherImages::add);
                }
            }
        }

        // 头部
        {
            UIToolbar toolbar = jspPage.getToolBar();
            {
                UISheetHelp help = new UISheetHelp(toolbar);
                help.addLine(Lang.as("商品详情"));
            }

            {
                UIFooter footer = jspPage.getFooter();
                var shop = Application.getBean(this, ShoppingImpl.class);
                // A Classify_ 1 product always gets an add button for the selected sub-items.
                // Other products get a quantity box and add button only when a type is given, the
                // cart holds that document type and the price is above zero, plus a checked
                // chkPartCode box carrying the part code.
                if (ds2.getInt("Classify_") == 1) {
                    footer.addButton(Lang.as("添加"), format("javascript:postPartSubList('%s')", tb));
                } else {
                    if (Utils.isNotEmpty(tb) && shop.read(TBType.ofElseThrow(tb)) != null && ds2.getDouble("OriUP_") > 0) {
                        new UIText(footer.getOperation()).setText(String.format("&nbsp;%s&nbsp;", Lang.as("数量:")));
                        new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer.getOperation());
                        footer.addButton(Lang.as("添加"), format("javascript:postPartCode(false, false, '%s')", tb));
                    }
                    UICheckBox box = new UICheckBox(jspPage.getContent());
                    box.setChecked(true);
                    box.setName("chkPartCode");
                    box.setRole("chkPartCode");
                    box.setValue(partCode);
                }
                // Every phone detail page gets a back button that goes one step back in browser
                // history.
                footer.addButton(Lang.as("返回"), "javascript:history.go(-1);");
            }
        }

        // 滚动大图
        {
            if (mainImages != null && !mainImages.isEmpty()) {
                Block601 bk601 = new Block601(jspPage.getContent());
                for (Object fileUrl : mainImages) {
                    bk601.addImage(fileUrl.toString());
                }
            } else {
                Block901 bk901 = new Block901(jspPage.getContent());
                bk901.addLine(Lang.as("暂无商品主图"));
            }
        }

        // 商品详情
        {
            Block115 bk115 = new Block115(jspPage.getContent());
            bk115.getTitle().setText(Lang.as("商品描述"));

            // With a supplier code the description shows stock, safety stock, balance and purchase
            // price. Without one it shows brand, series, code, spec, unit, launch month and retail
            // price.
            if (supCode != null && !"".equals(supCode)) {
                UISpan span = new Block106(jspPage.getContent()).getContent();
                span.setText(String.format(Lang.as("商品品牌: %s"), ds2.getString("Brand_")));
                span = new Block106(jspPage.getContent()).getContent();
                span.setText(String.format(Lang.as("商品系列: %s"), ds2.getString("Class3_")));
                span = new Block106(jspPage.getContent()).getContent();
                span.setText(String.format(Lang.as("商品编号: %s"), partCode));
                span = new Block106(jspPage.getContent()).getContent();
                span.setText(String.format(Lang.as("品名规格: %s，%s"), ds2.getString("Desc_"), ds2.getString("Spec_")));
                String unit = ds2.getString("Unit_");
                // A secondary unit is added after a slash, so "pcs" with Unit1_ "box" shows as
                // "pcs/box".
                if (!"".equals(ds2.getString("Unit1_"))) {
                    unit = unit + "/" + ds2.getString("Unit1_");
                }
                span = new Block106(jspPage.getContent()).getContent();
                span.setText(String.format(Lang.as("商品单位: %s"), unit));
                span = new Block106(jspPage.getContent()).getContent();
                span.setText(String.format(Lang.as("当前库存: %s"), ds2.getDouble("Stock_")));
                span = new Block106(jspPage.getContent()).getContent();
                span.setText(String.format(Lang.as("安全库存: %s"), ds2.getDouble("WarnNum_")));
                span = new Block106(jspPage.getContent()).getContent();
                span.setText(String.format(Lang.as("平衡量: %s"), ds2.getDouble("BalanceNum_")));
                span = new Block106(jspPage.getContent()).getContent();
                span.setText(String.format(Lang.as("进货价: %s"), ds2.getString("GoodUP_")));
            } else {
                Block106 bk106_1 = new Block106(jspPage.getContent());
                bk106_1.getContent().setText(String.format("%s <i style='color:#666;'>%s</i>", Lang.as("商品品牌:"), ds2.getString("Brand_")));

                Block106 bk106_2 = new Block106(jspPage.getContent());
                bk106_2.getContent().setText(String.format("%s <i style='color:#666;'>%s</i>", Lang.as("商品系列:"), ds2.getString("Class3_")));

                Block106 bk106_3 = new Block106(jspPage.getContent());
                bk106_3.getContent().setText(String.format("%s <i style='color:#666;'>%s</i>", Lang.as("商品编号:"), partCode));

                Block106 bk106_4 = new Block106(jspPage.getContent());
                bk106_4.getContent().setText(String.format("%s <i style='color:#666;'>%s，%s</i>", Lang.as("品名规格:"),
                        ds2.getString("Desc_"), ds2.getString("Spec_")));

                Block106 bk106_5 = new Block106(jspPage.getContent());
                String unit = ds2.getString("Unit_");
                if (!"".equals(ds2.getString("Unit1_"))) {
                    unit = unit + "/" + ds2.getString("Unit1_");
                }
                bk106_5.getContent().setText(String.format("%s <i style='color:#666;'>%s</i>", Lang.as("商品单位:"), unit));

                Block106 bk106_6 = new Block106(jspPage.getContent());
                // A launch month of "0" is shown as unknown instead of the raw value.
                if ("0".equals(ds2.getString("PushMonth_"))) {
                    bk106_6.getContent().setText(String.format("%s <i style='color:#666;'>%s</i>", Lang.as("上市时间:"), Lang.as("（未知）")));
                } else {
                    bk106_6.getContent().setText(String.format("%s <i style='color:#666;'>%s</i>", Lang.as("上市时间:"), ds2.getString("PushMonth_")));
                }

                Block106 bk106_7 = new Block106(jspPage.getContent());
                bk106_7.getContent().setText(String.format("%s <i style='color:#f20000;'>%s</i>", Lang.as("零售价格:"), ds2.getString("ListUP_")));
            }
        }

        // 型号子项列表
        if (ds2.getInt("Classify_") == 1) {
            UILabel ui = new UILabel(jspPage.getContent());
            ui.setText(" ");
            ui.setCssClass("tips");

            Block115 bk115_2 = new Block115(jspPage.getContent());
            bk115_2.getTitle().setText(Lang.as("商品型号子项列表"));
            DataSet option = new DataSet();
            option.setJson(ds2.getString("Option_"));
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form1");

            // Options are written as raw HTML, and each pass closes its two divs at the end.
            // Options after the fifth get the "option-more" class the toggle script shows and
            // hides. The expand control is placed just before the fifth option's row.
            while (option.fetch()) {
                if (option.recNo() > 5) {
                    new UIText(form).setText("<div class='children-list option-more'>");
                    String name = option.getString("Name_");
                    new UIText(form).setText(format("<label for='property_%s'>%s：</label><div>", name, name));
                    for (String item : option.getString("Option_").split(",")) {
                        new ButtonField(form, item, option.recNo() + "", option.getString("Name_")).setType("button");
                    }
                } else {
                    if (option.recNo() == 5) {
                        UISpan uiSpan = new UISpan(form);
                        uiSpan.setText(Lang.as("展开↓"));
                        uiSpan.setCssClass("optionBoxMore");
                    }
                    new UIText(form).setText("<div class='children-list'>");
                    String name = option.getString("Name_");
                    new UIText(form).setText(format("<label for='property_%s'>%s：</label><div>", name, name));
                    for (String item : option.getString("Option_").split(",")) {
                        new ButtonField(form, item, option.recNo() + "", option.getString("Name_")).setType("button");
                    }
                }
                new UIText(form).setText("</div></div>");
            }

            String action = getRequest().getParameter("action");

            String service = "TAppPartStock.download";
            Object[] params = new Object[]{};
            DataRow headIn = new DataRow();
            if (action != null && !"".equals(action)) {
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), action)) {
                    if (buff.exists("serviceCode")) {
                        service = buff.getString("serviceCode");
                    }
                    if (buff.exists("params")) {
                        params = buff.getString("params").split("`");
                        for (int i = 0; i < params.length; i += 2) {
                            headIn.setValue("" + params[i], params[i + 1]);
                        }
                    }
                }
            }
            if (supCode != null && !"".equals(supCode)) {
                service = "TAppStockBalance.Search";
                headIn.setValue("SupCode_", supCode);
            }
            headIn.setValue("Marque_", partCode);
            headIn.setValue("Classify_", 2);
            var svr2 = new ServiceSign(service).callLocal(this, headIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            for (DataRow record : svr2.dataOut()) {
                record.setValue("Num_", 0);
            }

            if (action != null && !"".equals(action)) {
                // The sub-item grid is built directly into the page content. Its return value is
                // not needed here because the owner is given at construction.
                getGoodUPGrid(jspPage.getContent(), svr2.dataOut(), cusCode, tb);
            } else {
                if (supCode != null && !"".equals(supCode)) {
                    getGridDA(jspPage.getContent(), svr2.dataOut(), supCode, tb);
                } else {
                    getListUPGrid(jspPage.getContent(), svr2.dataOut(), cusCode, tb);
                }
            }

            // Row-click selection and the option handler run after the page renders, given the
            // option form's id "form1".
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("initMarque('%s');", form.getId());
            });

        }

        {
            // 得到参与的单据
            var svr1 = PdmServices.TAppTranSP.GetSPPart.callLocal(this, DataRow.of(//
                    "CusCode_", cusCode, "PartCode_", partCode));

            if (svr1.isFail()) {
                throw new WorkingException(svr1.message());
            }
            DataSet dsSP = svr1.dataOut();
            while (dsSP.fetch()) {
                var tbNo = dsSP.getString("TBNo_");

                // 得到单据明细
                var svr2 = PdmServices.TAppTranSP.GetSPDetail.callLocal(this, DataRow.of("TBNo_", tbNo));
                if (svr2.isFail()) {
                    throw new WorkingException(svr2.message());
                }
                DataSet dsDetail = svr2.dataOut();
                // Packages with no detail rows are skipped. For type 0 the first row matching this
                // part supplies the button's "its", the discount with a link to spDetail, and the
                // description; the loop then stops. If no row matches, the block keeps a button
                // with no click handler.
                if (!dsDetail.eof()) {
                    if (dsSP.getInt("SPType_") == 0) {
                        Block116 bk116_1 = new Block116(jspPage.getContent());
                        bk116_1.getTitle().setText(Lang.as("促销包：单项打折"));
                        bk116_1.getButton().setText(Lang.as("加入采购单"));
                        while (dsDetail.fetch()) {
                            if (partCode.equals(dsDetail.getString("PartCode_"))) {
                                // 加入单据
                                Map<String, String> params = new HashMap<>();
                                params.put("fromTB", TBType.SP.name());
                                params.put("tbNo", tbNo);
                                params.put("its", dsDetail.getString("It_"));
                                params.put("toTB", tb);
                                String json = JsonTool.toJson(params);
                                json = json.replaceAll("\"", "'");
                                bk116_1.getButton().setOnclick(format("shop_addTBNo(%s)", json));
                                Block106 bk106_8 = new Block106(jspPage.getContent());
                                UrlRecord url = new UrlRecord();
                                url.setName(Lang.as("(所有打折商品)"));
                                url.setSite("TFrmTranSP.spDetail");
                                url.putParam("tbNo", tbNo);
                                url.putParam("tb", tb);
                                bk106_8.getContent().setText(format("%s%s <a href='%s'>%s</a>", Lang.as("当前商品折扣: "), dsDetail.getString("Discount_"), url.getUrl(), url.getName()));

                                String subject = dsDetail.head().getString("Subject_");
                                String remark = dsDetail.head().getString("Remark_");

                                Block106 bk106_9 = new Block106(jspPage.getContent());
                                bk106_9.getContent().setText(format(Lang.as("促销说明：%s"), "".equals(remark) ? subject : remark));
                                break;
                            }
                        }
                    } else {
                        Block116 bk116_2 = new Block116(jspPage.getContent());
                        bk116_2.getTitle().setText(Lang.as("促销包：组合优惠"));
                        bk116_2.getButton().setText(Lang.as("加入采购单"));
                        // 加入单据
                        Map<String, String> params = new HashMap<>();
                        params.put("fromTB", TBType.SP.name());
                        params.put("tbNo", tbNo);
                        params.put("toTB", tb);
                        String json = JsonTool.toJson(params);
                        json = json.replaceAll("\"", "'");
                        bk116_2.getButton().setOnclick(format("shop_addTBNo(%s)", json));

                        String subject = dsDetail.head().getString("Subject_");
                        String remark = dsDetail.head().getString("Remark_");

                        Block106 bk106_10 = new Block106(jspPage.getContent());
                        bk106_10.getContent().setText(format(Lang.as("促销说明：%s"), "".equals(remark) ? subject : remark));

                        new Block106(jspPage.getContent()).getContent().setText("---------------------");
                        UISpan span = null;

                        while (dsDetail.fetch()) {
                            span = new Block106(jspPage.getContent()).getContent();
                            span.setText(format(Lang.as("品名规格：%s,%s"), dsDetail.getString("Desc_"), dsDetail.getString("Spec_")));
                            var spanText = format(Lang.as("单位：%s，单价：%s"), dsDetail.getString("Unit_"), dsDetail.getString("OriUP_"));
                            if (dsDetail.getBoolean("IsSpare_")) {
                                spanText += "<font color='red'>（送）</font>";
                            }
                            span = new Block106(jspPage.getContent()).getContent();
                            span.setText(spanText);
                            // Separators go between rows but not after the last, so three rows
                            // produce two separator lines.
                            if (dsDetail.recNo() != dsDetail.size()) {
                                span = new Block106(jspPage.getContent()).getContent();
                                span.setText("---------------------");
                            }
                        }
                    }
                }
            }
        }


        // 实物图片
        {

            // The photo section is added only when other images exist; unlike the PC page, the
            // phone page shows no placeholder when there are none.
            if (otherImages != null && otherImages.size() > 0) {
                UILabel ui = new UILabel(jspPage.getContent());
                ui.setText(" ");
                ui.setCssClass("tips");

                Block115 bk115_4 = new Block115(jspPage.getContent());
                bk115_4.getTitle().setText(Lang.as("实物图片"));

                Block602 bk602 = new Block602(jspPage.getContent());
                for (Object item : otherImages) {
                    bk602.addImage(item.toString());
                }
            }
        }

        return jspPage;
    }

    /**
     * Column-customisation page for the package edit grid. The owner page "TFrmTranSP.modify" is
     * the same name initBodyFields uses when loading its saved columns.
     */
    public IPage setCustomGrid() {
        var page = new CustomGridPage(this);
        page.addMenuPath("TFrmTranSP", Lang.as("销售单"));
        page.addMenuPath("TFrmTranSP", Lang.as("促销包设置"));
        page.addMenuPath("TFrmTranSP.modify", Lang.as("修改促销包"));
        page.setOwnerPage("TFrmTranSP.modify");
        page.setAction("TFrmTranSP.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Read-only view of one package in which the user ticks rows and adds them, with a quantity,
     * to a document of type "tb". The package number and target type come from the request or the
     * spDetail buffer, and the head fields are shown as a read-only form above the rows.
     */
    public IPage spDetail() {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSP.productDetail", Lang.as("选择商品料号"));
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSP.spDetail")) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            var tb = jspPage.getValue(buff, "tb");
            header.setPageTitle(tbNo);
            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("chkPartCode");
            new UIText(footer).setText(Lang.as("&nbsp;数量："));
            new UIInputText().setValue("1").setStyle("width:3em;").setOwner(footer);
            // Both values are escaped with jsText before being placed inside single-quoted
            // arguments of the javascript: link, so quotes or markup in them cannot end the string
            // early.
            footer.addButton(Lang.as("添加"), String.format("javascript:addFromSP('%s', '%s')", jsText(tbNo), jsText(tb)));

            jspPage.addScriptFile("js/base/product/TWebGatherProducts-2.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();"); // 点击 tr 时自动选取 checkbox
                html.println("trPosition();"); // 添加 热键，按下shift加方向键可以分别切换界面当中三个tr的显示与否
                html.println("addShortcuts();"); // 为 total_div: 值, 绑定快捷键
                // These scripts make the head form display-only in the browser: buttons inside
                // forms are removed, date pickers dropped and selects disabled.
                html.println("$('#num').click(function(){this.select();});"); // 自动选取数量框
                html.println("$('form button').remove();"); // 移除所有button
                html.println("$('form span img').remove();"); // 移除所有日期图片
                html.println("$('form select').attr('disabled', true);"); // 禁用所有下拉框
            });
            var svr = PdmServices.TAppTranSP.GetSPDetail.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            var search = new UIFormHorizontal(jspPage.getDocument().getHeader());
            search.setCssClass("modify");
            search.setRecord(svr.dataOut().head());
            new StringField(search, Lang.as("促销单号"), "TBNo_").setReadonly(true);
            new DateField(search, Lang.as("生效日期"), "BeginDate_").setReadonly(true);
            new DateField(search, Lang.as("失效日期"), "EndDate_").setReadonly(true);
            new StringField(search, Lang.as("促销说明"), "Subject_").setReadonly(true);
            var fdSPType = new OptionField(search, Lang.as("促销类别"), "SPType_");
            fdSPType.put("0", Lang.as("0.单项打折")); // 【0 单项打折】【1 买M送N】【2 组合优惠】
            fdSPType.put("1", Lang.as("1.买M送N"));
            fdSPType.put("2", Lang.as("2.组合优惠"));
            var fdPriceType = new OptionField(search, Lang.as("售价类别"), "PriceType_");
            fdPriceType.put("0", Lang.as("0.出厂价"));
            fdPriceType.put("1", Lang.as("1.批发价"));
            fdPriceType.put("2", Lang.as("2.零售价"));
            new StringField(search, Lang.as("管理编号"), "ManageNo_").setReadonly(true);
            new StringField(search, Lang.as("备注"), "Remark_").setReadonly(true);
            new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");

            var grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
            // The selection column writes a chkPartCode checkbox whose value is the row's It_, so
            // the add action receives row sequences rather than part codes.
            var select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((dataRow, html) -> {
                html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", dataRow.getString("It_"));
            });
            var it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            var col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            var col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            var col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            var col4 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 4);
            var col5 = new DoubleField(grid, Lang.as("折数"), "Discount_", 4);
            var col6 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 4);
            var col7 = new BooleanField(grid, Lang.as("赠品"), "IsSpare_", 2);

            // 表二：专用于扩展字段
            new StringField(grid.getLine(1), "", "_blank");
            new StringField(grid.getLine(1), Lang.as("备注"), "Remark_", 2);
            grid.getLine(1).getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            } else {
                // On PC each line's visibility follows the record's remark, hiding the extra row
                // when the remark is empty.
                grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            var toolbar = jspPage.getToolBar(this);
            var help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("选择促销商品"));
        }
        return jspPage;
    }

    // 打印促销条码
    public IPage printBarcode() throws IOException, DocumentException {
        JspPage jspPage = new JspPage(this);
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranSP.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            var svr = PdmServices.TAppTranSP.Download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranSP.modify");
            }
            var record = svr.dataOut().head();
            String barcode = record.getString("TBNo_");
            String descSpec = record.getString("Subject_");
            String remark = record.getString("Remark_");
            descSpec = "".equals(descSpec) ? remark : descSpec;
            if (descSpec.length() > 28) {
                descSpec = descSpec.substring(0, 28);
            }
            ExportPdf export = new ExportPdf(this, getResponse());
            export.setTemplateId("Barcode128");
            Barcode128Template template = (Barcode128Template) export.getTemplate();
            template.add(barcode, descSpec);
            // The PDF is written straight to the response, so the method returns null instead of a
            // page.
            export.export();
        }
        return null;
    }

    // excel 导入促销单身
    public IPage importExcel() {
        UICustomPage jspPage = new UICustomPage(this);
        // 前端参数
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranSP", Lang.as("促销包设置"));
        header.setPageTitle(Lang.as("从Excel文件导入"));

        // 本体
        var form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");

        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText(format("<p>%s</p>", Lang.as("请选择要上传的excel文件：")));
        new UIText(form).setText(format("<p>%s</p>", Lang.as("注：若excel文件数据较多，建议您分多次进行导入！")));
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            // 注意事项
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("注：相同管理编号的数据将导入到同一张单据中，赠品列填入“Y”，则表示赠品项导入"));
            section.addLine(Lang.as("注：促销类别请填写数字："));
            section.addLine("%s<br/>%s<br/>%s", Lang.as("0.单项打折"), Lang.as("1.买M送N"), Lang.as("2.组合优惠"));
            section.addLine(Lang.as("注：售价类别请填写数字："));
            section.addLine("%s<br/>%s<br/>%s", Lang.as("0.出厂价"), Lang.as("1.批发价"), Lang.as("2.零售价"));
        }

        // 选择文件
        var input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        // The two buttons carry the ids exportTemplate and importFile, the same names as the head
        // flags tested below.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        // 从excel导入数据
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('%s');", Lang.as("系统正在导入您的数据...."));
            html.print("});");
        });

        var box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmTranSP.importExcel");
            imp.init(this);
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                // An empty data set means no file was chosen, and the user is told to select one
                // first.
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    Map<String, DataSet> items = new HashMap<>();
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        while (data.fetch()) {
                            // Rows are grouped by ManageNo_. The first row of each number supplies
                            // the head (subject, promotion type, price type, and RemarkH_ as the
                            // remark). Rows M1/A, M1/B and M2/C, for example, give two packages.
                            DataSet dataIn = items.get(data.getString("ManageNo_"));
                            if (dataIn == null) {
                                dataIn = new DataSet();
                                dataIn.head().copyValues(data.current(), new String[]{
                                        "ManageNo_", "Subject_", "SPType_", "PriceType_"
                                });
                                dataIn.head().setValue("Remark_", data.getString("RemarkH_"));
                                items.put(data.getString("ManageNo_"), dataIn);
                            }
                            // Rows without a part code add nothing to the body, so a row with head
                            // columns alone can define a package head.
                            if (!Utils.isEmpty(data.getString("PartCode_"))) {
                                dataIn.append();
                                dataIn.setValue("PartCode_", data.getString("PartCode_"));
                                dataIn.setValue("Desc_", data.getString("Desc_"));
                                dataIn.setValue("Spec_", data.getString("Spec_"));
                                dataIn.setValue("Unit_", data.getString("Unit_"));
                                dataIn.setValue("Num_", data.getDouble("Num_"));
                                dataIn.setValue("Discount_", data.getDouble("Discount_"));
                                // The gift column counts as true only for the exact text "Y"; any
                                // other value imports as not a gift.
                                dataIn.setValue("IsSpare_", "Y".equals(data.getString("IsSpare_")));
                                dataIn.setValue("Remark_", data.getString("RemarkB_"));
                            }
                        }
                    }
                    // 执行导入功能
                    for (String key : items.keySet()) { // 按照 管理编号 从分
                        try {
                            if (!items.get(key).eof()) {
                                appendSP(items.get(key), form);
                            }
                        } catch (Exception e) {
                            new UIText(form).setText("<p>" + format(Lang.as("管理编号 %s 导入失败，失败原因：%s"), key, e.getMessage()) + "</p>");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An error outside the per-group loop, such as while reading the upload, is shown as a
            // paragraph on the form.
            new UIText(form).setText(format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    // 批量添加促销包
    private void appendSP(DataSet dataSet, UIForm form) throws WorkingException {
        DataSet dataIn = new DataSet();
        DataRow headIn = dataIn.head();
        headIn.copyValues(dataSet.head());

        // 强制
        headIn.setValue("BeginDate_", new FastDate());
        headIn.setValue("EndDate_", new FastDate().inc(Datetime.DateType.Day, 7));
        headIn.setValue("CorpNo_", this.getCorpNo());
        headIn.setValue("TB_", TBType.SP.name());
        headIn.setValue("Status_", 0);
        headIn.setValue("Final_", false);

        // 获取单据其他字段
        String priceType = headIn.getString("PriceType_");

        // 填充单身
        while (dataSet.fetch()) {
            String partCode = dataSet.getString("PartCode_"); // 得到料号
            boolean isSpare = dataSet.getBoolean("IsSpare_"); // 得到赠品状态
            double num = dataSet.getDouble("Num_"); // 获取数量
            // 查询商品资料
            var svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, DataRow.of(//
                    "PartCode_", partCode, //
                    "PriceType_", priceType));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            // An empty lookup result stops the whole group with a message asking whether the part
            // was disabled.
            if (dataOut.eof()) {
                throw new WorkingException(format(Lang.as("未查询到商品%s，请检查其是否停用！"), partCode));
            }

            // A merged row adds only its quantity; discount and remark stay as on the first row
            // for that part and gift flag.
            if (dataIn.locate("PartCode_;IsSpare_", partCode, isSpare)) { // 检查重复商品，存在时合并
                dataIn.setValue("Num_", dataIn.getDouble("Num_") + num);
            } else { // 不存在时添加一行新纪录
                dataIn.append();
                dataIn.setValue("CorpNo_", this.getCorpNo());
                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("Num_", num);
                dataIn.setValue("GoodUP_", dataOut.getDouble("GoodUP_"));

                // A discount of 0 in the sheet is read as 1, meaning no discount. The unit price
                // is the standard price times the discount, passed through Utils.roundTo with -2;
                // a standard price of 10 with discount 0 gives OriUP_ 10.
                dataIn.setValue("Discount_", dataSet.getDouble("Discount_") == 0 ? 1 : dataSet.getDouble("Discount_"));
                dataIn.setValue("OriUP_", Utils.roundTo(dataIn.getDouble("GoodUP_") * dataIn.getDouble("Discount_"), -2));
                dataIn.setValue("Remark_", dataSet.getString("Remark_"));
                dataIn.setValue("IsSpare_", isSpare);
                dataIn.setValue("Final_", false);
            }
        }

        // 调用服务
        var svr = PdmServices.TAppTranSP.Append.callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        // 读取返回单号，并给出导入成功提示
        String tbNo = svr.dataOut().head().getString("TBNo_");
        new UIText(form).setText("<p>" + format(Lang.as("导入成功！单号为:%s"), tbNo) + "</p>");
    }

    /**
     * Sub-item grid using standard price, for the buffered-action case. It has 1000 rows per page,
     * a description link to this part's detail page with a "促" badge for rows in a promotion, and
     * a stock column whose label follows the available-stock option. Phones get a stacked layout
     * with text inputs for quantities.
     */
    private DataGrid getGoodUPGrid(UIComponent owner, DataSet dataSet, String cusCode, String tb) {
        DataGrid grid = new DataGrid(owner);
        grid.setDataSet(dataSet);
        grid.getPages().setPageSize(1000);

        ItField it = new ItField(grid);
        new StringField(grid, Lang.as("商品编号"), "Code_", 0);
        var col2 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12).setShortName("");
        col2.createText((dataRow, html) -> {
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmTranSP.productDetail");
            url.putParam("partCode", dataRow.getString("Code_"));
            // The customer code is added to the detail link only when it is not empty. Like the
            // other grids, the target type is also carried over.
            if (!"".equals(cusCode)) {
                url.putParam("cusCode", cusCode);
            }
            url.putParam("tb", tb);
            url.setTarget("_blank");
            String desc = dataRow.getString("Desc_");
            String spec = dataRow.getString("Spec_");
            if (!"".equals(spec)) {
                spec = format("<font style=\"color: #666666;\">%s</font>", spec);
            }
            // 加一个 “促销” 标签
            if (dataRow.getInt("sales_") > 0 || !"".equals(dataRow.getString("SPNo_"))) {
                desc = format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s", Lang.as("促"), desc);
            }
            url.setName(desc);
            html.println("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(), url.getName(), spec);
        });

        // 设置库存显示参数
        AbstractField col3;
        boolean avaiStockOption = AvailableStockOption.isOn(this);
        if (avaiStockOption)
            col3 = new DoubleField(grid, Lang.as("可用库存"), "Stock_", 3).setAlign("center");
        else
            col3 = new DoubleField(grid, Lang.as("库存量"), "Stock_", 3).setAlign("center");
        AbstractField col6 = new DoubleField(grid, Lang.as("标准价"), "GoodUP_", 2).setAlign("center");
        AbstractField col8 = new DoubleField(grid, Lang.as("数量"), "Num_", 4).setAlign("center").setReadonly(false);
        AbstractField col7 = new StringField(grid, Lang.as("单位"), "Unit_", 2).setAlign("center");

        AbstractField col5 = new DoubleField(grid, Lang.as("包装量"), "Rate1_", 2).setAlign("center");
        AbstractField col4 = new StringField(grid, Lang.as("包装"), "Unit1_", 2).setAlign("center");
        if (getClient().isPhone()) {

            // Phones get a second text renderer for the description, joining desc and spec with a
            // full-width comma and wrapping the link in a span whose role is the field name, for
            // client scripts to find.
            col2.createText((dataRow, html) -> {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmTranSP.productDetail");
                url.putParam("partCode", dataRow.getString("Code_"));
                if (!"".equals(cusCode)) {
                    url.putParam("cusCode", cusCode);
                }
                url.setTarget("_blank");
                String descSpec = dataRow.getString("Desc_");
                String spec = dataRow.getString("Spec_");
                if (!"".equals(spec)) {
                    descSpec = descSpec + "，" + spec;
                }
                // 加一个 “促销” 标签
                if (dataRow.getInt("sales_") > 0 || !"".equals(dataRow.getString("SPNo_"))) {
                    descSpec = format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s", Lang.as("促"), descSpec);
                }
                url.setName(descSpec);
                String a = format("<a href=\"%s\" target=\"%s\">%s</a>", url.getUrl(), url.getTarget(), url.getName());
                html.println("<span role='%s'>%s</span>", col2.getField(), a);
            });

            col8.createText((dataRow, html) -> {
                // Each row's quantity input stores a JSON object with the row's part code in
                // data-num_, {"Code_":"P001"} for example, so client code can tell which part the
                // typed quantity belongs to.
                String input = "<input type='text' role='Num_' data-num_='%s'  style='width: 5em' onclick='this.select()')/>";
                Map<String, String> map = new HashMap<>();
                map.put("Code_", dataRow.getString("Code_"));
                html.println(input, JsonTool.toJson(map));
            });

            grid.addLine().addItem(it, col2);
            grid.addLine().addItem(col3, col7).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
            grid.addLine().addItem(col6, col8).setTable(true);
        }
        return grid;
    }

    /**
     * Sub-item grid showing retail price, category path and launch month, used when neither an
     * action nor a supplier is given. Links, badge, page size and phone layout follow the
     * standard-price grid.
     */
    private DataGrid getListUPGrid(UIComponent owner, DataSet dataSet, String cusCode, String tb) {
        DataGrid grid = new DataGrid(owner);
        grid.setDataSet(dataSet);
        grid.getPages().setPageSize(1000);

        ItField it = new ItField(grid);
        new StringField(grid, Lang.as("商品编号"), "Code_", 0);
        var col3 = new StringField(grid, Lang.as("商品类别"), "Class3_", 8);
        col3.createText((dataRow, html) -> {
            // The category path joins the levels with dashes and skips empty ones: classes "A", ""
            // and "C" give "A-C".
            String partClass1 = dataRow.getString("Class1_");
            if (!"".equals(dataRow.getString("Class2_"))) {
                partClass1 += "-" + dataRow.getString("Class2_");
            }
            if (!"".equals(dataRow.getString("Class3_"))) {
                partClass1 += "-" + dataRow.getString("Class3_");
            }
            html.print(partClass1);
        });
        var col2 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
        col2.setShortName("");
        col2.createText((dataRow, html) -> {
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmTranSP.productDetail");
            url.putParam("partCode", dataRow.getString("Code_"));
            if (!"".equals(cusCode)) {
                url.putParam("cusCode", cusCode);
            }
            url.putParam("tb", tb);
            url.setTarget("_blank");
            String desc = dataRow.getString("Desc_");
            String spec = dataRow.getString("Spec_");
            if (!"".equals(spec)) {
                spec = format("<font style=\"color: #666666;\">%s</font>", spec);
            }
            // 加一个 “促销” 标签
            if (dataRow.getInt("sales_") > 0 || !"".equals(dataRow.getString("SPNo_"))) {
                desc = format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s", Lang.as("促"), desc);
            }
            url.setName(desc);
            String a = format("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(), url.getName(), spec);
            if (getClient().isPhone()) {
                html.println("<span role='%s'>%s</span>", col2.getField(), a);
            } else {
                html.println(a);
            }
        });
        AbstractField col6 = new DoubleField(grid, Lang.as("零售价"), "ListUP_", 3).setAlign("center");
        AbstractField col8 = new DoubleField(grid, Lang.as("数量"), "Num_", 4).setAlign("center").setReadonly(false);
        AbstractField col7 = new StringField(grid, Lang.as("单位"), "Unit_", 3).setAlign("center");

        AbstractField col5 = new StringField(grid, Lang.as("上市时间"), "PushMonth_", 3).setAlign("center");

        if (getClient().isPhone()) {
            col8.createText((dataRow, html) -> {
                String input = "<input type='text' role='Num_' data-num_='%s'  style='width: 5em' onclick='this.select()')/>";
                Map<String, String> map = new HashMap<>();
                map.put("Code_", dataRow.getString("Code_"));
                html.println(input, JsonTool.toJson(map));
            });

            grid.addLine().addItem(it, col2);
            grid.addLine().addItem(col3).setTable(true);
            grid.addLine().addItem(col7, col5).setTable(true);
            grid.addLine().addItem(col6, col8).setTable(true);
        }
        return grid;
    }

    /**
     * Sub-item grid for supplier context, showing safety stock, pending orders, stock, pending
     * purchases, balance, suggested purchase quantity, purchase price and main supplier. Its
     * description link carries the supplier code.
     */
    private DataGrid getGridDA(UIComponent owner, DataSet dataSet, String supCode, String tb) {
        DataGrid grid = new DataGrid(owner);
        grid.setDataSet(dataSet);
        grid.getPages().setPageSize(1000);

        ItField it = new ItField(grid);
        new StringField(grid, Lang.as("商品编号"), "Code_", 0);
        var col2 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12).setShortName("");
        col2.createText((dataRow, html) -> {
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmTranSP.productDetail");
            url.putParam("partCode", dataRow.getString("Code_"));
            url.putParam("supCode", supCode);
            url.putParam("tb", tb);
            url.setTarget("_blank");
            String desc = dataRow.getString("Desc_");
            String spec = dataRow.getString("Spec_");
            if (!"".equals(spec)) {
                spec = format("<font style=\"color: #666666;\">%s</font>", spec);
            }
            // 加一个 “促销” 标签
            if (dataRow.getInt("sales_") > 0 || !"".equals(dataRow.getString("SPNo_"))) {
                desc = format("<span style='border: 1px solid red; color: red; padding: 0px 0.125em; margin-right: 0.25em;'>%s</span>%s", Lang.as("促"), desc);
            }
            url.setName(desc);
            String a = format("<a href=\"%s\" target=\"%s\">%s</a> %s", url.getUrl(), url.getTarget(), url.getName(), spec);
            if (getClient().isPhone()) {
                html.println("<span role='%s'>%s</span>", col2.getField(), a);
            } else {
                html.println(a);
            }
        });
        DoubleField col3 = new DoubleField(grid, Lang.as("安全库存"), "WarnNum_");
        DoubleField col4 = new DoubleField(grid, Lang.as("待出货量"), "OrdNum_");
        DoubleField col6 = new DoubleField(grid, Lang.as("当前库存"), "Stock_");
        DoubleField col7 = new DoubleField(grid, Lang.as("待进货量"), "PurNum_");
        DoubleField col8 = new DoubleField(grid, Lang.as("平衡量"), "BalanceNum_");
        // The balance figure links to PartInfoMRP for the row's part code in a new tab.
        col8.createUrl((dataRow, url) -> {
            url.setSite("PartInfoMRP");
            url.putParam("code", dataRow.getString("Code_"));
            url.setTarget("_blank");
        });
        DoubleField col10 = new DoubleField(grid, Lang.as("建议采购"), "DANum_");
        DoubleField col9 = new DoubleField(grid, Lang.as("进货价"), "GoodUP_");
        AbstractField col12 = new DoubleField(grid, Lang.as("数量"), "Num_", 6).setAlign("center").setReadonly(false);

        AbstractField col11 = new SupField(grid, Lang.as("主供应商"), "SupCode_", "SupName_");
        if (getClient().isPhone()) {
            col12.createText((dataRow, html) -> {
                String input = "<input type='text' role='Num_' data-num_='%s'  style='width: 5em' onclick='this.select()')/>";
                Map<String, String> map = new HashMap<>();
                map.put("Code_", dataRow.getString("Code_"));
                html.println(input, JsonTool.toJson(map));
            });

            grid.addLine().addItem(it, col2);
            grid.addLine().addItem(col3, col4).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
            grid.addLine().addItem(col8, col9).setTable(true);
            grid.addLine().addItem(col10, col12).setTable(true);
            grid.addLine().addItem(col11).setTable(true);
        }
        return grid;
    }

    private static String jsText(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(value).toCharArray()) {
            if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '%') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Dispatches a function code to the framework's default handler without custom routing.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode); // 幫我們提供好的預設處理程序
    }
}
