/*
 * Runs a web form for outsourcing purchase quotations of document type CB, covering a searchable
 * list, creating a header for a chosen supplier, an editing page, adding items from a shopping
 * flow or an Excel upload, deleting and saving single lines, a detail price query, and hand-offs
 * to export and print. Pages reach the TAppPartSupply services (search, download, modify,
 * update_status) and TAppTranDA.SelectProduct, either through callLocal or through
 * TFrmPartSupplyRecord. State between requests lives in per-user MemoryBuffer entries: "FrmTranCB"
 * keeps list search values and a one-shot "msg", and "FrmTranCB.modify" supplies the open tbNo
 * that deleteBody, saveData, appendBody and importExcel read. Each line carries three unit prices:
 * ExUP_ in the document currency, OriUP_ in the base currency (ExUP_ times CurrencyRate_) and
 * tax-inclusive TaxUP_. Box variants are added when multi-unit quoting is on.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportColumn;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.excel.input.ImportNumberColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.pdm.reports.TranSTD_CB24_A4_01_Report;
import com.sytenix.pdm.services.TAppPartSupply;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.TAppTBOptions;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.SupField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

/**
 * Registered under module TOut and guarded by the permission make.stdcost.material, which is the
 * same code execute checks for the append right. Prototype scope makes Spring build a new instance
 * for each lookup.
 */
@Webform(module = "TOut", name = "委外采购报价单", group = MenuGroupEnum.日常操作)
@Permission("make.stdcost.material")
@Component
@Scope("prototype")
public class FrmTranCB extends CustomForm implements ShoppingForm {

    /**
     * Injected helper used only in appendHead, to get the default currency code when the
     * currency-rate menu is not ordered. The local double variables named currencyRate in
     * saveData, appendBody and excelModify shadow this field.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the list page. It sets up a search form backed by the user's buffer, runs
     * Search_PartSupply with the search row forced to type CB, and shows the result grid with each
     * quotation number linking to the editor.
     */
    public IPage execute() {

        UICustomPage jspPage = new UICustomPage(this);

        // 预设菜单
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("委外采购报价单"));

        UIFooter footer = jspPage.getFooter();
        // The "add document" button only appears when the passport for make.stdcost.material
        // grants append rights.
        PassportRecord ps = new PassportRecord(this, "make.stdcost.material");
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"), "FrmTranCB.appendStep1");
        }

        // The buffer keyed by user and "FrmTranCB" keeps search values between visits and carries
        // the "msg" that appendHead leaves when appending fails. Try-with-resources closes it once
        // the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCB")) {
            // 进行查询动作
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmTranCB").buffer(buff).dataRow(new DataRow()).strict(false);
            // On phones the optional blocks start hidden and use one template id. Other clients
            // get selectable display and a "_pc" template id, so the two layouts are configured
            // separately.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var formStyle = search.defaultStyle();

            // The search box for the quotation number carries MaxRecord_ with it. The defaults
            // "CB*" and 500 are written before loadConfig and readAll, so buffered or submitted
            // values can replace them.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("报价单号"), "TBNo_"), "MaxRecord_"));
            search.dataRow().setValue("TBNo_", "CB*");
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(
                            formStyle.getCodeName(Lang.as("供应商名称"), "SupCode_", DialogConfig.showSupDialog())
                                    .placeholder(Lang.as("点击选择获取供应商")))
                    .display(display);
            search.addBlock(
                    formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd")
                            .pattern("\\d{4}-\\d{2}-\\d{2}"));
            // Both ends of the date range default to today, so a first visit lists only today's
            // documents.
            search.dataRow().setValue("TBDate_From", new FastDate());
            search.dataRow().setValue("TBDate_To", new FastDate());

            // The creator filter is offered only when the ShowAllCus user option is on. Otherwise
            // the search row carries no AppUser_ chosen here.
            var showAllCus = ShowAllCus.isOn(this);
            if (showAllCus) {
                search.addBlock(
                                formStyle.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog())
                                        .placeholder(Lang.as("请点击获取制单人员")))
                        .display(display);
            }
            search.addBlock(StatusField.get("Status_"));
            // "-2" is the default status filter. The detail query below marks the same value as
            // showing all statuses.
            search.dataRow().setValue("Status_", "-2");
            search.loadConfig(this);
            // readAll runs after the defaults and loadConfig, so values from the request take
            // precedence over both.
            search.readAll(getRequest(), "submit");

            // 开始读取数据
            search.dataRow().setValue("TB_", TBType.CB.name());
            // If the search service fails, the page returns with its message and no grid.
            var svr = PdmServices.TAppPartSupply.Search_PartSupply.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 创建DataGrid
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);

            AbstractField tbNoCol = new TBNoField(grid, Lang.as("报价单号"), "TBNo_", "Status_").setShortName("");
            // Each row links to FrmTranCB.modify with its own number. For example, a row whose
            // TBNo_ is X links to FrmTranCB.modify?tbNo=X.
            tbNoCol.createUrl((record, url) -> {
                url.setSite("FrmTranCB.modify");
                url.putParam("tbNo", record.getString("TBNo_"));
            });

            DateField dateCol = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            SupField supCol = new SupField(grid, Lang.as("供应商简称"), "SupCode_", "SupName_");
            StringField manageNoCol = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            StringField remarkCol = new StringField(grid, Lang.as("备注"), "Remark_", 6);

            // Extra lines are laid out only for phones. On other clients the columns stay in the
            // grid's master line in the order they were created.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, tbNoCol);
                grid.addLine().addItem(dateCol, supCol).setTable(true);
                grid.addLine().addItem(manageNoCol).setTable(true);
                grid.addLine().addItem(remarkCol).setTable(true);
            }

            UIToolbar toolbar = jspPage.getToolBar(this);

            // 工具栏说明
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("用于向供应商委外建立的报价管理"));
            section1.addLine(Lang.as("要查询详细的商品报价，请点击左侧【委外采购报价查询】"));

            // 页末链接
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("委外采购报价查询"));
            url.setSite("FrmTranCB.searchOutPriceDetail");

            // A pending message is shown once and then cleared in the buffer, so reloading the
            // list does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 删除方法
    public IPage deleteBody() throws IOException, DataValidateException {
        // Removes one detail row, chosen by the "it" request parameter, from the document whose
        // tbNo is in the modify buffer. It then saves the whole document through
        // TFrmPartSupplyRecord. The outcome is printed into the response as a ResultMessage and
        // null is returned, so no page is rendered for this call.
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCB.modify");
             TFrmPartSupplyRecord obj = new TFrmPartSupplyRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = getRequest().getParameter("it");
            // stopRun throws DataValidateException with the cache message when the buffered tbNo
            // is empty, before the record is opened.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到委外采购报价单号！"), "".equals(tbNo));
            DataSet dsCD = obj.open(tbNo);
            // When no row has that It_, nothing is deleted, but modify still runs and its result
            // is reported.
            if (dsCD.locate("It_", it))
                dsCD.delete();
            if (!obj.modify()) {
                rm.setMessage(obj.getMessage());
            } else {
                rm.setMessage(Lang.as("删除成功！"));
                rm.setResult(true);
            }
        }
        this.getResponse().getWriter().print(rm);
        return null;
    }

    // 保存数据
    public String saveData() throws IOException {
        // Takes the edited grid as JSON in the "data" parameter, merges it into a fresh download
        // of the document, and recomputes base-currency prices. The whole document is then sent to
        // modify. Like deleteBody, it prints a ResultMessage and returns null.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCB.modify")) {
            // tbNo comes from the modify buffer. When it is empty, the method stops before any
            // service call.
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
        }

        // 获取单据
        LocalService svrDownload = new LocalService(this, PdmServices.TAppPartSupply.download.id());
        svrDownload.dataIn().head().setValue("TBNo_", tbNo);
        if (!svrDownload.exec()) {
            rm.setMessage(svrDownload.message());
            this.getResponse().getWriter().print(rm);
            return null;
        }
        DataSet dataOut = svrDownload.dataOut();
        // Head values from the post overwrite the downloaded head. The rate and tax rate are read
        // only after this, so edited head values take effect in the calculations below.
        dataOut.head().copyValues(dataSet.head());
        double currencyRate = dataOut.head().getDouble("CurrencyRate_");//汇率
        double taxRate = dataOut.head().getDouble("TaxRate_");//税率
        // 开始修改物料清单、原币，税套单价
        FieldDefs defs = new FieldDefs();
        // Only these seven fields are copied from each posted row. Anything else in the posted
        // row, such as PartCode_ or OriUP_, is ignored, and OriUP_ and BoxOriUP_ are recomputed
        // below.
        for (String code : Arrays.asList("It_", "ExUP_", "MinNum_", "MaxNum_", "Remark_", "TaxUP_", "BoxExUP_"))
            defs.add(code);
        dataSet.first();
        while (dataSet.fetch()) {
            //找不到相对应的料件
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                this.getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
            // Base-currency prices are the document-currency prices times the rate. For example,
            // ExUP_ 2.5 at rate 7 gives 17.5, and BoxExUP_ 30 gives 210. The "0.####" format keeps
            // at most four decimals.
            dataOut.setValue("OriUP_", Utils.formatFloat("0.####", dataOut.getDouble("ExUP_") * currencyRate));//母币报价
            dataOut.setValue("BoxOriUP_", Utils.formatFloat("0.####", dataOut.getDouble("BoxExUP_") * currencyRate));//包装母币
        }
        // When the posted set reports eof after its loop, a second fetch pass over dataOut
        // recomputes OriUP_ and BoxOriUP_, and also derives TaxUP_ from the head's tax settings.
        if (dataSet.eof()) {
            while (dataOut.fetch()) {
                dataOut.setValue("OriUP_", Utils.formatFloat("0.####", dataOut.getDouble("ExUP_") * currencyRate));//母币报价
                dataOut.setValue("BoxOriUP_", Utils.formatFloat("0.####", dataOut.getDouble("BoxExUP_") * currencyRate));//包装母币
                // TaxType_ 0 keeps TaxUP_ equal to OriUP_. Any other type multiplies by 1 plus
                // TaxRate_, treating the rate as a fraction: OriUP_ 17.5 with 0.13 gives 19.775.
                dataOut.setValue("TaxUP_", dataOut.head().getInt("TaxType_") == 0 ? dataOut.getDouble("OriUP_")
                        : Utils.formatFloat("0.####", dataOut.getDouble("OriUP_") * (1 + taxRate)));//税套单价
            }
        }
        // 开始保存单据
        ServiceSign svr = PdmServices.TAppPartSupply.modify.callLocal(this, dataOut);
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else {
            rm.setMessage(svr.message());
        }
        this.getResponse().getWriter().print(rm);
        return null;
    }

    // 选择供应商
    public IPage appendStep1() {
        // Prepares the shared supplier picker through its "SelectSupInfo" buffer. The picker is
        // told to send the choice to FrmTranCB.appendHead and is given its title, and then the
        // user is redirected there. appendHead reads the chosen supplier from the "code" request
        // parameter.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
            buff.setValue("selectTarget", "FrmTranCB.appendHead");
            buff.setValue("proirPage", "TFrmDeptInfo");
            buff.setValue("selectTitle", Lang.as("选择供应商"));
        }
        return new RedirectPage(this, "SelectSupInfo?dePute=true");
    }

    public IPage appendHead() throws SupNotFindException, DataValidateException {
        // Builds a new CB header for the chosen supplier and appends it through
        // TFrmPartSupplyRecord. On success it redirects to the editor; on failure it returns to
        // the list with a message.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCB");
             TFrmPartSupplyRecord obj = new TFrmPartSupplyRecord(this)) {
            var supCode = getRequest().getParameter("code");
            var head = obj.dataSet.head();
            head.setValue("TB_", TBType.CB.name());
            // A new document starts as a draft (Status_ 0) that is not final and is dated today.
            // The editor treats only status 0 as editable.
            head.setValue("Status_", 0);
            head.setValue("SupCode_", supCode);
            head.setValue("Final_", false);//报价单头是否定案默认为否
            head.setValue("TBDate_", new FastDate());

            {
                // 供应商默认选项
                SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                        .orElseThrow(() -> new SupNotFindException(supCode));
                head.setValue("TaxType_", supInfo.getTaxType_());
                head.setValue("TaxRate_", supInfo.getTaxRate_());
                // 选递账套币别时，获取供应商币别及汇率，反之获取本位币种
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    head.setValue("CurrencyCode_", supInfo.getCurrency_());//报价币别
                } else {
                    head.setValue("CurrencyCode_", currencyRate.getDefaultCurrency(this));
                }
                // The rate is the newest rate of the chosen currency, or 1.0 when no currency head
                // matches. With 1.0, ExUP_ and OriUP_ come out equal in later calculations.
                head.setValue("CurrencyRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, head.getString("CurrencyCode_")).map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
            }
            // On failure, the message goes to the "FrmTranCB" buffer, which execute shows once
            // after the redirect.
            if (!obj.append()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "FrmTranCB");
            }
            // TBNo_ was never set before append, so it is read back afterwards to build the editor
            // link.
            String tbNo = obj.dataSet.head().getString("TBNo_");
            return new RedirectPage(this, String.format("FrmTranCB.modify?tbNo=%s", tbNo));
        }
    }

    public IPage modify() throws WorkingException, DataValidateException {
        // Builds the edit page by filling in hooks on an anonymous CustomModifyDocument and then
        // calling build.execute, which uses the service names set at the end. Throughout the
        // hooks, status 0 means draft and is the only status that makes fields, the delete column,
        // the add button and the import links available.
        UICustomPage jspPage = new UICustomPage(this);
        // 预设菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCB", Lang.as("委外采购报价单"));
        header.setPageTitle(Lang.as("修改委外采购报价单"));

        // Both options are read once here. The anonymous class captures them for body layout and
        // totals.
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this); // 多字段报价
        boolean supGrage = SupplyQuotationGrade.isOn(this);//供应商分价

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initScript(UIFormHorizontal search) {
                // The script receives the document status for page_main and the autosave interval
                // from TranAutoSave.
                jspPage.addScriptFile("js/make/cc/TFrmPartSupply_modify-2.js");
                var status = search.current().getInt("Status_");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {
                new CodeNameField(search, Lang.as("供应商简称"), "SupCode_")
                        .setNameField("ShortName_")
                        .setReadonly(true); // 供应商信息
                // 头部信息
                new StringField(search, Lang.as("报价单号"), "TBNo_").setReadonly(true);
                new DateField(search, Lang.as("单据日期"), "TBDate_")
                        .setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}")
                        .setRequired(true);
                new StringField(search, Lang.as("管理编号"), "ManageNo_");
                new StringField(search, Lang.as("备注"), "Remark_");
                new DateField(search, Lang.as("失效日期"), "EndDate_")
                        .setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd")
                        .setPattern("\\d{4}-\\d{2}-\\d{2}");
               //是否选递账套，手动维护报价币别及汇率。反之取本位币种汇率
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")){
                    new StringField(search, Lang.as("币别"), "CurrencyCode_").setReadonly(true);//币别
                    new DoubleField(search, Lang.as("汇率"), "CurrencyRate_").setReadonly(true);//汇率
                }else {
                    new DoubleField(search, Lang.as("汇率"), "CurrencyRate_").setHidden(true);//不使用多币别，汇率为1
                    search.current().setValue("CurrencyRate_", 1);//默认汇率为1
                }
                // The process is shown read-only with its name and a dialog setting, so it cannot
                // be changed on this page.
                CodeNameField procCol = new CodeNameField(search, Lang.as("制程"), "ProcCode_");
                procCol.setNameField("ProcName_");
                procCol.setDialog(DialogConfig.showBOMProcessDialogDialog());
                procCol.setReadonly(true);


                new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
                new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);

            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                // 明细信息
                var it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setShortName("");
                var partCodeCol = new StringField(grid, Lang.as("商品编号"), "PartCode_", 4);
                var descSpecCol = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                descSpecCol.setShortName("");

                var unitCol = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                var exUpCol = new DoubleField(grid, Lang.as("原币报价"), "ExUP_", 4);
                // Price cells are editable only in drafts, and each edit calls the page script's
                // onGridEdit.
                exUpCol.setReadonly(status != 0);
                exUpCol.getEditor().setOnUpdate("onGridEdit(this)");

                // 多字段报价
                StringField boxUnitCol = null;
                // Box columns are created only when multiQuote is on. Otherwise they stay null and
                // are referenced only inside multiQuote branches.
                DoubleField boxExUpCol = null, boxNumCol = null;
                if (multiQuote) {
                    boxUnitCol = new StringField(grid, Lang.as("包装单位"), "BoxUnit_", 3);
                    boxNumCol = new DoubleField(grid, Lang.as("包装量"), "BoxNum_", 4);
                    boxExUpCol = new DoubleField(grid, Lang.as("包装报价"), "BoxExUP_", 4);
                    boxExUpCol.getEditor().setOnUpdate("onGridEdit(this)");
                    boxExUpCol.setReadonly(status != 0);
                }

                var minNumCol = new DoubleField(grid, Lang.as("最小批量"), "MinNum_", 0);
                var maxNumCol = new DoubleField(grid, Lang.as("最大批量"), "MaxNum_", 0);
                // With SupplyQuotationGrade on, the batch limits get width 4 and are editable in
                // drafts. Otherwise they keep the width 0 given at creation.
                if (supGrage) {
                    maxNumCol.setReadonly(status != 0).setWidth(4);
                    minNumCol.setReadonly(status != 0).setWidth(4);
                }

                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3).setField("opera2");
                opera2.setValue(Lang.as("备注")).setName(Lang.as("备注"));
                opera2.setShortName("");
                // The remark link toggles the element "tr<recNo>_1". For example, the third row
                // toggles tr3_1, which is that row's second grid line.
                opera2.createUrl((record, url) -> url.setSite(String.format("javascript:displaySwitchID('tr%d_1')", record.dataSet().recNo())));

                // The delete column is added only for drafts, matching the phone layout below that
                // places fdDelete only when status is 0.
                if (status == 0)
                    grid.addComponent(fdDelete);

                // 第二层界面
                AbstractGridLine remarkLine = grid.getLine(1);
                new StringField(remarkLine, "", "blank");
                var remarkCol = new StringField(remarkLine, Lang.as("备注"), "Remark_", 6);
                remarkCol.setReadonly(status != 0);
                remarkLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                // Phones get a stacked layout built from the same columns. Batch-limit and box
                // lines are added only when their options are on.
                if (FrmTranCB.this.getClient().isPhone()) {
                    if (status == 0)
                        grid.addLine().addItem(it, descSpecCol, fdDelete);
                    else
                        grid.addLine().addItem(it, descSpecCol);
                    grid.addLine().addItem(unitCol, exUpCol).setTable(true);
                    if (supGrage)
                        grid.addLine().addItem(minNumCol, maxNumCol).setTable(true);
                    if (multiQuote) {
                        grid.addLine().addItem(boxUnitCol, boxNumCol).setTable(true);
                        grid.addLine().addItem(boxExUpCol).setTable(true);
                    }
                    grid.addLine().addItem(remarkCol).setTable(true);
                } else {
                    List<AbstractField> items = new ArrayList<>();
                    items.add(partCodeCol);
                    // On other clients the second line is shown only for rows whose Remark_ is not
                    // empty.
                    grid.setBeforeOutput(line -> {
                        line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                    });
                    // The column layout is loaded under "FrmTranCB.modify", the owner page that
                    // setCustomGrid edits. The third argument is true only for drafts.
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("FrmTranCB.modify", items, status == 0);
                }
                // Returns null rather than fdDelete. Deletion, when allowed, was already added to
                // the grid above.
                return null;
            }

            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
                // The add button appears only for drafts and passes the document number to
                // selectProduct.
                if (status == 0) {

                    footer.addButton(Lang.as("增加"), "FrmTranCB.selectProduct?tbNo=" + this.dataOut().head().getString("TBNo_"));
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                // 工具栏说明
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("维护委外采购报价单的内容"));
                section1.addLine(Lang.as("在生效之后将会根据所选的供应商+制程，在生产部门下自动建立对应的委外部门"));
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // The totals are plain sums of unit prices over all rows, not price times
                // quantity. For example, ExUP_ values 2 and 3.5 give 5.5. first() resets the
                // cursor so the sum starts at the first row.
                double totalOriUP, totalBoxOriUP;
                totalOriUP = totalBoxOriUP = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    totalOriUP += dataOut.getDouble("ExUP_");
                    totalBoxOriUP += dataOut.getDouble("BoxExUP_");
                }
                new StrongItem(section).setName(Lang.as("单价合计")).setValue(totalOriUP).setId("totalOriUP");
                if (multiQuote) {
                    new StrongItem(section).setName(Lang.as("包装单价合计")).setValue(totalBoxOriUP).setId("totalBoxOriUP");
                }
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                // Batch import and grid customisation are offered only for drafts, and grid
                // customisation is not offered on phones, where the column manager is not used.
                int status = dataOut.head().getInt("Status_");
                if (status == 0) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    UrlRecord importUrl = section2.addUrl();
                    importUrl.setName(Lang.as("批次导入商品"));
                    importUrl.setSite("FrmTranCB.importExcel");
                    if (!FrmTranCB.this.getClient().isPhone())
                        section2.addUrl().setName(Lang.as("表格自定义")).setSite("FrmTranCB.setCustomGrid");
                }
            }

            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
                // The Excel link passes the document's download service and export key on to
                // export.
                UrlRecord exportUrl = section.addUrl();
                exportUrl.setName(Lang.as("导出到Excel"));
                exportUrl.setSite("FrmTranCB.export");
                exportUrl.putParam("service", this.getServiceDownload());
                exportUrl.putParam("exportKey", this.getServiceDownloadExportKey());
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                // These parameters are read by sendPrint. "status" drives the draft-printing
                // checks, and "printClassName" with "type" becomes a key–value pair in the print
                // parameters.
                section.addUrl().setSite("FrmTranCB.sendPrint")
                        .putParam("status", head.getString("Status_"))
                        .putParam("tbNo", tbNo)
                        .putParam("class", "TExportTranCB")
                        .putParam("printClassName", "TRptTranCB")
                        .putParam("type", "TranCB"
                        )
                        .setName(Lang.as("打印委外采购报价单"));
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                // The supplier code is kept in the buffer for the product picker.
                DataRow head = dataOut.head();
                buff.setValue("supCode", head.getString("SupCode_"));

                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");
                // Draft documents are registered with the shopping service under CB with their row
                // count, so items can be added to them. Any other status removes the registration.
                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0)
                    shop.write(TBType.CB, tbNo, dataOut.size());
                else
                    shop.delete(TBType.CB, tbNo);
            }

        };
        build.setFormId("FrmTranCB");
        build.setFormName(Lang.as("委外采购报价单"));
        // These service ids tell CustomModifyDocument how to load, save and change the status of a
        // CB document.
        build.setServiceDownload("TAppPartSupply.download");
        build.setServiceModify("TAppPartSupply.modify");
        build.setServiceUpdateStatus("TAppPartSupply.update_status");//update_status
        build.execute();
        return jspPage;
    }

    // 导出
    public IPage export() throws WorkingException {
        // Queues an Excel export whose settings are looked up under "FrmTranCB.modify", using the
        // "TFrmPartSupply.export" handler.
        return new ExportExcelQueue(this).export("FrmTranCB.modify", "TFrmPartSupply.export");
    }

    // 客户定制表格
    public IPage setCustomGrid() {
        // Opens the shared grid-column editor for the owner page "FrmTranCB.modify", the same key
        // that the editor's GridColumnsManager loads from.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TPur", Lang.as("进货管理"));
        page.addMenuPath("FrmTranCB", Lang.as("委外采购报价单"));
        page.addMenuPath("FrmTranCB.modify", Lang.as("修改委外采购报价单"));
        page.setOwnerPage("FrmTranCB.modify");
        page.setAction("FrmTranCB.setCustomGrid");
        page.call();
        return page;
    }

    // 选择商品
    public IPage selectProduct() throws TBNotSupportException {
        // Gets the configured selection page and reads "supCode" from the buffer of that page's
        // owner. The key is built with the same scheme MemoryBuffer uses, and the product list is
        // filtered to that supplier.
        SelectPage gather = SelectPageFactory.get(this, "FrmTranCB.selectProduct");
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, getUserCode(), gather.getOwnerPage()));
        return gather.exec("SupCode_", buff.getString("supCode"));
    }

    /*
     * 向报价清单追加商品
     * 
     * @param sh 追加处理类
     * 
     * @param items 待追加商品
     */
    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) {
        // Adds the picked items to the document in the modify buffer, then saves it with a single
        // modify call. Any failure inside this block ends with a message on the shopping handle
        // and leaves the stored document unchanged, because modify is not reached.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCB.modify");
             TFrmPartSupplyRecord obj = new TFrmPartSupplyRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataSet dsPatr = obj.open(tbNo);
            String supCode = dsPatr.head().getString("SupCode_");
            // Tax type, tax rate and currency rate come from the stored header and apply to every
            // appended line.
            int taxType =  dsPatr.head().getInt("TaxType_");//含税状况
            double taxRate = dsPatr.head().getDouble("TaxRate_");//税率
            double currencyRate = dsPatr.head().getDouble("CurrencyRate_");//汇率
            boolean supGrade = SupplyQuotationGrade.isOn(this);
            for (ShopRecord item : items) {
                String partCode = item.getPartCode();
                // Each item is looked up for this supplier. A failed lookup stops the whole batch,
                // so lines appended earlier in this call are not saved.
                var svr = TradeServices.TAppTranDA.SelectProduct.callLocal(this,
                        DataRow.of("SupCode_", supCode, "PartCode_", partCode));
                if (svr.isFail()) {
                    sh.addMessage(svr.message());
                    return;
                }
                DataSet data = svr.dataOut();
                // Without SupplyQuotationGrade a part may appear only once, and a duplicate stops
                // the batch with its description and specification. With the option on, duplicates
                // are appended as extra lines.
                if (!supGrade && dsPatr.locate("PartCode_", partCode)) {
                    String msg = Lang.as("品名规格【%s,%s】的物料已在清单中");
                    sh.addMessage(String.format(msg, dsPatr.getString("Desc_"), dsPatr.getString("Spec_")));
                    return;
                }
                dsPatr.append();
                dsPatr.copyRecord(data.current(), "Desc_,Spec_,Unit_".split(","));
                // It_ takes the record number of the new row. For example, with two existing rows
                // the appended line gets 3.
                dsPatr.setValue("It_", dsPatr.recNo());
                //原币报价+多字段报价
                dsPatr.setValue("BoxNum_", data.getDouble("Rate1_"));
                dsPatr.setValue("OriUP_", data.getDouble("OriUP_"));//母币报价
                // The looked-up OriUP_ is in the base currency, so the quote in the document
                // currency divides by the rate. For example, 14 at rate 7 gives 2, and with Rate1_
                // 12 the box quote becomes 24.
                dsPatr.setValue("ExUP_", Utils.formatFloat("0.####", data.getDouble("OriUP_")/currencyRate));//原币报价
                dsPatr.setValue("BoxUnit_", data.getString("Unit1_"));
                dsPatr.setValue("BoxOriUP_", data.getDouble("OriUP_" ));//包装母币
                dsPatr.setValue("BoxExUP_", Utils.formatFloat("0.####", data.getDouble("OriUP_") / currencyRate * data.getDouble("Rate1_")));//包装原币
                //含税状况
                if(taxType == 0) {//不含税
                    dsPatr.setValue("TaxUP_", dsPatr.getDouble("OriUP_"));//税套单价
                } else {
                    dsPatr.setValue("TaxUP_", Utils.formatFloat("0.####", dsPatr.getDouble("OriUP_") * (1 + taxRate)));//税套单价
                }
                dsPatr.setValue("TBNo_", tbNo);
                dsPatr.setValue("PartCode_", partCode);
                dsPatr.setValue("Final_", false);
            }
            // All added lines are saved together. If the save fails, its message is reported and
            // the shopping count is not updated.
            if (!obj.modify()) {
                sh.addMessage(obj.getMessage());
                return;
            }
            sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
            sh.setResult(true);
            // On success the handle and the shopping service both get the new row count of the
            // document.
            sh.setNum(dsPatr.size());

            var shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.CB, tbNo, dsPatr.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    // ***************************委外采购报价查询***************************//
    public IPage searchOutPriceDetail() {

        // Builds the detail price query. Search_PartSupplyBDetail lists quoted lines of CB
        // documents, showing original and base prices, currency, finality and optional box prices,
        // with an export link for the same result.
        UICustomPage jspPage = new UICustomPage(this);
        // 预设菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmTranCB", Lang.as("委外采购报价单"));
        header.setPageTitle(Lang.as("委外采购报价查询"));

        // 工具栏说明
        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("委外采购报价单查询。"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCB.searchOutPriceDetail")) {

            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            // 进行查询动作
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmTranCB.searchOutPriceDetail").buffer(buff).dataRow(new DataRow()).strict(false);
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            var formStyle = search.defaultStyle();
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品查询"), "PartCode_").autofocus(true)));
            search.addBlock(
                    formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To")
                            .placeholder("yyyy-MM-dd")
                            .pattern("\\d{4}-\\d{2}-\\d{2}")
                            .required(true));
            // The date range is required and defaults to the first day of the current month
            // through today.
            search.dataRow().setValue("TBDate_From", new FastDate().toMonthBof());
            search.dataRow().setValue("TBDate_To", new FastDate());
            search.addBlock(
                            formStyle.getCodeName(Lang.as("供应商名称"), "SupCode_", DialogConfig.showSupDialog())
                                    .placeholder(Lang.as("点击选择获取供应商名称")))
                    .display(display);
            search.addBlock(
                            formStyle.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog())
                                    .placeholder(Lang.as("点击选择获取打单人员")))
                    .display(display);
            search.addBlock(StatusField.get("Status_"));
            search.dataRow().setValue("Status_", "-2");//默认显示全部
            search.addBlock(formStyle.getString(Lang.as("报价单号"), "TBNo_"));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 开始读取数据
            search.dataRow().setValue("TB_", TBType.CB.name());//委外采购报价单查询
            var svr = PdmServices.TAppPartSupply.Search_PartSupplyBDetail.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 创建DataGrid
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            it.setShortName("");
            // The number link combines TBNo_ and It_, so each cell refers to one line of one
            // document.
            var tbLinkCol = new TBLinkField(grid, Lang.as("单号-序"), "TBNo_", "It_");
            var descSpecCol = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            descSpecCol.setShortName("");
            var supCol = new SupField(grid, Lang.as("供应商名称"), "SupCode_", "SupName_");
            var unitCol = new StringField(grid, Lang.as("单位"), "Unit_", 2).setAlign("center");
            var exUpCol = new DoubleField(grid, Lang.as("原币报价"), "ExUP_", 4);
            var oriUpCol = new DoubleField(grid, Lang.as("母币报价"), "OriUP_", 4);
            var currencyCol = new StringField(grid, Lang.as("币别"), "CurrencyCode_", 4);
            var currencyRateCol = new DoubleField(grid, Lang.as("汇率"), "CurrencyRate_");
            var finalCol = new BooleanField(grid, Lang.as("确认否"), "Final_").setAlign("center");
            var minNumCol = new DoubleField(grid, Lang.as("最小批量"), "MinNum_", 0);
            var maxNumCol = new DoubleField(grid, Lang.as("最大批量"), "MaxNum_", 0);
            // The batch-limit columns get width 4 only when SupplyQuotationGrade is on.
            if (SupplyQuotationGrade.isOn(this)) {
                minNumCol.setWidth(4);
                maxNumCol.setWidth(4);
            }

            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);//多单位报价
            StringField boxUnitCol = null;
            DoubleField boxExUpCol = null, boxOriUpCol = null, boxNumCol = null;
            if (multiQuote) {
                boxUnitCol = new StringField(grid, Lang.as("包装单位"), "BoxUnit_", 3);
                boxUnitCol.setAlign("center");
                boxNumCol = new DoubleField(grid, Lang.as("包装量"), "BoxNum_", 4);
                boxExUpCol = new DoubleField(grid, Lang.as("包装原币"), "BoxExUP_", 4);
                boxOriUpCol = new DoubleField(grid, Lang.as("包装母币"), "BoxOriUP_", 4);
            }

            // 第二层界面
            AbstractGridLine remarkLine = grid.getLine(1);
            new StringField(remarkLine, "", "blank");
            var remarkCol = new StringField(remarkLine, Lang.as("备注"), "Remark_", 8);
            // The remark cell spans one column less than the master line's field count, unlike the
            // editor's second line.
            remarkLine.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, descSpecCol);
                grid.addLine().addItem(tbLinkCol, unitCol).setTable(true);
                grid.addLine().addItem(supCol, finalCol).setTable(true);
                grid.addLine().addItem(oriUpCol, exUpCol).setTable(true);
                grid.addLine().addItem(currencyCol, currencyRateCol).setTable(true);
                grid.addLine().addItem(remarkCol).setTable(true);
                if (multiQuote) {
                    grid.addLine().addItem(boxUnitCol, boxExUpCol).setTable(true);
                    grid.addLine().addItem(boxNumCol, boxOriUpCol).setTable(true);
                }
            } else {
                // On other clients the remark line is shown only for rows with a remark. Phones
                // instead get the stacked layout above, which always includes the remark.
                grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出到Excel"));
            url.setSite("FrmTranCB.exportOutPriceDetail");
            // The export link carries this query's service id and export key, so
            // exportOutPriceDetail receives them from the request.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 导出委外采购报价查询
    public IPage exportOutPriceDetail() throws WorkingException {
        // Queues the Excel export for the detail query, using settings stored under
        // "FrmTranCB.exportOutPriceDetail" and the "TSchPartProc.export" handler.
        return new ExportExcelQueue(this).export("FrmTranCB.exportOutPriceDetail", "TSchPartProc.export");
    }

    // ***************************导入EXCEL功能***************************//
    public IPage importExcel() throws IllegalArgumentException, SecurityException {
        // Shows an upload form and then, depending on which button flag arrives, either sends the
        // template or imports the uploaded file into the document in the modify buffer. Errors are
        // written into the form as text instead of leaving the page.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader menus = jspPage.getHeader();
        menus.addLeftMenu("FrmTranCB.modify", Lang.as("修改委外采购报价单"));
        menus.setPageTitle(Lang.as("从Excel文件导入"));

        UIToolbar toolbar = jspPage.getToolBar(this);

        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("若excel文件数据较多，建议您分多次进行导入！"));


        // 开始建立表单
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        // multipart/form-data is required for the file input to reach ImportExcel.
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        // 说明文字
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        // 添加附件
        UITextBox input = new UITextBox(form);
        input.setType("file");//文本框类型
        input.setId("file1");
        input.setName("file1");
        ButtonField exportTemplateBtn = new ButtonField(null,null,null);
        exportTemplateBtn.setOwner(form);
        // Each button sends data "true". The branch below tests the "exportTemplate" and
        // "importFile" flags in the head of imp.dataSet to choose an action.
        exportTemplateBtn.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField importFileBtn = new ButtonField(null,null,null);
        importFileBtn.setOwner(form);
        importFileBtn.setData("true").setName(Lang.as("导入")).setId("importFile");
       
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCB.modify")) {
           
            // 装载模板
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            // The base template is loaded first, and the option-dependent columns are added to it
            // before either branch uses it.
            imp.setTemplateId("TFrmPartSupply.importExcel");
            imp.init(this);
            String fileName = imp.getTemplate().getFileName();
            // The file name keeps characters at indexes 2 to 4 after the localised prefix. For
            // example, "ABCDEFG" becomes the prefix plus "CDE". A name shorter than five
            // characters throws, and the generic catch below shows that error.
            fileName = Lang.as("委外") + fileName.substring(2, 5);
            imp.getTemplate().setFileName(fileName);
            if (SupplyQuotationGrade.isOn(this)) {
                var minNumCol = new ImportNumberColumn();
                minNumCol.setCode("MinNum_");
                minNumCol.setName(Lang.as("最小批量"));
                var maxNumCol = new ImportNumberColumn();
                maxNumCol.setCode("MaxNum_");
                maxNumCol.setName(Lang.as("最大批量"));

                imp.getTemplate().getColumns().add(minNumCol);
                imp.getTemplate().getColumns().add(maxNumCol);
            }
            if (EnableMultiUnitQuotePrice.isOn(this)) {
                var boxExUpCol = new ImportNumberColumn();
                boxExUpCol.setCode("BoxExUP_");
                boxExUpCol.setName(Lang.as("包装报价"));
                imp.getTemplate().getColumns().add(boxExUpCol);
            }
            // 不导入税套单价
            for (ImportColumn item : imp.getTemplate().getColumns()) {
                if ("TaxUP_".equals(item.getCode())) {
                    imp.getTemplate().getColumns().remove(item);
                    break;
                }
            }

            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {

                // Returning null after exportTemplate leaves the response to the template
                // download.
                imp.exportTemplate();

                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                // 将excel表传过来的数据根据数据库中的顺序存放在表里
                DataSet dataSrc = imp.dataSet();
                // An empty source set means no file was chosen, and the form is shown again with a
                // message.
                if (dataSrc.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                    return jspPage;
                }
                String tbNo = jspPage.getValue(buff, "tbNo");
                // Each row of the source set is turned into a data set by readFileData and passed
                // to excelModify. Each call downloads and saves the document separately, so a
                // failure on a later row leaves earlier saves in place.
                while (dataSrc.fetch()) {
                    DataSet dataSet = imp.readFileData(dataSrc.current());
                    excelModify(dataSet, tbNo);
                }
                // The success message goes to the modify buffer before the redirect to the editor.
                buff.setValue("msg", Lang.as("批次导入商品修改成功！"));
                return new RedirectPage(this, "FrmTranCB.modify");
            }
            return jspPage;
        } catch (ColumnValidateException err) {
            // The column index is shown one-based. For example, an error at column index 2 is
            // reported as column 3.
            new UIText(form).setText(
                    String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), (err.getCol() + 1), err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    // excel导入数据用于修改
    private void excelModify(DataSet dataSet, String tbNo) throws PartNotFindException, DataValidateException, WorkingException {
        // Merges imported rows into a fresh download of document tbNo and saves it with modify.
        // Any failure is thrown, which ends the import before later files are read.
        if (dataSet.eof())
            throw new DataValidateException(Lang.as("导入数据为空！"));

        var svrDownload = PdmServices.TAppPartSupply.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svrDownload.isFail())
            throw new WorkingException(svrDownload.message());

        DataRow headDown = svrDownload.dataOut().head();
        DataSet dataOutDown = svrDownload.dataOut();
        DataSet dataIn = new DataSet();
        // dataIn starts as a copy of the downloaded rows, and copyValues then copies the head, so
        // rows not in the file are kept.
        dataIn.appendDataSet(dataOutDown);
        var headIn = dataIn.head();
        headIn.copyValues(headDown);
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);//多单位报价
        // The tax rate counts only for taxed documents: TaxType_ 0 makes it 0, so TaxUP_ then
        // equals OriUP_.
        double taxRate = headIn.getInt("TaxType_") == 0 ? 0 : headIn.getDouble("TaxRate_");
        double currencyRate = headIn.getDouble("CurrencyRate_");
        boolean isSupGrade = SupplyQuotationGrade.isOn(this);
         //无错误验证情况下，覆盖单身内容：料号、备注、原币、母币、税套、最小\最大批量
        dataSet.first();
        while (dataSet.fetch()) {
            if ("".equals(dataSet.getString("PartCode_")))
                throw new DataValidateException(Lang.as("商品编号不允许为空！"));
            //调用物料
            var svr = TradeServices.TAppTranDA.SelectProduct.callLocal(this,DataRow.of("SupCode_", headDown.getString("SupCode_"), "PartCode_", dataSet.getString("PartCode_")));
                if (svr.isFail())
                    throw new WorkingException(svr.message());
            DataSet data = svr.dataOut();//料件信息
            if (data.eof())
                throw new PartNotFindException(dataSet.getString("PartCode_"));

            // Without SupplyQuotationGrade, an existing line for the part is edited in place.
            // Otherwise, and for new parts, a line is appended with It_ set to its record number
            // and item data from the lookup.
            if (!isSupGrade && dataIn.locate("PartCode_", dataSet.getString("PartCode_"))) {
                dataIn.edit();
            } else {//不存在的料件
                dataIn.append();
                dataIn.setValue("It_", dataIn.recNo());
                dataIn.setValue("PartCode_", dataSet.getString("PartCode_"));
                dataIn.setValue("Desc_", data.getString("Desc_"));//品名
                dataIn.setValue("Spec_", data.getString("Spec_"));//规格
                 //料件单位
                dataIn.setValue("Unit_", data.getString("Unit_"));
            }
            //备注、确认否
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            // Every imported line is reset to not final and takes the remark from the file, even
            // when that remark is empty.
            dataIn.setValue("Final_", false);
            //报价
            double exUP = dataSet.getDouble("ExUP_");
            double taxUP = dataSet.getDouble("TaxUP_");
            // When only ExUP_ is given, base and tax prices follow from it: 2 at rate 7 with 0.13
            // gives OriUP_ 14 and TaxUP_ 15.82. When only TaxUP_ is given, 15.82 works back to
            // OriUP_ 14 and ExUP_ 2. When both or neither are given, the values are stored as
            // read, with OriUP_ computed unformatted.
            if (exUP != 0.0 && taxUP == 0.0) {//原币不为0，反算税套
                dataIn.setValue("ExUP_", exUP);
                dataIn.setValue("OriUP_", Utils.formatFloat("0.####", exUP * currencyRate));
                dataIn.setValue("TaxUP_", Utils.formatFloat("0.####", exUP * currencyRate * (1 + taxRate)));//含税
            } else if (taxUP != 0.0 && exUP == 0.0) {//反算原币、母币
                dataIn.setValue("ExUP_", Utils.formatFloat("0.####", taxUP / currencyRate /(1+taxRate)));//原币
                dataIn.setValue("OriUP_", Utils.formatFloat("0.####", taxUP / (1 + taxRate)));
                dataIn.setValue("TaxUP_", taxUP);
            } else {
                dataIn.setValue("ExUP_", exUP);//原币报价
                dataIn.setValue("OriUP_", exUP * currencyRate);//母币报价
                dataIn.setValue("TaxUP_", taxUP);//税套单价
            }
            //多字段报价
            if (multiQuote){
                // A zero Rate1_ is replaced by 1, so the divisions by BoxNum_ below always use a
                // nonzero divisor.
                dataIn.setValue("BoxNum_",data.getDouble("Rate1_") == 0.0 ? 1:data.getDouble("Rate1_"));//默认：1
                dataIn.setValue("BoxUnit_", data.getString("Unit1_"));
                //计算包装报价：excel未维护包装原币，则包装报价等于报价*箱规
                double boxExUP = dataSet.getDouble("BoxExUP_");
                // A box quote overrides the unit prices set above. BoxExUP_ 24 with BoxNum_ 12 at
                // rate 7 and 0.13 gives ExUP_ 2, OriUP_ and BoxOriUP_ 14, and TaxUP_ 15.82, all
                // unformatted.
                if (boxExUP != 0.0){
                    dataIn.setValue("BoxExUP_", boxExUP);//包装原币
                    dataIn.setValue("OriUP_", boxExUP / dataIn.getDouble("BoxNum_") * currencyRate);
                    dataIn.setValue("BoxOriUP_", boxExUP / dataIn.getDouble("BoxNum_") * currencyRate);
                    dataIn.setValue("ExUP_", boxExUP / dataIn.getDouble("BoxNum_"));
                    dataIn.setValue("TaxUP_", dataIn.getDouble("ExUP_") * currencyRate * (1 + taxRate));
                }else {
                    // Without a box quote, BoxExUP_ is derived from OriUP_. For example, 14 at
                    // rate 7 with 12 per box gives 24, and BoxOriUP_ copies OriUP_.
                    dataIn.setValue("BoxExUP_",Utils.formatFloat("0.####", dataIn.getDouble("OriUP_") /currencyRate * dataIn.getDouble("BoxNum_")));
                    dataIn.setValue("BoxOriUP_",dataIn.getDouble("OriUP_"));
                }
            }
            // Batch limits are overwritten only when the file row has a value for them, so an
            // existing line keeps its limits otherwise.
            if (dataSet.current().hasValue("MinNum_"))
                dataIn.setValue("MinNum_",dataSet.getDouble("MinNum_"));
            if (dataSet.current().hasValue("MaxNum_"))
                dataIn.setValue("MaxNum_",dataSet.getDouble("MaxNum_"));
        }
        // 开始保存单据
        var svrModify = PdmServices.TAppPartSupply.modify.callLocal(this, dataIn);
        if (svrModify.isFail())
        {throw new WorkingException(svrModify.message());}
    }

    // 导出离线单据
    public void exportPdf_STD_CB24_A4_01() throws IOException, DocumentException, DataValidateException, TBNoNotFindException {

        // Writes the PDF for the tbNo request parameter using data from getReportData. When that
        // data reports failure, a PDF containing the failure message is produced instead.
        String tbNo = this.getRequest().getParameter("tbNo");
        DataSet dataOut = SpringBean.get(TAppPartSupply.class).getReportData(this, DataRow.of("TBNo_", tbNo));
        if (!dataOut.isFail()) {
            TranSTD_CB24_A4_01_Report export = new TranSTD_CB24_A4_01_Report(this.getResponse());
            export.export(dataOut);
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(dataOut.message());
        }
    }

    public IPage sendPrint() {
        // Checks whether printing is allowed, then fills the "FrmSendPrint" buffer with the print
        // command and its parameters and redirects to that page. Refusals go back to the editor
        // with a message in the modify buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("FrmTranCB.modify?tbNo=%s", tbNo);
            // The checks apply only when the status parameter equals the ordinal of the draft
            // status. Other statuses go straight to printing.
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                try (MemoryBuffer draftBuff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmTranCB.modify")) {
                    // With EnableReportSecurity on, drafts are never printed.
                    if (EnableReportSecurity.isOn(this)) {
                        draftBuff.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                    // Otherwise the document-type options decide. A failed lookup or an
                    // AllowDraftPrint_ of false refuses printing.
                    DataSet dataOut = SpringBean.get(TAppTBOptions.class)
                            .GetAllowDraftPrint(this, DataRow.of("TB_", TBType.CB.name()));
                    if (dataOut.isFail()) {
                        draftBuff.setValue("msg", dataOut.message());
                        return new RedirectPage(this, url);
                    }
                    if (!dataOut.head().getBoolean("AllowDraftPrint_")) {
                        draftBuff.setValue("msg", Lang.as("当前单别草稿单不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            // lastUrl points back to this document's editor.
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.CB.name());
            buff.setValue("tableName", "PartSupplyH");
            buff.setValue("lastUrl", url);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));

            // The print class name becomes a key whose value is the type. With the editor's link,
            // this gives "TRptTranCB" mapped to "TranCB". "service" and "exportKey" come from the
            // request's "service" and "key" parameters.
            params.put(this.getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("type", this.getRequest().getParameter("type"));
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    public String _call(String funcId) throws Exception {
        // Dispatches the function id through CustomForm's default handling.
        return super.callDefault(funcId);
    }
}
