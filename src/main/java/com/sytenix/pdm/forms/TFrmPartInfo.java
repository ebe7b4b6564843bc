/*
 * Serves the product master-data pages: a filtered list with category drill-down, create, edit,
 * copy, stop, merge and reclassify actions, barcode printing, Excel import and export,
 * cloud-warehouse push, shop sync codes, e-commerce links, part attributes, and material templates
 * and groups. The public IPage methods are page actions addressed as TFrmPartInfo.<method> by
 * links built here; they read request parameters, call services (mostly
 * StockServices.TAppPartStock) and render a page or redirect. Per-user MemoryBuffer entries keyed
 * by form name carry state between requests, notably the TFrmPartInfo buffer with partCode,
 * objType, the list page and a one-shot msg. Nested Plugin interfaces let customer plugins hook
 * into execute, appendBySelf, modify and modifyPartClassify.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.FormQuery;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.MultipartFiles;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.excel.input.ImportStringColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormCodeNameField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.UIUrl;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.pdm.entity.PartInfoRecord;
import com.sytenix.pdm.entity.PartSyncInfoEntity;
import com.sytenix.pdm.queue.QueueSyncPartToCSM;
import com.sytenix.pdm.services.TAppPartInfo;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.entity.LinkShopInfoEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TypeSet;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.AllowDiyPartCode;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.DefaultProcCode;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.admin.services.options.corp.SafetyStockSynPartStock;
import site.diteng.common.admin.services.options.user.ShowBottomUP;
import site.diteng.common.admin.services.options.user.ShowInUP;
import site.diteng.common.admin.services.options.user.ShowOutUP;
import site.diteng.common.admin.services.options.user.ShowWholesaleUP;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.ObjectTypeEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFilesList;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.Class1Record;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.PartClassList;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.utils.ExternalUrl;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.CustomServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.other.CWCode_Recoder;
import site.diteng.common.stock.utils.CsmCommonTools;
import site.diteng.csp.api.ApiPartClass;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiPartInfo;

/**
 * Form for maintaining product material data.
 */
/**
 * Product information maintenance form: search panel, category links, the
 * result grid or phone chunks for the product list, and the toolbar actions.
 */
@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@Slf4j
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {

    /**
     * Logger used when a delegated form in moveCategory, appendCusObject or deleteCusObject
     * answers with something other than a redirect: result; the warning is logged and the answer
     * is still used as the redirect target.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmPartInfo.class);

    /**
     * Object-type code used when neither the request nor the buffer supplies one. execute also
     * posts it as the hidden PCode of the list form, and csmSyncPart falls back to the same
     * literal value, so changing it here does not change that page.
     */
    public final static String ObjPartType = "1003";

    /**
     * Supplies the icon URLs placed into generated HTML: one for the shop-link icon beside a
     * product name in the list, and SEARCH_ICON for the spec picker in appendBySelf. The form is a
     * prototype-scoped Spring component, so this field is injected for each form instance.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the main product list. The search panel is restored from and saved to the user's
     * TFrmPartInfo buffer, its filled fields become a DataRow of filters, and
     * TAppPartStock.download is called once. Rows flagged IsType_ are category nodes and become
     * links; the remaining product rows are rendered as phone chunks or a PC grid. The toolbar's
     * print, export and batch links reuse that call's service id and export key, so they refer to
     * the same result. Plugin_TFrmPartInfo_execute hooks add search fields and toolbar entries.
     */
    @Override
    public IPage execute() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("商品资料维护"));
        // Loaded once, so every hook below (search fields, link section, merge switch, batch menu
        // and print section) runs over the same plugins in the same order.
        var pluginList = PluginFactory.getPlugins(this, Plugin_TFrmPartInfo_execute.class);
        // 底部按钮
        UIFooter footer = jspPage.getFooter();
        // When the corp has the FrmPartPrinciple menu, adding a product goes through the
        // principle-based creation page, whose resultUrl parameter points back to this list;
        // otherwise it opens appendBySelf with classify=0. The model button always opens
        // appendBySelf with classify=1.
        if (CusMenus.isOrderMenu(this, "FrmPartPrinciple")) {
            UrlRecord url = new UrlRecord();
            url.setSite("FrmPrincipleCreatePart.createPart");
            url.putParam("resultUrl", "TFrmPartInfo");
            footer.addButton(Lang.as("增加商品"), url.getUrl());
        } else {
            footer.addButton(Lang.as("增加商品"), "TFrmPartInfo.appendBySelf?classify=0");
        }
        footer.addButton(Lang.as("增加型号"), "TFrmPartInfo.appendBySelf?classify=1");
        // Links the footer's check-all control to the row checkboxes named checkBoxName, the name
        // that batchUpdatePartUsed, modifyPartClassify, mergeRepeatPartCode and syncPartToCsm read
        // back with getParameterValues.
        footer.setCheckAllTargetId("checkBoxName");
        // 权限判断
        int hide = UserPriceControlEnum.upHide.ordinal();
        // A price column is visible unless the user's setting equals the upHide ordinal, so users
        // with read-only as well as read-write rights see it here. The stricter upReadWrite test
        // is applied only where prices are entered, in appendBySelf and modify.
        boolean showOutUP = ShowOutUP.val(this) != hide;
        boolean showWholesaleUP = ShowWholesaleUP.val(this) != hide;
        boolean showBottomUP = ShowBottomUP.val(this) != hide;
        boolean showInUP = ShowInUP.val(this) != hide;
        // The buffer is keyed by user code and form name, so objType, the list page and a pending
        // msg survive between requests and are shared with every other action that opens the
        // TFrmPartInfo buffer, such as modify, enableOrStop, batchUpdatePartUsed and the imports.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmPartInfo"})) {
            // Remembered so getPage can rebuild the way back from other pages as ?pageno=N; a
            // missing or non-numeric pageno stores 1.
            buff.setValue("partInfoPage", Utils.strToIntDef(getRequest().getParameter("pageno"), 1));
            jspPage.addScriptFile("js/base/product/TFrmPartInfo.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("page_main();");
                html.println("setFocusSelect('searchText,desc,spec');");
            });
            // 搜索栏位
            String objType = buff.getString("objType");
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow searchData = new DataRow();
            // objType here is the category the user last drilled into, read from the buffer; when
            // the buffer holds none the search row starts from ObjPartType.
            searchData.setValue("objType", Utils.isEmpty(objType) ? ObjPartType : objType);
            search.action("TFrmPartInfo").strict(false);
            search.dataRow(searchData);
            search.buffer(buff);
            // Holds the ViewDisplay ordinal applied to most filter blocks: on phones the filters
            // start hidden, on PC they are selectable, and each layout uses its own template id
            // built from the class name.
            int display; // 设置显示效果
            SsrFormStyleDefault style = search.defaultStyle();
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getSearchTextButton().field("searchText").maxRecord("maxRecord").autofocus(true));
            search.addBlock(style.getString(Lang.as("品名搜索"), "desc").expand(true)).display(display);
            search.addBlock(style.getString(Lang.as("规格搜索"), "spec").expand(true)).display(display);
            search.addBlock(style.getString(Lang.as("商品品牌"), "brand")
                    .dialog(new String[]{DialogConfig.showBrandDialog()})
                    .placeholder(Lang.as("请点击获取品牌"))).display(display);
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                    .dialog(new String[]{"showProductClassDialog", "", "true"})
                    .placeholder(Lang.as("请点击选择大类")).readonly(true)
            ).display(display);

            // getAllCW returns a leading entry with an empty code for all warehouses, then one
            // entry per warehouse whose displayed name equals its code. Both maps are HashMaps, so
            // the option order on screen follows hashing rather than the order of that list.
            List<CWCode_Recoder> stockCWList = getAllCW("");
            Map<String, String> fdCWMap = new HashMap<>();
            Map<String, String> fdWHMap = new HashMap<>();
            stockCWList.forEach(item -> {
                fdCWMap.put(item.getCode(), item.getName());
                fdWHMap.put(item.getCode(), item.getName());
            });
            search.addBlock(style.getString(Lang.as("分仓查询"), "CWCode").toMap(fdCWMap)).display(display);
            search.addBlock(style.getString(Lang.as("默认仓别"), "WHCode").toMap(fdWHMap)).display(display);
            search.addBlock(style.getString(Lang.as("商品进价"), "inUP")).display(display);
            search.addBlock(style.getString(Lang.as("售价范围"), "listUP").placeholder(Lang.as("起始售价 - 截止售价"))).display(display);
            search.addBlock(style.getString(Lang.as("商品图片"), "fileNum")
                    .toMap("", Lang.as("所有商品"))
                    .toMap("0", Lang.as("无图片"))
                    .toMap("1", Lang.as("有图片"))
            ).display(display);
            search.addBlock(style.getString(Lang.as("型号类别"), "Assortment")
                    .toMap("", Lang.as("请选择"))
                    .toMap("0", Lang.as("普通"))
                    .toMap("1", Lang.as("型号"))
                    .toMap("2", Lang.as("子项"))
            ).display(display);
            search.addBlock(style.getString(Lang.as("销售类别"), "SalesStatus")
                    .toMap("", Lang.as("所有类别"))
                    .toMap("0", Lang.as("普通"))
                    .toMap("1", Lang.as("新品"))
                    .toMap("2", Lang.as("热销"))
                    .toMap("3", Lang.as("特价"))
                    .toMap("4", Lang.as("经典"))
            ).display(display);
            // Set before readAll, so a submitted or buffered value replaces it; 500 is the load
            // count on a first visit.
            searchData.setValue("maxRecord", 500);
            search.addBlock(style.getBoolean(Lang.as("库存不等于零"), "stock")).display(display);
            search.addBlock(style.getBoolean(Lang.as("商品下架"), "lowerShelf")).display(display);
            search.addBlock(style.getString(Lang.as("商品状态"), "used")
                    .toMap("", Lang.as("未停用"))
                    .toMap("2", Lang.as("已停用"))
            ).display(display);
            search.addBlock(style.getString(Lang.as("上市年月"), "pushMonth")
                    .dialog(new String[]{DialogConfig.showYMDialog()})
                    .placeholder("yyyyMM").pattern("\\d{4}\\d{2}")).option("option", "2");
            search.addBlock(style.getString(Lang.as("账面库存"), "rangeStock")
                    .placeholder(Lang.as("起始库存 ~ 截止库存"))).option("option", "2");
            search.addBlock(style.getString(Lang.as("批发范围"), "outUP2")
                    .placeholder(Lang.as("起始批发 ~ 截止批发"))).option("option", "2");
            String objTypeField = "objType";
            // A non-blank objType on the URL overrides the buffered one and is written back at
            // once, so a category link, which carries objType, changes the remembered category for
            // later visits.
            String objType_re = getRequest().getParameter(objTypeField);
            if (objType_re != null && !"".equals(objType_re.trim())) {
                searchData.setValue(objTypeField, objType_re);
                buff.setValue(objTypeField, objType_re);
            }

            search.addBlock(style.getDateRange(Lang.as("建档日期"), "appDateFrom", "appDateTo").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")).option("option", "2");
            search.addBlock(style.getDateRange(Lang.as("更新日期"), "updateDateFrom", "updateDateTo").placeholder("yyyy-MM-dd")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")).option("option", "2");
            search.addBlock(style.getString(Lang.as("商品来源"), "partSource")
                    .toMap("", Lang.as("全部"))
                    .toMap("0", Lang.as("外购件"))
                    .toMap("1", Lang.as("自制件"))
                    .toMap("2", Lang.as("委外件"))
                    .toMap("3", Lang.as("客供件"))
            ).option("option", "2");
            search.addBlock(style.getString(Lang.as("是否打折"), "allowDiscount")
                    .toMap("", Lang.as("全部"))
                    .toMap("0", Lang.as("不允许打折"))
                    .toMap("1", Lang.as("允许打折"))
            ).option("option", "2");
            String[] mDialogs = new String[]{DialogConfig.showSupDialog()};
            search.addBlock(style.getCodeName(Lang.as("主供应商"), "supCode", mDialogs)).display(ViewDisplay.默认隐藏.ordinal());
            // Plugins add their blocks before loadConfig and readAll, so their fields are
            // configured, restored and read the same way as the built-in ones and can then be seen
            // in searchData.
            pluginList.forEach(item -> item.execute_addParam(search, style));
            search.loadConfig(this);
            // After this call searchData holds the effective filter values taken from the request
            // or the buffer; everything below reads filters from searchData rather than from the
            // request directly.
            search.readAll(getRequest(), "submit", "search");
            // 传递参数
            String desc = searchData.getString("desc");
            String spec = searchData.getString("spec");
            String brand = searchData.getString("brand");
            // An empty category splits into a single empty string, so Class1_ is then sent as
            // empty; a dialog value such as A->B->C gives Class1_ A, Class2_ B and Class3_ C, and
            // any fourth level is ignored.
            String[] partClass =  searchData.getString("partClass").split("->");
            String searchText = searchData.getString("searchText");
            String cwCode = searchData.getString("CWCode");
            String whCode = searchData.getString("WHCode");
            String inUP = searchData.getString("inUP");
            // A zero or missing load count falls back to 500.
            int maxRecord = searchData.getInt("maxRecord") == 0 ? 500 : searchData.getInt("maxRecord");
            String stock = searchData.getString("stock");
            String used = searchData.getString("used");
            String pushMonth = searchData.getString("pushMonth");
            objType = searchData.getString("objType");
            String appDateFrom = searchData.getString("appDateFrom");
            String appDateTo = searchData.getString("appDateTo");
            String updateDateFrom = searchData.getString("updateDateFrom");
            String updateDateTo = searchData.getString("updateDateTo");
            String supCode = searchData.getString("supCode");
            // 返回上级链接
            UrlMenu urlParent = null;
            // The parent is the code with its last four characters removed, so only codes longer
            // than four get a back link: objType 10030012 links to objType 1003 with
            // submit=updateBuff, which also stores the parent in the buffer.
            if (!"".equals(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName(Lang.as("返回上级"));
                urlParent.setUrl(String.format("TFrmPartInfo?objType=%s&submit=updateBuff", objType.substring(0, objType.length() - 4)));
            }
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // 传递参数
            DataRow head = new DataRow();
            head.setValue("MaxRecord_", maxRecord);
            head.setValue("ObjType_", objType);
            if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                head.setValue("operate", true);
            }
            // Filters are applied only after a search submit or when paging through results; a
            // plain first visit takes the else branch and sends only PartViewTop_.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                // updateBuff is the submit value carried by category and parent links; it stores
                // the chosen objType in the buffer so the next plain visit opens the same
                // category.
                if ("updateBuff".equals(submit))
                    buff.setValue(objTypeField, objType);
                head.setValue("Desc_", desc);
                head.setValue("Spec_", spec);
                // Only the stopped state (2) is sent; the empty option leaves Used_ unset in the
                // filter row.
                if (!"".equals(used) && "2".equals(used))
                    head.setValue("Used_", used);
                // An asterisk in the brand or warehouse fields means no filter, exactly like an
                // empty value, so neither adds a condition.
                if (!"".equals(brand) && !"*".equals(brand))
                    head.setValue("Brand_", brand);
                if (partClass.length > 0)
                    head.setValue("Class1_", partClass[0]);
                if (partClass.length > 1)
                    head.setValue("Class2_", partClass[1]);
                if (partClass.length > 2)
                    head.setValue("Class3_", partClass[2]);
                if (!"".equals(cwCode) && !"*".equals(cwCode))
                    head.setValue("CWCode_", cwCode);
                if (!"".equals(whCode) && !"*".equals(whCode))
                    head.setValue("WHCode_", whCode);
                if (!"".equals(pushMonth))
                    head.setValue("PushMonth_", pushMonth);
                if (!"".equals(searchText))
                    head.setValue("SearchText_", searchText);
                if (!"".equals(supCode))
                    head.setValue("SupCode_", supCode);
                if (!"".equals(inUP))
                    head.setValue("InUP_", inUP);
                // The retail range is split on '-': '10 - 20' sends ListUP_From 10 and ListUP_To
                // 20, while a single number yields one element and no range is sent. The stock and
                // wholesale ranges below are split on '~' instead, so '5 ~ 50' works there.
                String[] list = searchData.getString("listUP").trim().split("-");
                if (list.length > 1) {
                    head.setValue("ListUP_From", list[0].trim());
                    head.setValue("ListUP_To", list[1].trim());
                }
                String[] stocks = searchData.getString("rangeStock").trim().split("~");
                if (stocks.length > 1) {
                    head.setValue("Stock_From", stocks[0].trim());
                    head.setValue("Stock_To", stocks[1].trim());
                }
                String[] outUP2 = searchData.getString("outUP2").trim().split("~");
                if (outUP2.length > 1) {
                    head.setValue("OutUP2_From", outUP2[0].trim());
                    head.setValue("OutUP2_To", outUP2[1].trim());
                }
                // The stock checkbox only needs a non-empty value; the filter is then always sent
                // as Stock_ = 0.
                if (!"".equals(stock))
                    head.setValue("Stock_", 0);
                if (!"".equals(appDateFrom))
                    head.setValue("AppDateFrom_", appDateFrom);
                if (!"".equals(appDateTo))
                    head.setValue("AppDateTo_", appDateTo);
                if (!"".equals(updateDateFrom))
                    head.setValue("UpdateDateFrom_", updateDateFrom);
                if (!"".equals(updateDateTo))
                    head.setValue("UpdateDateTo_", updateDateTo);
                // Off-shelf is sent only when ticked, so an unticked box adds no condition rather
                // than asking for on-shelf items only.
                if (searchData.getBoolean("lowerShelf"))
                    head.setValue("LowerShelf_", searchData.getBoolean("lowerShelf"));
                if (!"".equals(searchData.getString("fileNum")))
                    head.setValue("FileNum_", searchData.getString("fileNum"));
                if (!"".equals(searchData.getString("SalesStatus")))
                    head.setValue("SalesStatus_", searchData.getString("SalesStatus"));
                if (!"".equals(searchData.getString("Assortment")))
                    head.setValue("Assortment", searchData.getString("Assortment"));
                // These three are tested with hasValue instead of an empty check. isCodeOrder has
                // no built-in search block, so it is only present when a plugin block or the
                // request supplies it.
                if (searchData.hasValue("isCodeOrder"))
                    head.setValue("isCodeOrder", searchData.getBoolean("isCodeOrder"));
                if (searchData.hasValue("partSource"))
                    head.setValue("PartSource_", searchData.getString("partSource"));
                if (searchData.hasValue("allowDiscount"))
                    head.setValue("AllowDiscount_", searchData.getString("allowDiscount"));
            } else {
                head.setValue("PartViewTop_", true); // 默认展开最上方1级商品
            }

            // 分类列表
            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, head);
            // This single call feeds the whole page; on failure only the search panel and the
            // service message are shown and no toolbar is built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            levels.setId("category");
            // 商品列表
            DataSet dataOut = svr.dataOut();
            // Category rows become links in the category box and are deleted from the dataset, so
            // the chunk or grid later sees only products. Each link's text is Desc_ followed
            // directly by Spec_, and it reopens this page with submit=updateBuff for that category
            // code.
            while (dataOut.fetch()) {
                if (dataOut.getBoolean("IsType_")) {
                    UrlMenu url = new UrlMenu(levels);
                    url.setName(dataOut.getString("Desc_") + dataOut.getString("Spec_"));
                    url.setUrl(String.format("TFrmPartInfo?objType=%s&submit=updateBuff", dataOut.getString("Code_")));
                    url.setCssStyle("padding-right:1.5em;");
                    dataOut.delete();
                }
            }
            // 返回上级
            if (urlParent != null) {
                levels.addComponent(urlParent);
            }
            // After the delete loop the cursor is past the last row; first() rewinds it so
            // rendering starts at the first product.
            dataOut.first();
            // form2 wraps the product list so the ticked checkBoxName values are posted together
            // when a batch action submits it; its hidden inputs are posted with the fixed or empty
            // values set here unless page script changes them.
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.addHidden("PCode", ObjPartType);
            form2.addHidden("categoryTag", "part");
            form2.addHidden("type", "");
            form2.addHidden("code", "");
            form2.addHidden("class", "");
            form2.addHidden("service", "");
            form2.addHidden("exportKey", "");
            // Phone layout: each product becomes a chunk of blocks, first the checkbox with name
            // and edit link, then class and unit, then the visible prices, then default warehouse
            // and brand.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form2);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                // 第一行
                var block8 = new VuiBlock310101(chunk);
                // The checkbox value is the row's Code_, read lazily for the row under the chunk's
                // cursor at render time.
                block8.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("Code_")));
                // The edit link passes partCode, which modify reads through the shared
                // TFrmPartInfo buffer.
                block8.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url17 = new UrlRecord();
                    url17.setSite("TFrmPartInfo.modify");
                    url17.putParam("partCode", dataOut.getString("Code_"));
                    return url17.getUrl();
                }));
                // 品名一行
                block8.slot1(chunkStyle2.getCustomString("", "descSpec", () -> {
                    // Builds the name cell for the row under the chunk's cursor: an age marker, an
                    // optional shop-link icon, status tags, and a link to PartInfo opened in a new
                    // tab. Desc_ and Spec_ are escaped because the result is inserted as raw HTML.
                    String descSpec = escapeHtml(dataOut.getString("Desc_"));
                    String partCode = dataOut.getString("Code_");
                    String spec_ = escapeHtml(dataOut.getString("Spec_"));
                    String html = "";
                    if (!"".equals(spec_))
                        spec_ = String.format("<font style=\"color: #666666;\">%s</font>", spec_);
                    var appdate = dataOut.getDatetime("AppDate_");
                    FastDate now = new FastDate();
                    // Age buckets by whole days since AppDate_: up to 30 keeps oneMonth, 31 to 89
                    // gives threeMonth, 90 to 364 overThreeMonth and 365 or more overOneYear; a
                    // part created 45 days ago gets threeMonth. The title shows the creation date.
                    int days = now.subtract(Datetime.DateType.Day, appdate);
                    String colorCss = "oneMonth";
                    String title = String.format("建档日期小于一个月(%s)", appdate.toString());
                    if (days > 30 && days < 90) {
                        colorCss = "threeMonth";
                        title = String.format("建档日期一至三个月(%s)", appdate);
                    }
                    if (days >= 90 && days < 365) {
                        colorCss = "overThreeMonth";
                        title = String.format("建档日期三个月至1年(%s)", appdate);
                    }
                    if (days >= 365) {
                        colorCss = "overOneYear";
                        title = String.format("建档日期大于1年(%s)", appdate);
                    }
                    html += String.format("<em class=\"%s\" title='%s'>&nbsp;</em>", colorCss, title);
                    String readmeUrl = dataOut.getString("ReadmeUrl_");
                    // When ReadmeUrl_ is set, an icon links to that address through ExternalUrl;
                    // an empty value adds nothing.
                    if (!"".equals(readmeUrl)) {
                        ExternalUrl url17 = new ExternalUrl(readmeUrl);
                        html += String.format("<a href=\"%s\"><img src='%s'></a>", url17.getUrl(), imageConfig.TAOBAO());
                    }
                    UISpan lowerImg = null;
                    boolean lowerShelf = dataOut.getBoolean("LowerShelf_");
                    if (lowerShelf) {
                        lowerImg = new UISpan();
                        lowerImg.setRole("salesStatus");
                        lowerImg.setText(Lang.as("下架"));
                    }
                    int salesStatus = dataOut.getInt("SalesStatus_");
                    UISpan img = null;
                    // SalesStatus_ 1 to 4 map to the same labels as the search options; 0 adds no
                    // tag, and any other positive value adds a tag span with no text.
                    if (salesStatus > 0) {
                        img = new UISpan();
                        img.setRole("salesStatus");
                        if (salesStatus == 1) {
                            img.setText(Lang.as("新品"));
                        } else if (salesStatus == 2) {
                            img.setText(Lang.as("热销"));
                        } else if (salesStatus == 3) {
                            img.setText(Lang.as("特价"));
                        } else if (salesStatus == 4) {
                            img.setText(Lang.as("经典"));
                        }
                    }
                    UISpan classify = null;
                    // Classify_ 1 marks a model and 2 a subitem; ordinary parts (0) get no tag,
                    // and other positive values get an empty span.
                    if (dataOut.getInt("Classify_") > 0) {
                        classify = new UISpan();
                        classify.setRole("salesStatus");
                        if (dataOut.getInt("Classify_") == 1) {
                            classify.setText(Lang.as("型号"));
                        } else if (dataOut.getInt("Classify_") == 2) {
                            classify.setText(Lang.as("子项"));
                        }
                    }
                    UrlRecord url17 = new UrlRecord();
                    url17.setSite("PartInfo");
                    url17.setName(descSpec);
                    url17.putParam("code", partCode);
                    url17.setTarget("_blank");
                    // Tags precede the name inside one anchor, so an off-shelf new model reads 下架,
                    // 新品, 型号 and then the name; the grey spec follows outside the link.
                    html += String.format("<a href=\"%s\" >%s%s%s%s</a> %s", url17.getUrl(),
                            (lowerImg != null) ? lowerImg.toString() : "",
                            (img != null) ? img.toString() : "",
                            (classify != null) ? classify.toString() : "",
                            url17.getName(), spec_);
                    return html;
                }));
                // 第二行
                var block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle2.getPartClassField().row());
                block11.slot1(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));
                // Model rows (Classify_ 1) print the stored text unchanged; other rows are
                // formatted with #.####, so 12.345678 shows as 12.3457 and 3.0 as 3. The same rule
                // is used for every price cell on both layouts.
                if (showInUP) {
                    var block31 = new VuiBlock2101(chunk);
                    block31.slot0(chunkStyle2.getCustomRowString(Lang.as("进货价"), "InUP_", () -> {
                        if (dataOut.getInt("Classify_") == 1) {
                            return dataOut.getString("InUP_");
                        } else {
                            return Utils.formatFloat("#.####", dataOut.getDouble("InUP_"));
                        }
                    }));
                }
                // When factory and wholesale prices are both visible they share one two-slot
                // block; if only wholesale is visible it gets a block of its own, so no empty slot
                // is left.
                if (showBottomUP) {
                    var block31 = new VuiBlock2101(chunk);
                    block31.slot0(chunkStyle2.getCustomRowString(Lang.as("出厂价"), "OutUP_", () -> {
                        if (dataOut.getInt("Classify_") == 1) {
                            return dataOut.getString("OutUP_");
                        } else {
                            return Utils.formatFloat("#.####", dataOut.getDouble("OutUP_"));
                        }
                    }));
                    if (showWholesaleUP) {
                        block31.slot1(chunkStyle2.getCustomRowString(Lang.as("批发价"), "OutUP2_", () -> {
                            if (dataOut.getInt("Classify_") == 1) {
                                return dataOut.getString("OutUP2_");
                            } else {
                                return Utils.formatFloat("#.####", dataOut.getDouble("OutUP2_"));
                            }
                        }));
                    }
                } else {
                    if (showWholesaleUP) {
                        var block31 = new VuiBlock2101(chunk);
                        block31.slot0(chunkStyle2.getCustomRowString(Lang.as("批发价"), "OutUP2_", () -> {
                            if (dataOut.getInt("Classify_") == 1) {
                                return dataOut.getString("OutUP2_");
                            } else {
                                return Utils.formatFloat("#.####", dataOut.getDouble("OutUP2_"));
                            }
                        }));
                    }
                }
                if (showOutUP) {
                    var block41 = new VuiBlock2101(chunk);
                    block41.slot0(chunkStyle2.getCustomRowString(Lang.as("零售价"), "ListUP_", () -> {
                        if (dataOut.getInt("Classify_") == 1) {
                            return dataOut.getString("ListUP_");
                        } else {
                            return Utils.formatFloat("#.####", dataOut.getDouble("ListUP_"));
                        }
                    }));
                    // The member price shares the retail block and the retail right, so a user who
                    // can see retail prices also sees member prices.
                    block41.slot1(chunkStyle2.getCustomRowString(Lang.as("会员价"), "VipUP_", () -> {
                        if (dataOut.getInt("Classify_") == 1) {
                            return dataOut.getString("VipUP_");
                        } else {
                            return Utils.formatFloat("#.####", dataOut.getDouble("VipUP_"));
                        }
                    }));
                }
                // 第三行
                var block21 = new VuiBlock2101(chunk);
                // Default warehouse and brand close each chunk, shown as plain row strings.
                block21.slot0(chunkStyle.getRowString(Lang.as("默认仓别"), "CWCode_"));
                block21.slot1(chunkStyle.getRowString(Lang.as("品牌"), "Brand_"));
            } else {
                // PC layout: a DataGrid over the same product rows, with a second line per row
                // reserved for remarks.
                DataGrid grid = jspPage.createGrid(form2, dataOut);
                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
                // The checkbox value is the escaped Code_; mergeRepeatPartCode and
                // modifyPartClassify split each posted value on '=' and keep only the first part.
                select.createText((rs, html) -> html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", escapeHtml(rs.getString("Code_"))));
                new ItField(grid);
                new StringField(grid, Lang.as("品牌"), "Brand_", 4);
                StringField col2 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
                // Joins the class levels with '-' and skips empty ones, so Class1_ A, an empty
                // Class2_ and Class3_ C show as A-C.
                col2.createText((record, html) -> {
                    String partClass1 = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_")))
                        partClass1 += "-" + record.getString("Class2_");
                    if (!"".equals(record.getString("Class3_")))
                        partClass1 += "-" + record.getString("Class3_");
                    html.print(escapeHtml(partClass1));
                });
                col2.setRole("partClass");
                StringField col11 = new StringField(grid, Lang.as("商品编号"), "Code_", 6);
                StringField col3 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
                col3.setShortName("");
                col3.createText((record, html) -> {
                    String descSpec = escapeHtml(record.getString("Desc_"));
                    String partCode = record.getString("Code_");
                    String spec_ = escapeHtml(record.getString("Spec_"));
                    if (!"".equals(spec_))
                        spec_ = String.format("<font style=\"color: #666666;\">%s</font>", spec_);
                    var appdate = dataOut.getDatetime("AppDate_");
                    FastDate now = new FastDate();
                    // Same age buckets as the phone cells: 30 days or fewer oneMonth, 31 to 89
                    // threeMonth, 90 to 364 overThreeMonth, 365 or more overOneYear; 400 days
                    // gives overOneYear.
                    int days = now.subtract(Datetime.DateType.Day, appdate);
                    String colorCss = "oneMonth";
                    String title = String.format("建档日期小于一个月(%s)", appdate.toString());
                    if (days > 30 && days < 90) {
                        colorCss = "threeMonth";
                        title = String.format("建档日期一至三个月(%s)", appdate);
                    }
                    if (days >= 90 && days < 365) {
                        colorCss = "overThreeMonth";
                        title = String.format("建档日期三个月至1年(%s)", appdate);
                    }
                    if (days >= 365) {
                        colorCss = "overOneYear";
                        title = String.format("建档日期大于1年(%s)", appdate);
                    }
                    html.print("<em class=\"%s\" title='%s'>&nbsp;</em>", colorCss, title);
                    String readmeUrl = record.getString("ReadmeUrl_");
                    if (!"".equals(readmeUrl)) {
                        ExternalUrl url17 = new ExternalUrl(readmeUrl);
                        html.println("<a href=\"%s\"><img src='%s'></a>", url17.getUrl(), imageConfig.TAOBAO());
                    }
                    UISpan lowerImg = null;
                    boolean lowerShelf = record.getBoolean("LowerShelf_");
                    if (lowerShelf) {
                        lowerImg = new UISpan();
                        lowerImg.setRole("salesStatus");
                        lowerImg.setText(Lang.as("下架"));
                    }
                    int salesStatus = record.getInt("SalesStatus_");
                    UISpan img = null;
                    if (salesStatus > 0) {
                        img = new UISpan();
                        img.setRole("salesStatus");
                        if (salesStatus == 1) {
                            img.setText(Lang.as("新品"));
                        } else if (salesStatus == 2) {
                            img.setText(Lang.as("热销"));
                        } else if (salesStatus == 3) {
                            img.setText(Lang.as("特价"));
                        } else if (salesStatus == 4) {
                            img.setText(Lang.as("经典"));
                        }
                    }
                    UISpan classify = null;
                    if (record.getInt("Classify_") > 0) {
                        classify = new UISpan();
                        classify.setRole("salesStatus");
                        if (record.getInt("Classify_") == 1) {
                            classify.setText(Lang.as("型号"));
                        } else if (record.getInt("Classify_") == 2) {
                            classify.setText(Lang.as("子项"));
                        }
                    }
                    UrlRecord url17 = new UrlRecord();
                    url17.setSite("PartInfo");
                    url17.setName(descSpec);
                    url17.putParam("code", partCode);
                    url17.setTarget("_blank");
                    html.print("<a href=\"%s\" >%s%s%s%s</a> %s", url17.getUrl(),
                            (lowerImg != null) ? lowerImg.toString() : "",
                            (img != null) ? img.toString() : "",
                            (classify != null) ? classify.toString() : "",
                            url17.getName(), spec_);
                });
                StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
                col4.setAlign("center");
                StringField col13 = new StringField(grid, Lang.as("英文名称"), "EnDescSpec", 8);
                // Shows EnDesc_ alone, or EnDesc_ and EnSpec_ joined with a full-width comma when
                // the English spec is present; the text is escaped in both cases.
                col13.createText(((rs, html) -> {
                    if (!Utils.isEmpty(rs.getString("EnSpec_")))
                        html.print(escapeHtml(rs.getString("EnDesc_") + "，" + rs.getString("EnSpec_")));
                    else
                        html.print(escapeHtml(rs.getString("EnDesc_")));
                }));
                AbstractField col14 = null;
                if (showInUP) {
                    // Price columns are added only for visible prices, so col14, col5, col6, col7
                    // and col8 stay null for hidden ones; only col14 takes part in the optional
                    // column list and is checked for null before being added.
                    col14 = new StringField(grid, Lang.as("进货价"), "InUP_", 3).setAlign("right");
                    col14.createText(((rs, html) -> {
                        if (rs.getInt("Classify_") == 1) {
                            html.print(rs.getString("InUP_"));
                        } else {
                            html.print(Utils.formatFloat("#.####", rs.getDouble("InUP_")));
                        }
                    }));
                }

                AbstractField col5 = null;
                if (showBottomUP) {
                    col5 = new StringField(grid, Lang.as("出厂价"), "OutUP_", 3).setAlign("right");
                    col5.createText(((rs, html) -> {
                        if (rs.getInt("Classify_") == 1) {
                            html.print(rs.getString("OutUP_"));
                        } else {
                            html.print(Utils.formatFloat("#.####", rs.getDouble("OutUP_")));
                        }
                    }));
                }

                AbstractField col6 = null;
                if (showWholesaleUP) {
                    col6 = new StringField(grid, Lang.as("批发价"), "OutUP2_", 3).setAlign("right");
                    col6.createText(((rs, html) -> {
                        if (rs.getInt("Classify_") == 1) {
                            html.print(rs.getString("OutUP2_"));
                        } else {
                            html.print(Utils.formatFloat("#.####", rs.getDouble("OutUP2_")));
                        }
                    }));
                }
                AbstractField col7 = null;
                AbstractField col8 = null;
                if (showOutUP) {
                    // Declared as DoubleField, but the custom text replaces the default rendering
                    // with the model-text-or-#.#### rule used by the other price columns.
                    col7 = new DoubleField(grid, Lang.as("零售价"), "ListUP_", 3);
                    col7.createText(((rs, html) -> {
                        if (rs.getInt("Classify_") == 1) {
                            html.print(rs.getString("ListUP_"));
                        } else {
                            html.print(Utils.formatFloat("#.####", rs.getDouble("ListUP_")));
                        }
                    }));
                    col8 = new DoubleField(grid, Lang.as("会员价"), "VipUP_", 3);
                    col8.createText(((rs, html) -> {
                        if (rs.getInt("Classify_") == 1) {
                            html.print(rs.getString("VipUP_"));
                        } else {
                            html.print(Utils.formatFloat("#.####", rs.getDouble("VipUP_")));
                        }
                    }));
                }
                // Warehouse, storage position, current and available stock follow the prices;
                // several of these are also handed to the column manager below as optional
                // columns.
                StringField col9 = new StringField(grid, Lang.as("默认仓别"), "CWCode_", 4);
                StringField col12 = new StringField(grid, Lang.as("储位"), "DefaultCW_", 4);
                new DoubleField(grid, Lang.as("当前库存"), "Stock_", 3);
                DoubleField col10 = new DoubleField(grid, Lang.as("可用库存"), "AvaiStock_");
                StringField col15 = new StringField(grid, Lang.as("主供应商"), "SupName_", 4);
                // Edit link to modify with the row's Code_ as partCode; its caption is 内容.
                AbstractField opera = new OperaField(grid).setShortName("");
                opera.setValue(Lang.as("内容"));
                opera.setField("opera1");
                opera.createUrl((record, url17) -> {
                    url17.setSite("TFrmPartInfo.modify");
                    url17.putParam("partCode", record.getString("Code_"));
                });
                // The second grid line holds a blank cell and the Remark_ field.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "Remark_");
                // Optional columns handed to GridColumnsManager, which loads the layout stored in
                // Mongo under TFrmPartInfo, the owner page that setCustomGrid edits; the purchase
                // price is offered only when it is visible.
                List<AbstractField> items = new ArrayList<>();
                items.add(col9);
                items.add(col10);
                items.add(col11);
                items.add(col12);
                items.add(col13);
                items.add(col15);
                if (col14 != null)
                    items.add(col14);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmPartInfo", items, true);

                // Runs for each output line; only the line whose fields include Remark_ is
                // affected, shown when that row's remark is non-empty and hidden otherwise.
                grid.setBeforeOutput(line -> {
                    if (line.getFields().toString().contains("Remark_"))
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });
                // The remark cell spans every master column but one, so with 20 master fields it
                // spans 19 and the blank cell stays under the first column.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
            // The service may put a notice in the dataset head under message; it is shown above
            // the list.
            if (dataOut.head().exists("message")) {
                jspPage.setMessage(dataOut.head().getString("message"));
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("商品图片维护"));
            url1.setSite("TFrmPartImage");
            UrlRecord url2 = section2.addUrl();
            url2.setName(Lang.as("标准成本查询"));
            url2.setSite("TFrmProductCost");
            UrlRecord url3 = section2.addUrl();
            url3.setName(Lang.as("商品替换料维护"));
            url3.setSite("FrmPartReplace");
            UrlRecord url4 = section2.addUrl();
            url4.setName(Lang.as("表格自定义"));
            url4.setSite("TFrmPartInfo.setCustomGrid");
            section2.addUrl().setName(Lang.as("销售类型排序")).setSite("TFrmBatchPartSales.setSort");
            section2.addUrl().setSite("FrmMenuSyncSet")
                    .setName("菜单资料同步设置").putParam("menuCode", TFrmPartInfo.class.getSimpleName());
            
            pluginList.forEach(item -> item.execute_UISheetUrl(section2));
            
            // ExportFile carries this query's service id and export key, so the barcode print
            // links below refer to the same filtered result.
            ExportFile export = new ExportFile(svr.id(), svr.getExportKey());
            
            // 功能按钮
            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.setCaption(Lang.as("批次操作"));
            UrlRecord url5 = section3.addUrl();
            url5.setName(Lang.as("分类授权管控"));
            // These javascript: links call switchAction with a target action; those actions read
            // the ticked checkBoxName values from the posted request.
            url5.setSite("javascript:switchAction('TFrmPartInfo.moveCategory')");
            UrlRecord url6 = section3.addUrl();
            url6.setName(Lang.as("修改商品类别"));
            url6.setSite("javascript:switchAction('TFrmPartInfo.modifyPartClassify')");

            // 由最后一个插件决定是否显示合并重复料号
            boolean ismergePartCode = true;
            // With no plugins the flag stays true, so the merge link is shown by default.
            for (var item : pluginList) {
                ismergePartCode = item.execute_section3();
            }
            if (ismergePartCode) {
                UrlRecord url7 = section3.addUrl();
                url7.setName(Lang.as("合并重复料号"));
                url7.setSite("javascript:switchAction('TFrmPartInfo.mergeRepeatPartCode')");
            }
            pluginList.forEach(item -> item.execute_attachMenu(section3));
            
            UrlRecord url9 = section3.addUrl();
            url9.setName(Lang.as("停用料号"));
            // Stop and enable share one action; the used parameter (2 or 1) decides which state
            // every ticked part receives.
            url9.setSite("javascript:switchAction('TFrmPartInfo.batchUpdatePartUsed?used=2')");
            UrlRecord url13 = section3.addUrl();
            url13.setName(Lang.as("启用料号"));
            url13.setSite("javascript:switchAction('TFrmPartInfo.batchUpdatePartUsed?used=1')");
            UrlRecord url10 = section3.addUrl();
            // Attribute maintenance and batch maintenance hand this query's export key and service
            // id to page script functions.
            url10.setSite(String.format("javascript:maintainByServeice('%s','%s')", svr.getExportKey(), svr.id()));
            url10.setName(Lang.as("商品属性维护"));
            // 商品批次维护
            UrlRecord url11 = section3.addUrl();
            // The arguments are passed in the order id, then export key, the reverse of the
            // attribute maintenance link above.
            url11.setName(Lang.as("商品批次维护"));
            url11.setSite(String.format("javascript:batchUpdatePart('%s','%s')",svr.id(),svr.getExportKey()));

            // 导入打印
            UISheetUrl section4 = new UISheetUrl(toolbar);
            section4.setCaption(Lang.as("导入打印"));
            // 导入Excel 商品信息、型号信息
            UrlRecord url19 = section4.addUrl();
            url19.setSite("TFrmPartInfo.importExcel");
            url19.setName(Lang.as("导入商品资料"));
            // The current category goes with the import link; importExecute later takes ObjType_
            // from the objType value held in the TFrmPartInfo.importExcel buffer.
            url19.putParam("objType", objType);

            UrlRecord url16 = section4.addUrl();
            url16.setSite("FrmImpMarqueClassify");
            url16.setName(Lang.as("批次导入型号子项"));
            url16.putParam("objType", objType);
            
            pluginList.forEach(item -> item.execute_attachPrint(section4));
            
            // The four print links differ only in the type code idCode1 to idCode4, which
            // sendPrint and printBarCodePDF map to report classes and PDF templates.
            UrlRecord x1 = new UrlRecord();
            x1.setSite(
                    "javascript:print('%s','%s','idCode1');", export.getService(), export.getKey());
            x1.setName(Lang.as("打印内部条码"));
            section4.addUrl(x1);
            UrlRecord x2 = new UrlRecord();
            x2.setSite(
                    "javascript:print('%s','%s','idCode2');", export.getService(), export.getKey());
            x2.setName(Lang.as("打印商品条码"));
            section4.addUrl(x2);
            UrlRecord x3 = new UrlRecord();
            x3.setSite(
                    "javascript:print('%s','%s','idCode3');", export.getService(), export.getKey());
            x3.setName(Lang.as("打印外箱条码"));
            section4.addUrl(x3);
            UrlRecord x4 = new UrlRecord();
            x4.setSite(
                    "javascript:print('%s','%s','idCode4');", export.getService(), export.getKey());
            x4.setName(Lang.as("打印旧条码"));
            section4.addUrl(x4);
            
            // 同步选中商品至云仓
            if (DitengCommon.checkCsmVerify(this))
                section3.addUrl().setName(Lang.as("同步选中商品至云仓")).setSite("TFrmPartInfo.csmSyncPart").putParam("Classify_", "1");

            // The e-commerce section appears only for corps that ordered the FrmLinkShop menu; it
            // offers the sync-code import, its newer version on TFrmPartInfo2 and the per-shop
            // check page.
            if (CusMenus.isOrderMenu(this, "FrmLinkShop")) {
                UISheetUrl section = new UISheetUrl(toolbar);
                section.setCaption(Lang.as("电商专用"));
                // 导入线上店铺商品编码
                section.addUrl().setName(Lang.as("导入线上店铺商品编码")).setSite("TFrmPartInfo.importPartSyncExcel").putParam("objType", objType);
                section.addUrl().setName("导入线上店铺商品编码(新版)").setSite("TFrmPartInfo2.importExcel");
                section.addUrl().setName(Lang.as("线上店铺商品编码检查")).setSite("TFrmPartInfo.shopSyncManage");
            }
            // 导出
            UISheetExportUrl section5 = new UISheetExportUrl(toolbar);
            // Both exports pass this query's service id and export key to their actions.
            UrlRecord url20 = section5.addUrl();
            url20.setName(Lang.as("导出到文件"));
            url20.setSite("TFrmPartInfo.export");
            url20.putParam("service", svr.id());
            url20.putParam("exportKey", svr.getExportKey());
            
            UrlRecord url21 = section5.addUrl();
            url21.setName(Lang.as("导出电商平台商品模版"));
            url21.setSite("TFrmPartInfo.exportQimen");
            url21.putParam("service", svr.id());
            url21.putParam("exportKey", svr.getExportKey());

            // 显示缓存中的提示消息后清除
            String msg = jspPage.getValue(buff, "msg");
            // Shows a message left by a redirecting action such as batchUpdatePartUsed,
            // mergeRepeatPartCode or an import, then clears it so it appears only once.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 同步商品到云仓界面
    public IPage csmSyncPart() throws WorkingException, DataQueryException {
        // Lists products to push to a cloud warehouse. Filters mirror the main list; when a
        // cloud-warehouse corp is chosen, that corp needs an approved access record, and the local
        // result is handed to the remote checkSyncPart service, whose rows, with a 同步否 column, are
        // shown. Without a chosen corp the rows are cleared and the user is asked to choose one.
        // Ticked rows are posted to syncPartToCsm.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("同步选中商品至云仓"));
        UIFooter footer = jspPage.getFooter();
        // Both footer buttons run the same script: choose a corp in the dialog, then post form2 to
        // syncPartToCsm with the chosen row.
        footer.addButton(Lang.as("同步商品"), "javascript:showCsmCorpNoDialog('',(row)=>submitFinish('TFrmPartInfo.syncPartToCsm','form2',row));");
        footer.addButton(Lang.as("修改商品"), "javascript:showCsmCorpNoDialog('',(row)=>submitFinish('TFrmPartInfo.syncPartToCsm','form2',row));");
        footer.setCheckAllTargetId("checkBoxName");
        int hide = UserPriceControlEnum.upHide.ordinal();
        boolean showOutUP = ShowOutUP.val(this) != hide;
        boolean showWholesaleUP = ShowWholesaleUP.val(this) != hide;
        boolean showBottomUP = ShowBottomUP.val(this) != hide;
        // Opens the same TFrmPartInfo buffer as execute, so objType, the list page and msg are
        // shared between the two lists.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            buff.setValue("partInfoPage", Utils.strToIntDef(getRequest().getParameter("pageno"), 1));
            jspPage.addScriptFile("js/base/product/TFrmPartInfo.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("page_main();");
                html.println("setFocusSelect('searchText,desc,spec');");
            });
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmPartInfo.csmSyncPart?Classify_=1");

            CodeNameField fdCsm = new CodeNameField(search, Lang.as("云仓企业"), "csmCorpNo");
            fdCsm.setPlaceholder(Lang.as("请点击选择云仓企业"));
            fdCsm.setReadonly(true).setShowStar(true);
            fdCsm.setDialog("showCsmCorpNoDialog");

            StringField fdSearchText = new StringField(search, Lang.as("商品搜索"), "searchText");
            fdSearchText.setAutofocus(true);
            StringField fdDesc = new StringField(search, Lang.as("品名搜索"), "desc");
            StringField fdSpec = new StringField(search, Lang.as("规格搜索"), "spec");
            StringField fdBrand = new StringField(search, Lang.as("商品品牌"), "brand");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder(Lang.as("请点击获取品牌"));
            StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "partClass");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            OptionField fdCWCode = new OptionField(search, Lang.as("分仓查询"), "CWCode");
            List<CWCode_Recoder> stockCWList = getAllCW("");
            stockCWList.forEach(item -> {
                fdCWCode.put(item.getCode(), item.getName());
            });
            OptionField fdWHCode = new OptionField(search, Lang.as("默认仓别"), "WHCode");
            stockCWList.forEach(item -> {
                fdWHCode.put(item.getCode(), item.getName());
            });
            StringField fdInUP = new StringField(search, Lang.as("商品进价"), "inUP");
            StringField fdListUP = new StringField(search, Lang.as("售价范围"), "listUP");
            fdListUP.setPlaceholder(Lang.as("起始售价 - 截止售价"));
            OptionField fdFileNum = new OptionField(search, Lang.as("商品图片"), "fileNum");
            fdFileNum.put("", Lang.as("所有商品"));
            fdFileNum.put("0", Lang.as("无图片"));
            fdFileNum.put("1", Lang.as("有图片"));
            OptionField fdAssortment = new OptionField(search, Lang.as("型号类别"), "Assortment");
            fdAssortment.put("", Lang.as("请选择"));
            fdAssortment.put("0", Lang.as("普通"));
            fdAssortment.put("1", Lang.as("型号"));
            OptionField fdSalesStatus = new OptionField(search, Lang.as("销售类别"), "SalesStatus");
            fdSalesStatus.put("", Lang.as("所有类别"));
            fdSalesStatus.put("0", Lang.as("普通"));
            fdSalesStatus.put("1", Lang.as("新品"));
            fdSalesStatus.put("2", Lang.as("热销"));
            fdSalesStatus.put("3", Lang.as("特价"));
            fdSalesStatus.put("4", Lang.as("经典"));
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "maxRecord");
            // 默认载入笔数
            search.current().setValue(fdMaxRecord.getField(), 500);
            // Together with the 500-record default just above, the sync filter defaults to 未同步 (2)
            // below, so a first search targets items not yet synced; the value is sent to the
            // remote check in the head as synced.
            OptionField fdSynced = new OptionField(search, Lang.as("同步状态"), "Synced");
            fdSynced.put("", Lang.as("全部"));
            fdSynced.put("1", Lang.as("已同步"));
            fdSynced.put("2", Lang.as("未同步"));
            search.current().setValue(fdSynced.getField(), "2");

            BooleanField fdStock = new BooleanField(search, Lang.as("库存不等于零"), "stock");
            new ExpendField(search, Lang.as("其他条件"), "other");
            OptionField fdUsed = new OptionField(search.getExpender(), Lang.as("商品状态"), "used");
            fdUsed.put("", Lang.as("未停用"));
            fdUsed.put("2", Lang.as("已停用"));
            BooleanField fdLowerShelf = new BooleanField(search.getExpender(), Lang.as("商品下架"), "lowerShelf");
            StringField fdPushMonth = new StringField(search.getExpender(), Lang.as("上市年月"), "pushMonth");
            fdPushMonth.setPlaceholder("yyyyMM");
            fdPushMonth.setPattern("\\d{4}\\d{2}");
            fdPushMonth.setDialog(DialogConfig.showYMDialog());
            StringField fdRangeStock = new StringField(search.getExpender(), Lang.as("账面库存"), "rangeStock");
            fdRangeStock.setPlaceholder(Lang.as("起始库存 ~ 截止库存"));
            StringField fdOutUP2 = new StringField(search.getExpender(), Lang.as("批发范围"), "outUP2");
            fdOutUP2.setPlaceholder(Lang.as("起始批发 ~ 截止批发"));

            StringField fdObjType = new StringField(search, Lang.as("商品分类"), "objType");
            fdObjType.setHidden(true);
            String objType_re = getRequest().getParameter(fdObjType.getField());
            // Without an objType parameter the search starts from 1003, the same value as
            // ObjPartType; a given value is also stored in the buffer.
            if (objType_re == null || "".equals(objType_re.trim())) {
                search.current().setValue(fdObjType.getField(), "1003");
            } else {
                search.current().setValue(fdObjType.getField(), objType_re);
                search.getBuffer().setValue(fdObjType.getField(), objType_re);
            }
            StringField fdAppDateFrom = new StringField(search.getExpender(), Lang.as("建档起始"), "appDateFrom");
            fdAppDateFrom.setPlaceholder("yyyy-MM-dd");
            fdAppDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdAppDateFrom.setDialog(DialogConfig.showDateDialog());
            StringField fdAppDateTo = new StringField(search.getExpender(), Lang.as("建档截止"), "appDateTo");
            fdAppDateTo.setPlaceholder("yyyy-MM-dd");
            fdAppDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdAppDateTo.setDialog(DialogConfig.showDateDialog());

            StringField fdUpdateDateFrom = new StringField(search.getExpender(), Lang.as("更新起始"), "updateDateFrom");
            fdUpdateDateFrom.setPlaceholder("yyyy-MM-dd");
            fdUpdateDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdUpdateDateFrom.setDialog(DialogConfig.showDateDialog());
            StringField fdUpdateDateTo = new StringField(search.getExpender(), Lang.as("更新截止"), "updateDateTo");
            fdUpdateDateTo.setPlaceholder("yyyy-MM-dd");
            fdUpdateDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdUpdateDateTo.setDialog(DialogConfig.showDateDialog());
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            search.readAll();
            String desc = fdDesc.getString();
            String spec = fdSpec.getString();
            String brand = fdBrand.getString();
            String[] partClass = fdPartClass.getString().split("->");
            String searchText = fdSearchText.getString();
            String cwCode = fdCWCode.getString();
            String whCode = fdWHCode.getString();
            String inUP = fdInUP.getString();
            // 获取载入笔数，默认为500
            int maxRecord = fdMaxRecord.getInt(500);
            String stock = fdStock.getString();
            String used = fdUsed.getString();
            String pushMonth = fdPushMonth.getString();
            String objType = fdObjType.getString();
            String appDateFrom = fdAppDateFrom.getString();
            String appDateTo = fdAppDateTo.getString();
            String updateDateFrom = fdUpdateDateFrom.getString();
            String updateDateTo = fdUpdateDateTo.getString();
            // fdCsm is created above, so this reads its value; no chosen corp gives an empty
            // string.
            String csmCorpNo = Objects.nonNull(fdCsm) ? fdCsm.getString() : "";
            String synced = fdSynced.getString();

            UrlMenu urlParent = null;
            if (!"".equals(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName(Lang.as("返回上级"));
                urlParent.setUrl(String.format("TFrmPartInfo?objType=%s&submit=updateBuff", objType.substring(0, objType.length() - 4)));
            }

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // 查询条件
            DataRow head = new DataRow();
            head.setValue("MaxRecord_", maxRecord);
            head.setValue("ObjType_", objType);
            // Unlike execute this tests the first-visit case first. csmCorpNo is copied into head
            // only in the submit branch, so a first visit without submit or pageno always ends in
            // the choose-a-corp message below.
            if ((submit == null || "".equals(submit)) && (pageno == null || "".equals(pageno))) {
                head.setValue("PartViewTop_", true);
            } else {
                if ("updateBuff".equals(submit)) {
                    buff.setValue(fdObjType.getField(), objType);
                }
                head.setValue("Desc_", desc);
                head.setValue("Spec_", spec);
                if (!"".equals(used) && "2".equals(used)) {
                    head.setValue("Used_", used);
                }
                // 品牌查询
                if (!"".equals(brand) && !"*".equals(brand)) {
                    head.setValue("Brand_", brand);
                }
                // 商品类别查询
                if (partClass.length > 0) {
                    head.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    head.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    head.setValue("Class3_", partClass[2]);
                }
                // 仓别查询
                if (!"".equals(cwCode) && !"*".equals(cwCode)) {
                    head.setValue("CWCode_", cwCode);
                }
                // 默认仓别查询
                if (!"".equals(whCode) && !"*".equals(whCode)) {
                    head.setValue("WHCode_", whCode);
                }
                // 上市月份
                if (!"".equals(pushMonth)) {
                    head.setValue("PushMonth_", pushMonth);
                }
                // 商品搜索
                if (!"".equals(searchText)) {
                    head.setValue("SearchText_", searchText);
                }
                // 商品进价
                if (!"".equals(inUP)) {
                    head.setValue("InUP_", inUP);
                }

                // 售价范围
                String[] list = fdListUP.getString().trim().split("-");
                // Ranges are parsed as in execute: '-' separates the retail bounds, '~' the stock
                // and wholesale bounds, and only two-part values are sent.
                if (list.length > 1) {
                    head.setValue("ListUP_From", list[0].trim());
                    head.setValue("ListUP_To", list[1].trim());
                }
                // 账面库存
                String[] stocks = fdRangeStock.getString().trim().split("~");
                if (stocks.length > 1) {
                    head.setValue("Stock_From", stocks[0].trim());
                    head.setValue("Stock_To", stocks[1].trim());
                }

                // 批发范围
                String[] outUP2 = fdOutUP2.getString().trim().split("~");
                if (outUP2.length > 1) {
                    head.setValue("OutUP2_From", outUP2[0].trim());
                    head.setValue("OutUP2_To", outUP2[1].trim());
                }
                // 抓取库存不等于0
                if (!"".equals(stock)) {
                    head.setValue("Stock_", 0);
                }
                if (!"".equals(appDateFrom)) {
                    head.setValue("AppDateFrom_", appDateFrom);
                }
                if (!"".equals(appDateTo)) {
                    head.setValue("AppDateTo_", appDateTo);
                }
                if (!"".equals(updateDateFrom)) {
                    head.setValue("UpdateDateFrom_", updateDateFrom);
                }
                if (!"".equals(updateDateTo)) {
                    head.setValue("UpdateDateTo_", updateDateTo);
                }
                //下架商品是否显示
                if (fdLowerShelf.getBoolean()) {
                    head.setValue("LowerShelf_", fdLowerShelf.getBoolean());
                }

                if (!"".equals(fdFileNum.getString())) {
                    head.setValue("FileNum_", fdFileNum.getString());
                }

                if (!"".equals(fdSalesStatus.getString())) {
                    head.setValue("SalesStatus_", fdSalesStatus.getString());
                }

                if (!"".equals(fdAssortment.getString())) {
                    head.setValue("Assortment", fdAssortment.getString());
                }

                if (!"".equals(csmCorpNo)) {
                    head.setValue("csmCorpNo", csmCorpNo);
                }
            }

            // The local query runs first; when a corp is chosen its result becomes the input of
            // the remote check.
            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // Requires an access record for the corp with status 通过; when there is none the
            // DataQueryException leaves the page. The remote call receives the local rows with
            // synced and net_corp_ in the head, and svr is replaced by the remote result.
            if (!Utils.isBlank(head.getString("csmCorpNo"))) {
                CsmAccessEntity csmAcc = EntityOne.open(this, CsmAccessEntity.class,
                        (SqlWhere where) -> {
                            where.eq("csm_corp_no_", head.getString("csmCorpNo"));
                            where.eq("status_", CsmAccessEntity.AccessStatus.通过.ordinal());
                        }).isEmptyThrow(() -> new DataQueryException(Lang.as("您当前未接入云仓，请联系相关人员"))
                ).get();
                RemoteToken config = new RemoteToken(this, csmAcc.getCsm_corp_no_());
                svr.dataOut().head().setValue("synced", synced);
                svr.dataOut().head().setValue("net_corp_", getCorpNo());
                svr = CsmServices.SvrPartStock.checkSyncPart.callRemote(config, svr.dataOut());
            } else {
                // No corp chosen: the rows are dropped so nothing can be ticked for sync.
                svr.dataOut().clear();
                jspPage.setMessage(Lang.as("请先选择云仓企业！"));
            }

            DataSet dataOut = svr.dataOut();
            UIGroupBox levels = new UIGroupBox(jspPage);
            levels.setId("category");
            search.setLevelSide(levels);
            // Category rows are turned into links and removed exactly as in execute; the links
            // point to the main list, not back to this page.
            while (dataOut.fetch()) {
                if (dataOut.getBoolean("IsType_")) {
                    UrlMenu url = new UrlMenu(levels);
                    url.setName(dataOut.getString("Desc_") + dataOut.getString("Spec_"));
                    url.setUrl(String.format("TFrmPartInfo?objType=%s&submit=updateBuff", dataOut.getString("Code_")));
                    url.setCssStyle("padding-right:1.5em;");
                    dataOut.delete();
                }
            }
            if (urlParent != null) {
                levels.addComponent(urlParent);
            }
            dataOut.first();
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.addHidden("PCode", "1003");
            form.addHidden("categoryTag", "part");
            form.addHidden("type", "");
            form.addHidden("code", "");
            form.addHidden("class", "");
            form.addHidden("service", "");
            form.addHidden("exportKey", "");
            DataGrid grid = jspPage.createGrid(form, dataOut);
            // 建立自定义列
            AbstractField select = null;
            // Same checkbox column as the main list, so the ticked codes post as checkBoxName.
            select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            select.createText((dataSet1, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", escapeHtml(dataSet1.getString("Code_")));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 4);
            AbstractField col2 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
            col2.createText((record2, html) -> {
                String partClass1 = record2.getString("Class1_");
                if (!"".equals(record2.getString("Class2_"))) {
                    partClass1 += "-" + record2.getString("Class2_");
                }
                if (!"".equals(record2.getString("Class3_"))) {
                    partClass1 += "-" + record2.getString("Class3_");
                }
                html.print(escapeHtml(partClass1));
            });
            col2.setRole("partClass");
            StringField col11 = new StringField(grid, Lang.as("商品编号"), "Code_", 6);
            StringField col3 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
            col3.setShortName("");
            col3.createText((record2, html) -> {
                String descSpec = escapeHtml(record2.getString("Desc_"));
                String partCode = record2.getString("Code_");
                String spec_ = record2.getString("Spec_");
                if (!"".equals(spec_)) {
                    spec_ = String.format("<font style=\"color: #666666;\">%s</font>", escapeHtml(spec_));
                }
                Datetime appdate = dataOut.getDatetime("AppDate_");
                FastDate now = new FastDate();
                // Same age buckets as execute: 30 days or fewer oneMonth, 31 to 89 threeMonth, 90
                // to 364 overThreeMonth, 365 or more overOneYear.
                int days = now.subtract(Datetime.DateType.Day, appdate);
                String colorCss = "oneMonth";
                String title = String.format("建档日期小于一个月(%s)", appdate.toString());
                if (days > 30 && days < 90) {
                    colorCss = "threeMonth";
                    title = String.format("建档日期一至三个月(%s)", appdate);
                }
                if (days >= 90 && days < 365) {
                    colorCss = "overThreeMonth";
                    title = String.format("建档日期三个月至1年(%s)", appdate);
                }
                if (days >= 365) {
                    colorCss = "overOneYear";
                    title = String.format("建档日期大于1年(%s)", appdate);
                }
                html.print("<em class=\"%s\" title='%s'>&nbsp;</em>", colorCss, title);
                String readmeUrl = record2.getString("ReadmeUrl_");
                if (!"".equals(readmeUrl)) {
                    ExternalUrl url = new ExternalUrl(readmeUrl);
                    html.println("<a href=\"%s\"><img src='%s'></a>", url.getUrl(), imageConfig.TAOBAO());
                }
                UISpan lowerImg = null;
                boolean lowerShelf = record2.getBoolean("LowerShelf_");
                if (lowerShelf) {
                    lowerImg = new UISpan();
                    lowerImg.setRole("salesStatus");
                    lowerImg.setText(Lang.as("下架"));
                }
                int salesStatus = record2.getInt("SalesStatus_");
                UISpan img = null;
                if (salesStatus > 0) {
                    img = new UISpan();
                    img.setRole("salesStatus");
                    if (salesStatus == 1) {
                        img.setText(Lang.as("新品"));
                    } else if (salesStatus == 2) {
                        img.setText(Lang.as("热销"));
                    } else if (salesStatus == 3) {
                        img.setText(Lang.as("特价"));
                    } else if (salesStatus == 4) {
                        img.setText(Lang.as("经典"));
                    }
                }
                UISpan classify = null;
                if (record2.getInt("Classify_") > 0) {
                    classify = new UISpan();
                    classify.setRole("salesStatus");
                    if (record2.getInt("Classify_") == 1) {
                        classify.setText(Lang.as("型号"));
                    } else if (record2.getInt("Classify_") == 2) {
                        classify.setText(Lang.as("子项"));
                    }
                }
                UrlRecord url = new UrlRecord();
                url.setSite("PartInfo");
                url.setName(descSpec);
                url.putParam("code", partCode);
                url.setTarget("_blank");
                html.print("<a href=\"%s\" target=\"%s\">%s%s%s%s</a> %s", url.getUrl(), url.getTarget(), lowerImg != null ? lowerImg.toString() : "", img != null ? img.toString() : "", classify != null ? classify.toString() : "", url.getName(), spec_);
            });
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            col4.setAlign("center");
            StringField col13 = new StringField(grid, Lang.as("英文名称"), "EnDescSpec", 8);
            col13.createText((record2, html) -> {
                if (!Utils.isEmpty(record2.getString("EnSpec_"))) {
                    html.print(escapeHtml(record2.getString("EnDesc_") + "，" + record2.getString("EnSpec_")));
                } else {
                    html.print(escapeHtml(record2.getString("EnDesc_")));
                }
            });
            AbstractField col5 = null;
            AbstractField col6 = null;
            if (showBottomUP) {
                col5 = new StringField(grid, Lang.as("出厂价"), "OutUP_", 3).setAlign("right");
                col5.createText((record2, html) -> {
                    if (record2.getInt("Classify_") == 1) {
                        html.print(record2.getString("OutUP_"));
                    } else {
                        html.print(Utils.formatFloat("#.####", record2.getDouble("OutUP_")));
                    }
                });
            }
            if (showWholesaleUP) {
                col6 = new StringField(grid, Lang.as("批发价"), "OutUP2_", 3).setAlign("right");
                col6.createText((record2, html) -> {
                    if (record2.getInt("Classify_") == 1) {
                        html.print(record2.getString("OutUP2_"));
                    } else {
                        html.print(Utils.formatFloat("#.####", record2.getDouble("OutUP2_")));
                    }
                });
            }
            AbstractField col7 = null;
            AbstractField col8 = null;
            if (showOutUP) {
                col7 = new DoubleField(grid, Lang.as("零售价"), "ListUP_", 3);
                col7.createText((record2, html) -> {
                    if (record2.getInt("Classify_") == 1) {
                        html.print(record2.getString("ListUP_"));
                    } else {
                        html.print(Utils.formatFloat("#.####", record2.getDouble("ListUP_")));
                    }
                });
                col8 = new DoubleField(grid, Lang.as("会员价"), "VipUP_", 3);
                col8.createText((record2, html) -> {
                    if (record2.getInt("Classify_") == 1) {
                        html.print(record2.getString("VipUP_"));
                    } else {
                        html.print(Utils.formatFloat("#.####", record2.getDouble("VipUP_")));
                    }
                });
            }
            StringField col9 = new StringField(grid, Lang.as("默认仓别"), "CWCode_", 4);
            StringField col12 = new StringField(grid, Lang.as("储位"), "DefaultCW_", 4);
            new DoubleField(grid, Lang.as("当前库存"), "Stock_", 3);
            DoubleField col10 = new DoubleField(grid, Lang.as("可用库存"), "AvaiStock_");
            // syncPart is a column supplied by the remote check result, not by the local query.
            new StringField(grid, Lang.as("同步否"), "syncPart", 3);
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.setValue(Lang.as("内容"));
            opera.setField("opera1");
            opera.createUrl((record2, url) -> {
                url.setSite("TFrmPartInfo.modify");
                url.putParam("partCode", record2.getString("Code_"));
            });
            AbstractGridLine line = grid.getLine(1);
            new StringField(line, "", "blank");
            new StringField(line, Lang.as("备注"), "Remark_");
            // On phones the fields are regrouped into stacked lines; on PC the optional columns go
            // to GridColumnsManager and remarks get their own line.
            if (getClient().isPhone()) {
                grid.addLine()
                        .addItem(new AbstractField[]{select, it, col3, opera});
                grid.addLine()
                        .addItem(new AbstractField[]{col2, col4})
                        .setTable(true);
                grid.addLine()
                        .addItem(new AbstractField[]{col5, col6})
                        .setTable(true);
                grid.addLine()
                        .addItem(new AbstractField[]{col7, col8})
                        .setTable(true);
                grid.addLine()
                        .addItem(new AbstractField[]{col9, col1})
                        .setTable(true);
            } else {
                List<AbstractField> items = new ArrayList<>();
                items.add(col9);
                items.add(col10);
                items.add(col11);
                items.add(col12);
                items.add(col13);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmPartInfo", items, true);
                grid.setBeforeOutput(line2 -> {
                    if (line2.getFields().toString().contains("Remark_")) {
                        line2.setVisible(!"".equals(line2.dataSet().getString("Remark_")));
                    }
                });
                // Same span rule as execute: the remark covers every master column but the first.
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine(Lang.as("同步商品按钮可将商品同步至云仓"));
            help.addLine(Lang.as("修改商品按钮则将商品资料信息更新至云仓"));

            if (dataOut.head().exists("message")) {
                jspPage.setMessage(dataOut.head().getString("message"));
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Escapes text for HTML output, with null giving "". The ampersand is replaced first so the
     * entities added afterwards are not escaped again, for example "a<b" becomes "a&lt;b".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * 店铺商品库存同步商品编码维护
     */
    public IPage shopSyncManage() throws WorkingException {
        // Lists each linked shop with the number of part_sync_info rows under its shop code; the
        // count links to syncPartList and the operation link to shopSyncClear. A failed shop
        // search throws WorkingException instead of showing a message.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("店铺商品库存同步商品编码维护"));
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择店铺,点击清空"));

        // 获取所有关联店铺
        ServiceSign svr = AdminServices.SvrLinkShop.search.callLocal(this, new DataRow());
        if (svr.isFail())
            throw new WorkingException(svr.dataOut().message());

        DataSet dataSet = svr.dataOut();
        MysqlQuery ds = new MysqlQuery(this);
        // One count query per shop: ds is cleared and reused, and each count is written into the
        // shop row as num_ for the grid.
        while (dataSet.fetch()) {
            ds.clear();
            ds.add("select count(*) as num_ from %s", "part_sync_info");
            ds.addWhere().eq("shop_code_", dataSet.getString("shop_code_")).build();
            ds.openReadonly();
            dataSet.setValue("num_", ds.getString("num_"));
        }
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
        StringField col1 = new StringField(grid, Lang.as("店铺编号"), "shop_code_", 15);
        StringField col2 = new StringField(grid, Lang.as("店铺名称"), "shop_name_", 15);
        StringField col3 = new StringField(grid, Lang.as("商品数"), "num_", 15);
        // The count cell opens the code list of that shop.
        col3.createUrl((record, url) -> {
            url.setSite("TFrmPartInfo.syncPartList").putParam("shopCode", record.getString("shop_code_"));
        });

        OperaField opera = new OperaField(grid, Lang.as("操作"), 2);
        opera.setShortName("");
        opera.setValue(Lang.as("清空"));
        // The clear link deletes the shop's sync codes without a confirmation step in this code.
        opera.createUrl((record, url) -> {
            url.setSite("TFrmPartInfo.shopSyncClear");
            url.putParam("shopCode", record.getString("shop_code_"));
        });

        if (this.getClient().isPhone()) {
            grid.addLine().addItem(col1);
            grid.addLine().addItem(col2);
            grid.addLine().addItem(col3);
            grid.addLine().addItem(opera);
        }
        // Shows the outcome written by shopSyncClear into this page's buffer and clears it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPartInfo.shopSyncManage")) {
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 点击清空，清除商品数据
     */
    public IPage shopSyncClear() {
        // Checks that the shop exists through SvrLinkShop.download before deleting; both paths
        // return to shopSyncManage with the outcome in that page's buffer.
        String shopCode = this.getRequest().getParameter("shopCode");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPartInfo.shopSyncManage")) {
            ServiceSign svr = AdminServices.SvrLinkShop.download.callLocal(this,
                    new DataRow().setValue("shop_code_", shopCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this).setUrl("TFrmPartInfo.shopSyncManage");
            }
            // Deletes every PartSyncInfoEntity row opened under this shop code.
            EntityMany.open(this, PartSyncInfoEntity.class, shopCode).deleteAll();
            buff.setValue("msg", Lang.as("清空成功"));
            return new RedirectPage(this).setUrl("TFrmPartInfo.shopSyncManage");
        }
    }

    /**
     * 某个店铺所有编码及商品信息
     */
    public IPage syncPartList() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.addLeftMenu("TFrmPartInfo.shopSyncManage", Lang.as("店铺商品库存同步商品编码维护"));
        header.setPageTitle(Lang.as("店铺商品库存同步商品编码查询"));

        String shopCode = this.getRequest().getParameter("shopCode");
        try (MemoryBuffer buffer = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPartInfo.syncPartList")) {
            UIFormHorizontal search = jspPage.createSearch(buffer);
            new StringField(search, Lang.as("商品编码"), "code_");
            new StringField(search, Lang.as("载入笔数"), "maxRecord");
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();
            // The shop code comes from the URL and is written into the search row after readAll,
            // so the service always filters by that shop whatever the buffer holds.
            search.current().setValue("shop_code_", shopCode);

            ServiceSign searchSvr = PdmServices.SvrPartSyncInfo.search.callLocal(this, search.current());

            if (searchSvr.isFail())
                return jspPage.setMessage(searchSvr.dataOut().message());

            DataSet dataSet = searchSvr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            grid.setDataSet(dataSet);
            grid.setCssStyle("text-align:center;");

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("店铺编码"), "shop_code_", 10);
            StringField col2 = new StringField(grid, Lang.as("商品编码"), "code_", 10);

            col2.createUrl((record, url) -> {
                url.setSite("PartInfo").putParam("code", record.getString("code_"));
            });

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it).setTable(true);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Searches material templates through SvrModelConfig.getTemplate with the search row as
     * filters; each row's edit link passes UID_ to modifyTemplate. The message shown at the end
     * comes from deleteTemplate, which writes to this page's buffer before redirecting here.
     */
    public IPage templateMaintain() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("材料模板查询"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("对所有材料模板进行查询操作,展示相关数据"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "TFrmPartInfo.appendTemplate");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPartInfo.templateMaintain")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmPartInfo.templateMaintain").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_templateMaintain_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("searchText_"));
            search.addBlock(formStyle.getString(Lang.as("组别查询"), "Group_"));
            search.addBlock(formStyle.getString(Lang.as("商品查询"), "partInfo_"));
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");

            // The whole search row is passed as the filter, including the free-text searchText_,
            // group and part fields.
            ServiceSign svr = CustomServices.SvrModelConfig.getTemplate.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);

            ItField it = new ItField(grid);
            StringField ValueField = new StringField(grid, Lang.as("值"), "Value_", 15);
            StringField descField = new StringField(grid, Lang.as("描述"), "Description_", 15);
            StringField groupField = new StringField(grid, Lang.as("组别"), "Group_", 4);
            StringField procField = new StringField(grid, Lang.as("制程"), "ProcName_", 5);
            procField.setAlign("center");
            DescSpecField descSpecField = new DescSpecField(grid, Lang.as("材料名称"), "PartCode");
            StringField partCode = new StringField(grid, Lang.as("料号"), "PartCode_", 8);
            StringField mainColorField = new StringField(grid, Lang.as("主配色"), "MainColorName", 5);
            StringField unitField = new StringField(grid, Lang.as("单位"), "Unit_", 4);
            unitField.setAlign("center");
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.setValue(Lang.as("修改"));
            opera.createUrl((record, url) -> {
                url.setSite("TFrmPartInfo.modifyTemplate").putParam("uid", record.getString("UID_"));
            });
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, descSpecField, opera);
                grid.addLine().addItem(ValueField, groupField).setTable(true);
                grid.addLine().addItem(descField).setTable(true);
                grid.addLine().addItem(procField, unitField).setTable(true);
                grid.addLine().addItem(mainColorField, partCode).setTable(true);
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Edits one material template. The uid comes from the request or the modifyTemplate buffer;
     * without one the page stops with a message. A posted form is saved through
     * SvrModelConfig.modifyTemplate, then the page redirects to itself without a uid, so the uid
     * kept in this buffer reopens the same template and the saved message is shown once.
     */
    public IPage modifyTemplate() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TBase", Lang.as("基本资料"));
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.addLeftMenu("TFrmPartInfo.templateMaintain", Lang.as("材料模板查询"));
        header.setPageTitle(Lang.as("材料模板修改"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("对选中的材料模板进行修改操作,修改相关数据"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPartInfo.modifyTemplate")) {
            String uid = jspPage.getValue(buff, "uid");
            if (Utils.isEmpty(uid)) {
                jspPage.setMessage(Lang.as("UID_不可以为空"));
                return jspPage;
            }
            ServiceSign svr = CustomServices.SvrModelConfig.modifyTemplateDownload
                    .callLocal(this, DataRow.of("UID_", uid));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            UIFormVertical form = jspPage.createForm();
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
            new UIUrl(jspPage.getFooter()).setText(Lang.as("删除")).setSite("TFrmPartInfo.deleteTemplate").putParam("uid",
                    uid);
            form.setRecord(svr.dataOut().current());
            form.setAction("TFrmPartInfo.modifyTemplate");
            new StringField(form, Lang.as("值"), "Value_");
            new StringField(form, Lang.as("描述"), "Description_");
            // Group choices come from a separate grouping call; its head carries them as one
            // comma-separated dataStr.
            ServiceSign groupSvr = CustomServices.SvrModelConfig.grouping.callLocal(this);
            DataRow head = groupSvr.dataOut().head();
            OptionField groupField = new OptionField(form, Lang.as("组别"), "Group_");
            // 'A,B' yields options A and B, each labelled with its own value; without dataStr the
            // option list stays empty.
            if (head.hasValue("dataStr")) {
                String[] dataArray = head.getString("dataStr").split(",");
                for (int i = 0; i < dataArray.length; i++) {
                    groupField.put(dataArray[i], dataArray[i]);
                }
            }
            CodeNameField fdProcCode = new CodeNameField(form, Lang.as("制程"), "ProcCode_");
            fdProcCode.setDialog("showBOMProcessDialogDialog");
            fdProcCode.setNameField("ProcName_").setReadonly(true);
            // The material name shown is Desc_ and Spec_ joined with no separator.
            String descSpec = svr.dataOut().getString("Desc_") + svr.dataOut().getString("Spec_");
            CodeNameField partCode = (CodeNameField) new CodeNameField(form, Lang.as("材料名称"), "PartCode_")
                    .setDialog(DialogConfig.showProductDialog()).setReadonly(true);
            form.current().setValue(partCode.getNameField(), descSpec);
            new StringField(form, Lang.as("单位"), "Unit_");
            OptionField mainColorField = new OptionField(form, Lang.as("主配色"), "MainColor_", 5);
            // Main colour codes 0 to 6 are stored; 0 is the main colour and 1 to 6 the secondary
            // colours.
            mainColorField.put("0", "主色");
            mainColorField.put("1", "配色1");
            mainColorField.put("2", "配色2");
            mainColorField.put("3", "配色3");
            mainColorField.put("4", "配色4");
            mainColorField.put("5", "配色5");
            mainColorField.put("6", "配色6");
            // readAll gives a non-empty result only for a posted form, so the first load just
            // shows the record.
            if (!Utils.isEmpty(form.readAll())) {
                // The whole current row, including fields loaded from the service, is sent as the
                // update.
                ServiceSign ModifySvr = CustomServices.SvrModelConfig.modifyTemplate.callLocal(this, form.current());
                if (ModifySvr.isFail()) {
                    jspPage.setMessage(ModifySvr.dataOut().message());
                    return jspPage;
                }
                buff.setValue("msg", Lang.as("修改模板成功"));
                return new RedirectPage(this, "TFrmPartInfo.modifyTemplate");
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Deletes the template named by uid and returns to templateMaintain with the outcome in that
     * page's buffer.
     */
    public IPage deleteTemplate() {
        String uid = this.getRequest().getParameter("uid");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmPartInfo.templateMaintain")) {
            ServiceSign svr = CustomServices.SvrModelConfig.deleteTemplate.callLocal(this,
                    DataRow.of("UID_", uid));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmPartInfo.templateMaintain");
            }
            buff.setValue("msg", Lang.as("删除材料模板成功"));
            return new RedirectPage(this, "TFrmPartInfo.templateMaintain");
        }
    }

    /**
     * Adds a material template. The process defaults to the corp's DefaultProcCode with its name
     * from BomProcessEntity; after a successful save the form is shown again with only the
     * material cleared, so a similar template can follow.
     */
    public IPage appendTemplate() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TBase", Lang.as("基本资料"));
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.addLeftMenu("TFrmPartInfo.templateMaintain", Lang.as("材料模板查询"));
        header.setPageTitle(Lang.as("材料模板增加"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("对材料模板进行增加操作,增加相关数据"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo.appendTemplate");) {
            UIFormVertical form1 = jspPage.createForm();
            form1.setAction("TFrmPartInfo.appendTemplate");
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','appendTemplate')", form1.getId()));
            StringField fdValue = new StringField(form1, Lang.as("值"), "Value_");
            StringField fdDescription = new StringField(form1, Lang.as("描述"), "Description_");

            ServiceSign svr2 = CustomServices.SvrModelConfig.grouping.callLocal(this);
            DataRow head = svr2.dataOut().head();
            OptionField fdGroup = new OptionField(form1, Lang.as("组别"), "Group_");
            if (head.hasValue("dataStr")) {
                String[] str = head.getString("dataStr").split(",");
                for (int i = 0; i < str.length; i++) {
                    fdGroup.put(str[i], str[i]);
                }
            }

            // 制程编号基本信息
            String defProcCode = DefaultProcCode.getSetup(this);
            String defProcName = "";
            if (!Utils.isEmpty(defProcCode)) {
                // An unknown default process code leaves the name empty but keeps the code in the
                // form.
                Optional<BomProcessEntity> findOne = EntityQuery.findOne(this, BomProcessEntity.class, defProcCode);
                if (findOne.isPresent()) {
                    var entity = findOne.get();
                    defProcName = entity.getName_();
                }
            }

            CodeNameField fdProcCode = new CodeNameField(form1, Lang.as("制程"), "ProcCode_");
            fdProcCode.setDialog("showBOMProcessDialogDialog");
            fdProcCode.setNameField("ProcName_").setReadonly(true);
            form1.current().setValue(fdProcCode.getField(), defProcCode);
            form1.current().setValue(fdProcCode.getNameField(), defProcName);


            CodeNameField fdDescSpec = new CodeNameField(form1, Lang.as("材料名称"), "PartCode_");
            fdDescSpec.setPlaceholder(Lang.as("请点击获取材料名称"));
            fdDescSpec.setDialog(DialogConfig.showProductDialog()).setReadonly(true);
            OptionField fdMainColor = new OptionField(form1, Lang.as("主配色"), "MainColor_", 5);
            fdMainColor.put("0", "主色");
            fdMainColor.put("1", "配色1");
            fdMainColor.put("2", "配色2");
            fdMainColor.put("3", "配色3");
            fdMainColor.put("4", "配色4");
            fdMainColor.put("5", "配色5");
            fdMainColor.put("6", "配色6");
            // An empty readAll means the form was not posted, so the blank form is returned.
            if (Utils.isEmpty(form1.readAll())) {
                return jspPage;
            }
            ServiceSign svr = CustomServices.SvrModelConfig.appendTemplate.callLocal(this, form1.current());
            // On success the material field is cleared; group, process, value and colour stay for
            // the next entry.
            if (!svr.isFail()) {
                form1.current().setValue(fdDescSpec.getField(), "");
                jspPage.setMessage(Lang.as("保存成功！"));
            } else {
                jspPage.setMessage(svr.dataOut().message());
            }
        }

        return jspPage;
    }

    /**
     * Lists material groups filtered by group, value and disabled state; each row links to
     * modifyGroup with its key values, and messages from modifyGroup appear here because both
     * pages use the groupMaintain buffer.
     */
    public IPage groupMaintain() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("材料组别维护"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("对所有材料组别查询 增加 修改"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "TFrmPartInfo.groupAdd");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo.groupMaintain");) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmPartInfo.groupMaintain").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_groupMaintain_search");

            // UI - Search Form UI设计
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("组别"), "Group_")));
            search.addBlock(formStyle.getString(Lang.as("配置项"), "Value_"));
            search.addBlock(formStyle.getString(Lang.as("状态"), "Disable_").toMap("", Lang.as("所有")).toMap("true", Lang.as("已停用")).toMap("false", Lang.as("未停用")));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The search row is passed as is, so Disable_ arrives as '', 'true' or 'false' text.
            ServiceSign svr = CustomServices.SvrModelConfig.getGroup.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField i1 = new ItField(grid);
            StringField s1 = new StringField(grid, Lang.as("配置项"), "Value_", 3);
            s1.setShortName("");
            StringField s2 = new StringField(grid, Lang.as("组别"), "Group_", 3);
            StringField s3 = new StringField(grid, Lang.as("材料系列"), "Class3_", 4);
            RadioField radioField = new RadioField(grid, Lang.as("主配色"), "MainColor_", 4);
            // RadioField labels are matched by position, so MainColor_ 0 shows 主色 and 6 shows 配色6.
            radioField.add(Arrays.asList(Lang.as("主色"), Lang.as("配色1"), Lang.as("配色2"), Lang.as("配色3"), Lang.as("配色4"), Lang.as("配色5"), Lang.as("配色6")));
            BooleanField b1 = new BooleanField(grid, Lang.as("状态"), "Disable_", 3).setBooleanText(Lang.as("已停用"), Lang.as("未停用"));
            OperaField o1 = new OperaField(grid, Lang.as("操作"), 2);
            // MainColor_ travels as Color_, so modifyGroup can tell the colour the record had from
            // a newly chosen one.
            o1.setShortName("").createUrl((ds, url) -> {
                url.setSite("TFrmPartInfo.modifyGroup");
                url.putParam("Value_", ds.getString("Value_"));
                url.putParam("Group_", ds.getString("Group_"));
                url.putParam("Class3_", ds.getString("Class3_"));
                url.putParam("Color_", ds.getString("MainColor_"));
            });

            if (getClient().isPhone()) {
                grid.addLine().addItem(i1, s1, o1);
                grid.addLine().addItem(s2, s3).setTable(true);
                grid.addLine().addItem(b1).setTable(true);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Edits or toggles one material group. The key (Value_, Group_, Class3_, colour) comes from
     * the URL; after a post the hidden oldClass3 and Color_ carry the original series and colour,
     * so the record can still be found and sent as the old key. Each post redirects back here with
     * the outcome in the groupMaintain buffer.
     */
    public IPage modifyGroup() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.addLeftMenu("TFrmPartInfo.groupMaintain", Lang.as("材料组别维护"));
        header.setPageTitle(Lang.as("内容"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("对指定材料组别修改"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo.groupMaintain");) {
            jspPage.addScriptFile("js/base/product/TFrmPartInfo.js");
            String value = getRequest().getParameter("Value_");
            String group = getRequest().getParameter("Group_");
            String class3 = getRequest().getParameter("Class3_");
            String oldClass3 = getRequest().getParameter("oldClass3");
            String color = getRequest().getParameter("Color_");
            String mainColor = getRequest().getParameter("MainColor_");

            UIFormVertical form = jspPage.createForm();
            form.setId("form");
            form.setAction("TFrmPartInfo.modifyGroup");
            UIFooter footer = jspPage.getFooter();

            DataRow data = new DataRow();
            data.setValue("Value_", value);
            data.setValue("Group_", group);
            // After a post oldClass3 holds the series the record had when opened, so the lookup
            // works even if a new one was typed; on a first visit it is absent and Class3_ from
            // the URL is used. The colour falls back from Color_ to MainColor_ in the same way.
            data.setValue("Class3_", Utils.isEmpty(oldClass3) ? class3 : oldClass3);
            data.setValue("MainColor_", Utils.isEmpty(color) ? mainColor : color);
            ServiceSign svr = CustomServices.SvrModelConfig.getGroup.callLocal(this, data);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // The first matching record fills the form and decides whether it is disabled.
            DataRow current = svr.dataOut().current();
            form.setRecord(current);
            boolean disable = current.getBoolean("Disable_");

            StringField fdValue = new StringField(form, Lang.as("配置项"), "Value_");
            fdValue.setReadonly(true);
            StringField fdGroup = new StringField(form, Lang.as("组别"), "Group_");
            fdGroup.setReadonly(true);
            StringField fdClass3 = new StringField(form, Lang.as("材料系列"), "Class3_");
            OptionField fdMainColor = new OptionField(form, Lang.as("主配色"), "MainColor_", 5);
            fdMainColor.put("0", "主色");
            fdMainColor.put("1", "配色1");
            fdMainColor.put("2", "配色2");
            fdMainColor.put("3", "配色3");
            fdMainColor.put("4", "配色4");
            fdMainColor.put("5", "配色5");
            fdMainColor.put("6", "配色6");
            // Hidden copies of the original colour and series, posted back so the next request
            // knows the old key.
            StringField oldColor = new StringField(form, "Color_", "Color_");
            oldColor.setHidden(true);
            form.current().setValue("Color_", color);
            StringField fdOldClass3 = new StringField(form, "oldClass3", "oldClass3");
            fdOldClass3.setHidden(true);
            form.current().setValue("oldClass3", class3);

            // 创建页面控件
            if (disable) {
                // A disabled group can only be re-enabled: its series and colour are read-only and
                // the button posts opera 0. An enabled one can be saved (opera save) or disabled
                // (opera 1).
                footer.addButton(Lang.as("启用"), String.format("javascript:submitForm('%s', '0')", form.getId()));
                fdClass3.setReadonly(true);
                fdMainColor.setReadonly(true);
            } else {
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'save')", form.getId()));
                footer.addButton(Lang.as("停用"), String.format("javascript:submitForm('%s', '1')", form.getId()));
            }

            form.readAll();
            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                DataRow dataRow = new DataRow();
                dataRow.setValue("Value_", getRequest().getParameter("Value_"));
                dataRow.setValue("Group_", getRequest().getParameter("Group_"));

                // save sends the new series and colour plus the old ones; 0 or 1 keeps the old key
                // and sets Disable_ to the posted value.
                if ("save".equals(submit)) {
                    dataRow.setValue("Class3_", getRequest().getParameter("Class3_"));
                    dataRow.setValue("OldClass3_", oldClass3);
                    dataRow.setValue("OldColor_", color);
                    dataRow.setValue("MainColor_", getRequest().getParameter("MainColor_"));
                } else {
                    dataRow.setValue("Class3_", oldClass3);
                    dataRow.setValue("MainColor_", color);
                    dataRow.setValue("Disable_", submit);
                }

                ServiceSign svr1 = CustomServices.SvrModelConfig.groupModification.callLocal(this, dataRow);
                if (svr1.isFail()) {
                    // On failure the redirect goes back to the original series, since the new one
                    // was not stored.
                    class3 = oldClass3;
                    buff.setValue("msg", svr1.dataOut().message());
                } else {
                    buff.setValue("msg", Lang.as("操作成功！"));
                }

                // The redirect passes the posted MainColor_ as Color_, so the next lookup uses
                // that colour.
                return new RedirectPage(this, "TFrmPartInfo.modifyGroup")
                        .put("Value_", value)
                        .put("Group_", group)
                        .put("Class3_", class3)
                        .put("Color_", mainColor);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds a material group after checking that value, group and series are filled; the form stays
     * on screen with the result message.
     */
    public IPage groupAdd() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.addLeftMenu("TFrmPartInfo.groupMaintain", Lang.as("材料组别维护"));
        header.setPageTitle(Lang.as("增加"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("材料组别增加"));

        UIFooter footer = jspPage.getFooter();

        UIFormVertical search = new UIFormVertical(jspPage.getContent());
        search.setAction("TFrmPartInfo.groupAdd");
        search.setId("groupAdd");
        footer.addButton(Lang.as("增加"), String.format("javascript:submitForm('%s')", search.getId()));
        StringField fdValue = new StringField(search, Lang.as("配置项"), "Value_");
        fdValue.setPlaceholder(Lang.as("配置项不许为空"));
        fdValue.setAutofocus(true);
        StringField fdGroup = new StringField(search, Lang.as("组别"), "Group_");
        fdGroup.setPlaceholder(Lang.as("组别不允许为空"));
        StringField fdClass3 = new StringField(search, Lang.as("材料系列"), "Class3_");
        fdClass3.setPlaceholder(Lang.as("材料系列不许为空"));
        OptionField fdMainColor = new OptionField(search, Lang.as("主配色"), "MainColor_", 5);
        fdMainColor.put("0", "主色");
        fdMainColor.put("1", "配色1");
        fdMainColor.put("2", "配色2");
        fdMainColor.put("3", "配色3");
        fdMainColor.put("4", "配色4");
        fdMainColor.put("5", "配色5");
        fdMainColor.put("6", "配色6");
        search.readAll();

        String value = fdValue.getString();
        String group = fdGroup.getString();
        String class3 = fdClass3.getString();
        String submit = getRequest().getParameter("opera");
        // The checks and the insert run only when an opera parameter is present; a plain visit
        // shows the empty form.
        if (submit != null && !"".equals(submit)) {
            if (value == null || "".equals(value)) {
                jspPage.setMessage(Lang.as("值不允许为空！"));
                return jspPage;
            }
            if (group == null || "".equals(group)) {
                jspPage.setMessage(Lang.as("值不允许为空！"));
                return jspPage;
            }
            if (class3 == null || "".equals(class3)) {
                jspPage.setMessage(Lang.as("值不允许为空！"));
                return jspPage;
            }
            // The whole posted row, including the main colour, is sent to groupAdd.
            ServiceSign svr = CustomServices.SvrModelConfig.groupAdd.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            jspPage.setMessage(Lang.as("添加成功"));
        }

        return jspPage;
    }

    /**
     * Delegates to the TFrmMoveCategory form. A result starting with redirect: has that
     * nine-character prefix cut off; other text is logged and still used as the target. An empty
     * result returns null.
     */
    public IPage moveCategory() throws Exception {
        String form = FormQuery.call(this, "TFrmMoveCategory");
        if (Utils.isEmpty(form)) {
            return null;
        }
        if (form.startsWith("redirect:")) {
            form = form.substring(9);
        } else {
            log.warn(Lang.as("错误的重定向方式：{}"), form);
        }
        return new RedirectPage(this, form);
    }

    /**
     * Same delegation as moveCategory, for TFrmMoveCategory.appendCusObject.
     */
    public IPage appendCusObject() throws Exception {
        String form = FormQuery.call(this, "TFrmMoveCategory.appendCusObject");
        if (Utils.isEmpty(form)) {
            return null;
        }
        if (form.startsWith("redirect:")) {
            form = form.substring(9);
        } else {
            log.warn(Lang.as("错误的重定向方式：{}"), form);
        }
        return new RedirectPage(this, form);
    }

    /**
     * Same delegation as moveCategory, for TFrmMoveCategory.deleteCusObject.
     */
    public IPage deleteCusObject() throws Exception {
        String form = FormQuery.call(this, "TFrmMoveCategory.deleteCusObject");
        if (Utils.isEmpty(form)) {
            return null;
        }
        if (form.startsWith("redirect:")) {
            form = form.substring(9);
        } else {
            log.warn(Lang.as("错误的重定向方式：{}"), form);
        }
        return new RedirectPage(this, form);
    }

    /**
     * Hooks appendBySelf calls in this order on one request: attachDataFromDataOut for a pasted
     * part, attachDataFromRequest when saving, save_paste before the form row is filled,
     * attachColumn after the last built-in block, and attachHead just before Append.
     */
    public interface Plugin_TFrmPartInfo_appendBySelf extends Plugin {

        /**
         * Receives the form row plus the raw save and paste flags and the current class1, before
         * the built-in row values are set, so later built-in values replace any of the same key.
         */
        void appendBySelf_save_paste(IHandle handle, DataRow row, String save, String paste, String class1);

        /**
         * Called after the other-content blocks and before that fieldset closes, so added blocks
         * land in that group.
         */
        void appendBySelf_attachColumn(IForm form, VuiForm ssrForm);

        /**
         * Gets the downloaded dataset of the part being copied, after the built-in fields have
         * been taken from it.
         */
        void appendBySelf_attachDataFromDataOut(DataSet dataSet);

        /**
         * Called when saving, after the built-in request values have been read.
         */
        void appendBySelf_attachDataFromRequest(IForm form);

        /**
         * Can add to or change the Append input; the classify value and the custom-code flag are
         * passed in.
         */
        void appendBySelf_attachHead(IHandle handle, String classify, boolean allowDiyPartCode, DataRow head);
    }

    /**
     * Creates a product, a model (classify 1) or a model subitem (classify 2). A paste request
     * refills the form from the part stored by copyPart; a save request validates brand and
     * class1, calls TAppPartStock.Append, and for models and subitems redirects to their follow-up
     * pages. Parts saved during the session are kept as JSON in the TFrmPartInfo.append buffer and
     * listed under the form.
     */
    public IPage appendBySelf() throws DataValidateException, WorkingException {
        final UICustomPage jspPage = new UICustomPage(this);
        // 页头按钮
        UIHeader header = jspPage.getHeader();
        // The way back includes the list page remembered by execute, such as
        // TFrmPartInfo?pageno=3.
        header.addLeftMenu("TFrmPartInfo" + getPage(), Lang.as("商品资料维护"));
        jspPage.addScriptFile("js/TFrmPartInfo.js");
        jspPage.addScriptFile("js/TFrmPartInfo_extend.js");

        List<Plugin_TFrmPartInfo_appendBySelf> pluginList = PluginFactory.getPlugins(this,
                Plugin_TFrmPartInfo_appendBySelf.class);

        // 使用提示标签
        UISheetHelp help = new UISheetHelp(jspPage.getToolBar());
        help.addLine(Lang.as("带 * 号的栏位为必填项，关键栏位有给出相应的说明，如有疑问请点击栏位后面的问号按钮"));
        help.addLine(Lang.as("【保存&复制】功能会将您当前录入的商品信息自动填写到左侧区域的方框中，方便您登记下一个资料近似的商品！"));
        UISheetUrl section1 = new UISheetUrl(jspPage.getToolBar());
        section1.addUrl().setName(Lang.as("单品销售分析")).setSite("TSchProductAnalysis");
        if (!getClient().isPhone()) {
            section1.addUrl().setName(Lang.as("历史单价查询")).setSite("TFrmPriceChange");
        }
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('form1','true')");
        DataSet partInfo = new DataSet();
        // Three buffers are open together: TFrmPartInfo.append for the marque, messages and the
        // session's added parts, TFrmPartInfo for objType and the no-permission message, and
        // TFrmPartInfo.copyPart for the code and notice left by copyPart.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo.append")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
                try (MemoryBuffer buffCopy = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "TFrmPartInfo.copyPart")) {
                    // opera carries the save flag from the footer buttons: 'true' for save and
                    // 'false' for save-and-copy; both are non-empty and start a save.
                    String save = getRequest().getParameter("opera");
                    String paste = getRequest().getParameter("paste");
                    String partCode = getRequest().getParameter("partCode");
                    String class1 = getRequest().getParameter("class1");
                    String brand = getRequest().getParameter("brand");

                    // 初始化用于返回的商品信息
                    String CWCode = getRequest().getParameter("CWCode");
                    // setValueOfNew falls back to the default when the parameter is missing or
                    // empty, so an empty classify means an ordinary part (0).
                    String classify = setValueOfNew(jspPage, "classify", "0");
                    // 型号
                    String marque = jspPage.getValue(buff, "marque");
                    // The model code a subitem belongs to; for an ordinary part it is cleared both
                    // locally and in the buffer.
                    if ("0".equals(classify)) {
                        marque = "";
                        buff.setValue("marque", "");
                    }
                    // 商品中类
                    String class2 = null;
                    // 商品系列
                    String class3 = null;
                    // 商品品名
                    String desc = null;
                    // 商品规格
                    String spec = null;
                    // 商品英文品名
                    String enDesc = null;
                    // 商品英文规格
                    String enSpec = null;
                    // 电商中文品名
                    String eShopDesc = null;
                    // 商品重量
                    String weight = null;
                    // 商品体积
                    String volume = null;
                    // 原条码
                    String oldBarCode = null;
                    // 商品型号
                    String modelCode = null;
                    // 商品类型
                    String partType = null;
                    // 包装单位
                    String boxUnit = null;
                    // 默认储位
                    String defaultCW = null;
                    // 备注信息
                    String remark = null;
                    // 条码
                    String barCode = null;
                    // 外箱条码
                    String boxCode = null;
                    // 部门代号
                    String deptCode = null;
                    // 部门名称
                    String deptName = null;
                    // 主供应商代号
                    String supCode = null;
                    // 主供应商名称
                    String supName = null;
                    // 启用批号管理
                    boolean useLotNumber = false;
                    // 商品单位
                    String unit = setValueOfNew(jspPage, "unit", "PCS");
                    // 进货价
                    String inUp = setValueOfNew(jspPage, "inUP", "0");
                    // 出厂价
                    String outUp = setValueOfNew(jspPage, "outUP", "0");
                    // 批发价
                    String outUp2 = setValueOfNew(jspPage, "outUP2", "0");
                    // 零售价
                    String listUp = setValueOfNew(jspPage, "listUP", "0");
                    // 会员价
                    String vipUp = setValueOfNew(jspPage, "vipUP", "0");
                    // 货品价值
                    String goodsValue = setValueOfNew(jspPage, "goodsValue", "0");
                    // 期初库存
                    String initStock = setValueOfNew(jspPage, "initStock", "0");
                    // 是否允许打折
                    String allowDiscount = setValueOfNew(jspPage, "allowDiscount", "0");
                    // 商品来源
                    String partSource = setValueOfNew(jspPage, "partSource", "0");
                    // 保质期(天)
                    String warrantyDay = setValueOfNew(jspPage, "WarrantyDay_", "0");
                    // 外箱单位装箱的物料个数
                    String boxNum = setValueOfNew(jspPage, "boxNum", "1");
                    // 商品分类
                    String classifyName = (String) TypeSet.getClassify().get(classify);
                    // Users without the insert right are sent back to the list with a message in
                    // the TFrmPartInfo buffer.
                    if (!SecurityPolice.check(this, "base.product.manage", "insert")) {
                        buff1.setValue("msg", Lang.as("您没有增加权限，若要增加，请您与管理员联系！"));
                        return new RedirectPage(this, "TFrmPartInfo");
                    }
                    ReportOptions reportOptions = new ReportOptions(this);
                    // A price can be entered only with upReadWrite rights; the missing rights are
                    // listed in one message, for example 进货价，批发价，.
                    boolean showInUP = reportOptions.getShowInUP() == UserPriceControlEnum.upReadWrite;
                    boolean showOutUP = reportOptions.getShowOutUP() == UserPriceControlEnum.upReadWrite;
                    boolean showWholesaleUP = reportOptions.getShowWholesaleUP() == UserPriceControlEnum.upReadWrite;
                    boolean showBottomUP = reportOptions.getShowBottomUP() == UserPriceControlEnum.upReadWrite;
                    String strUP = "";
                    if (!showInUP)
                        strUP += Lang.as("进货价，");
                    if (!showOutUP)
                        strUP += Lang.as("零售价(会员价)，");
                    if (!showWholesaleUP)
                        strUP += Lang.as("批发价，");
                    if (!showBottomUP)
                        strUP += Lang.as("出厂价，");
                    if (!showInUP || !showOutUP || !showWholesaleUP || !showBottomUP)
                        jspPage.setMessage(String.format(Lang.as("您没有修改 %s 的权限，无法录入对应价格！"), strUP));
                    // 判断是否允许自定义料号
                    boolean allowDiyPartCode = AllowDiyPartCode.isOn(this);
                    // Passes the custom-code and price-right flags to page script functions.
                    jspPage.addScriptCode((html) -> {
                        html.println("allowDiyPartCode(%s);", allowDiyPartCode);
                        html.println("showInUP(%s);", showInUP);
                        html.println("showOutUP(%s);", showOutUP);
                        html.println("showWholesaleUP(%s);", showWholesaleUP);
                        html.println("showBottomUP(%s);", showBottomUP);
                        html.println("allowDiyPartCode(%s);", allowDiyPartCode);
                    });
                    // 启用批号管理
                    jspPage.addScriptFunction((html) -> {
                        // Ticking the linked lot number also ticks lot-number management, and
                        // unticking management also unticks the linked lot number, so the linked
                        // option cannot stay on alone through these clicks.
                        html.println("function autoOpen() {");
                        html.println("    if ($('#enable_linked_lotno_').prop('checked')) {");
                        html.println("        $('#useLotNumber').prop('checked', true);");
                        html.println("    }");
                        html.println("}");
                        html.println("function autoClose() {");
                        html.println("    if (!$('#useLotNumber').prop('checked')) {");
                        html.println("        $('#enable_linked_lotno_').prop('checked', false);");
                        html.println("    }");
                        html.println("}");
                        html.println("$(function() {");
                        html.println("    $('#enable_linked_lotno_').on(\"click\", autoOpen);");
                        html.println("    $('#useLotNumber').on(\"click\", autoClose);");
                        html.println("});");
                    });
                    // getBrand_List stops with a DataValidateException when the corp has no
                    // brands, so the page cannot open until one exists.
                    List<Brand_Recoder> brand_list = getBrand_List(brand);
                    List<Class1Record> class1_list = getClass1_List(class1);
                    List<String> boxUnit_list = getBoxUnit_List();
                    DataSet items = new DataSet();
                    // 若初始化仓库为空,则默认使用系统给出
                    if (CWCode == null || "".equals(CWCode))
                        CWCode = DefaultCWCode.getString(this);
                    // 获取商品规格
                    DataSet ds1 = new DataSet();

                    // 初始化时将品牌和大类选中
                    String checkedClass1 = "";
                    String checkedBrand = "";
                    // 只有品牌定制的数据才需要弹出规格选择框
                    if ("2".equals(classify)) {
                        // A subitem starts from its model: brand, classes, name and prices come
                        // from the marque row, and Option_ JSON becomes ds1 with one row per spec
                        // name. A failed download only sets a message.
                        LocalService svr1 = new LocalService(this, StockServices.TAppPartStock.download.id());
                        // operate=modify is sent with the model code; the same flag is used when
                        // modify loads a part.
                        if (!svr1.exec("Code_", marque, "operate", "modify")) {
                            jspPage.setMessage(svr1.message());
                        }
                        checkedBrand = svr1.dataOut().getString("Brand_");
                        checkedClass1 = svr1.dataOut().getString("Class1_");
                        class2 = svr1.dataOut().getString("Class2_");
                        class3 = svr1.dataOut().getString("Class3_");
                        ds1.setJson(svr1.dataOut().getString("Option_"));
                        // Each option row's comma list is kept as an array in Option_ for the
                        // template and as text in Option for the picker: 'A,B' gives [A, B] and
                        // 'A,B'.
                        for (DataRow record : ds1) {
                            String[] arr = record.getString("Option_").split(",");
                            record.setValue("Option_", arr);
                            StringBuilder option = new StringBuilder();
                            for (String str : arr) {
                                option.append(str).append(",");
                            }
                            record.setValue("Option", option.substring(0, option.length() - 1));
                            // These model values are copied on every pass, but they come from the
                            // same row of the model's result, so the outcome is the same however
                            // many options there are.
                            desc = svr1.dataOut().getString("Desc_");
                            class2 = svr1.dataOut().getString("Class2_");
                            class3 = svr1.dataOut().getString("Class3_");
                            inUp = svr1.dataOut().getString("InUP_");
                            outUp = svr1.dataOut().getString("OutUP_");
                            outUp2 = svr1.dataOut().getString("OutUp2_");
                            listUp = svr1.dataOut().getString("ListUP_");
                            vipUp = svr1.dataOut().getString("VipUP_");
                            goodsValue = svr1.dataOut().getString("GoodsValue_");
                        }
                    } else {
                        // The save-and-copy button appears only for ordinary parts; it posts
                        // opera=false so the inputs are not cleared after saving.
                        header.setPageTitle(Lang.as("新增商品料号"));
                        if ("0".equals(classify))
                            footer.addButton(Lang.as("保存&复制"), "javascript:submitForm('form1','false')");
                    }
                    // 复制商品逻辑
                    if (paste != null && !"".equals(paste)) {
                        // The copied code comes from copyPart's buffer and is cleared right after
                        // use, so a second paste shows the empty-code message.
                        if ("".equals(jspPage.getValue(buffCopy, "code"))) {
                            jspPage.setMessage(Lang.as("复制的商品编号为空，请重新复制"));
                            return jspPage;
                        }
                        // copyPart stored the code as it came in the request; it is decoded here
                        // as UTF-8 before the download.
                        String copCode = Utils.decode(jspPage.getValue(buffCopy, "code"), StandardCharsets.UTF_8);
                        buffCopy.setValue("code", "");
                        ServiceSign svr1 = StockServices.TAppPartStock.download.callLocal(this,
                                DataRow.of("Code_", copCode));
                        if (svr1.isFail()) {
                            jspPage.setMessage(svr1.message());
                            return jspPage;
                        }
                        // The copied code becomes the new code only when custom part codes are
                        // allowed; otherwise partCode keeps whatever the request gave.
                        partCode = AllowDiyPartCode.isOn(this) ? copCode : partCode;
                        DataSet ds2 = svr1.dataOut();
                        if (ds2.eof()) {
                            jspPage.setMessage(Lang.as("复制的商品编号不存在，无法复制"));
                            return jspPage;
                        }
                        desc = ds2.getString("Desc_");
                        spec = ds2.getString("Spec_");
                        enDesc = ds2.getString("EnDesc_");
                        enSpec = ds2.getString("EnSpec_");
                        eShopDesc = ds2.getString("EShopDesc_");
                        weight = ds2.getString("Weight_");
                        volume = ds2.getString("Volume_");
                        brand_list = getBrand_List(ds2.getString("Brand_"));
                        class1 = ds2.getString("Class1_");
                        class1_list = getClass1_List(class1);
                        class2 = ds2.getString("Class2_");
                        class3 = ds2.getString("Class3_");
                        CWCode = ds2.getString("CWCode_");
                        unit = ds2.getString("Unit_");
                        inUp = ds2.getString("InUP_");
                        outUp = ds2.getString("OutUP_");
                        outUp2 = ds2.getString("OutUP2_");
                        listUp = ds2.getString("ListUP_");
                        vipUp = ds2.getString("VipUP_");
                        barCode = ds2.getString("Barcode_");
                        oldBarCode = ds2.getString("OldBarcode_");
                        modelCode = ds2.getString("ModelCode_");
                        partType = ds2.getString("PartType_");
                        boxUnit = ds2.getString("BoxUnit_");
                        boxNum = ds2.getString("BoxNum_");
                        defaultCW = ds2.getString("DefaultCW_");
                        allowDiscount = ds2.getString("AllowDiscount_");
                        remark = ds2.getString("Remark_");
                        partSource = ds2.getString("PartSource_");
                        useLotNumber = ds2.getBoolean("UseLotNumber_");
                        warrantyDay = ds2.getString("WarrantyDay_");
                        goodsValue = ds2.getString("GoodsValue_");
                        // Plugins then copy their own fields from the same downloaded row.
                        pluginList.forEach((plugin) -> plugin.appendBySelf_attachDataFromDataOut(ds2));
                        if (!"".equals(jspPage.getValue(buffCopy, "msg"))) {
                            jspPage.setMessage(jspPage.getValue(buffCopy, "msg"));
                            buffCopy.setValue("msg", "");
                        }
                    }

                    // 保存商品资料
                    if (save != null && !"".equals(save)) {
                        // A save replaces every value with the posted field, so posted values win
                        // over model or pasted ones.
                        brand = getParams("brand");
                        class1 = getParams("class1");
                        class2 = getParams("class2");
                        class3 = getParams("class3");
                        desc = getParams("desc");
                        spec = getParams("spec");
                        enDesc = getParams("enDesc");
                        enSpec = getParams("enSpec");
                        eShopDesc = getParams("eShopDesc");
                        unit = getParams("unit");
                        inUp = getParams("inUP");
                        outUp = getParams("outUP");
                        vipUp = getParams("vipUP");
                        outUp2 = getParams("outUP2");
                        listUp = getParams("listUP");
                        initStock = getParams("initStock");
                        barCode = getParams("barCode");
                        oldBarCode = getParams("oldBarCode");
                        modelCode = getParams("modelCode");
                        partType = getParams("partType");
                        allowDiscount = getParams("allowDiscount");
                        remark = getParams("remark");
                        boxUnit = getParams("boxUnit");
                        CWCode = getParams("CWCode");
                        defaultCW = getParams("defaultCW");
                        boxNum = getParams("boxNum");
                        boxCode = getParams("boxCode");
                        weight = getParams("weight");
                        volume = getParams("volume");
                        classify = getParams("classify");
                        partSource = getParams("partSource");
                        // A checkbox is posted only when ticked, so any non-empty value means
                        // lot-number management is on.
                        useLotNumber = !Utils.isEmpty(getParams("useLotNumber"));
                        warrantyDay = getParams("WarrantyDay_");
                        deptCode = getParams("deptCode");
                        deptName = getParams("deptName");
                        supCode = getParams("supCode");
                        supName = getParams("supName");
                        goodsValue = getParams("goodsValue");
                        pluginList.forEach((plugin) -> plugin.appendBySelf_attachDataFromRequest(this));
                    }

                    // 显示表单
                    UIDiv div = new UIDiv(jspPage.getContent());
                    div.setCssClass("scrollArea");
                    // The row feeds the whole form template; search_icon and classify are set
                    // first for the spec template and the hidden field.
                    DataRow row = new DataRow();
                    row.setValue("search_icon", imageConfig.SEARCH_ICON());
                    row.setValue("classify", classify);
                    // A customer-specific plugin switches class1 to a code-and-name picker and
                    // makes class2 and class3 read-only with hidden code fields.
                    boolean isJiangShan = PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class);
                    String newClass1 = class1;
                    // class1 is reassigned above, so an effectively final copy is needed inside
                    // the lambda.
                    pluginList.forEach((plugin) -> plugin.appendBySelf_save_paste(this, row, save, paste, newClass1));
                    row.setValue("classifyName", classifyName)
                            .setValue("class2", class2)
                            .setValue("class3", class3)
                            .setValue("partCode", partCode)
                            .setValue("desc", desc)
                            .setValue("spec", spec)
                            .setValue("unit", unit)
                            .setValue("enDesc", enDesc)
                            .setValue("enSpec", enSpec)
                            .setValue("eShopDesc", eShopDesc)
                            .setValue("CWCode", CWCode)
                            .setValue("weight", weight)
                            .setValue("volume", volume);
                    row.setValue("inUP", inUp)
                            .setValue("outUP", outUp)
                            .setValue("outUP2", outUp2)
                            .setValue("listUP", listUp)
                            .setValue("vipUP", vipUp)
                            .setValue("initStock", initStock)
                            .setValue("barCode", barCode)
                            .setValue("oldBarCode", oldBarCode)
                            .setValue("boxCode", boxCode)
                            .setValue("modelCode", modelCode)
                            .setValue("partType", partType)
                            .setValue("allowDiscount", allowDiscount)
                            .setValue("goodsValue", goodsValue);
                    row.setValue("boxUnit", boxUnit)
                            .setValue("boxNum", boxNum)
                            .setValue("defaultCW", defaultCW)
                            .setValue("remark", remark)
                            .setValue("deptName", deptName)
                            .setValue("supName", supName)
                            .setValue("supCode", supCode)
                            .setValue("deptCode", deptCode)
                            .setValue("partSource", partSource)
                            .setValue("WarrantyDay_", warrantyDay)
                            .setValue("useLotNumber", useLotNumber)
                            .setValue("enable_linked_lotno_", false);
                    // 构建表单
                    VuiForm ssrForm = new VuiForm(div);
                    ssrForm.setRole("modify");
                    ssrForm.action("TFrmPartInfo.appendBySelf").dataRow(row).strict(false);
                    ssrForm.templateId(getClass().getSimpleName() + "_appendBySelf_form").setId("form1");
                    SsrFormStyleDefault formStyle = ssrForm.defaultStyle();
                    // Posts classify back, so a save keeps the part type chosen when the page
                    // opened.
                    ssrForm.addBlock(formStyle.getHiddenField("classify", "classify"));
                    // Fieldset start and end are template items named here and placed by
                    // addColumn; the column order given below decides the layout.
                    ssrForm.template().items().put("商品信息_开始", new SsrBlock(String.format(
                            "<fieldset class=\"fieldset\"> <legend>%s</legend>\n", Lang.as("商品信息"))));
                    ssrForm.onGetHtml("商品规格", (ssr) -> ssr.dataSet(ds1));
                    ssrForm.addBlock(formStyle.getString(Lang.as("商品类别"), "classifyName").readonly(true));
                    // 商品品牌
                    Map<String, String> brandMap = new LinkedHashMap<>();
                    String brandChecked = "";
                    // A brand counts as chosen when getBrand_List marked it or it equals the
                    // model's brand; the last match wins, and its name is put in the row.
                    for (Brand_Recoder brandRecoder : brand_list) {
                        brandMap.put(brandRecoder.getCode(), brandRecoder.getName());
                        if (!Utils.isEmpty(brandRecoder.getSelected_name()) || brandRecoder.getCode().equals(checkedBrand))
                            brandChecked = brandRecoder.getName();
                    }
                    // Written after the loop, so a brand value set earlier in the row is replaced
                    // by the chosen name or by an empty string.
                    row.setValue("brand", brandChecked);
                    ssrForm.addBlock(formStyle.getString(Lang.as("商品品牌"), "brand").toMap(brandMap)
                            .dialog("showBrandDialog"));
                    // 商品大类
                    if (isJiangShan) {
                        // The code-and-name pair posts as class1_code and class1, and the dialog
                        // fills class1 to class3 together.
                        FormCodeNameField fdClass1 = formStyle.getCodeName(Lang.as("商品大类"), "class1_code");
                        ssrForm.addBlock(fdClass1.field("class1_code,class1"))
                                .option("_dialog", "showPartCategoryDialog('class1,class2,class3')");
                    } else {
                        Map<String, String> class1Map = new LinkedHashMap<>();
                        String class1Checked = "";
                        for (Class1Record class1Record : class1_list) {
                            class1Map.put(class1Record.getCode(), class1Record.getName());
                            if (!Utils.isEmpty(class1Record.getSelected_name()) || class1Record.getCode().equals(checkedClass1))
                                class1Checked = class1Record.getName();
                        }
                        // The chosen class1 is the entry marked by getClass1_List or equal to the
                        // model's class; none gives an empty value.
                        row.setValue("class1", class1Checked);
                        ssrForm.addBlock(formStyle.getString(Lang.as("商品大类"), "class1").toMap(class1Map))
                                .option("_dialog", "showProductClassDialog('class1,class2,class3')");
                    }
                    // 商品中类
                    ssrForm.addBlock(formStyle.getString(Lang.as("商品中类"), "class2")
                            .placeholder(isJiangShan ? Lang.as("商品中类不允许为空") : Lang.as("中类"))
                            .readonly(isJiangShan));
                    // With that customer plugin, hidden code fields for class2 and class3 are
                    // posted next to their names.
                    if (isJiangShan) {
                        ssrForm.addBlock(formStyle.getHiddenField("class2_code", "class2_code"));
                        ssrForm.addColumn("class2_code");
                    }
                    // 商品系列
                    ssrForm.addBlock(formStyle.getString(Lang.as("商品系列"), "class3")
                            .placeholder(Lang.as("系列")).readonly(isJiangShan)
                            .mark(isJiangShan ? Lang.as("商品大类、中类为必填项！") : Lang.as("商品大类为必选项，不允许为空！中类和系列按商品的实际情况填写或不填写！")));
                    if (isJiangShan) {
                        ssrForm.addBlock(formStyle.getHiddenField("class3_code", "class3_code"));
                        ssrForm.addColumn("class3_code");
                    }
                    // 商品料号
                    ssrForm.addBlock(formStyle.getString(Lang.as("商品编号"), "partCode")
                            .mark(Lang.as("系统默认为您建立商品料号，当您开启自建料号权限时，此项则为必须填写，并且不能包含特殊字符：星号(*)、问号(?)、单引号(')、双引号(\\\")！")));
                    // This column list fixes the order of the first fieldset's top fields.
                    ssrForm.addColumn("商品信息_开始", Lang.as("商品类别"), Lang.as("商品品牌"), Lang.as("商品大类"), Lang.as("商品中类"), Lang.as("商品系列"), Lang.as("商品编号"));
                    // 商品品名，商品规格
                    boolean hasds1 = ds1.eof();
                    // eof on ds1 means there are no spec options, so name and spec are plain
                    // inputs; otherwise the name is read-only and the spec becomes one text box
                    // per option name.
                    if (hasds1) {
                        ssrForm.addBlock(formStyle.getString(Lang.as("商品品名"), "desc")
                                .expand(true).required(true)
                                .mark(Lang.as("商品品名为必填项，不允许为空！")));
                        ssrForm.addBlock(formStyle.getString(Lang.as("商品规格"), "spec")
                                .expand(true));
                        ssrForm.addColumn(Lang.as("商品品名"), Lang.as("商品规格"));
                    } else {
                        ssrForm.addBlock(formStyle.getString(Lang.as("商品品名"), "desc")
                                .expand(true).readonly(true));
                        // Each option renders a hidden input with its name and a text input with
                        // its value, both named property, so the request carries alternating name
                        // and value entries that updateProperty pairs up.
                        ssrForm.template().items().put("商品规格", new SsrBlock(String.format(
                                "<div class=\"fieldBorder\">\n" +
                                        "    <li><span style='margin: 0 2em'>%s：</span></li>\n" +
                                        "    ${dataset.begin}\n" +
                                        "    <li>\n" +
                                        "        <label for=\"property_${Name_}\">${Name_}：</label>\n" +
                                        "        <div>\n" +
                                        "            <input autocomplete=\"off\" name=\"property\" type=\"hidden\" value=\"${Name_}\">\n" +
                                        "            <input autocomplete=\"off\" name=\"property\" type=\"text\" id=\"property_${Name_}\"\n" +
                                        "                value=\"${Default_}\">\n" +
                                        "            <span role=\"suffix-icon\">\n" +
                                        "                <a href=\"javascript:selectOption('property_${Name_}','${Option}')\">\n" +
                                        "                    <img src=\"${search_icon}\">\n" +
                                        "                </a>\n" +
                                        "            </span>\n" +
                                        "        </div>\n" +
                                        "    </li>\n" +
                                        "    ${dataset.end}\n" +
                                        "</div>\n", Lang.as("商品规格"))));
                        ssrForm.onGetHtml("商品规格", (ssr) -> ssr.dataSet(ds1));
                        ssrForm.addColumn(Lang.as("商品品名"), "商品规格");
                    }
                    // 商品单位，商品英文品名，商品英文规格
                    ssrForm.addBlock(formStyle.getString(Lang.as("商品单位"), "unit"));
                    ssrForm.addBlock(formStyle.getString(Lang.as("英文品名"), "enDesc"));
                    ssrForm.addBlock(formStyle.getString(Lang.as("英文规格"), "enSpec"));
                    // 电商中文品名
                    ssrForm.addBlock(formStyle.getString(Lang.as("电商名称"), "eShopDesc")
                            .mark(Lang.as("此栏位应用于钓友汇，若有维护此栏位，则在钓友汇中优先显示此栏位内容")));
                    ssrForm.addBlock(formStyle.getString(Lang.as("默认仓别"), "CWCode").dialog("showPartStockDialog"));
                    // 单位重量，单位体积
                    ssrForm.addBlock(formStyle.getString(Lang.as("单位重量"), "weight"));
                    ssrForm.addBlock(formStyle.getString(Lang.as("单位体积"), "volume"));
                    //期初库存
                    ssrForm.addBlock(formStyle.getString(Lang.as("期初库存"), "initStock")
                            .mark(Lang.as("商品当前的期初库存。若无、不清楚或已经存在商品出入库记录，该栏位不允许变更，默认为0，待盘点后在【库存管理】下的【库存盘点调整】程式进行登记即可！")));
                    //条码，商品型号，商品类型
                    ssrForm.addBlock(formStyle.getString(Lang.as("商品条码"), "barCode")
                            .placeholder(Lang.as("商品条码必须为13位数字"))
                            .mark(Lang.as("在此项将条码输入，若没有，则不填写。导入系统后，系统会自动生成有效条码，系统自动生成的条码与所填写的商品条码同样有效！")));
                    ssrForm.addBlock(formStyle.getString(Lang.as("旧条码"), "oldBarCode")
                            .mark(Lang.as("商品本身的条码，若商品有条码，在此项将条码输入，若没有，则不填写。")));
                    ssrForm.addBlock(formStyle.getString(Lang.as("外箱条码"), "boxCode"));
                    ssrForm.addBlock(formStyle.getString(Lang.as("商品型号"), "modelCode"));
                    ssrForm.addBlock(formStyle.getString(Lang.as("商品类型"), "partType"));
                    ssrForm.addBlock(formStyle.getString(Lang.as("货物价值"), "goodsValue"));
                    ssrForm.template().items().put("商品信息_结束", new SsrBlock("</fieldset>"));
                    ssrForm.addColumn(Lang.as("商品单位"), Lang.as("英文品名"), Lang.as("英文规格"),
                            Lang.as("电商名称"), Lang.as("默认仓别"), Lang.as("单位重量"), Lang.as("单位体积"),
                            Lang.as("期初库存"), Lang.as("商品条码"), Lang.as("旧条码"),
                            Lang.as("外箱条码"), Lang.as("商品型号"), Lang.as("商品类型"), Lang.as("货物价值"), "商品信息_结束");

                    ssrForm.template().items().put("价格明细_开始", new SsrBlock(String.format(
                            "<fieldset class=\"fieldset\"> <legend>%s</legend>\n", Lang.as("价格明细"))));
                    // Price inputs are plain number fields; the rights computed above only reach
                    // the page script, not these blocks.
                    ssrForm.addBlock(formStyle.getNumber(Lang.as("进货价"), "inUP"));
                    ssrForm.addBlock(formStyle.getNumber(Lang.as("出厂价"), "outUP"));
                    ssrForm.addBlock(formStyle.getNumber(Lang.as("批发价"), "outUP2"));
                    ssrForm.addBlock(formStyle.getNumber(Lang.as("零售价"), "listUP"));
                    ssrForm.addBlock(formStyle.getNumber(Lang.as("会员价"), "vipUP")
                            .mark(Lang.as("会员价应为零售价乘以会员折扣率")));
                    // Map.of has no fixed order, so the two discount choices may appear in either
                    // order.
                    ssrForm.addBlock(formStyle.getString(Lang.as("是否允许打折"), "allowDiscount")
                            .toMap(Map.of("0", Lang.as("不允许打折"), "1", Lang.as("允许打折"))));
                    ssrForm.template().items().put("价格明细_结束", new SsrBlock("</fieldset>"));
                    ssrForm.addColumn("价格明细_开始", Lang.as("进货价"), Lang.as("出厂价"),
                            Lang.as("批发价"), Lang.as("零售价"), Lang.as("会员价"), Lang.as("是否允许打折"), "价格明细_结束");

                    ssrForm.template().items().put("其他内容_开始", new SsrBlock(String.format(
                            "<fieldset class=\"fieldset\"> <legend>%s</legend>\n", Lang.as("其他内容"))));
                    // 包装单位，单位包装量，默认储位
                    ssrForm.template().items().put("包装单位", new SsrBlock(String.format(
                            "<li>\n" +
                                    "    <label for=\"boxUnit\">%s</label>\n" +
                                    "    <div>\n" +
                                    "        <input autocomplete=\"off\" onclick=\"showSelect('boxUnit','dbgridBox')\" name=\"boxUnit\" id=\"boxUnit\"\n" +
                                    "            type=\"text\" value=\"${boxUnit}\">\n" +
                                    "        <table\n" +
                                    "            style=\"background: rgb(238, 238, 238); top: 33px; left: 0px; position: absolute; z-index: 10; margin: 0px; border: 1px solid rgb(234, 237, 243); width: 272px; display: none;\"\n" +
                                    "            id=\"dbgridBox\" class=\"dbgrid\">\n" +
                                    "            <tbody>\n" +
                                    "                ${list.begin}\n" +
                                    "                <tr>\n" +
                                    "                    <td onclick=\"giveValueToInput('${list.item}','boxUnit','dbgridBox')\">${list.item}</td>\n" +
                                    "                </tr>\n" +
                                    "                ${list.end}\n" +
                                    "            </tbody>\n" +
                                    "        </table>\n" +
                                    "    </div>\n" +
                                    "</li>\n", Lang.as("包装单位"))));
                    // Fills the box-unit drop-down from getBoxUnit_List at render time.
                    ssrForm.onGetHtml("包装单位", (ssr) -> {
                        for (String BoxUnit : boxUnit_list) {
                            ssr.toList(BoxUnit);
                        }
                    });
                    // The other-content blocks follow the custom box-unit template item.
                    ssrForm.addBlock(formStyle.getString(Lang.as("单位包装量"), "boxNum"));
                    ssrForm.addBlock(formStyle.getString(Lang.as("默认储位"), "defaultCW"));
                    // 备注信息
                    ssrForm.addBlock(formStyle.getString(Lang.as("备注信息"), "remark"));
                    // 部门代号
                    ssrForm.addBlock(formStyle.getCodeName(Lang.as("生产单位"), "deptCode",
                            "showDepartmentDialog", "", "12").field("deptCode,deptName"));
                    // 主供应商
                    ssrForm.addBlock(formStyle.getCodeName(Lang.as("主供应商"), "supCode",
                            DialogConfig.showSupDialog()).field("supCode,supName"));
                    // 商品来源
                    ssrForm.addBlock(formStyle.getString(Lang.as("商品来源"), "partSource").toMap(Map.of("0", Lang.as("外购件"), "1",
                            Lang.as("自制件"), "2", Lang.as("委外件"), "3", Lang.as("客供件"))));
                    // 保质期(天)
                    ssrForm.addBlock(formStyle.getString(Lang.as("保质期(天)"), "WarrantyDay_"));
                    // 启用批号管理
                    ssrForm.addBlock(formStyle.getBoolean(Lang.as("启用批号管理"), "useLotNumber")
                            .mark(Lang.as("同一天内，料号只允许 启用/取消 批号管理一次")));
                    ssrForm.addColumn("其他内容_开始", "包装单位", Lang.as("单位包装量"), Lang.as("默认储位"),
                            Lang.as("备注信息"), Lang.as("生产单位"), Lang.as("主供应商"),
                            Lang.as("商品来源"), Lang.as("保质期(天)"), Lang.as("启用批号管理"));

                    // Plugin blocks are added before the closing fieldset, inside the
                    // other-content group.
                    pluginList.forEach((plugin) -> plugin.appendBySelf_attachColumn(this, ssrForm));

                    ssrForm.template().items().put("其他内容_结束", new SsrBlock("</fieldset>"));
                    ssrForm.addColumn("其他内容_结束");

                    // 保存
                    if (save != null && !"".equals(save)) {
                        // 保存资料
                        DataRow head = new DataRow();
                        // The posted code is used only when custom codes are allowed; otherwise
                        // Code_ is left out and the created code comes back in the Append result.
                        if (allowDiyPartCode) {
                            partCode = getParams("partCode");
                            head.setValue("Code_", partCode);
                        }
                        head.setValue("Brand_", brand);
                        head.setValue("Class1_", class1);
                        head.setValue("Class2_", class2);
                        head.setValue("Class3_", class3);
                        head.setValue("Desc_", desc);
                        head.setValue("Spec_", spec);
                        head.setValue("EnDesc_", enDesc);
                        head.setValue("EnSpec_", enSpec);
                        head.setValue("EShopDesc_", eShopDesc);
                        head.setValue("Unit_", unit);
                        head.setValue("InUP_", inUp);
                        head.setValue("OutUP_", outUp);
                        head.setValue("VipUP_", vipUp);
                        head.setValue("OutUP2_", outUp2);
                        head.setValue("ListUP_", listUp);
                        head.setValue("InitStock_", initStock);
                        head.setValue("Barcode_", barCode);
                        head.setValue("OldBarCode_", oldBarCode);
                        head.setValue("ModelCode_", modelCode);
                        head.setValue("PartType_", partType);
                        head.setValue("AllowDiscount_", allowDiscount);
                        head.setValue("Remark_", remark);
                        head.setValue("BoxUnit_", boxUnit);
                        head.setValue("CWCode_", CWCode);
                        head.setValue("DefaultCW_", defaultCW);
                        head.setValue("BoxNum_", boxNum);
                        head.setValue("BoxCode_", boxCode);
                        head.setValue("Weight_", weight);
                        head.setValue("Volume_", volume);
                        head.setValue("Classify_", classify);
                        head.setValue("PartSource_", partSource);
                        head.setValue("DeptCode_", deptCode);
                        head.setValue("DeptName_", deptName);
                        head.setValue("SupCode_", supCode);
                        head.setValue("SupName_", supName);
                        head.setValue("UseLotNumber_", useLotNumber);
                        head.setValue("WarrantyDay_", warrantyDay);
                        head.setValue("GoodsValue_", goodsValue);
                        String classifyFnl = classify;
                        pluginList.forEach((plugin) -> plugin.appendBySelf_attachHead(this, classifyFnl, allowDiyPartCode, head));

                        // 自定义品牌相关处理
                        if ("2".equals(classify)) {
                            // For a subitem the posted option pairs become Option_ JSON and a spec
                            // text that replaces Spec_.
                            head.setValue("Marque_", marque);
                            String[] property = getRequest().getParameterValues("property");
                            // Property values [颜色, 红, 尺寸, L] become the items 颜色`红 and 尺寸`L.
                            List<String> propertys = updateProperty(property);
                            StringBuilder op = new StringBuilder();
                            DataSet option = new DataSet();
                            for (String item : propertys) {
                                // Items without both a name and a value (fewer than two backtick
                                // parts) are skipped.
                                if (item.isEmpty() || item.split("`").length < 2)
                                    continue;
                                option.append();
                                option.setValue("Name_", item.split("`")[0]);
                                option.setValue("Value_", item.split("`")[1]);
                                // 特定帐套的规格只取规格与色号的值
                                if ("184021".equals(getCorpNo())) {
                                    // For corp 184021 only the 规格 and 色号 values are joined with
                                    // commas; other corps join name：value pairs with full-width
                                    // commas, giving 颜色：红，尺寸：L.
                                    if (Lang.as("规格").equals(item.split("`")[0]) || Lang.as("色号").equals(item.split("`")[0]))
                                        op.append(item.split("`")[1]).append(",");
                                } else {
                                    op.append(item.replace("`", "：")).append("，");
                                }
                            }
                            // Option_ always holds the parsed pairs as JSON, even when no spec
                            // text results.
                            head.setValue("Option_", option.json());
                            // Removes the trailing separator; with no usable pairs Spec_ keeps the
                            // posted spec.
                            if (op.toString().length() > 0)
                                head.setValue("Spec_", op.toString().substring(0, op.toString().length() - 1));
                        }
                        // 对象类型
                        head.setValue("ObjType_", jspPage.getValue(buff1, "objType"));

                        // 检查商品品牌
                        if (brand == null || "".equals(brand) || "*".equals(brand)) {
                            // Brand (empty or *) and class1 are checked before Append; each
                            // failure refreshes the session list in the buffer and returns the
                            // form with the entered values and a message.
                            jspPage.setMessage(Lang.as("商品品牌不允许为空，请您先选择一个商品品牌！"));
                            items = getAppendPartNew(jspPage, buff, partInfo, save, partCode);
                            return jspPage;
                        }

                        // 检查商品大类
                        if (class1 == null || "".equals(class1)) {
                            jspPage.setMessage(Lang.as("商品大类不能为空，请您选择一个商品大类！"));
                            items = getAppendPartNew(jspPage, buff, partInfo, save, partCode);
                            return jspPage;
                        }
                        {
                            // Append creates the part; its returned Code_ is the code actually
                            // stored, even when no custom code was given.
                            ServiceSign svr3 = StockServices.TAppPartStock.Append.callLocal(this, head);
                            if (svr3.isFail()) {
                                jspPage.setMessage(svr3.message());
                                items = getAppendPartNew(jspPage, buff, partInfo, save, partCode);
                                return jspPage;
                            }

                            // Save posts opera=true and save-and-copy opera=false, so only a plain
                            // save clears the inputs on the page.
                            if (Boolean.parseBoolean(save))
                                jspPage.addScriptCode((html) -> html.println("clearInput();"));

                            partCode = svr3.dataOut().getString("Code_");
                            jspPage.setMessage(Lang.as("商品添加成功！"));
                            // A new model goes straight to its setup page.
                            if ("1".equals(classify))
                                return new RedirectPage(this, "FrmMarque.setMarque?marque=" + partCode);
                            if ("2".equals(classify)) {
                                // A new subitem is linked to its model, and the success message is
                                // handed to the subitem list through that page's buffer before
                                // redirecting.
                                LocalService svr1 = new LocalService(this, StockServices.SvrMarque.updateClassifyToMarque.id());
                                svr1.dataIn().head().setValue("Marque_", marque);
                                svr1.dataIn().head().setValue("PartCode_", partCode);
                                svr1.exec();
                                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMarque.subitemList")) {
                                    buff2.setValue("msg", jspPage.getMessage());
                                    return new RedirectPage(this, "FrmMarque.subitemList");
                                }
                            }
                        }
                    }
                    // Adds the just-saved part to the session list and returns all parts added so
                    // far in this session.
                    items = getAppendPartNew(jspPage, buff, partInfo, save, partCode);
                    String msg = jspPage.getValue(buff, "msg");
                    if (!"".equals(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                    // Lists the parts added in this session, each with a link to upload
                    // attachments in a new tab.
                    if (items.size() > 0) {
                        DataGrid grid = new DataGrid(div);
                        grid.setDataSet(items);
                        StringField col1 = new StringField(grid, Lang.as("商品编号"), "Code_", 4);
                        StringField col2 = new StringField(grid, Lang.as("商品品牌"), "Brand_", 4);
                        StringField col3 = new StringField(grid, Lang.as("商品类别"), "PartClass_", 4);
                        // Builds Class1-Class2 and then Class1-Class2-Class3 for the row, using
                        // the longest form whose last level is set.
                        col3.createText((record, html) -> {
                            String class1T = (String) record.getValue("Class1_");
                            String class2T = (String) record.getValue("Class2_");
                            String class3T = (String) record.getValue("Class3_");
                            String partClass = class1T;
                            if (!"".equals(class2T)) {
                                partClass = class1T + "-" + class2T;
                            }
                            if (!"".equals(class3T)) {
                                partClass = class1T + "-" + class2T + "-" + class3T;
                            }
                            html.println(partClass);
                        });
                        StringField col4 = new StringField(grid, Lang.as("品名规格"), "DescSpec_", 4);
                        col4.createText((record, html) -> {
                            String descT = (String) record.getValue("Desc_");
                            String spec2T = (String) record.getValue("Spec_");
                            // Joins name and spec with a full-width comma, or shows the name alone
                            // when the spec is blank.
                            String descSpec = spec2T.trim().isEmpty() ? descT : descT + "，" + spec2T;
                            html.println(descSpec);
                        });
                        StringField col5 = new StringField(grid, Lang.as("商品单位"), "Unit_", 4);
                        col5.setAlign("center");
                        StringField col6 = new StringField(grid, Lang.as("商品条码"), "Barcode_", 4);
                        new StringField(grid, Lang.as("商品型号"), "ModelCode_", 4);
                        new StringField(grid, Lang.as("商品类型"), "PartType_", 4);
                        jspPage.addScriptCode((html) -> html.println("$('.dbgrid').parent().removeClass('scrollArea');"));
                        new OperaField(grid).createUrl((record, url) -> {
                            url.setSite("TFrmPartImage.listPartImages");
                            url.putParam("partCode", record.getString("Code_"));
                            url.setTarget("_blank");
                        }).setValue(Lang.as("上传附件"));

                        if (getClient().isPhone()) {
                            AbstractField it = new ItField(grid);
                            col4.setShortName("");
                            grid.addLine().addItem(it, col4);
                            grid.addLine().addItem(col2, col1).setTable(true);
                            grid.addLine().addItem(col3).setTable(true);
                            grid.addLine().addItem(col5, col6).setTable(true);
                        } else {
                            grid.setCssProperty("style", "padding: 0.75rem;");
                        }
                    }
                }
            }
        }
        return jspPage;
    }

    /**
     * Pairs the posted property values: entries alternate name and value, so after every second
     * entry the built 'name`value' item is stored without its trailing backtick.
     * ['颜色','红','尺寸','L'] gives ['颜色`红','尺寸`L']; null gives an empty list, and an odd count leaves
     * the last item as a bare name.
     */
    private List<String> updateProperty(String[] args) {
        List<String> items = new ArrayList<>();
        if (args == null)
            return items;
        StringBuilder item = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            if (i > 0 && i % 2 == 0) {
                items.add(item.substring(0, item.length() - 1));
                item = new StringBuilder(args[i] + "`");
            } else {
                item.append(args[i]).append("`");
            }
        }
        if (!"".equals(item.toString()))
            items.add(item.substring(0, item.length() - 1));
        return items;
    }

    /**
     * Loads the session's added parts from the partInfo JSON in the buffer, appends the part just
     * saved when save is set and partCode is found, writes the list back and returns it. A failed
     * download throws WorkingException.
     */
    private DataSet getAppendPartNew(UICustomPage jspPage, MemoryBuffer buff,
                                     DataSet partInfo, String save, String partCode) throws WorkingException {
        partInfo.setJson(jspPage.getValue(buff, "partInfo"));
        DataSet ds = new DataSet();
        // The download runs only for a non-empty code, so an ordinary first visit adds nothing.
        if (!Utils.isEmpty(partCode)) {
            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Code_", partCode));
            if (svr.isFail())
                throw new WorkingException(svr.message());
            ds = svr.dataOut();
        }
        // The row is appended only on a save request that found the part; otherwise the stored
        // list is returned unchanged.
        if (!ds.eof() && save != null && !"".equals(save) && partCode != null && !"".equals(partCode)) {
            partInfo.append();
            partInfo.copyRecord(ds.current());
        }
        // Written back every time, so the buffer always holds the list as returned.
        buff.setValue("partInfo", partInfo.json());
        return partInfo;
    }

    /**
     * Hooks called by modify: modify_row before the built-in row values, modify_attachRow after
     * them, modify_attachColumn after the last built-in block, and modify_attachHeadIn when a save
     * builds the update dataset.
     */
    public interface Plugin_TFrmPartInfo_modify extends Plugin {
        void modify_row(DataRow row, PartInfoRecord record);

        void modify_attachColumn(IForm form, VuiForm page);

        void modify_attachRow(DataRow row, PartInfoRecord record);

        void modify_attachHeadIn(DataSet data, IForm form);
    }
    /**
     * Shows and saves one product. The code comes from the request or the TFrmPartInfo buffer, so
     * a redirect without a code, as from enableOrStop, reopens the same part. A post with update
     * rights rebuilds the record from the request and calls TAppPartStock.modify; the page then
     * reloads the part and renders the edit form, toolbar links and footer buttons, locking inputs
     * by script when the user may not edit or the part is stopped.
     */
    public IPage modify() throws DataValidateException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo" + getPage(), Lang.as("商品资料维护"));

        // 系統函式-插件
        List<Plugin_TFrmPartInfo_modify> pluginList = PluginFactory.getPlugins(this, Plugin_TFrmPartInfo_modify.class);

        // 加载参数
        String submit = getRequest().getParameter("opera");
        ReportOptions reportOptions = new ReportOptions(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartInfo")) {
            // partCode read here is used both for saving and for reloading the part below.
            String partCode = jspPage.getValue(buff, "partCode");

            // 价格修改权限
            boolean showInUP = reportOptions.getShowInUP() == UserPriceControlEnum.upReadWrite;
            // Editing a price needs upReadWrite; the missing rights are listed in one notice, and
            // the matching price fields are made read-only further down.
            boolean showOutUP = reportOptions.getShowOutUP() == UserPriceControlEnum.upReadWrite;
            boolean showWholesaleUP = reportOptions.getShowWholesaleUP() == UserPriceControlEnum.upReadWrite;
            boolean showBottomUP = reportOptions.getShowBottomUP() == UserPriceControlEnum.upReadWrite;
            String str = "";
            if (!showInUP) {
                str += Lang.as("进货价，");
            }
            if (!showOutUP) {
                str += Lang.as("零售价(会员价)，");
            }
            if (!showWholesaleUP) {
                str += Lang.as("批发价，");
            }
            if (!showBottomUP) {
                str += Lang.as("出厂价，");
            }
            if (!showInUP || !showOutUP || !showWholesaleUP || !showBottomUP) {
                jspPage.setMessage(String.format(Lang.as("您没有修改 %s 的权限，无法对其进行修改！"), str));
            }

            // 是否启用明细安全库存
            boolean enableDetailSafeStock = SafetyStockSynPartStock.isOn(this);

            // 保存数据，无修改权限时不保存
            if (submit != null && SecurityPolice.check(this, "base.product.manage", "update")) {
                // 单据信息
                String desc = getRequest().getParameter("desc");
                // A save runs only when opera is present and the user has the update right; an
                // empty name then only shows a message and nothing is saved.
                if (desc == null || "".equals(desc)) {
                    jspPage.setMessage(Lang.as("商品品名不允许为空！"));
                } else {
                    // 重组上传的对象
                    DataSet ds = new DataSet();
                    ds.append();
                    ds.setValue("CorpNo_", this.getCorpNo());
                    ds.setValue("Brand_", getRequest().getParameter("brand"));
                    // The code comes from the buffer value, not from a posted field, so a save
                    // always updates the part the page was opened for.
                    ds.setValue("Code_", partCode);
                    ds.setValue("Class1_", getRequest().getParameter("class1"));
                    ds.setValue("Class2_", getRequest().getParameter("class2"));
                    ds.setValue("Class3_", getRequest().getParameter("class3"));
                    ds.setValue("Desc_", desc);
                    ds.setValue("Spec_", getRequest().getParameter("spec"));
                    ds.setValue("EnDesc_", getRequest().getParameter("enDesc"));
                    ds.setValue("EnSpec_", getRequest().getParameter("enSpec"));
                    ds.setValue("EShopDesc_", getRequest().getParameter("eShopDesc"));
                    ds.setValue("Unit_", getRequest().getParameter("unit"));
                    ds.setValue("InUP_", getRequest().getParameter("inUP"));
                    ds.setValue("OutUP_", getRequest().getParameter("outUP"));
                    ds.setValue("OutUP2_", getRequest().getParameter("outUP2"));
                    ds.setValue("ListUP_", getRequest().getParameter("listUP"));
                    ds.setValue("VipUP_", getRequest().getParameter("vipUP"));
                    ds.setValue("Used_", getRequest().getParameter("used"));
                    ds.setValue("InitStock_", getRequest().getParameter("initStock"));
                    ds.setValue("DeliveryCycle_", getRequest().getParameter("deliveryCycle"));
                    ds.setValue("VirtualStock_", getRequest().getParameter("virtualStock"));
                    ds.setValue("OverScale_", getRequest().getParameter("overScale"));
                    // With detail safety stock enabled, the safety stock limits are read-only on
                    // the form and are not sent, so this save leaves them as they are.
                    if (!enableDetailSafeStock) {
                        ds.setValue("WarnNum_", getRequest().getParameter("warnNum"));
                        ds.setValue("MaxStock_", getRequest().getParameter("maxStock"));
                    }
                    ds.setValue("DullStock_", getRequest().getParameter("dullStock"));
                    ds.setValue("ShareRate_", getRequest().getParameter("shareRate"));
                    ds.setValue("Barcode_", getRequest().getParameter("barCode"));
                    ds.setValue("OldBarcode_", getRequest().getParameter("oldBarCode"));
                    ds.setValue("ModelCode_", getRequest().getParameter("modelCode"));
                    ds.setValue("PartType_", getRequest().getParameter("partType"));
                    ds.setValue("AllowDiscount_", getRequest().getParameter("allowDiscount"));
                    ds.setValue("ReadmeUrl_", getRequest().getParameter("readMeUrl"));
                    ds.setValue("Remark_", getRequest().getParameter("remark"));
                    ds.setValue("BoxUnit_", getRequest().getParameter("boxUnit"));
                    ds.setValue("CWCode_", getRequest().getParameter("CWCode"));
                    ds.setValue("DefaultCW_", getRequest().getParameter("defaultCW"));
                    ds.setValue("BoxNum_", getRequest().getParameter("boxNum"));
                    ds.setValue("BomLevel_", getRequest().getParameter("bomLevel"));
                    ds.setValue("PartViewTop_", getRequest().getParameter("partViewTop"));
                    ds.setValue("Weight_", getRequest().getParameter("weight"));
                    ds.setValue("Volume_", getRequest().getParameter("volume"));
                    ds.setValue("PushMonth_", getRequest().getParameter("pushMonth"));
                    ds.setValue("SalesStatus_", getRequest().getParameter("salesStatus"));
                    ds.setValue("sales_", getRequest().getParameter("sales"));
                    // Checkboxes are posted only when ticked, so presence means true and absence
                    // false.
                    ds.setValue("BoxSales_", getRequest().getParameter("boxSales") != null);
                    ds.setValue("BoxPurchase_", getRequest().getParameter("boxPurchase") != null);
                    ds.setValue("LowerShelf_", getRequest().getParameter("lowerShelf") != null);
                    ds.setValue("ForbidPur_", getRequest().getParameter("forbidPur") != null);
                    ds.setValue("PurFrontDay_", getRequest().getParameter("purFrontDay"));
                    ds.setValue("MakeCycle_", getRequest().getParameter("makeCycle"));
                    ds.setValue("QCCycle_", getRequest().getParameter("qcCycle"));
                    ds.setValue("SupCode_", getRequest().getParameter("supCode"));
                    ds.setValue("OldCode_", getRequest().getParameter("oldCode"));
                    ds.setValue("Classify_", getRequest().getParameter("classify"));
                    ds.setValue("PartSource_", getRequest().getParameter("partSource"));
                    ds.setValue("OnlineSale_", getRequest().getParameter("onlineSale"));
                    ds.setValue("DeptCode_", getRequest().getParameter("deptCode"));
                    ds.setValue("WarrantyDay_", getRequest().getParameter("WarrantyDay_"));
                    ds.setValue("LogisticsNo_", getRequest().getParameter("logisticsNo"));
                    ds.setValue("Exchange_", getRequest().getParameter("exchange") != null);
                    ds.setValue("UseLotNumber_", getRequest().getParameter("useLotNumber") != null);
                    ds.setValue("GoodsValue_", getRequest().getParameter("goodsValue"));
                    pluginList.forEach(items -> items.modify_attachHeadIn(ds, this));

                    // 当商品为规格商品时，获取所选的规格选项
                    if ("2".equals(ds.getString("Classify_")) && !PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                        // For subitems (without the OEM_214021 plugin) each select posts
                        // 'name`value'; an unselected one posts an empty string, which is skipped.
                        String[] property = Objects.requireNonNullElse(getRequest().getParameterValues("property"), new String[0]);
                        StringBuilder op = new StringBuilder();
                        DataSet option = new DataSet();
                        for (String item : property) {
                            if (!item.isEmpty()) {
                                option.append();
                                option.setValue("Name_", item.split("`")[0]);
                                option.setValue("Value_", item.split("`")[1]);
                                // 该帐套只取规格、色号的值
                                if ("184021".equals(getCorpNo())) {
                                    if (Lang.as("规格").equals(item.split("`")[0]) || Lang.as("色号").equals(item.split("`")[0])) {
                                        op.append(item.split("`")[1]).append("，");
                                    }
                                } else {
                                    op.append(item.replace("`", "：")).append("，");
                                }
                            }
                        }
                        // 当用户未勾选任何选项时，保留原有的规格
                        if (op.toString().length() > 0) {
                            ds.setValue("Spec_", op.toString().substring(0, op.toString().length() - 1));
                        }
                        // Option_ is replaced on every save of a subitem, even when no spec text
                        // is rebuilt.
                        ds.setValue("Option_", option.json());
                    }

                    // 保存商品资料
                    ServiceSign svr = StockServices.TAppPartStock.modify.callLocal(this, ds);
                    if (svr.isFail()) {
                        jspPage.setMessage(Lang.as("保存信息失败，原因为：") + svr.message());
                    } else {
                        // A NoticeMsg in the result head is appended to the success message.
                        if (Utils.isEmpty(svr.dataOut().head().getString("NoticeMsg"))) {
                            jspPage.setMessage(Lang.as("保存信息成功！"));
                        } else {
                            jspPage.setMessage(String.format(Lang.as("保存信息成功！%s"), svr.dataOut().head().getString("NoticeMsg")));
                        }
                    }
                }
            }

            // Checked again for rendering: without the right the form is locked by script and no
            // save button is shown.
            boolean modifyCompetence = true;
            if (!SecurityPolice.check(this, "base.product.manage", "update")) {
                jspPage.setMessage(Lang.as("您没有修改权限，若要修改，请您与管理员联系！"));
                modifyCompetence = false;
            }
            // 获取商品信息
            var svr1 = StockServices.TAppPartStock.download.callLocal(this,
                    DataRow.of("Code_", partCode, "operate", "modify"));
            // The download passes operate=modify with the code; its row drives the whole form, and
            // its Option_ is reused for subitem specs.
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }

            var ds1 = svr1.dataOut();
            // An unknown code stops here with a message, leaving only the page header and toolbar.
            if (ds1.eof()) {
                header.setPageTitle(Lang.as("修改商品资料"));
                jspPage.setMessage(String.format(Lang.as("未找到料号 %s 的相关信息"), partCode));
                return jspPage;
            }

            // Supplier short names for the main and last supplier are looked up through this batch
            // cache.
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);

            // 处理字段
            PartInfoRecord item = new PartInfoRecord();
            // PartInfoRecord maps the downloaded row into typed fields used by every block below.
            item.init(ds1.current());

            // The object type is shown by name when ObjectTypeEntity knows the code, otherwise the
            // code itself is shown.
            var objectName = EntityQuery.findOne(this, ObjectTypeEntity.class, item.getObjType())
                    .map(ObjectTypeEntity::getName_)
                    .orElse(item.getObjType());
            item.setObjType(objectName);
            // 读取商品的 sales_ 数据
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getPartInfo());
            mongo.add("where corpNo_='%s' and partCode_='%s'", this.getCorpNo(), partCode);
            mongo.open();
            // The sales figure shown comes from the part's Mongo document for this corp; without a
            // document the record keeps the value it already has.
            if (!mongo.eof()) {
                item.setSales(mongo.getInt("sales_"));
            }

            // 修改权限控制
            Boolean modifyC = modifyCompetence;
            jspPage.addScriptFile("js/TFrmPartInfo_extend.js");
            // Page script: without the right, or for a stopped part (Used_ 2), all inputs,
            // selects, checkboxes and buttons are locked; for a subitem brand and class1 are
            // replaced by read-only copies and class2 and class3 made read-only.
            jspPage.addScriptCode(html -> {
                html.println("if (!%s || '%s' == '2') {", modifyC, item.getUsed());
                html.println("    $('content input').attr('readonly', true);");
                html.println("    $('content select').attr('disabled', true);");
                html.println("    $(\"content input[type='checkbox']\").prop('disabled', true);");
                html.println("    $('content button').hide();");
                html.println("}");
                html.println("if ('%s' == '2') {", item.getClassify());
                html.println("    $('#brand').hide().next().hide();");
                html.println("    $('#brand').after($('<input/>').attr({'value': $('#brand').val(), 'readonly': true, 'type': 'text'}));");
                html.println("    $('#class1').hide().next().hide();");
                html.println("    $('#class1').after($('<input/>').attr({'value': $('#class1').val(), 'readonly': true, 'type': 'text'}));");
                html.println("    $('#class2, #class3').attr('readonly', true);");
                html.println("}");
                // The value is printed unquoted and compared loosely with '0.0' in the page
                // script, so the purchase price turns red only when it is zero.
                html.println("if (%s == '0.0') {", String.valueOf(item.getInUP()));
                html.println("    $('#inUP').css('color', 'red');");
                html.println("}");
            });
            // 勾选关联批号时自动启用批号管理，取消批号管理时同步取消关联批号
            jspPage.addScriptFunction(html -> {
                html.println("""
                        function autoOpen() {
                            if ($('#enable_linked_lotno_').prop('checked')) {
                                $('#useLotNumber').prop('checked', true);
                            }
                        }
                        function autoClose() {
                            if (!$('#useLotNumber').prop('checked')) {
                                $('#enable_linked_lotno_').prop('checked', false);
                            }
                        }
                        $(function() {
                            $('#enable_linked_lotno_').on("click", autoOpen);
                            $('#useLotNumber').on("click", autoClose);
                        });
                        """);
            });

            // 帮助信息
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.setCaption(Lang.as("基本资料"));
            // The help section lists identifying and audit data; creator and updater link to their
            // user pages.
            section1.addLine("%s%s", Lang.as("商品编号："), partCode);
            section1.addLine("%s%s", Lang.as("商品分类："), item.getObjType());
            section1.addLine("%s%s", Lang.as("内部条码："), item.getIdCode());
            // The box-code link to modifyBoxInfo is replaced by plain text when the part cannot be
            // edited or is stopped.
            String boxUrl = String.format("<a href='TFrmPartInfo.modifyBoxInfo?partCode=%s'>%s</a>", partCode, item.getBoxCode());
            if (!modifyC || item.getUsed() == 2)
                boxUrl = item.getBoxCode();
            section1.addLine("%s%s", Lang.as("外箱条码："), boxUrl);
            section1.addLine("%s%s", Lang.as("建档人员："),
                    String.format("<a href='UserInfo?code=%s'>%s</a>",
                            ds1.getString("AppUser_"),
                            ds1.getString("AppName_")));
            section1.addLine("%s%s", Lang.as("建档日期："), ds1.getString("AppDate_"));
            section1.addLine("%s%s", Lang.as("更新人员："),
                    String.format("<a href='UserInfo?code=%s'>%s</a>",
                            ds1.getString("UpdateUser_"),
                            ds1.getString("UpdateName_")));
            section1.addLine("%s%s", Lang.as("更新日期："), ds1.getString("UpdateDate_"));
            // 相关链接
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl()
                    .setSite("TFrmPartInfo.showMonopolySet")
                    .setName(Lang.as("查看专卖设置"))
                    .putParam("partCode", partCode);
            section2.addUrl()
                    .setSite("TFrmPartImage.listPartImages")
                    .setName(Lang.as("查看商品图片"))
                    .putParam("partCode", partCode);
            // A BOM link appears only when the download head carries BomNo, and it opens in a new
            // tab.
            if (ds1.head().hasValue("BomNo")) {
                section2.addUrl()
                        .setSite("TFrmBOM.modify")
                        .setName("查看产品BOM表")
                        .putParam("tbNo", ds1.head().getString("BomNo"))
                        .setTarget("_blank");
            }
            section2.addUrl()
                    .setSite("TWebStandardCost.expandBOM")
                    .setName(Lang.as("标准成本查询"))
                    .putParam("partCode", partCode);
            section2.addUrl()
                    .setSite("TFrmPriceChange")
                    .setName(Lang.as("单价变更历史"))
                    .putParam("searchText", partCode);
            section2.addUrl()
                    .setSite("TFrmPartInfo.enableOrStop")
                    .setName(Lang.as("停用此商品"))
                    .putParam("partCode", partCode)
                    .putParam("used", "2");
            // The shop link appears only when a shop address is stored.
            if (!item.getReadMeUrl().isEmpty()) {
                section2.addUrl()
                        .setSite(item.getReadMeUrl())
                        .setName(Lang.as("网店链接"))
                        .setTarget("_blank");
            }
            section2.addUrl()
                    .setSite("FrmBatchNumber")
                    .setName(Lang.as("商品标识码登记"))
                    .putParam("partCode", partCode);
            // 只有商品类别为 0 或 1 时才可设置为子项商品
            if (item.getClassify() == 0 || item.getClassify() == 1) {
                if (!PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    section2.addUrl()
                            .setSite("FrmMarque.selectMarque")
                            .setName(Lang.as("设置为子项商品"))
                            .putParam("partCode", partCode);
                }
                // 类别为 1 时仅在启用 OEM_214021 时可复制
                if (item.getClassify() == 0 || (item.getClassify() == 1 && PluginFactory.enabled(this, CustomerList.OEM_214021.class))) {
                    section2.addUrl()
                            .setSite("TFrmPartInfo.copyPart")
                            .setName(Lang.as("复制"))
                            .putParam("partCode", partCode)
                            .putParam("classify", String.valueOf(item.getClassify()));
                }
            }
            // 商品类别为 1 时的型号设置
            if (item.getClassify() == 1) {
                if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    section2.addUrl()
                            .setSite("FrmModelConfig")
                            .setName(Lang.as("可配置项设置"))
                            .putParam("modelCode", partCode);
                } else {
                    section2.addUrl()
                            .setSite("FrmMarque.setMarque")
                            .setName(Lang.as("商品型号设置"))
                            .putParam("marque", partCode);
                }
            }
            // 规格商品可设置为普通商品
            if (item.getClassify() == 2 && !PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                // A subitem can be turned back into an ordinary part unless the OEM_214021 plugin
                // is enabled.
                section2.addUrl()
                        .setSite("FrmMarque.updateMarque")
                        .setName(Lang.as("设置为普通商品"))
                        .putParam("partCode", partCode)
                        .putParam("classify", "0");
            }

            // 商品属性设置
            section2.addUrl()
                    .setSite("TFrmPartInfo.setPartAttr")
                    .setName(Lang.as("商品属性设置"))
                    .putParam("partCode", partCode)
                    .putParam("class1", item.getClass1())
                    .setTarget("_blank");
            // 电商平台链接维护
            section2.addUrl()
                    .setSite("TFrmPartInfo.channel")
                    .setName(Lang.as("电商平台链接维护"))
                    .putParam("partCode", partCode)
                    .setTarget("_blank");
            // 设置商品的绑定关系
            section2.addUrl()
                    .setSite("FrmSetPartBind")
                    .setName(Lang.as("设置捆绑商品"))
                    .putParam("partCode", partCode)
                    .setTarget("_blank");
            // 设置积分商品兑换积分
            section2.addUrl()
                    .setSite("FrmSetPartPoint")
                    .setName(Lang.as("设置商品兑换积分"))
                    .putParam("partCode", partCode)
                    .putParam("class1", item.getClass1())
                    .setTarget("_blank");
            // 生成组件
            section2.addUrl()
                    .setName(Lang.as("生成组件"))
                    .setSite("FrmPartAssembly.appendHead")
                    .putParam("partCode", partCode);
            // 图片链接
            MyOss myOss = new MyOss(this);
            // Main and other images are removed from the file list, so the attachment list below
            // shows only the remaining files.
            var partFile = myOss.getFileLinkList(partCode, true);
            while (partFile.fetch()) {
                // 主图，其它图片
                var fileType = partFile.getString("key2_");
                // mainImages 主图    otherImages 其它图片
                if ("mainImages".equals(fileType) || "otherImages".equals(fileType)) {
                    partFile.delete();
                }
            }

            // 商品资料 form1
            UIDiv scrollArea = new UIDiv(jspPage.getContent());
            VuiForm ssrForm = new VuiForm(scrollArea);
            DataRow row = new DataRow();
            // The customer-specific plugin changes the class fields, and corp 214009 labels the
            // volume field as unit area.
            boolean isJiangShan = PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class);
            boolean is214009 = "214009".equals(this.getCorpNo());
            // modify_row runs before the built-in values, so a value it sets for the same key is
            // overwritten; modify_attachRow below runs afterwards and can override.
            pluginList.forEach(plugin -> plugin.modify_row(row, item));

            row.setValue("used", String.valueOf(item.getUsed()))
                    .setValue("partCode", item.getPartCode())
                    .setValue("deptCode", item.getDeptCode())
                    .setValue("supCode", item.getSupCode())
                    .setValue("classify", String.valueOf(item.getClassify()))
                    .setValue("showInUP", showInUP)
                    .setValue("showBottomUP", showBottomUP)
                    .setValue("showWholesaleUP", showWholesaleUP)
                    .setValue("showOutUP", showOutUP)
                    .setValue("enableDetailSafeStock", enableDetailSafeStock);

            // 商品资料明细
            row.setValue("classifyName", TypeSet.getClassify().get(String.valueOf(item.getClassify())))
                    .setValue("oldCode", item.getOldCode())
                    .setValue("class2", item.getClass2())
                    .setValue("class3", item.getClass3())
                    .setValue("partCode", item.getPartCode())
                    .setValue("desc", item.getDesc())
                    .setValue("spec", item.getSpec())
                    .setValue("unit", item.getUnit())
                    .setValue("enDesc", item.getEnDesc())
                    .setValue("enSpec", item.getEnSpec())
                    .setValue("CWCode", item.getCwCode())
                    .setValue("weight", item.getWeight())
                    .setValue("volume", String.valueOf(item.getVolume()))
                    .setValue("eShopDesc", item.geteShopDesc())
                    .setValue("used_name", item.getUsed_name())
                    .setValue("deliveryCycle", String.valueOf(item.getDeliveryCycle()))
                    .setValue("pushMonth", String.valueOf(item.getPushMonth()))
                    .setValue("virtualStock", String.valueOf(item.getVirtualStock()))
                    .setValue("overScale", String.valueOf(item.getOverScale()))
                    .setValue("goodsValue", String.valueOf(item.getGoodsValue()));

            // 价格明细
            row.setValue("inUP", String.valueOf(item.getInUP()))
                    .setValue("outUP", String.valueOf(item.getOutUP()))
                    .setValue("outUP2", String.valueOf(item.getOutUP2()))
                    .setValue("listUP", String.valueOf(item.getListUP()))
                    .setValue("vipUP", String.valueOf(item.getVipUP()))
                    .setValue("initStock", String.valueOf(item.getInitStock()))
                    .setValue("barCode", item.getBarCode())
                    .setValue("oldBarCode", item.getOldBarCode())
                    .setValue("boxCode", item.getBoxCode())
                    .setValue("modelCode", item.getModelCode())
                    .setValue("partType", item.getPartType())
                    .setValue("allowDiscount", item.getAllowDiscount());

            // 其它内容
            row.setValue("boxUnit", item.getBoxUnit())
                    .setValue("boxNum", String.valueOf(item.getBoxNum()))
                    .setValue("defaultCW", item.getDefaultCW())
                    .setValue("remark", item.getRemark())
                    .setValue("deptName", ds1.getString("DeptName_"))
                    .setValue("supName", sl.getOrDefault(SupInfoEntity::getShortName_, item.getSupCode()))
                    .setValue("partSource", item.getPartSource())
                    .setValue("WarrantyDay_", item.warrantyDay())
                    .setValue("useLotNumber", item.isUseLotNumber())
                    .setValue("warnNum", String.valueOf(item.getWarnNum()))
                    .setValue("maxStock", String.valueOf(item.getMaxStock()))
                    .setValue("dullStock", String.valueOf(item.getDullStock()))
                    .setValue("shareRate", String.valueOf(item.getShareRate()))
                    .setValue("readMeUrl", item.getReadMeUrl())
                    .setValue("pyCode", item.getPyCode())
                    .setValue("sales", item.getSales())
                    .setValue("partViewTop", item.getPartViewTop())
                    .setValue("purFrontDay", item.getPurFrontDay())
                    .setValue("makeCycle", item.getMakeCycle())
                    .setValue("qcCycle", item.getQcCycle())
                    .setValue("lastSupCode", sl.getOrDefault(SupInfoEntity::getShortName_, ds1.getString("LastSupCode_")))
                    .setValue("logisticsNo", item.getLogisticsNo())
                    .setValue("boxSales", item.getBoxSales())
                    .setValue("boxPurchase", item.getBoxPurchase())
                    .setValue("lowerShelf", item.isLowerShelf())
                    .setValue("forbidPur", item.isForbidPur())
                    .setValue("forecastCountMonth", String.valueOf(item.getForecastCountMonth()))
                    .setValue("forecastCountMRP", item.isForecastCountMRP())
                    .setValue("exchange", item.isExchange())
                    .setValue("bomLevel", item.getBomLevel())
                    .setValue("salesStatus", item.getSalesStatus())
                    .setValue("onlineSale", item.getOnlineSale());

            pluginList.forEach(items -> items.modify_attachRow(row, item));
            // strict(false) and the fixed template id are set once all row values are in place.
            ssrForm.dataRow(row).setRole("modify");
            ssrForm.strict(false);
            ssrForm.templateId(this.getClass().getSimpleName() + "_modify_form").setId("form1");
            SsrFormStyleDefault formStyle = ssrForm.defaultStyle();
            // Hidden classify, used and partCode post back with the form.
            ssrForm.addColumn("classify").addBlock(formStyle.getHiddenField("classify", "classify"));
            ssrForm.addColumn("used").addBlock(formStyle.getHiddenField("used", "used"));
            ssrForm.addColumn("partCode").addBlock(formStyle.getHiddenField("partCode", "partCode"));

            // 商品信息
            ssrForm.template().items().put("商品信息_开始", new SsrBlock(String.format("""
                    <fieldset class="fieldset"> <legend>%s</legend>
                    """, Lang.as("商品信息"))));
            // 商品类别
            ssrForm.addBlock(formStyle.getString(Lang.as("商品类别"), "classifyName").readonly(true));
            ssrForm.addColumn("商品信息_开始", Lang.as("商品类别"));

            // 旧料号
            if (EnableSyncERP.isOn(this)) {
                ssrForm.addBlock(formStyle.getString(Lang.as("旧料号"), "oldCode"));
                ssrForm.addColumn(Lang.as("旧料号"));
            }
            // 商品品牌
            List<Brand_Recoder> brand_list = getBrand_List(item.getBrand());
            Map<String, String> barndMap = new LinkedHashMap<>();
            String brandSelect = "";
            for (Brand_Recoder items : brand_list) {
                barndMap.put(items.getCode(), items.getName());
                // The brand whose Selected_name is set becomes the displayed choice; none leaves
                // it empty.
                if (items.getSelected_name() != null) {
                    brandSelect = items.getName();
                }
            }
            row.setValue("brand", brandSelect);
            ssrForm.addBlock(formStyle.getString(Lang.as("商品品牌"), "brand")
                    .toMap(barndMap)
                    .dialog("showBrandDialog"));

            // 特定客户通过商品分类对话框选择大类
            if (isJiangShan) {
                ssrForm.addBlock(formStyle.getString(Lang.as("商品大类"), "class1")
                                .placeholder(Lang.as("商品大类不允许为空"))
                                .readonly(true))
                        .option("_dialog", "showPartCategoryDialog('class1,class2,class3')");
            } else {
                // 商品大类
                List<Class1Record> class1_list = getClass1_List(item.getClass1());
                Map<String, String> class1Map = new LinkedHashMap<>();
                String class1Select = "";
                for (Class1Record items : class1_list) {
                    class1Map.put(items.getCode(), items.getName());
                    if (items.getSelected_name() != null) {
                        class1Select = items.getName();
                    }
                }
                row.setValue("class1", class1Select);
                ssrForm.addBlock(formStyle.getString(Lang.as("商品大类"), "class1")
                        .toMap(class1Map))
                        .option("_dialog", "showProductClassDialog('class1,class2,class3')");
            }
            // 商品中类
            ssrForm.addBlock(formStyle.getString(Lang.as("商品中类"), "class2")
                    .placeholder(isJiangShan ?
                            Lang.as("商品中类不允许为空") :
                            Lang.as("中类")));
            // 商品系列
            ssrForm.addBlock(formStyle.getString(Lang.as("商品系列"), "class3")
                    .placeholder(isJiangShan ?
                            Lang.as("商品系列不允许为空") :
                            Lang.as("系列"))
                    .mark(isJiangShan ? Lang.as("商品大类、中类为必填项！") :
                            Lang.as("商品大类为必选项，不允许为空！中类和系列按商品的实际情况填写或不填写！")));
            ssrForm.addColumn(Lang.as("商品品牌"), Lang.as("商品大类"), Lang.as("商品中类"), Lang.as("商品系列"));

            // 商品品名
            if (item.getClassify() == 2 && !PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                // 显示规格商品
                ssrForm.addBlock(formStyle.getString(Lang.as("商品品名"), "desc").expand(true).readonly(true));
                // Subitem specs: each spec name of the model becomes a select of the model's
                // options, preselected with the part's own stored value.
                ssrForm.template().items().put("商品规格_开始", new SsrBlock(String.format("""
                        <div class="fieldBorder">
                            <li><span style='margin: 0 2em'>%s：</span></li>
                        """, Lang.as("商品规格"))));
                ssrForm.addColumn(Lang.as("商品品名"), "商品规格_开始");

                // Loads the model by Marque_; a failure stops the page with the service message.
                LocalService svr2 = new LocalService(this, StockServices.TAppPartStock.download.id());
                if (!svr2.exec("Code_", ds1.getString("Marque_"))) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                DataSet ds3 = new DataSet();
                // ds3 holds the part's own chosen values and ds2 the model's option lists.
                ds3.setJson(svr1.dataOut().getString("Option_"));

                DataSet ds2 = new DataSet();
                ds2.setJson(svr2.dataOut().getString("Option_"));
                // Option_ text is split into an array, and Default_ is the part's stored value for
                // that name, or empty when it has none.
                for (DataRow r : ds2) {
                    r.setValue("Option_", r.getString("Option_").split(","));
                    if (ds3.locate("Name_", r.getString("Name_"))) {
                        r.setValue("Default_", ds3.getString("Value_"));
                    } else {
                        r.setValue("Default_", "");
                    }
                }
                // The option dataset is also put on the page under option.
                jspPage.put("option", ds2);

                // Names that are empty are skipped, so they get no select.
                ds2.first();
                while (ds2.fetch()) {
                    String name = ds2.getString("Name_");
                    if (Utils.isEmpty(name)) {
                        continue;
                    }
                    Map<String, String> selectDS2Map = new LinkedHashMap<>();
                    selectDS2Map.put("", Lang.as("请选择"));
                    String selectDS2Select = "";
                    for (String option : (String[]) ds2.getValue("Option_")) {
                        // Option values are name`option, so the posted value splits back into name
                        // and value on save; the blank first option posts an empty string.
                        selectDS2Map.put(name + "`" + option, option);
                        if (ds2.getString("Default_").equals(option)) {
                            selectDS2Select = name + "`" + option;
                        }
                    }

                    var template2 = new SsrBlock("""
                            <li>
                                <label for="property_${name}"><em>${name}：</em></label>
                                <div>
                                    <select name="property" id="property_${name}">
                                        ${map.begin}
                                        <option value="${map.key}" ${if selectDS2Select==map.key}selected${endif}>${map.value}</option>
                                        ${map.end}
                                    </select>
                                </div>
                            </li>
                            """);
                    // Each spec gets a template item keyed by its name, filled from its own map at
                    // render time.
                    ssrForm.template().items().put(name, template2);
                    template2.option("selectDS2Select", selectDS2Select).option("name", name);
                    ssrForm.onGetHtml(name, ssr -> ssr.toMap(selectDS2Map));
                    ssrForm.addColumn(name);
                }
                ssrForm.template().items().put("商品规格_结束", new SsrBlock("""
                        </div>"""));
                ssrForm.addColumn("商品规格_结束");
            } else {
                ssrForm.addBlock(formStyle.getString(Lang.as("商品品名"), "desc")
                        .expand(true)
                        .placeholder(Lang.as("商品品名为必填项，不允许为空！"))
                        .mark(Lang.as("商品品名为必填项，不允许为空！")));
                ssrForm.addBlock(formStyle.getString(Lang.as("商品规格"), "spec").expand(true));
                ssrForm.addColumn(Lang.as("商品品名"), Lang.as("商品规格"));
            }
            // 英文品名，规格， 电商名称
            ssrForm.addBlock(formStyle.getString(Lang.as("英文品名"), "enDesc"));
            ssrForm.addBlock(formStyle.getString(Lang.as("英文规格"), "enSpec"));
            ssrForm.addBlock(formStyle.getString(Lang.as("电商名称"), "eShopDesc")
                    .mark(Lang.as("此栏位应用于钓友汇，若有维护此栏位，则在钓友汇中优先显示此栏位内容")));
            // 商品型号，商品类型
            ssrForm.addBlock(formStyle.getString(Lang.as("商品型号"), "modelCode"));
            ssrForm.addBlock(formStyle.getString(Lang.as("商品类型"), "partType"));
            ssrForm.addBlock(formStyle.getString(Lang.as("编码状态"), "used_name")
                    .readonly(true));
            // 商品条码
            ssrForm.addBlock(formStyle.getString(Lang.as("商品条码"), "barCode")
                    .placeholder(Lang.as("商品条码必须为13位数字"))
                    .mark(Lang.as("若商品有13位的国际标准码，在此项将条码输入，若没有，则不填写。导入系统后，系统会自动生成有效条码，系统自动生成的条码与所填写的商品条码同样有效！")));
            // 旧条码
            ssrForm.addBlock(formStyle.getString(Lang.as("旧条码"), "oldBarCode")
                    .mark(Lang.as("商品本身的条码， 系统自动生成的条码与所填写的商品条码同样有效；")));
            // 默认仓别
            ssrForm.addBlock(formStyle.getString(Lang.as("默认仓别"), "CWCode")
                    .dialog("showPartStockDialog"));
            // 商品单位
            ssrForm.addBlock(formStyle.getString(Lang.as("商品单位"), "unit"));
            // 上市年月
            ssrForm.addBlock(formStyle.getString(Lang.as("上市年月"), "pushMonth")
                    .mark(Lang.as("若上市年月为0，则代表商品上市年月未知，正常格式为yyyy-MM")));
            ssrForm.addColumn(Lang.as("英文品名"), Lang.as("英文规格"),
                    Lang.as("电商名称"), Lang.as("商品型号"), Lang.as("商品类型"),
                    Lang.as("编码状态"), Lang.as("商品条码"), Lang.as("旧条码"), Lang.as("默认仓别"),
                    Lang.as("商品单位"), Lang.as("上市年月"));

            // 帐套 214009 显示单位面积，其余显示单位体积
            if (is214009) {
                ssrForm.addBlock(formStyle.getString(Lang.as("单位面积"), "volume"));
                ssrForm.addColumn(Lang.as("单位面积"));
            } else {
                ssrForm.addBlock(formStyle.getString(Lang.as("单位体积"), "volume")
                        .mark(Lang.as("体积的属性说明为: 此属性计量单位为公升（千分之一立方米）")));
                ssrForm.addColumn(Lang.as("单位体积"));
            }
            // 单位重量
            ssrForm.addBlock(formStyle.getString(Lang.as("单位重量"), "weight")
                    .mark(Lang.as("重量的属性说明为：此属性的计量单位为千克")));
            // 发货周期（天），虚拟存量，超收比例，货物价值
            ssrForm.addBlock(formStyle.getString(Lang.as("发货周期（天）"), "deliveryCycle"));
            ssrForm.addBlock(formStyle.getString(Lang.as("虚拟存量"), "virtualStock")
                    .mark(Lang.as("商品的虚拟存量，用于设置在发货周期内能采购或生产出来的库存量。")));
            ssrForm.addBlock(formStyle.getString(Lang.as("超收比例"), "overScale"));
            ssrForm.addBlock(formStyle.getString(Lang.as("货物价值"), "goodsValue"));
            ssrForm.template().items().put("商品信息_结束", new SsrBlock("""
                    </fieldset>"""));
            ssrForm.addColumn(Lang.as("单位重量"), Lang.as("发货周期（天）"), Lang.as("虚拟存量"),
                    Lang.as("超收比例"), Lang.as("货物价值"), "商品信息_结束");
            // 价格明细
            ssrForm.template().items().put("价格明细_开始", new SsrBlock(String.format("""
                    <fieldset class="fieldset"> <legend>%s</legend>
                    """, Lang.as("价格明细"))));
            // 是否允许打折
            Map<String, String> allowDiscount = Map.of(
                    "0", Lang.as("不允许打折"),
                    "1", Lang.as("允许打折"));
            ssrForm.addBlock(formStyle.getString(Lang.as("是否允许打折"), "allowDiscount")
                    .toMap(allowDiscount));
            // Each price field is read-only unless the user has upReadWrite for it; member price
            // follows the retail right.
            ssrForm.addBlock(formStyle.getNumber(Lang.as("进货价"), "inUP")
                    .readonly(!showInUP));

            ssrForm.addBlock(formStyle.getNumber(Lang.as("出厂价"), "outUP")
                    .readonly(!showBottomUP));

            ssrForm.addBlock(formStyle.getNumber(Lang.as("批发价"), "outUP2")
                    .readonly(!showWholesaleUP));

            ssrForm.addBlock(formStyle.getNumber(Lang.as("零售价"), "listUP")
                    .readonly(!showOutUP));

            ssrForm.addBlock(formStyle.getNumber(Lang.as("会员价"), "vipUP")
                    .readonly(!showOutUP));
            ssrForm.template().items().put("价格明细_结束", new SsrBlock("""
                    </fieldset>"""));

            ssrForm.addColumn("价格明细_开始",
                    Lang.as("是否允许打折"), Lang.as("进货价"), Lang.as("出厂价"),
                    Lang.as("批发价"), Lang.as("零售价"), Lang.as("会员价"), "价格明细_结束");

            // 其它内容
            ssrForm.template().items().put("其他内容_开始", new SsrBlock(String.format("""
                    <fieldset class="fieldset"> <legend>%s</legend>
                    """, Lang.as("其他内容"))));
            ssrForm.addColumn("其他内容_开始");

            // Models (Classify_ 1) get no stock fields.
            if (item.getClassify() != 1) {
                ssrForm.addBlock(formStyle.getString(Lang.as("期初库存"), "initStock")
                        .mark(Lang.as("商品的期初库存。若无、不清楚或已经存在商品出入库记录，该栏位不允许变更，默认为0，可在【库存盘点单】下的【快速调整库存】程式进行库存修改")));
                ssrForm.addBlock(formStyle.getString(Lang.as("安全库存下限"), "warnNum")
                        .readonly(enableDetailSafeStock));
                ssrForm.addBlock(formStyle.getString(Lang.as("安全库存上限"), "maxStock")
                        .readonly(enableDetailSafeStock));
                ssrForm.addBlock(formStyle.getString(Lang.as("呆滞库存"), "dullStock"));
                ssrForm.addColumn(Lang.as("期初库存"), Lang.as("安全库存下限"), Lang.as("安全库存上限"), Lang.as("呆滞库存"));
            }
            // The remaining blocks are shown for every classify value.
            ssrForm.addBlock(formStyle.getString(Lang.as("库存分享值"), "shareRate"));
            ssrForm.addBlock(formStyle.getTextarea(Lang.as("网店地址"), "readMeUrl")
                    .placeholder(Lang.as("请填写商品网店网址...")));
            ssrForm.addBlock(formStyle.getString(Lang.as("包装单位"), "boxUnit"));
            ssrForm.addBlock(formStyle.getString(Lang.as("单位包装量"), "boxNum"));
            ssrForm.addBlock(formStyle.getString(Lang.as("默认储位"), "defaultCW"));
            ssrForm.addBlock(formStyle.getString(Lang.as("备注信息"), "remark"));
            ssrForm.addBlock(formStyle.getString(Lang.as("拼音速查"), "pyCode")
                    .readonly(true)
                    .mark(Lang.as("拼音速查码由商品品名的首字母组成，可用于快速查询商品！")));
            // 料品类别
            Map<String, String> map = new LinkedHashMap<>() {
                {
                    put("0", Lang.as("非制成品"));
                    put("1", Lang.as("1阶制成品"));
                    put("2", Lang.as("2阶制成品"));
                    put("3", Lang.as("3阶制成品"));
                    put("4", Lang.as("4阶制成品"));
                    put("5", Lang.as("5阶制成品"));
                    put("6", Lang.as("6阶制成品"));
                    put("7", Lang.as("7阶制成品"));
                    put("8", Lang.as("8阶制成品"));
                    put("9", Lang.as("9阶制成品"));
                    put("10", Lang.as("阶次异常"));
                }
            };
            // The map is an insertion-ordered LinkedHashMap, so BOM levels list from 0 to 10 in
            // order.
            ssrForm.addBlock(formStyle.getString(Lang.as("料品类别"), "bomLevel").toMap(map));
            // 销售类型
            Map<String, String> salesStatus = Map.of(
                    "0", Lang.as("普通"),
                    "1", Lang.as("新品"),
                    "2", Lang.as("热销"),
                    "3", Lang.as("特价"),
                    "4", Lang.as("经典"));
            ssrForm.addBlock(formStyle.getString(Lang.as("销售类型"), "salesStatus").toMap(salesStatus));
            // 促销
            ssrForm.addBlock(formStyle.getString(Lang.as("促销"), "sales").readonly(true));
            // 置顶显示
            ssrForm.addBlock(formStyle.getString(Lang.as("置顶显示"), "partViewTop")
                    .mark(Lang.as("此处您可以输入数字，在打开【商品资料维护】菜单时系统会默认将这些商品按数字大小升序置顶显示出来，0默认为不置顶显示")));
            ssrForm.addBlock(formStyle.getString(Lang.as("采购前置天数"), "purFrontDay")
                    .mark(Lang.as("采购前置天数是在登记采购订单时，若（下单日期 + 采购前置天数）< 预计交期，则预计交期显示为红色，表示此单为急单，默认值为3天")));
            // 生产周期
            ssrForm.addBlock(formStyle.getString(Lang.as("生产周期"), "makeCycle"));
            // 检验周期
            ssrForm.addBlock(formStyle.getString(Lang.as("检验周期"), "qcCycle"));
            // 生产单位
            ssrForm.addBlock(formStyle.getCodeName(Lang.as("生产单位"), "deptCode",
                            new String[] { "showDepartmentDialog", "", "12" })
                    .field("deptCode,deptName"));
            // 主供应商
            ssrForm.addBlock(formStyle.getCodeName(Lang.as("主供应商"), "supCode",
                            new String[] { "showSupDialog" })
                    .field("supCode,supName"));
            // 最近采购供应商
            ssrForm.addBlock(formStyle.getString(Lang.as("最近采购供应商"), "lastSupCode")
                    .readonly(true));
            // 运费模板
            ssrForm.addBlock(formStyle.getString(Lang.as("运费模板"), "logisticsNo")
                    .mark(Lang.as("请填写运费模板设置程式中对应的运费模板编号")));
            // 商品来源
            Map<String, String> partSource = Map.of(
                    "0", Lang.as("外购件"),
                    "1", Lang.as("自制件"),
                    "2", Lang.as("委外件"),
                    "3", Lang.as("客供件"));
            ssrForm.addBlock(formStyle.getString(Lang.as("商品来源"), "partSource").toMap(partSource));
            // 上架对象
            Map<String, String> onlineSale = Map.of(
                    "0", Lang.as("批发客户"),
                    "1", Lang.as("批发与零售"),
                    "2", Lang.as("内部使用"));
            ssrForm.addBlock(formStyle.getString(Lang.as("上架对象"), "onlineSale").toMap(onlineSale));
            // 保质期
            ssrForm.addBlock(formStyle.getString(Lang.as("保质期(天)"), "WarrantyDay_"));
            // 按单位包装量倍数销售
            ssrForm.addBlock(formStyle.getBoolean(Lang.as("按单位包装量倍数销售"), "boxSales"));
            // 按单位包装量倍数采购
            ssrForm.addBlock(formStyle.getBoolean(Lang.as("按单位包装量倍数采购"), "boxPurchase"));
            // 标识为<下架>
            ssrForm.addBlock(formStyle.getBoolean(Lang.as("标识为<下架>"), "lowerShelf"));
            // 禁止采购
            ssrForm.addBlock(formStyle.getBoolean(Lang.as("禁止采购"), "forbidPur"));
            // 积分兑换
            ssrForm.addBlock(formStyle.getBoolean(Lang.as("积分兑换"), "exchange"));
            // 启用批号管理
            ssrForm.addBlock(formStyle.getBoolean(Lang.as("启用批号管理"), "useLotNumber")
                    .mark(Lang.as("同一天内，料号只允许 启用/取消 批号管理一次")));

            ssrForm.addColumn("其他内容_开始",
                    Lang.as("库存分享值"), Lang.as("网店地址"),
                    Lang.as("包装单位"), Lang.as("单位包装量"), Lang.as("默认储位"), Lang.as("备注信息"),
                    Lang.as("拼音速查"), Lang.as("料品类别"), Lang.as("销售类型"),
                    Lang.as("促销"), Lang.as("置顶显示"), Lang.as("采购前置天数"), Lang.as("生产周期"),
                    Lang.as("检验周期"), Lang.as("生产单位"), Lang.as("主供应商"),
                    Lang.as("最近采购供应商"), Lang.as("运费模板"), Lang.as("商品来源"), Lang.as("上架对象"),
                    Lang.as("保质期(天)"), Lang.as("按单位包装量倍数销售")
                    , Lang.as("按单位包装量倍数采购"), Lang.as("标识为<下架>"), Lang.as("禁止采购"), Lang.as("积分兑换"), Lang.as("启用批号管理"));
            // Plugin blocks are added before the closing fieldset, inside the other-content group.
            pluginList.forEach(items -> items.modify_attachColumn(this, ssrForm));

            ssrForm.template().items().put("其他内容_结束", new SsrBlock("""
                    </fieldset>"""));

            ssrForm.addColumn("其他内容_结束");

            header.setPageTitle(Lang.as("修改商品资料"));
            // Attachment list for the part, with upload and download actions on TFrmPartImage.
            UIFilesList filesList = new UIFilesList(jspPage.getContent(), "TFrmPartImage.upload",
                    new UrlRecord().setSite("TFrmPartImage.uploadFile").putParam("partCode", partCode).getUrl());
            filesList.setFormId("TFrmPartImage");
            filesList.setPartFile(MultipartFiles.MultipartFileEnum.file3);
            filesList.addHidden("partCode", partCode);
            filesList.setDataSet(partFile);
            filesList.getDonwloadUrl().setSite("TFrmPartImage.download").putParam("partCode", partCode);

            // 底部按钮
            String used = ds1.getString("Used_");
            UIFooter footer = jspPage.getFooter();
            // A stopped part only offers 启用; otherwise the save button appears for users with the
            // update right.
            if (!"".equals(used) && "2".equals(used)) { // 若已停用，则显示启用按钮，反之
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmPartInfo.enableOrStop").putParam("partCode", partCode).putParam("used", "1");
                footer.addButton(Lang.as("启用"), url.getUrl());
            } else {
                if (modifyCompetence) {
                    footer.addButton(Lang.as("保存"), "javascript:submitForm('form1','submit')");
                }
            }
            // 类别为 0 或已停用的商品无子项列表
            if (ds1.getInt("Classify_") != 0 && ("".equals(used) || !"2".equals(used))) {
                if (!PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    footer.addButton(Lang.as("子项列表"), String.format("FrmMarque.subitemList?marque=%s", ds1.getString("Marque_")));
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //修改商品装箱信息
    public IPage modifyBoxInfo() {
        // Edits the box and pallet quantities of the part remembered in the TFrmPartInfo buffer; a
        // saved change returns to modify with a message.
        final String formKey = "TFrmPartInfo";

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // 工具栏
        var toolBar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("修改商品的装箱数量，栈板数量"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formKey)) {
            // The code is read through the shared buffer, the same value modify uses.
            String partCode = jspPage.getValue(buff, "partCode");
            header.addLeftMenu("TFrmPartInfo.modify?partCode=" + partCode, Lang.as("商品资料详情"));
            header.setPageTitle(Lang.as("修改装箱信息"));
            ServiceSign svr1 = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Code_", partCode, "operate", "modify"));
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet ds1 = svr1.dataOut();

            UIFormVertical form = jspPage.createForm();
            form.setCssClass("modify");
            form.setAction("TFrmPartInfo.modifyBoxInfo");
            new StringField(form, Lang.as("商品编号"), "partCode").setReadonly(true);
            form.current().setValue("partCode", partCode);
            new DoubleField(form, Lang.as("装箱数量"), "box_num_").setShowStar(true);
            form.current().setValue("box_num_", ds1.getDouble("box_num_"));
            new DoubleField(form, Lang.as("栈板数量"), "pallet_num_").setShowStar(true);
            form.current().setValue("pallet_num_", ds1.getDouble("pallet_num_"));

            // 是否提交保存
            String readAll = form.readAll();
            // 构建表单自带的按钮
            jspPage.getFooter().addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
            // 处理表单提交时的保存
            if (Utils.isEmpty(readAll))
                return jspPage;
            // Reached only for a posted form; the posted row goes to modifyBoxInfo with PartCode_
            // added.
            DataRow headIn = form.current();
            headIn.setValue("PartCode_", partCode);
            // A failure keeps the form on screen with the service message.
            ServiceSign svr = StockServices.TAppPartStock.modifyBoxInfo.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            buff.setValue("msg", Lang.as("修改完成！"));
            return new RedirectPage(this, "TFrmPartInfo.modify").put("partCode", partCode);
        }
    }

    // 复制商品资料功能
    public IPage copyPart() {
        // Stores the code to copy and a notice in the TFrmPartInfo.copyPart buffer, then opens
        // appendBySelf with paste=true and the same classify, where the fields are filled from
        // that part.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPartInfo");
             MemoryBuffer buffCopy = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                     "TFrmPartInfo.copyPart")) {
            String partCode = getRequest().getParameter("partCode");
            String classify = getRequest().getParameter("classify");
            // The code is stored as received; appendBySelf decodes it as UTF-8 before use.
            buffCopy.setValue("code", partCode);
            buffCopy.setValue("msg", String.format(Lang.as("已将 %s 的商品信息复制，请修改相关栏位后点击下方保存进行新增"), Utils.decode(partCode, StandardCharsets.UTF_8)));
            return new RedirectPage(this, String.format("TFrmPartInfo.appendBySelf?classify=%s&paste=true", classify));
        }
    }

    //删除商品接口
    public IPage deleteProduct() {
        // Deletes a part through TAppPartStock.delete; on success it also removes the part from
        // appendBySelf's session list. Both outcomes return to appendBySelf with a message in its
        // buffer.
        JspPageDialog jspPage = new JspPageDialog(this);
        String partCode = getRequest().getParameter("partCode");
        DataSet partInfo = new DataSet();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPartInfo.append");) {
            // The code is passed as given; an empty code reaches the service unchanged.
            ServiceSign svr = StockServices.TAppPartStock.delete.callLocal(this, DataRow.of("Code_", partCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo.appendBySelf?partCode=" + partCode);
            }
            buff.setValue("msg", String.format(Lang.as("商品料号%s已删除！"), partCode));
            // The session list is read, the matching row removed if present, and the list written
            // back.
            partInfo.setJson(jspPage.getValue(buff, "partInfo"));
            if (partInfo.locate("Code_", partCode)) {
                partInfo.delete();
            }
            buff.setValue("partInfo", partInfo.json());
        }
        return new RedirectPage(this, "TFrmPartInfo.appendBySelf?partCode=" + partCode);
    }

    //启用或停用功能
    public IPage enableOrStop() throws DataValidateException {
        // Sets Used_ for one part and returns to modify, which reopens the part through the
        // buffer; used 1 produces the enabled message and any other value the stopped one.
        String used = getRequest().getParameter("used");
        String partCode = getRequest().getParameter("partCode");
        // Both a null and an empty code stop the request with the same message.
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), null, partCode);
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), "", partCode);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            DataSet ds = new DataSet();
            ds.append();
            ds.setValue("Used_", used);
            ds.setValue("Code_", partCode);
            ServiceSign svr = StockServices.TAppPartStock.Update_Used.callLocal(this, ds);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo.modify");
            }
            // The message goes to the TFrmPartInfo buffer, so modify shows it once after the
            // redirect.
            buff.setValue("msg", String.format("1".equals(used) ? Lang.as("商品料号%s已成功启用！") : Lang.as("商品料号%s已成功停用！"), partCode));
        }
        return new RedirectPage(this, "TFrmPartInfo.modify");
    }

    // 批次启用或停用
    public IPage batchUpdatePartUsed() {
        // Stops or enables all ticked parts in one Update_Used call; used 0 is treated as 1. No
        // selection returns with a message worded for stopping.
        String used = getRequest().getParameter("used");
        String[] partCodes = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            if (partCodes == null || partCodes.length == 0) {
                buff.setValue("msg", Lang.as("请选择停用的商品！"));
                return new RedirectPage(this, "TFrmPartInfo");
            }
            if ("0".equals(used))
                used = "1";
            DataSet ds = new DataSet();
            for (int i = 0; i < partCodes.length; i++) {
                String partCode = partCodes[i];
                ds.append();
                ds.setValue("Used_", used);
                ds.setValue("Code_", partCode);
            }
            // All codes go in one dataset, so the service receives the whole selection at once.
            ServiceSign svr = StockServices.TAppPartStock.Update_Used.callLocal(this, ds);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            buff.setValue("msg", "2".equals(used) ? Lang.as("批次停用成功！") : Lang.as("批次启用成功！"));
        }
        return new RedirectPage(this, "TFrmPartInfo");
    }

    // 查看区域专卖设置
    public IPage showMonopolySet() {
        // Shows area monopoly settings of one part: a summary from SearchPart and one grid row per
        // area from SearchPartArea.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.addLeftMenu("TFrmPartInfo" + getPage(), Lang.as("商品资料维护"));
        header.addLeftMenu("TFrmPartInfo.modify", Lang.as("修改商品资料"));
        header.setPageTitle(Lang.as("查看专卖设置"));
        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查看专卖设置"));
        String partCode = getRequest().getParameter("partCode");
        // Both lookups must succeed; either failure shows only the message.
        ServiceSign svr1 = StockServices.TAppPartStock.SearchPart.callLocal(this, DataRow.of("Code_", partCode));
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }
        DataSet ds1 = svr1.dataOut();
        ServiceSign svr2 = StockServices.TAppPartStock.SearchPartArea.callLocal(this,
                DataRow.of("PartCode_", partCode));
        if (svr2.isFail()) {
            jspPage.setMessage(svr2.message());
            return jspPage;
        }
        DataSet ds2 = svr2.dataOut();
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("商品料号：%s"), partCode);
        section.addLine(Lang.as("商品品牌：%s"), ds1.getString("Brand_"));
        // With Class2_ empty the class line shows Class1_ and Class3_ instead.
        if (!"".equals(ds1.getString("Class2_"))) {
            section.addLine(Lang.as("商品类别：%s-%s"), ds1.getString("Class1_"), ds1.getString("Class2_"));
        } else {
            section.addLine(Lang.as("商品类别：%s-%s"), ds1.getString("Class1_"), ds1.getString("Class3_"));
        }
        section.addLine(Lang.as("品名规格：%s，%s"), ds1.getString("Desc_"), ds1.getString("Spec_"));
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds2);
        ItField it = new ItField(grid);
        StringField col1 = new StringField(grid, Lang.as("授权区域"), "AreaCode_", 4);
        StringField col2 = new StringField(grid, Lang.as("客户代码"), "CusCode_", 4);
        StringField col3 = new StringField(grid, Lang.as("客户简称"), "CusName_", 4);
        col3.setValue(ds2.getString("CusName_"));
        col3.setShortName("");
        col3.createUrl((record, url) -> {
            url.setSite("CusInfo.modify");
            url.putParam("code", record.getString("CusCode_"));
        });
        StringField col4 = new StringField(grid, Lang.as("区域控制"), "AreaCode_", 4);
        col4.createText((reocrd, html) -> {
            if (reocrd.getBoolean("Control_")) {
                html.print(Lang.as("允许销售"));
            } else {
                html.print(Lang.as("不允许销售"));
            }
        });
        new UserField(grid, Lang.as("更新人员"), "AppUser_", "AppUser_");
        new StringField(grid, Lang.as("更新日期"), "AppDate_", 4);

        if (getClient().isPhone()) {
            grid.addLine().addItem(it, col3, col2);
            grid.addLine().addItem(col1, col4).setTable(true);
        }
        return jspPage;
    }

    // 修改商品分类
    public IPage modifyPartClassify() throws WorkingException {
        // Changes brand and classes of the ticked parts. The codes are stored in the buffer on the
        // first request, because the save post comes from this page's own form and carries no
        // checkboxes; the save then updates each stored code and returns to the list with a count.
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo" + getPage(), Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("修改商品分类"));

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("注：请您在修改商品类别的时候，先勾选上需要修改的商品类别，谢谢！"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPartInfo")) {
            String[] partCodes = getRequest().getParameterValues("checkBoxName");
            if (partCodes != null) {
                buff.setValue("partCodesLength", partCodes.length);
                for (int i = 0; i < partCodes.length; i++) {
                    // Only the part before '=' is kept as the code.
                    String[] arr = partCodes[i].split("=");
                    buff.setValue("code" + i, arr[0]);
                }
            }
            // A request with neither ticked codes nor opera returns to the list with a message.
            if (partCodes == null && getRequest().getParameter("opera") == null) {
                buff.setValue("msg", Lang.as("请您先选择您需要修改类别的商品！"));
                return new RedirectPage(this, "TFrmPartInfo");
            }
            jspPage.addCssFile("css/TFrmPartInfo_modifyPartClassify.css");
            // Renames the checkbox ids to class1, class2 and class3 and hides the checkboxes'
            // labels.
            jspPage.addScriptCode(html -> {
                html.print("$('#class1Chk').attr('id', 'class1');");
                html.print("$('#class2Chk').attr('id', 'class2');");
                html.print("$('#class3Chk').attr('id', 'class3');");
                html.print("$(\"label[for='class1Chk']\").hide();");
                html.print("$(\"label[for='class2Chk']\").hide();");
                html.print("$(\"label[for='class3Chk']\").hide();");
            });
            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("TFrmPartInfo.modifyPartClassify");
            form.setId("myForm");
            form.setRole("modify");

            UIGroupBox box1 = new UIGroupBox(form);
            UIGroupBox box2 = new UIGroupBox(form);
            UIGroupBox box3 = new UIGroupBox(form);
            UIGroupBox box4 = new UIGroupBox(form);

            // 获取品牌
            StringField fdBrand = new StringField(box1, Lang.as("新的品牌"), "brand");
            fdBrand.setPlaceholder(Lang.as("请点击获取品牌"));
            fdBrand.setDialog(DialogConfig.showBrandDialog());

            BooleanField fdClass1Chk = new BooleanField(box2, Lang.as("属性"), "class1Chk");
            OptionField fdClass1 = new OptionField(box2, Lang.as("新的大类"), "class1");
            for (Class1Record item : PartClassList.getClass1(this, getCorpNo())) {
                fdClass1.put(item.getCode(), item.getName());
            }

            BooleanField fdClass2Chk = new BooleanField(box3, Lang.as("属性"), "class2Chk");
            StringField fdClass2 = new StringField(box3, Lang.as("新的中类"), "class2");

            BooleanField fdClass3Chk = new BooleanField(box4, Lang.as("属性"), "class3Chk");
            StringField fdClass3 = new StringField(box4, Lang.as("新的系列"), "class3");

            // 插件可对分类栏位进行处理，存在插件时不执行默认的分类修改
            var plugins = PluginFactory.getPlugin(this, Plugin_TFrmPartInfo_modifyPartClassify.class);
            // A plugin receives the three checkboxes and three class fields to adjust them.
            plugins.ifPresent(t -> t.modifyPartClassify_hidden(fdClass1Chk, fdClass2Chk, fdClass3Chk, fdClass1, fdClass2, fdClass3));

            var footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','save')", form.getId()));

            // Without opera the page only shows the form.
            if (getRequest().getParameter("opera") == null)
                return jspPage;

            String brand = getRequest().getParameter("brand");
            String class1 = getRequest().getParameter("class1");
            String class2 = getRequest().getParameter("class2");
            String class3 = getRequest().getParameter("class3");
            String class1Chk = getRequest().getParameter("class1Chk");
            String class2Chk = getRequest().getParameter("class2Chk");
            String class3Chk = getRequest().getParameter("class3Chk");

            // The brand is updated per part whenever a brand other than empty or * was posted; a
            // failure stops the loop, leaving earlier parts already changed.
            for (int i = 0; i < Integer.parseInt(jspPage.getValue(buff, "partCodesLength")); i++) {
                // 只有确定要修改，才执行修改品牌
                if (!("".equals(brand)) && !("*".equals(brand))) {
                    ServiceSign svr1 = PdmServices.TAppPartBrand.UpdateBrand.callLocal(this,
                            DataRow.of("PartCode_", jspPage.getValue(buff, "code" + i), "Brand_", brand));
                    if (svr1.isFail()) {
                        jspPage.setMessage(svr1.message());
                        return jspPage;
                    }
                }
                // Without a plugin: class1 applies only when ticked and not empty or *, while
                // class2 and class3 apply whenever ticked and may be sent empty.
                if (plugins.isEmpty()) {
                    DataRow head = new DataRow();
                    head.setValue("PartCode_", jspPage.getValue(buff, "code" + i));
                    if (!("".equals(class1)) && !("*".equals(class1)) && class1Chk != null && !"".equals(class1Chk)) {// 取大类设置，如果选择了星号，意味着该字段为空，所以也不需要去执行修改操作。
                        head.setValue("Class1_", class1);
                    }
                    if (class2Chk != null && !"".equals(class2Chk)) {
                        head.setValue("Class2_", class2);
                    }
                    if (class3Chk != null && !"".equals(class3Chk)) {
                        head.setValue("Class3_", class3);
                    }
                    ServiceSign svr2 = PdmServices.TAppPartClass.UpdatePartClass.callLocal(this, head);
                    if (svr2.isFail()) {
                        jspPage.setMessage(svr2.message());
                        return jspPage;
                    }
                }
            }
            // The count reported is the number of stored codes, taken from the buffer.
            buff.setValue("msg",
                    String.format(Lang.as("已变更了共计%s个商品料号的品牌或类别归属！"), jspPage.getValue(buff, "partCodesLength")));
            return new RedirectPage(this, "TFrmPartInfo");
        }
    }

    public interface Plugin_TFrmPartInfo_modifyPartClassify extends Plugin {
        void modifyPartClassify_hidden(AbstractField... fields);
    }

    // 产品资料合并操作
    public IPage mergeRepeatPartCode() throws WorkingException, PartNotFindException {
        // Merges exactly two ticked parts. The codes are kept in the buffer so the confirm post,
        // which carries only leftCode, rightCode and the radio choice, still has them. The user
        // picks which code to keep; after checkDuplicateStatus passes, DuplicateProduct is queued
        // as an async job and the user returns to the list. With sync=true the kept part's data is
        // overwritten by the merged one.
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo?submit=true", Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("合并重复料号"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("合并时被合并的料号会被停用，库存会增加到保留料号中去"));
        // A missing sync parameter counts as false; the value is carried in the form action so the
        // confirm post keeps it.
        String sync = Optional.ofNullable(getRequest().getParameter("sync")).orElse("false");
        if ("true".equals(sync)) {
            section.addLine(Lang.as("注：【保留的料号资料】将会被【被合并的料号资料】覆盖！"));
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String[] partCodes = getRequest().getParameterValues("checkBoxName");
            if (partCodes != null) {
                buff.setValue("CodeLength", partCodes.length);
                for (int i = 0; i < partCodes.length; i++) {
                    String[] arr = partCodes[i].split("=");
                    buff.setValue("code" + i, arr[0]);
                }
            }

            String submit = this.getRequest().getParameter("opera");
            if (partCodes == null && submit == null) {
                buff.setValue("msg", Lang.as("请您先选择您需要进行合并的商品！"));
                return new RedirectPage(this, "TFrmPartInfo?submit=true");
            }

            // The stored count must be exactly 2; any other selection returns to the list.
            if (!"2".equals(jspPage.getValue(buff, "CodeLength"))) {
                buff.setValue("msg", Lang.as("请您一次选择两个商品进行合并！"));
                return new RedirectPage(this, "TFrmPartInfo?submit=true");
            }

            PartInfoRecord item0 = null;
            PartInfoRecord item1 = null;
            // getPartInfo throws PartNotFindException for a missing code, which leaves the page.
            for (int i = 0; i < Integer.parseInt(jspPage.getValue(buff, "CodeLength")); i++) {
                if (i == 0) {
                    item0 = getPartInfo(jspPage.getValue(buff, "code" + i));
                } else {
                    item1 = getPartInfo(jspPage.getValue(buff, "code" + i));
                }
            }
            // These codes are written into the hidden leftCode and rightCode fields by the page
            // script.
            final String lCode = item0.getPartCode();
            final String rCode = item1.getPartCode();

            jspPage.addCssFile("css/TFrmPartInfo_mergePart.css");
            jspPage.addScriptCode(html -> {
                html.print("$('#leftCode').val('%s');", lCode);
                html.print("$('#rightCode').val('%s');", rCode);
            });
            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("TFrmPartInfo.mergeRepeatPartCode?sync=" + sync);
            form.setId("myForm");
            new StringField(form, "", "leftCode").setHidden(true);
            new StringField(form, "", "rightCode").setHidden(true);

            String str1 = Lang.as("左边");
            String str2 = Lang.as("右边");
            // On phones the boxes stack, so the wording says upper and lower instead of left and
            // right.
            if (this.getClient().isPhone()) {
                str1 = Lang.as("上面");
                str2 = Lang.as("下面");
            }

            UIGroupBox box1 = new UIGroupBox(form);
            {
                UILabel lb1 = new UILabel(box1);
                StringBuilder sb1 = new StringBuilder();
                sb1.append("<input id=\"lCode\" type=\"radio\" name=\"radio\" value=\"left\"/>");
                sb1.append(String.format("<label for=\"lCode\">%s</label><br>", String.format(
                        Lang.as("保留%s的料号，合并掉%s的料号"), str1, str2)));
                // Part values are escaped with htmlText before going into the label HTML.
                sb1.append(String.format("<p>%s%s<br>", Lang.as("商品料号："), htmlText(item0.getPartCode())));
                sb1.append(String.format("%s%s<br>", Lang.as("商品品名："), htmlText(item0.getDesc())));
                sb1.append(String.format("%s%s<br>", Lang.as("商品规格："), htmlText(item0.getSpec())));
                sb1.append(String.format("%s%s&nbsp;%s%s<br>", Lang.as("期初库存："), Utils.formatFloat("0.####",
                        item0.getInitStock()), Lang.as("当前库存："), Utils.formatFloat("0.####", item0
                        .getStock())));
                sb1.append(String.format("%s%s<br>", Lang.as("商品品牌："), htmlText(item0.getBrand())));
                sb1.append(String.format("%s%s<br>", Lang.as("商品类别："), htmlText(item0.getPartClass())));
                sb1.append(String.format("%s%s</p>", Lang.as("批号管理："), item0.isUseLotNumber() ? Lang.as("启用") :
                        Lang.as("未启用")));
                lb1.setText(sb1.toString());
            }

            UIGroupBox box2 = new UIGroupBox(form);
            {
                UILabel lb2 = new UILabel(box2);
                StringBuilder sb2 = new StringBuilder();
                sb2.append("<input id=\"rCode\" type=\"radio\" name=\"radio\" value=\"right\"/>");
                sb2.append(String.format("<label for=\"rCode\">%s</label><br>",
                        String.format(Lang.as("保留%s的料号，合并掉%s的料号"), str2, str1)));
                sb2.append(String.format("<p>%s%s<br>", Lang.as("商品料号："), htmlText(item1.getPartCode())));
                sb2.append(String.format("%s%s<br>", Lang.as("商品品名："), htmlText(item1.getDesc())));
                sb2.append(String.format("%s%s<br>", Lang.as("商品规格："), htmlText(item1.getSpec())));
                sb2.append(String.format("%s%s&nbsp;%s%s<br>", Lang.as("期初库存："), Utils.formatFloat("0.####",
                        item1.getInitStock()), Lang.as("当前库存："), Utils.formatFloat("0.####", item1
                        .getStock())));
                sb2.append(String.format("%s%s<br>", Lang.as("商品品牌："), htmlText(item1.getBrand())));
                sb2.append(String.format("%s%s<br>", Lang.as("商品类别："), htmlText(item1.getPartClass())));
                sb2.append(String.format("%s%s</p>", Lang.as("批号管理："), item1.isUseLotNumber() ? Lang.as("启用") :
                        Lang.as("未启用")));
                lb2.setText(sb2.toString());
            }

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','save')", form.getId()));

            // 获取合并记录
            DataSet ds = SpringBean.get(TAppPartInfo.class).download_DuplicateProduct(this);
            if (ds.isFail()) {
                jspPage.setMessage(ds.message());
                return jspPage;
            }

            // Past merges from download_DuplicateProduct are listed under the form when there are
            // any.
            if (!ds.eof()) {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("合并料号"), "DisablePartCode_", 6);
                StringField col2 = new StringField(grid, Lang.as("保留料号"), "PartCode_", 6);
                UserField col3 = new UserField(grid, Lang.as("合并人员"), "AppUser_", "AppName");
                col3.setShortName("");
                DateTimeField col4 = new DateTimeField(grid, Lang.as("合并时间"), "AppDate_");
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4);
                }
            }

            if (submit != null) {
                final String leftCode = getRequest().getParameter("leftCode");
                final String rightCode = getRequest().getParameter("rightCode");
                final String radio = getRequest().getParameter("radio");
                if ((radio == null) || "".equals(radio)) {
                    jspPage.setMessage(Lang.as("请选择商品合并的方向！"));
                    return jspPage;
                }
                // The merge runs as an async service; headIn collects the codes and options.
                AsyncServiceData app = new AsyncServiceData(this, PdmServices.TAppPartInfo.DuplicateProduct);
                DataRow headIn = app.dataIn().head();
                // left keeps leftCode and disables rightCode; right does the reverse. The subject
                // names the direction, so keeping A over B reads 从 B 合并到 A.
                if ("left".equals(radio)) {
                    headIn.setValue("EnableCode", leftCode);
                    headIn.setValue("DisableCode", rightCode);
                    app.setSubject(String.format(Lang.as("商品料号从 %s 合并到 %s"), rightCode,
                            leftCode));
                } else {
                    headIn.setValue("EnableCode", rightCode);
                    headIn.setValue("DisableCode", leftCode);
                    app.setSubject(String.format(Lang.as("商品料号从 %s 合并到 %s"), leftCode,
                            rightCode));
                }
                // syncPartInfo is true only for sync=true.
                headIn.setValue("syncPartInfo", "true".equals(sync));

                // The status check runs before queuing, so a rejected merge shows its message here
                // and nothing is queued.
                DataSet svr = SpringBean.get(TAppPartInfo.class).checkDuplicateStatus(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                // The job is queued locally; completion is reported by a separate message, not by
                // this page.
                SpringBean.get(QueueCallRequest.class).appendToLocal(app);
                buff.setValue("msg", Lang.as("商品合并 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！"));
                return new RedirectPage(this, "TFrmPartInfo");
            } else {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    // 查询仓别列表
    public List<CWCode_Recoder> getAllCW(String cwCode) throws WorkingException {
        // Returns an all-warehouses entry with an empty code, then each warehouse from
        // GetPartCWList with its code as name; the entry equal to cwCode is marked selected. A
        // failed call throws WorkingException.
        List<CWCode_Recoder> items = new ArrayList<>();
        CWCode_Recoder item = new CWCode_Recoder("", Lang.as("所有仓别"));
        items.add(item);

        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }

        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            // Code and displayed name are both CWCode_.
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            if (ds.getString("CWCode_").equals(cwCode)) {
                item.setSelected(item.getCode().equals(cwCode));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Fills a PartInfoRecord from a data row; obj must be a PartInfoRecord, or the cast throws
     * ClassCastException.
     */
    @Override
    public void build(Object obj, DataRow row) {
        PartInfoRecord item = (PartInfoRecord) obj;
        item.init(row);
    }

    /**
     * Downloads one part through ApiPartInfo and maps the row into a PartInfoRecord.
     */
    private PartInfoRecord getPartInfo(String partCode) throws PartNotFindException, WorkingException {
        PartInfoRecord item = new PartInfoRecord();

        DataSet ds = SpringBean.get(ApiPartInfo.class)
                .download_PartInfo(this, DataRow.of("Code_", partCode));
        // A failed call throws WorkingException with the service message.
        if (ds.isFail()) {
            throw new WorkingException(ds.message());
        }

        // An empty result throws PartNotFindException rather than returning an empty record.
        if (ds.eof()) {
            throw new PartNotFindException(Lang.as("未找到此料号的商品信息！"));
        }

        // 数据库中的字段转实体类属性
        item.init(ds.current());
        return item;
    }

    /**
     * Returns the request parameter, or def when it is missing or empty; no unit parameter gives
     * PCS.
     */
    private String setValueOfNew(UICustomPage jspPage, String key, String def) {
        String value = this.getRequest().getParameter(key);
        if (value == null || "".equals(value)) {
            value = def;
        }
        return value;
    }

    /**
     * Returns the raw request parameter, null when it is absent.
     */
    private String getParams(String param) {
        return this.getRequest().getParameter(param);
    }

    /**
     * Escapes the five HTML-special characters one by one; unlike escapeHtml, null returns null,
     * which String.format then prints as null.
     */
    private static String htmlText(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString();
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    //导出EXCEL
    public IPage export() throws WorkingException {
        // Queues an Excel export of the list under the TFrmPartInfo.export template.
        return new ExportExcelQueue(this).export("TFrmPartInfo", "TFrmPartInfo.export");
    }

    //导出齐门
    public IPage exportQimen() throws WorkingException {
        // Same list export with an extra head flag set, under the exportQimen template.
        return new ExportExcelQueue(this).headIn("_ExportQimen_", true).export("TFrmPartInfo", "TFrmPartInfo.exportQimen");
    }

    /**
     * Queues an export under the exportAttribute template.
     */
    public IPage exportAttribute() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPartInfo", "TFrmPartInfo.exportAttribute");
    }

    /**
     * Upload page for shop sync codes. ImportExcel reads head flags: exportTemplate sends the
     * template file and returns null; importFile runs each uploaded file through
     * partSyncExcelAppend, which writes its results into the form. Any exception is shown as text
     * in the form.
     */
    public IPage importPartSyncExcel() throws IllegalArgumentException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);

        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
            header.setPageTitle(Lang.as("导入库存同步编码"));

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("注：若excel文件数据较多，建议您分多次进行导入！"));
        }

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("objType", getRequest().getParameter("objType"));

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        jspPage.addScriptCode(html -> {
            html.println("$('.scrallAreaForm').css({'display':'block','height':'auto','flex':'none'});");
        });

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            // The importer reads the current request and writes to the response, which is why
            // exporting the template returns null.
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmPartInfo.importPartSyncExcel");
            imp.init(this);
            // The template is sent directly on the response, so no page is rendered.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();

                String objType = imp.dataSet().head().getString("objType");

                if (dset.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dset.fetch()) {
                        // Each uploaded file is read into its own dataset and processed
                        // separately.
                        DataSet data = imp.readFileData(dset.current());
                        partSyncExcelAppend(data, form, objType);
                    }
                }
            }
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Imports volume, weight, model, lead times and supplier name per part, then redirects to the
     * list with the outcome in msg.
     */
    public IPage importAttributeExcel() {
        UICustomPage jspChildPage = new UICustomPage(this);
        UIHeader header = jspChildPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("导入商品属性"));

        String msg = "";
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmPartInfo.importAttributeExcel");
            imp.init(this);
            // head
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();
                if (dset.eof()) {
                    jspChildPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        // Import columns are renamed to service fields; the three cycle values are
                        // read as integers.
                        DataSet dataIn = new DataSet();
                        data.first();
                        while (data.fetch()) {
                            dataIn.append();
                            dataIn.setValue("PartCode_", data.getString("Code_"));
                            dataIn.setValue("Volume_", data.getString("Volume_"));
                            dataIn.setValue("Weight_", data.getString("Weight_"));
                            dataIn.setValue("ModelCode_", data.getString("ModelCode_"));
                            dataIn.setValue("PurFrontDay_", data.getInt("PurFrontDay_"));
                            dataIn.setValue("QCCycle_", data.getInt("QCCycle_"));
                            dataIn.setValue("MakeCycle_", data.getInt("MakeCycle_"));
                            dataIn.setValue("SupName_", data.getString("SupName_"));
                        }
                        // One service call is made per file with all its rows.
                        ServiceSign svr = StockServices.TAppPartStock.updateAttribute.callLocal(this, dataIn);
                        // A failure replaces msg, while success sets it only when still empty, so
                        // a failed file's message survives later successful files but a later
                        // failure replaces it.
                        if (svr.isFail()) {
                            msg = svr.message();
                        } else if ("".equals(msg)) {
                            msg = Lang.as("商品属性更新成功！");
                        }
                    }
                }

            }
        } catch (ColumnValidateException err) {
            // Row and column are shown one-based, so row index 4 appears as 第5行.
            msg = String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage());
        } catch (Exception e) {
            msg = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            // Single quotes are escaped with a backslash, so it's becomes it\'s.
            buff.setValue("msg", msg.replaceAll("'", "\\\\'"));
        }
        return new RedirectPage(this, "TFrmPartInfo");
    }

    /**
     * Joins items with newlines: [a, b] gives a and b on two lines, and an empty list gives an
     * empty string.
     */
    private String getListString(List<String> list) {
        StringBuilder item = new StringBuilder();
        for (String str : list) {
            if (item.length() > 0) {
                item.append("\n").append(str);
            } else {
                item.append(str);
            }
        }
        return item.toString();
    }

    /**
     * This escapes the five HTML-special characters; all other characters are copied as is. For
     * example, a<b becomes a&lt;b. It must not be given null.
     */
    private static String encodeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * For each row, finds the shop by shop_name_ and an active part (Status_ 1) by code_, then
     * inserts or updates the PartSyncInfoEntity for that shop and code. Rows are sorted into
     * success and failure lists shown as text areas in the form, and the row sets are saved as
     * JSON in the importPartSyncExcel buffer.
     */
    private void partSyncExcelAppend(DataSet data, UIForm form, String objType)
            throws IllegalArgumentException, SecurityException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmPartInfo.importPartSyncExcel")) {
            // The buffer is cleared for every file, so after several files it holds only the last
            // file's results.
            buff.clear();
            Map<String, List<String>> msgMap = new HashMap<>();
            List<String> successMsg = new ArrayList<>();
            List<String> failMsg = new ArrayList<>();
            List<String> repeatMsg = new ArrayList<>();
            msgMap.put("success", successMsg);
            msgMap.put("fail", failMsg);
            msgMap.put("ignore", repeatMsg);

            DataSet success = new DataSet();
            DataSet fail = new DataSet();
            DataSet ignore = new DataSet();
            data.first();
            while (data.fetch()) {
                EntityOne<LinkShopInfoEntity> linkShopInfo = EntityOne.open(this, LinkShopInfoEntity.class,
                        where -> where.eq("shop_name_", data.getString("shop_name_")));
                // A missing shop records a failure and skips the row; a missing part does the same
                // below.
                LinkShopInfoEntity shopInfo = linkShopInfo.get();
                if(shopInfo == null) {
                    fail.append().copyRecord(data.current());
                    failMsg.add(Lang.as("找不到对应店铺") + data.getString("shop_name_"));
                    continue;
                }
                String code_ = data.getString("code_");
                EntityOne<PartinfoEntity> part = EntityOne.open(this, PartinfoEntity.class,
                        where -> where.eq("Code_", code_).eq("Status_", 1));
                if(part.isEmpty()) {
                    fail.append().copyRecord(data.current());
                    failMsg.add(Lang.as("找不到商品编码") + code_);
                    continue;
                }
                // Opening by shop code and part code and then updating or else inserting means
                // importing the same pair twice updates the row instead of adding a second one.
                EntityOne.open(this, PartSyncInfoEntity.class,
                        new String[]{shopInfo.getShop_code_(), code_})
                        .update(item -> item.setCode_(code_)).orElseInsert(item -> {
                            item.setShop_code_(shopInfo.getShop_code_());
                            item.setCode_(code_);
                        });
                // Success lines name shop, shop code and part code.
                String msg = String.format(Lang.as("[%s,%s,%s]导入成功！"), data.getString("shop_name_"), shopInfo.getShop_code_(), code_);
                successMsg.add(msg);
                success.append().copyRecord(data.current());
            }
            new UIText(form).setText("<p>导入成功:</p>");
            new UIText(form)
                    .setText("<textarea rows='5' style='width: 60%' "
                            + "readonly='readonly' class='improtArea'>"
                            + encodeHtml(getListString(msgMap.get("success"))) + "</textarea>");

            new UIText(form).setText("<p>导入失败:</p>");
            new UIText(form)
                    .setText("<textarea rows='5' style='width: 60%;color: red' "
                            + "readonly='readonly' class='improtArea'>"
                            + encodeHtml(getListString(msgMap.get("fail"))) + "</textarea>");

            new UIText(form).setText("<p>重复导入忽略:</p>");
            new UIText(form)
                    .setText("<textarea rows='5' style='width: 60%;color: red' "
                            + "readonly='readonly' class='improtArea'>"
                            + encodeHtml(getListString(msgMap.get("ignore"))) + "</textarea>");
            // The row sets are stored as JSON for later use by other pages.
            buff.setValue("success", success.json());
            buff.setValue("fail", fail.json());
            buff.setValue("ignore", ignore.json());
        }
    }

    /**
     * Lists all brands as entries whose code and name are the brand text, marking the one equal to
     * brand as selected.
     */
    private List<Brand_Recoder> getBrand_List(String brand)
            throws DataValidateException, WorkingException {
        List<Brand_Recoder> items = new ArrayList<>();

        ServiceSign svr = ScmServices.TAppSCMBrand.GetBrandList.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        // No brands stops with DataValidateException; a failed call already threw
        // WorkingException.
        DataValidateException.stopRun(Lang.as("您还未建立任何商品品牌，请先建立品牌基本资料或者从外部XLS文档导入！"), dataOut.eof());

        dataOut.first();
        while (dataOut.fetch()) {
            String value = dataOut.getString("Brand_");
            Brand_Recoder item = new Brand_Recoder(value, value);
            // Only the entry equal to brand is marked; none marked means nothing is preselected.
            if (value.equals(brand)) {
                item.setSelected(item.getCode().equals(brand));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Lists class1 names from the ApiPartClass service as code-equals-name entries, marking the
     * one equal to class1 as selected; elseThrow turns a failed call into an exception.
     */
    private List<Class1Record> getClass1_List(String class1) throws WorkingException {
        List<Class1Record> items = new ArrayList<>();

        var dataOut = CspServer.target(ApiPartClass.class)
                .GetNameList(this)
                .elseThrow();

        dataOut.first();
        while (dataOut.fetch()) {
            String value = dataOut.getString("Name_");
            Class1Record item = new Class1Record(value, value);
            if (value.equals(class1)) {
                item.setSelected(item.getCode().equals(class1));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Fixed box-unit choices for the appendBySelf picker, passed through Lang.as.
     */
    private List<String> getBoxUnit_List() {
        List<String> items = new ArrayList<>();
        items.add(Lang.as("箱"));
        items.add(Lang.as("盒"));
        items.add(Lang.as("袋"));
        items.add(Lang.as("包"));
        items.add(Lang.as("瓶"));
        return items;
    }

    /**
     * Builds the pageno suffix from the page execute stored.
     */
    private String getPage() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            // 获取商品资料分页
            int partInfoPage = buff.getInt("partInfoPage");
            // A missing value gives the number buffer.getInt returns for it, so the link still has
            // the ?pageno= form.
            return "?pageno=" + partInfoPage;
        }
    }

    /**
     * Opens the column-layout editor for the list, owned by TFrmPartInfo, the key the list's
     * column manager loads.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmPartInfo", Lang.as("商品资料维护"));
        page.setOwnerPage("TFrmPartInfo");
        page.setAction("TFrmPartInfo.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Queues an export under the exportBatchPart template.
     */
    public IPage exportBatchPart() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPartInfo", "TFrmPartInfo.exportBatchPart");
    }


    /**
     * Applies a batch-maintenance sheet row by row through Update_Price, then redirects to the
     * list with the result in msg. An old barcode longer than 18 characters stops the import at
     * that row, leaving earlier rows already saved.
     */
    public IPage importBatchPartExcel() {
        UICustomPage jspPage = new UICustomPage(this);
        String msg = "";
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmPartInfo.importBatchPartExcel");
            imp.init(this);
            // head
            if ("true".equals(imp.dataSet().head().getString("importBatchPartFile"))) {
                DataSet dataSet = imp.dataSet();

                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // 遍历所要导入的文件
                    while (dataSet.fetch()) {

                        DataSet data = imp.readFileData(dataSet.current());
                        data.first();
                        while (data.fetch()) {
                            // The length check runs before the row is sent.
                            if (data.getString("OldBarcode_").length() > 18) {
                                throw new DataValidateException(String.format(Lang.as("旧条码 %s 长度不能大于18"), data.getString("OldBarcode_")));
                            }
                            DataSet dataIn = new DataSet();
                            dataIn.append();
                            dataIn.setValue("CorpNo_", getCorpNo());
                            dataIn.copyRecord(data.current());
                            // Only Y counts as true; N, empty or any other text gives false.
                            dataIn.setValue("ForbidPur_", "Y".equals(dataIn.getString("ForbidPur_")));
                            dataIn.setValue("Exchange_", "Y".equals(dataIn.getString("Exchange_")));
                            dataIn.setValue("BoxPurchase_", "Y".equals(dataIn.getString("BoxPurchase_")));
                            dataIn.setValue("UseLotNumber_", "Y".equals(dataIn.getString("UseLotNumber_")));
                            dataIn.setValue("AllowDiscount_", "Y".equals(dataIn.getString("AllowDiscount_")));

                            // One service call is made per sheet row.
                            ServiceSign svr = StockServices.TAppPartStock.Update_Price.callLocal(this, dataIn);
                            if (svr.isFail()) {
                                msg = svr.message();
                            } else if ("".equals(msg)) {
                                msg = Lang.as("商品资料批次维护完成！");
                            }
                        }
                    }
                }

            }
        } catch (ColumnValidateException err) {
            msg = String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage());
        } catch (Exception e) {
            msg = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            buff.setValue("msg", msg.replaceAll("'", "\\\\'"));
        }
        return new RedirectPage(this, "TFrmPartInfo");
    }

    public IPage sendPrint() {
        // Hands a barcode print request to FrmSendPrint through its buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("tb", "");
            String type = getRequest().getParameter("type");
            String printType;
            String choiceType;
            // type chooses layout and choice: idCode1 gives print1 and 0, idCode2 print1 and 1
            // (both TRptInBoxBarcode), idCode3 print2 and 0 with TRptOutBoxBarcode, anything else
            // print2 and 1 with TRptPrintBarcodeSize.
            if ("idCode1".equals(type)) {
                buff.setValue("printClassName", "TRptInBoxBarcode");
                printType = "print1";
                choiceType = "0";
            } else if ("idCode2".equals(type)) {
                printType = "print1";
                choiceType = "1";
                buff.setValue("printClassName", "TRptInBoxBarcode");
            } else if ("idCode3".equals(type)) {
                printType = "print2";
                choiceType = "0";
                buff.setValue("printClassName", "TRptOutBoxBarcode");
            } else {
                printType = "print2";
                choiceType = "1";
                buff.setValue("printClassName", "TRptPrintBarcodeSize");
            }
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("exportKey"));
            // The params JSON also has a key named after the chosen print class, holding the type.
            params.put(buff.getString("printClassName"), type);
            params.put("type", printType);
            params.put("choice", choiceType);
            params.put("code", getRequest().getParameter("code"));
            params.put("className", getRequest().getParameter("class"));
            // Return link and codes are stored beside the params.
            buff.setValue("params", params.toString());
            buff.setValue("lastUrl", "TFrmPartInfo");
            buff.setValue("lastName", Lang.as("商品资料维护"));
            buff.setValue("codes", getRequest().getParameter("code"));
            buff.setValue("codeAndNum", "");
            buff.setValue("type", type);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Streams a barcode PDF, returning null because the PDF is written to the response.
     */
    public IPage printBarCodePDF() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            StringBuilder code = new StringBuilder();
            ObjectMapper mapper = new ObjectMapper();
            // The code parameter is a JSON array joined with trailing commas: ["A","B"] gives
            // A,B,.
            String[] array = mapper.readValue(getRequest().getParameter("code"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            String type = getRequest().getParameter("type");
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            // A service failure returns to the list with its message.
            if (!svr.exec("Code_", code.toString(), "Type_", type)) {
                // 打印不成功，会返回一个message报错
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
            DataSet dataOut = svr.dataOut();
            ExportPdf export = new ExportPdf(this, getResponse());
            if ("idCode1".equals(type)) {
                export.setTemplateId("PrintIDCodeTemplate");
            } else if ("idCode2".equals(type)) {
                export.setTemplateId("PrintBarcodeTemplate");
            } else if ("idCode3".equals(type)) {
                export.setTemplateId("PrintBoxCodeTemplate");
            } else {
                export.setTemplateId("PrintOldBarcodeTemplate");
            }
            export.getTemplate().setDataSet(dataOut);
            export.export();
            return null;
        }
    }

    /**
     * 商品资料同步到 CSM
     * 
     * @return IPage
     */
    public IPage syncPartToCsm() {
        // Pushes ticked parts (or, with none ticked, every part of the corp) that are not stopped
        // and have UPControl_ above -1 to a cloud warehouse through the QueueSyncPartToCSM queue.
        // Models go first, including models pulled in by a subitem, then the remaining rows, each
        // pass in batches of 20 with warehouse codes translated.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String[] items = getRequest().getParameterValues("checkBoxName");

            MysqlQuery dataSet = new MysqlQuery(this);
            dataSet.add("select * from %s", "PartInfo");
            SqlWhere where = dataSet.addWhere().eq("CorpNo_", getCorpNo());
            if (items != null && items.length > 0){
                where.in("Code_", Arrays.asList(items));
            }
            where.build();
            // The CorpNo_ condition is always present, so the built clause starts with where and
            // this extra text can begin with and.
            dataSet.add("and Used_ <> 2 and UPControl_>-1");
            dataSet.openReadonly();
            BatchCache<PartinfoEntity> cache = EntityQuery.findBatch(this, PartinfoEntity.class);

            // The first if collects models into xinghao; the following if-else then puts every
            // row, models included, into zixiang, so all rows are pushed in the second pass.
            DataSet xinghao = new DataSet();
            DataSet zixiang = new DataSet();
            while (dataSet.fetch()) {
                int classify = dataSet.getInt("Classify_");
                String code = dataSet.getString("Code_");

                // Models are kept unique by Code_. The same model can arrive directly or be
                // pulled in by one of its children.
                if (classify == 1 && !xinghao.locate("Code_", code))
                    xinghao.append().copyRecord(dataSet.current());
                if (classify == 2) {
                    /**** 复制子项，并补充其型号数据 *********************/
                    zixiang.append().copyRecord(dataSet.current());
                    // Marque_ of the child row just copied.
                    String marque = zixiang.getString("Marque_");
                    //已经存在对应的型号，就不需要重复查找
                    if (xinghao.locate("Code_", marque)) {
                        continue;
                    }
                    // 查找不到对应的型号就直接跳过
                    PartinfoEntity marquePart = cache.get(marque).orElse(null);
                    // A model not yet collected is loaded from the cache; an unknown model is
                    // skipped, but the child stays in zixiang.
                    if (marquePart == null) {
                        continue;
                    }
                    xinghao.append().current().loadFromEntity(marquePart);
                } else
                    zixiang.append().copyRecord(dataSet.current());
            }
            // Target corp chosen in the dialog on csmSyncPart.
            String asyncCorpNo = getRequest().getParameter("asyncCorpNo");
            DataSet syncDS = new DataSet();
            xinghao.first();
            while (xinghao.fetch()) {
                syncDS.append().copyRecord(xinghao.current());
                // 转换 CWCode_ 编码
                if (syncDS.current().hasValue("CWCode_")) {
                    // CWCode_ is translated to the cloud warehouse code; an unmapped code becomes
                    // empty.
                    String cwCode = CsmCommonTools.exchangeCWCode(this, syncDS.getString("CWCode_")).orElse("");
                    syncDS.setValue("CWCode_", cwCode);
                }
                // 分批计次，一次传20条
                if (syncDS.size() < 20 && xinghao.recNo() != xinghao.size())
                    continue;
                // A batch is pushed once it holds 20 rows or at the last row, so 45 models go out
                // as 20, 20 and 5; net_corp_no_ goes in the head of every batch.
                syncDS.head().setValue("net_corp_no_", getCorpNo());
                //推送队列
                SpringBean.get(QueueSyncPartToCSM.class).pushByType(this,asyncCorpNo,syncDS,null);
                syncDS.clear();
            }

            /**** 复制子项为正常数据 *********************/
            syncDS.clear();
            // The subitem pass batches the same way, starting from an empty syncDS.
            zixiang.first();
            while (zixiang.fetch()) {
                syncDS.append().copyRecord(zixiang.current());
                // 转换 CWCode_ 编码
                if (syncDS.current().hasValue("CWCode_")) {
                    String cwCode = CsmCommonTools.exchangeCWCode(this, syncDS.getString("CWCode_")).orElse("");
                    syncDS.setValue("CWCode_", cwCode);
                }
                // 分批计次，一次传20条
                if (syncDS.size() < 20 && zixiang.recNo() != zixiang.size())
                    continue;
                syncDS.head().setValue("net_corp_no_", getCorpNo());
                //推送队列
                SpringBean.get(QueueSyncPartToCSM.class).pushByType(this,asyncCorpNo,syncDS,null);
                syncDS.clear();
            }

            buff.setValue("msg", Lang.as("操作成功！"));
            return new RedirectPage(this, "TFrmPartInfo.csmSyncPart?Classify_=1");
        }
    }

    /**
     * 保存字段字典，结果以 JSON 写入响应
     */
    public String saveFieldDictionary() throws IOException {
        // Saves the option list of a PartInfo field through SvrFieldDictionary and prints a
        // ResultMessage to the response; returns null because the response is already written. An
        // empty field name prints a failure message.
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("textVal");
        String field = this.getRequest().getParameter("field");
        if (Utils.isEmpty(field)) {
            rm.setMessage(Lang.as("字段名称允许为空！"));
            this.getResponse().getWriter().print(rm);
            return null;
        }
        String text = val;
        // 去掉空项与重复项
        if ("vc_name_".equals(field) || "labels_".equals(field)) {
            // For vc_name_ and labels_ empties and repeats are dropped in first-seen order:
            // 'a,,b,a' gives 'a,b'.
            text = Arrays.stream(val.split(",")).filter(i -> !Utils.isEmpty(i)).distinct()
                    .collect(Collectors.joining(","));
        }
        String defaultStr = "";
        if ("labels_".equals(field)) {
            // labels_ also sends a default label list.
            defaultStr = Lang.as("红色标,黄色标,绿色标,蓝色标,紫色标,不打印,不需要拣货,不需要验货,每日加权,爆款,滞销,平销,新品,禁止采购退货,急需补货商品,急需备货商品,待清理,非液体化妆品,膏体,含电池,粉末,带磁,液体,特货");
        }
        ServiceSign svr = PdmServices.SvrFieldDictionary.modify.callLocal(this,
                DataRow.of("table", "PartInfo", "field", field, "text", text, "default", defaultStr));
        // On success the stored default and text come back in the result.
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
            String defaultText = svr.dataOut().getString("default_");
            String textStr = svr.dataOut().getString("text_");
            // Both values are escaped with jsonText before going into the hand-built JSON.
            rm.setData(String.format("{\"default_\": \"%s\", \"text_\": \"%s\"}", jsonText(defaultText),
                    jsonText(textStr)));
        } else {
            rm.setMessage(svr.message());
        }
        this.getResponse().getWriter().print(rm);
        return null;
    }

    private static String jsonText(String value) {
        String str = String.valueOf(value);
        StringBuilder sb = new StringBuilder(str.length());
        for (char c : str.toCharArray()) {
            switch (c) {
            case '"':
                sb.append("\\\"");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            default:
                if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\'' || c == 0x2028 || c == 0x2029)
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Lists a part's e-commerce links from SvrPartShopChannel.search; each row links to
     * modifyChannel by shop type.
     */
    public IPage channel() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("电商平台链接维护"));
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("维护商品各电商平台链接地址"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartInfo.channel")) {
            // The code comes from the request or this page's buffer; without one the page stops
            // with a message.
            var partCode = jspPage.getValue(buff, "partCode");
            if (Utils.isEmpty(partCode)) {
                jspPage.setMessage(Lang.as("商品编号为空，请重新进入此页面"));
                return jspPage;
            }
            jspPage.addScriptCode(html -> html.println(
                    "$('.dbgrid td').css('word-break','break-all');"
            ));
            section.addLine(Lang.as("商品料号：%s"), partCode);
            //增加
            var urlRecord = new UrlRecord();
            urlRecord.setSite("TFrmPartInfo.appendChannel").putParam("partCode", partCode);
            var footer = jspPage.getFooter();
            footer.addButton(Lang.as("增加"), urlRecord.getUrl());
            //查询
            var svr = new LocalService(this, PdmServices.SvrPartShopChannel.search.id());
            var headIn = svr.dataIn().head();
            headIn.setValue("PartCode_", partCode);
            // A failed search shows only the message.
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataSet = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            var it = new ItField(grid);
            var col1 = new StringField(grid, Lang.as("电商平台"), "EshopName_", 4);
            col1.setShortName("");
            var col2 = new StringField(grid, Lang.as("链接地址"), "EshopPartUrl_", 10);
            var col3 = new RadioField(grid, Lang.as("状态"), "Status_", 4);
            col3.add(Lang.as("已停用"), Lang.as("使用中"));
            var opera = new OperaField(grid);
            opera.setShortName("").createUrl((ds, url) -> {
                url.setSite("TFrmPartInfo.modifyChannel");
                url.putParam("partCode", partCode);
                url.putParam("shopType", ds.getString("EshopType_"));
            });
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col2);
            }
        }
        return jspPage;
    }

    /**
     * 增加电商平台、链接地址
     *
     * @return IPage
     */
    public IPage appendChannel() {
        // Adds a link for the part given in the request. After success only the URL field is
        // cleared, so more links can be added.
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.addLeftMenu("TFrmPartInfo.channel", Lang.as("电商平台链接维护"));
        header.setPageTitle(Lang.as("增加"));
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增商品在各电商平台中的链接地址"));
        String partCode = this.getRequest().getParameter("partCode");
        //表单
        var form1 = jspPage.createForm();
        form1.setAction("TFrmPartInfo.appendChannel");
        var footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form1.getId()));
        // 商品料号
        new StringField(form1, Lang.as("商品编号"), "partCode").setHidden(true);
        form1.current().setValue("partCode", partCode);
        //电商平台
        var col1 = new OptionField(form1, Lang.as("电商平台"), "shopCode");
        // Platform choices come from MallShopChannel as integer codes with names.
        Map<Integer, String> items = MallShopChannel.getItems();
        for (int k : items.keySet()) {
            col1.put("" + k, items.get(k));
        }
        // 链接地址
        var col2 = new TextAreaField(form1, Lang.as("链接地址"), "shopUrl");
        col2.setPlaceholder(Lang.as("请填写电商平台链接地址"));

        //自动读取
        form1.readAll();
        var submit = this.getRequest().getParameter("opera");
        if (!Utils.isEmpty(submit)) {
            // The chosen code is parsed as an int and its name stored beside it.
            var shopCode = Integer.parseInt(this.getRequest().getParameter("shopCode"));
            var shopName = MallShopChannel.getName(shopCode);
            var shopUrl = this.getRequest().getParameter("shopUrl");
            var svr = new LocalService(this, PdmServices.SvrPartShopChannel.append.id());
            var headIn = svr.dataIn().head();
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("EshopType_", shopCode);
            headIn.setValue("EshopName_", shopName);
            headIn.setValue("EshopPartUrl_", shopUrl);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            jspPage.setMessage(Lang.as("添加成功，您可以继续添加或返回！"));
            // Clearing only the URL keeps the platform selected for the next entry.
            form1.current().setValue(col2.getField(), "");
        }
        return jspPage;
    }

    /**
     * Edits one link identified by part code and shop type, both from the request; the platform is
     * read-only while URL and status can change.
     */
    public IPage modifyChannel() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.addLeftMenu("TFrmPartInfo.channel", Lang.as("电商平台链接维护"));
        header.setPageTitle(Lang.as("修改"));
        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改商品在各电商平台中的链接地址，已经使用状态"));
        String partCode = this.getRequest().getParameter("partCode");
        int shopType = Integer.parseInt(this.getRequest().getParameter("shopType"));

        var downloadSvr = new LocalService(this, PdmServices.SvrPartShopChannel.download.id());
        var downloadHeadIn = downloadSvr.dataIn().head();
        downloadHeadIn.setValue("PartCode_", partCode);
        downloadHeadIn.setValue("EshopType_", shopType);
        if (!downloadSvr.exec()) {
            jspPage.setMessage(downloadSvr.message());
            return jspPage;
        }
        var record = downloadSvr.dataOut().head();
        //表单
        var form1 = jspPage.createForm();
        form1.setAction("TFrmPartInfo.modifyChannel");
        var footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form1.getId()));
        // 商品料号
        new StringField(form1, Lang.as("商品编号"), "partCode").setHidden(true);
        form1.current().setValue("partCode", partCode);
        // 平台编号
        new StringField(form1, Lang.as("平台编号"), "shopType").setHidden(true);
        // shopType is both a hidden field and the read-only select, so the same value is posted
        // twice under one name.
        form1.current().setValue("shopType", shopType);
        //电商平台
        var col1 = new OptionField(form1, Lang.as("电商平台"), "shopType");
        Map<Integer, String> items = MallShopChannel.getItems();
        for (int k : items.keySet()) {
            col1.put("" + k, items.get(k));
        }
        col1.setReadonly(true);
        form1.current().setValue(col1.getField(), shopType);
        // 链接地址
        var col2 = new TextAreaField(form1, Lang.as("链接地址"), "shopUrl");
        col2.setPlaceholder(Lang.as("请填写电商平台链接地址"));
        form1.current().setValue(col2.getField(), record.getString("EshopPartUrl_"));
        //使用状态
        var col3 = new OptionField(form1, Lang.as("使用状态"), "status");
        col3.put("0", Lang.as("已停用")).put("1", Lang.as("使用中"));
        // Status 0 is stopped and 1 in use.
        form1.current().setValue(col3.getField(), record.getInt("Status_"));
        //自动读取
        form1.readAll();
        var submit = this.getRequest().getParameter("opera");
        if (!Utils.isEmpty(submit)) {
            var svr = new LocalService(this, PdmServices.SvrPartShopChannel.modify.id());
            var headIn = svr.dataIn().head();
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("EshopType_", shopType);
            headIn.setValue("EshopName_", MallShopChannel.getName(shopType));
            headIn.setValue("EshopPartUrl_", this.getRequest().getParameter("shopUrl"));
            headIn.setValue("Status_", this.getRequest().getParameter("status"));
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            jspPage.setMessage(Lang.as("保存成功！"));
        }
        return jspPage;
    }

    /**
     * Routes a function code through the base class's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    /**
     * Shows the generic import page with the column mapping below; rows are processed through this
     * class's IimportExcel methods.
     */
    public IPage importExcel() throws Exception {
        var page = new ImportExcelPage(this);
        page.setMenuCode(getId());
        page.setFuncCode("importExcel");
        page.addLine(Lang.as("注：若excel文件数据较多，建议您分多次进行导入！"));
        page.addLine(Lang.as("注：若商品是自制件，请在商品来源栏位中填数字1，委外件请填数字2，默认为外购件，不需要填写！"));
        page.addLine(Lang.as("注：生产部门中需要填写对应部门代码，请注意！"));
        page.addLine(Lang.as("注：上架对象栏位请填写数字0，1，2；0.批发客户1.批发与零售2.内部使用"));
        page.addColumn("Code_", Lang.as("商品编号"));
        page.addColumn("Desc_", Lang.as("品名"));
        page.addColumn("Spec_", Lang.as("规格"));
        page.addColumn("EnDesc_", Lang.as("英文品名"));
        page.addColumn("EnSpec_", Lang.as("英文规格"));
        page.addColumn("Unit_", Lang.as("单位"));
        page.addColumn("BoxUnit_", Lang.as("包装单位"));
        page.addColumn("BoxNum_", Lang.as("单位包装量"));
        page.addColumn("Brand_", Lang.as("品牌"));
        page.addColumn("Class1_", Lang.as("商品大类"));
        page.addColumn("Class2_", Lang.as("商品中类"));
        page.addColumn("Class3_", Lang.as("商品系列"));
        page.addColumn("PartSource_", Lang.as("商品来源"));
        page.addColumn("DeptCode_", Lang.as("生产部门"));
        page.addColumn("CWCode_", Lang.as("默认仓别"));
        page.addColumn("DefaultCW_", Lang.as("默认储位"));
        page.addColumn("InitStock_", Lang.as("当前库存"));
        page.addColumn("InUP_", Lang.as("进货价"));
        page.addColumn("OutUP_", Lang.as("出厂价"));
        page.addColumn("OutUP2_", Lang.as("批发价"));
        page.addColumn("ListUP_", Lang.as("零售价"));
        page.addColumn("VipUP_", Lang.as("会员价"));
        page.addColumn("Barcode_", Lang.as("商品条码"));
        // This header is not passed through Lang.as.
        page.addColumn("OldBarcode_", "旧(料号)条码");
        page.addColumn("Remark_", Lang.as("备注"));
        page.addColumn("PartType_", Lang.as("商品类型"));
        page.addColumn("BoxCode_", Lang.as("外箱条码"));
        page.addColumn("Volume_", Lang.as("单位体积"));
        page.addColumn("Weight_", Lang.as("单位重量"));
        page.addColumn("SupCode_", Lang.as("主供应商"));
        page.addColumn("OnlineSale_", Lang.as("上架对象"));
        return page.show();
    }

    /**
     * No preparation is needed before an import.
     */
    @Override
    public void importBefore(IHandle handle) {

    }

    /**
     * Imports one row: requires the append right, takes ObjType_ from the TFrmPartInfo.importExcel
     * buffer, creates the part through Append, and returns the UID_ with a link to the new part.
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        try {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, handle.getUserCode(), "TFrmPartInfo.importExcel")) {
                PassportRecord ps = new PassportRecord(handle, "base.product.manage");
                //判断是否有商品信息新增的权限
                DataValidateException.stopRun(Lang.as("您没有商品资料新增的权限，不允许导入"), !ps.isAppend());
                // 获取objType并保存到current对象中
                current.setValue("ObjType_", buff.getString("objType"));
                // A failed Append throws, and the catch below turns any exception, including the
                // missing-right stop, into a failed row with its message.
                DataRow headOut = StockServices.TAppPartStock.Append
                        .callLocal(handle, current)
                        .getHeadOutElseThrow();
                return ImportResult.succeed(headOut.getInt("UID_"),
                        String.format("导入成功，<a href='TFrmPartInfo.modify?partCode=%s'>查看</a>", headOut.getString("Code_")));
            }
        } catch (Exception e) {
            return ImportResult.fail(e.getMessage());
        }
    }

    /**
     * 设置商品属性
     */
    public IPage setPartAttr() {
        // Edits attribute values of one part. Part code and class1 come from the request or the
        // setPartAttr buffer; one field is made per attribute from SvrPartAttr.search, named by
        // its Code_. A post collects every attribute's value into rows for SvrPartAttr.save and
        // redirects back with a message.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("商品属性设置"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo.setPartAttr")) {
            jspPage.addScriptFile("js/base/product/FrmPartAttr.js");
            String partCode = jspPage.getValue(buff, "partCode");
            String class1 = jspPage.getValue(buff, "class1");

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("设置商品属性"));
            section.addLine(Lang.as("当前料号：%s"), partCode);
            section.addLine(Lang.as("商品大类：%s"), class1);

            UISheetUrl section2 = new UISheetUrl(toolbar);
            // jsString escapes both values before they go into the javascript: link.
            section2.addUrl()
                    .setSite(String.format("javascript:batchUpdateAttr('%s','%s')", jsString(class1),
                            jsString(partCode)))
                    .setName(Lang.as("大类属性批次维护"));

            LocalService searchSvr = new LocalService(this, PdmServices.SvrPartAttr.search.id());
            DataRow headIn = searchSvr.dataIn().head();
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("Class1_", class1);
            if (!searchSvr.exec()) {
                jspPage.setMessage(searchSvr.message());
                return jspPage;
            }
            DataSet dataSet = searchSvr.dataOut();

            UIFormVertical form1 = jspPage.createForm();
            form1.setAction("TFrmPartInfo.setPartAttr");

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form1.getId()));

            new StringField(form1, "partCode", "partCode").setHidden(true);
            form1.current().setValue("partCode", partCode);
            new StringField(form1, "class1", "class1").setHidden(true);
            form1.current().setValue("class1", class1);
            // An empty attribute list shows a notice but still renders the form.
            if (dataSet.eof()) {
                jspPage.setMessage(Lang.as("该类别暂无可设置属性"));
            }
            dataSet.first();
            while (dataSet.fetch()) {
                // Each attribute becomes a text field labelled by Name_ and prefilled with the
                // stored Value_.
                new StringField(form1, dataSet.getString("Name_"), dataSet.getString("Code_"));
                form1.current().setValue(dataSet.getString("Code_"), dataSet.getString("Value_"));
            }

            String submit = getRequest().getParameter("opera");
            if (!Utils.isEmpty(submit)) {
                DataSet saveParam = new DataSet();
                dataSet.first();
                while (dataSet.fetch()) {
                    // Every attribute is saved, including ones posted empty.
                    String value = getRequest().getParameter(dataSet.getString("Code_"));
                    DataRow record = saveParam.append().current();
                    record.setValue("PartCode_", partCode);
                    record.setValue("AttrCode_", dataSet.getString("Code_"));
                    record.setValue("Value_", value);
                }

                LocalService saveSvr = new LocalService(this, PdmServices.SvrPartAttr.save.id());
                DataSet saveSvrDataIn = saveSvr.dataIn();
                saveSvrDataIn.appendDataSet(saveParam);
                if (!saveSvr.exec()) {
                    jspPage.setMessage(saveSvr.message());
                    return jspPage;
                }
                buff.setValue("msg", Lang.as("保存成功！"));
                return new RedirectPage(this, "TFrmPartInfo.setPartAttr").put("partCode", partCode).put("class1",
                        class1);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 导出指定大类的商品属性excel
     */
    public IPage exportPartAttr() throws WorkingException {
        // Queues an export of the class1 attributes; a missing class1 answers with a JSON failure
        // instead.
        String class1 = getRequest().getParameter("class1");
        if (Utils.isEmpty(class1)) {
            return new JsonPage(this).setResultMessage(false, Lang.as("class1 不允许为空"));
        }
        DataSet dataIn = new DataSet();
        // Only the head carries class1; the export service builds the rows.
        dataIn.head().setValue("Class1_", class1);

        return new ExportExcelQueue(this, PdmServices.SvrPartAttr.getPartAttrData).setDataIn(dataIn).export(
                "TFrmPartInfo.setPartAttr", "TFrmPartInfo.exportPartAttr");
    }

    /**
     * 商品属性批次导入
     */
    public IPage importPartAttr() {
        // Imports attribute values for one class1. The template gets one column per attribute from
        // the head's set text; each file of at most 500 rows goes to SvrPartAttr.importExcel. The
        // result goes to the setPartAttr buffer and the page returns there for the same part and
        // class.
        UICustomPage jspPage = new UICustomPage(this);
        String msg = "";
        String partCode = "";// 用于返回原页面指向当前料号
        String class1 = "";// 用于返回原页面指向当前类别
        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("TFrmPartInfo.importPartAttr");
            imp.init(this);
            // Part code and class come from the import form's head, so the return link points to
            // the same part.
            partCode = imp.dataSet().head().getString("partCode");
            class1 = imp.dataSet().head().getString("class1");
            ServiceSign svr = PdmServices.SvrPartAttr.getPartAttrData.callLocal(this,
                    DataRow.of("Class1_", class1));
            if (svr.isFail())
                return jspPage.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();
            // Brackets are stripped, items split on commas and trimmed, and each splits on a
            // backtick into code and name; c1`Name1 adds a column with code c1 named Name1.
            String setText = dataOut.head().getString("set").replace("[", "").replace("]", "");

            // 每项为 属性代码`属性名称，逐个加入导入模板的列
            String[] set = setText.split(",");
            for (String item : set) {
                if (!Utils.isEmpty(item)) {
                    String[] arr = item.trim().split("`");
                    String attrCode = arr[0];
                    String attrName = arr[1];
                    if (!Utils.isEmpty(attrName)) {
                        ImportStringColumn col = new ImportStringColumn();
                        col.setCode(attrCode);
                        col.setName(attrName);
                        imp.getTemplate().getColumns().add(col);
                    }
                }
            }
            if ("true".equals(imp.dataSet().head().getString("importBatchAttrFile"))) {

                DataSet dataSet = imp.dataSet();
                if (!dataSet.eof()) {
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        data.first();

                        // A file over 500 rows sets the message and stops processing further
                        // files.
                        if (data.size() > 500) {
                            msg = Lang.as("一次只允许导入500笔商品属性！");
                            break;
                        }

                        DataSet dataIn = new DataSet();
                        dataIn.head().setValue("Class1_", class1);
                        while (data.fetch()) {
                            dataIn.append();
                            dataIn.copyRecord(data.current());
                        }
                        // All rows of one file go in one call, with class1 in the head.
                        ServiceSign svr2 = PdmServices.SvrPartAttr.importExcel.callLocal(this, dataIn);
                        // A failed file keeps its message and the loop moves on.
                        if (svr2.isFail()) {
                            msg = svr2.message();
                            continue;
                        }
                        if ("".equals(msg))
                            msg = Lang.as("商品属性批次维护完成！");
                    }
                } else {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                }
            }
        } catch (ColumnValidateException err) {
            msg = String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage());
        } catch (Exception e) {
            msg = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo.setPartAttr")) {
            // Single quotes in the message are backslash-escaped before storing, as in the other
            // imports.
            buff.setValue("msg", msg.replaceAll("'", "\\\\'"));
        }
        return new RedirectPage(this, "TFrmPartInfo.setPartAttr").put("partCode", partCode).put("class1", class1);
    }

    /**
     * No follow-up is needed after an import.
     */
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFile, ResultMessage msg) {

    }

    private static String jsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_'
                    || c == '-' || c == '.')
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }

    /**
     * Hooks execute calls while building the list page: execute_addParam before the search is
     * read, execute_UISheetUrl, execute_section3 and execute_attachMenu for the link and batch
     * sections, and execute_attachPrint for the print section.
     */
    public interface Plugin_TFrmPartInfo_execute extends Plugin {
        /**
         * 修改页面带出参数
         */
        void execute_addParam(VuiForm form, SsrFormStyleDefault fileStyle);

        /**
         * 附链接连结
         * 
         * @param section 多个链接区域
         */
        void execute_UISheetUrl(UISheetUrl section);

        /**
         * @return 是否为按钮添加对应的第三方系统页面显示
         */
        boolean execute_section3();

        /**
         * 附加补充页面链接:菜单设置与目录添加
         */
        void execute_attachMenu(UISheetUrl section);

        /**
         * 附加补充页面链接:标签打印设置
         */
        void execute_attachPrint(UISheetUrl section);

    }
}
