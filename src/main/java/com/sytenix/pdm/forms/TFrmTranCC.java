/*
 * Serves the web pages for sales quotation documents: a filtered list, a header-and-lines editor,
 * single-line edits and deletes, customer selection for new documents, product picking, Excel
 * import, PDF output and print hand-off. Most actions call local TAppTranCC services to search,
 * download, append, modify and delete quotations. State passes between requests through per-user
 * MemoryBuffer entries keyed by page name. The 'TFrmTranCC.modify' entry supplies the current tbNo
 * to several actions and carries one-shot msg values back to the editor. A new document runs
 * appendStep1, then the customer picker, then append, which redirects to modify. Lines arrive from
 * the shopping cart through appendBody or from Excel through excelModify, and plugins can add grid
 * and header columns through the two nested interfaces.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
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
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.excel.input.ImportNumberColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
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
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import com.sytenix.pdm.reports.TranSTD_CC24_A4_01_Report;
import com.sytenix.pdm.services.TAppTranCC;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.TAppTBOptions;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.CusQuotationGrade;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePriceCC;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.forms.ui.CusField;
import site.diteng.common.make.form.Plugins;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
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
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pur.services.CredentialTicket;
import site.diteng.common.pur.services.TicketFactory;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

/**
 * Spring prototype scope makes each lookup of this bean return a new instance, so the injected
 * fields and per-action state are not shared between instances. The class also implements
 * ShoppingForm, so the cart can hand picked products to appendBody.
 */
@Webform(module = "TOrd", name = "销售报价单", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmTranCC extends CustomForm implements ShoppingForm {

    /**
     * User directory that execute and searchTranB use to show the current user's name in the
     * read-only maker field.
     */
    @Autowired
    private UserList userList;
    /**
     * Currency helper that append consults for the default currency when the user cannot open the
     * currency-rate menu.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the quotation list page in a fixed order: price-right check, add button, search form,
     * search service call, result grid with plugin columns, help and export links, and finally any
     * pending message.
     */
    @Override
    public IPage execute() throws UserNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();

        ReportOptions report = new ReportOptions(this);
        // Each flag is true unless that report option is upHide, so any price mode other than
        // hidden counts as permission to see the price.
        boolean showWholesaleUP = report.getShowWholesaleUP() != UserPriceControlEnum.upHide;
        boolean showOutUP = report.getShowOutUP() != UserPriceControlEnum.upHide;
        boolean showBottomUP = report.getShowBottomUP() != UserPriceControlEnum.upHide;
        // 指定帐套不校验成本价权限
        if ("181029".equals(this.getCorpNo()) || "222012".equals(this.getCorpNo())) {
            // For the two corp numbers listed above, only the wholesale and outgoing prices are
            // required; every other corp also needs the bottom price. Example: with the bottom
            // price hidden and the other two shown, a listed corp passes, while any other corp is
            // stopped in the else branch. A refusal returns the page with only the message, before
            // any button, form or grid is built.
            if (!showWholesaleUP || !showOutUP) {
                jspPage.setMessage(Lang.as("您没有查看价格的权限，不允许操作销售报价单！"));
                return jspPage;
            }
        } else {
            if (!showBottomUP || !showWholesaleUP || !showOutUP) {
                jspPage.setMessage(Lang.as("您没有查看价格的权限，不允许操作销售报价单！"));
                return jspPage;
            }
        }

        PassportRecord ps = new PassportRecord(this, "base.product.manage");
        // The add button appears only for users with append right on base.product.manage. It
        // starts the chain appendStep1, then the customer picker, then append.
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加单据"), "TFrmTranCC.appendStep1");
        }

        // The per-user buffer named 'TFrmTranCC' is bound to the search form through buffer(buff)
        // and also holds the msg read at the end of this block. The try-with-resources closes it
        // once the page is assembled.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranCC")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranCC").buffer(buff).dataRow(new DataRow()).strict(false);

            // 判断手机、电脑端隐藏查询条件
            int display = ViewDisplay.默认隐藏.ordinal();
            // Phones get the mobile template and keep the customer block hidden by default. Other
            // clients switch to the PC template with the choose-to-show display mode.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            // 查询条件
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 摘要查询条件
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("报价单号"), "TBNo_"),
                    "MaxRecord_"));

            // 单据号
            search.dataRow().setValue("TBNo_", "CC*");
            // 最多显示记录
            search.dataRow().setValue("MaxRecord_", 500);
            // 客户简称
            search.addBlock(formStyle.getCodeName(Lang.as("客户简称"), "CusCode_", DialogConfig.showCusDialog()).placeholder(Lang.as("点击选择获取客户"))).display(display);
            // 单据日期
            search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // Both ends of the date range default to today. These defaults, like TBNo_ 'CC*' and
            // MaxRecord_ 500 above, are set before loadConfig and readAll run.
            search.dataRow().setValue("TBDate_From", new FastDate()).setValue("TBDate_To", new FastDate());
            boolean showAllCus = ShowAllCus.isOn(this);

            // The lookup runs before the branch, so an unknown user code aborts the page with
            // UserNotFindException whichever branch follows.
            UserInfoEntity userinfo = userList.get(this.getUserCode()).orElseThrow(() -> new UserNotFindException(this.getUserCode()));
            // 建档人员
            if (showAllCus) {
                search.addBlock(formStyle.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()).placeholder(Lang.as("请点击获取制单人员")));
            } else {
                // 制单人员
                search.addBlock(formStyle.getHiddenField("AppUser_", "AppUser_"));
                search.addBlock(formStyle.getString(Lang.as("制单人员"), "AppUser__name").readonly(true));
                // Without ShowAllCus, the maker filter is pinned to the current user: the hidden
                // AppUser_ gets the user's code in the buffer, and the user's name is shown
                // read-only.
                search.buffer().setValue("AppUser_", this.getUserCode());
                search.dataRow().setValue("AppUser__name", userinfo.getName_());
                search.buffer().setValue("AppUser__name", userinfo.getName_());
            }

            // 单据状态
            search.addBlock(StatusField.get("Status_"));
            // 设置最新内容
            search.dataRow().setValue("Status_", "-2");
            // 是否合同
            Map<String, String> contract = new LinkedHashMap<>();
            // The empty key is the 'all' choice, while '0' and '1' map to no and yes, in that
            // display order.
            contract.put("", Lang.as("全部"));
            contract.put("0", Lang.as("否"));
            contract.put("1", Lang.as("是"));
            search.addBlock(formStyle.getString(Lang.as("是否合同"), "IsContract_").toMap(contract));
            // 加载其他配置
            search.loadConfig(this);
            // 获取前端UI用户最新输入数据
            search.readAll(this.getRequest(), "submit");

            // The search row, after defaults, stored config and request input, goes to the local
            // search service. On failure only its message is shown and no grid is built.
            ServiceSign svr = PdmServices.TAppTranCC.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 插件列表
            List<Plugin_TFrmTranCC_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmTranCC_execute.class);

            // dataOut becomes the grid's source, and the search service's id and export key are
            // reused below for the export links.
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(grid);
            // Each quotation number links to the modify action with its tbNo, which is the entry
            // point for editing an existing document.
            AbstractField col1 = new TBNoField(grid, Lang.as("报价单号"), "TBNo_", "Status_").setShortName("");
            col1.createUrl((record, urlRecord) -> {
                urlRecord.setSite("TFrmTranCC.modify");
                urlRecord.putParam("tbNo", record.getString("TBNo_"));
            });
            DateField col2 = new DateField(grid, Lang.as("单据日期"), "TBDate_");
            CusField col3 = new CusField(grid, Lang.as("客户简称"), "CusCode_", "CusName_");
            // Customer names link to CusInfo with the customer code and this form's simple name as
            // the url parameter.
            col3.createUrl((record, urlRecord) -> {
                urlRecord.setSite("CusInfo");
                urlRecord.putParam("code", record.getString("CusCode_"));
                urlRecord.putParam("url", this.getClass().getSimpleName());
            });
            StringField col4 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
            StringField col5 = new StringField(grid, Lang.as("备注"), "Remark_", 6);
            BooleanField col6 = new BooleanField(grid, Lang.as("是否合同"), "IsContract_", 3);
            // 插件回调
            pluginsList.forEach((plugin) -> plugin.execute_attachGrid(grid, false));
            // 手机画面布局
            if (getClient().isPhone()) {
                // On phones the columns are regrouped into stacked lines: sequence and number,
                // then date with customer, then manage number with the contract flag, then any
                // plugin columns, and remark last.
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col6).setTable(true);
                // 插件回调
                pluginsList.forEach((plugin) -> plugin.execute_attachGrid(grid, true));
                grid.addLine().addItem(col5).setTable(true);
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("用于向客户销售建立的报价管理"));
            section1.addLine(Lang.as("要查询详细的商品报价，请点击下方【销售报价查询】"));
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("销售报价查询"));
            url.setSite("TFrmTranCC.searchTranB");
            // Export links are added only for users with output right. Both carry the id and
            // export key of the search just run, under the names service and exportKey.
            if (ps.isOutput()) {
                UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
                UrlRecord url1 = section3.addUrl();
                url1.setName(Lang.as("导出所有销售报价单明细")).setSite("TFrmTranCC.exportDetail");
                url1.putParam("service", svr.id());
                url1.putParam("exportKey", svr.getExportKey());
                UrlRecord url2 = section3.addUrl();
                url2.setName(Lang.as("导出所有销售报价清单")).setSite("TFrmTranCC.exportList");
                url2.putParam("service", svr.id());
                url2.putParam("exportKey", svr.getExportKey());
            }

            // A message left in this buffer is shown once and then set to an empty string, so a
            // reload does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export of the quotation list under the form name and this action's path.
     * execute builds the link to it with service and exportKey parameters.
     */
    public IPage exportList() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmTranCC",
                "TFrmTranCC.exportList");
    }

    /**
     * Same queueing as exportList, but it sets TAppTranCC.download as the queue's download service
     * for the detail export.
     */
    public IPage exportDetail() throws WorkingException {
        return new ExportExcelQueue(this).setDownloadService(PdmServices.TAppTranCC.download).export("TFrmTranCC",
                "TFrmTranCC.exportDetail");
    }

    /**
     * Writes a PDF for one quotation to the response. The quotation is chosen by the tbNo request
     * parameter and loaded through TAppTranCC.getReportData. On success the A4 report renders the
     * data; otherwise ExportPdf writes the service's failure message into the PDF.
     */
    public void exportPdf_STD_CC24_A4_01()
            throws IOException, DocumentException, DataValidateException, TBNoNotFindException {
        // 创建PDF的输出对象
        String tbNo = this.getRequest().getParameter("tbNo");
        TAppTranCC app = SpringBean.get(TAppTranCC.class);
        DataSet dataOut = app.getReportData(this, DataRow.of("TBNo_", tbNo));
        if (!dataOut.isFail()) {
            var export = new TranSTD_CC24_A4_01_Report(this.getResponse());
            export.export(dataOut);
        } else {
            var export = new ExportPdf(this, this.getResponse());
            export.export(dataOut.message());
        }
    }

    /**
     * Prepares a print job and redirects to FrmSendPrint. Drafts are checked first. With
     * EnableReportSecurity on, they are refused outright. Otherwise TAppTBOptions decides, for
     * document type CC, whether drafts may be printed. A refusal writes msg into the modify buffer
     * and redirects back to the modify URL for the same tbNo.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint")) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("TFrmTranCC.modify?tbNo=%s", tbNo);
            // status arrives as text, so the enum ordinal is compared as a string. A missing
            // status never matches and skips the draft checks.
            if (String.valueOf(TBStatusEnum.未生效.ordinal()).equals(status)) {
                try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranCC.modify")) {
                    if (EnableReportSecurity.isOn(this)) {
                        buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    } else {
                        TAppTBOptions app = SpringBean.get(TAppTBOptions.class);
                        DataSet dataOut = app.GetAllowDraftPrint(this, DataRow.of("TB_", TBType.CC.name()));
                        if (dataOut.isFail()) {
                            buff1.setValue("msg", dataOut.message());
                            return new RedirectPage(this, url);
                        }
                        if (!dataOut.head().getBoolean("AllowDraftPrint_")) {
                            buff1.setValue("msg", Lang.as("当前单别草稿单不允许打印"));
                            return new RedirectPage(this, url);
                        }
                    }
                }
            }
            // All print settings for FrmSendPrint travel in its per-user buffer. lastUrl holds the
            // modify URL for this tbNo, and tableName is fixed to OrdSupplyH.
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.CC.name());
            buff.setValue("tableName", "OrdSupplyH");
            buff.setValue("lastUrl", url);

            // params is serialized into one JSON string. The printClassName parameter's value is
            // itself used as a key holding the type parameter; with the link built in
            // initPrintReport, this gives the pair TRptTranCC → TranCC.
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            params.put(this.getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("type", this.getRequest().getParameter("type"));
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Builds the quotation editor through an anonymous CustomModifyDocument. Its overrides supply
     * the scripts, header fields, line columns, footer button, totals, links, print entry, buffer
     * update and status-change service names. build.execute then runs with the download and modify
     * service ids set below.
     */
    public IPage modify() throws WorkingException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranCC", Lang.as("销售报价单"));
        header.setPageTitle(Lang.as("修改销售报价单"));

        // 粘贴内存中复制的单据
        if ("1".equals(this.getRequest().getParameter("ticket"))) {
            // With ticket=1, a quotation copied to memory is pasted into the tbNo before the
            // editor loads. Any exception is shown as the page message, and the page is still
            // built.
            try {
                TicketFactory.copyTicket(this, this.getCorpNo(), "TAppTranCC.copyTicket", TBType.CC.name(),
                        this.getRequest().getParameter("tbNo"));
            } catch (Exception e) {
                jspPage.setMessage(e.getMessage());
            }
        }
        // Read once and captured by the anonymous class. It controls both the package-unit columns
        // and the package price total.
        final boolean salesSlip = EnableMultiUnitQuotePriceCC.isOn(this);

        CustomModifyDocument build = new CustomModifyDocument(this, jspPage) {
            @Override
            public void initScript(UIFormHorizontal search) {
                jspPage.addScriptFile("js/make/cc/TFrmTranCC_modify-2.js");
                // The status read here is passed to page_main. The value from
                // TranAutoSave.getSecond is passed to initTran.
                final int status = search.current().getInt("Status_");
                jspPage.addScriptCode(html -> {
                    html.println("page_main(%s);", status);
                    html.println("clearNearHidden();");
                    html.println("trPosition();");
                    // 支持自动保存请求
                    html.println("initTran('%s');", TranAutoSave.getSecond(this));
                });
            }

            @Override
            public void initHeadFields(UIFormHorizontal search) {
                new CodeNameField(search, Lang.as("客户简称"), "CusCode_").setNameField("CusName_").setReadonly(true);
                new StringField(search, Lang.as("报价单号"), "TBNo_").setReadonly(true);
                new DateField(search, Lang.as("单据日期"), "TBDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
                new StringField(search, Lang.as("管理编号"), "ManageNo_");
                new StringField(search, Lang.as("备注"), "Remark_");
                new DateField(search, Lang.as("失效日期"), "EndDate_").setDialog(DialogConfig.showDateDialog())
                        .setPlaceholder("yyyy-MM-dd").setPattern("\\d{4}-\\d{2}-\\d{2}");

                // 有外币维护的权限时显示币别+汇率字段
                if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                    new StringField(search, Lang.as("币别"), "CurrencyCode_").setReadonly(true);
                    new DoubleField(search, Lang.as("汇率"), "CurrencyRate_").setReadonly(true);
                }

                new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName_").setReadonly(true);
                new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName_").setReadonly(true);
                new BooleanField(search, Lang.as("是否合同"), "IsContract_");

                // Plugin header fields are placed after the contract checkbox and before
                // ContractAmount_, whose oninput handler calls onThEdit.
                List<Plugin_TFrmTranCC_modify> pluginsList = PluginFactory.getPlugins(this,
                        Plugin_TFrmTranCC_modify.class);
                pluginsList.forEach((plugins) -> plugins.modify_addColumn(search));
                new DoubleField(search, Lang.as("合同金额"), "ContractAmount_").setOninput("onThEdit(this)");
            }

            @Override
            public OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete) {
                StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
                it.setAlign("center");
                it.setShortName("");
                AbstractField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("");
                StringField col2 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
                DoubleField col3 = new DoubleField(grid, Lang.as("原币报价"), "ExUP_", 4);
                // Quoted price, package price and remark are editable only while status is 0; any
                // other status makes them read-only.
                col3.setReadonly(status != 0);
                col3.getEditor().setOnUpdate("onGridEdit(this)");
                DoubleField col5 = new DoubleField(grid, Lang.as("最小批量"), "MinNum_", 0);
                DoubleField col6 = new DoubleField(grid, Lang.as("最大批量"), "MaxNum_", 0);
                // With customer quotation grades on, min and max batch get width 4 and become
                // editable on drafts only. Otherwise they keep width 0, and the phone layout
                // leaves them out.
                if (CusQuotationGrade.isOn(this)) {
                    col6.setReadonly(status != 0).setWidth(4);
                    col5.setReadonly(status != 0).setWidth(4);
                }
                StringField col9 = null;
                DoubleField col10 = null;
                DoubleField col11 = null;
                if (salesSlip) {
                    col9 = new StringField(grid, Lang.as("包装单位"), "BoxUnit_", 3);
                    col11 = new DoubleField(grid, Lang.as("包装量"), "BoxNum_", 4);
                    col10 = new DoubleField(grid, Lang.as("包装报价"), "BoxExUP_", 4);
                    col10.getEditor().setOnUpdate("onGridEdit(this)");
                    col10.setReadonly(status != 0);
                }
                DoubleField col8 = null;
                // The ordered quantity column exists only on contract quotations. col8 stays null
                // otherwise, and the phone layout skips it.
                if (this.dataOut().head().getBoolean("IsContract_")) {
                    col8 = new DoubleField(grid, Lang.as("订单数量"), "FinishNum_");
                }
                StringField col4 = new StringField(grid, Lang.as("备注"), "Remark_", 6);
                col4.setReadonly(status != 0);
                OperaField opera = new OperaField(grid);
                opera.setName(Lang.as("查看"));
                // The delete column is added to the grid only for drafts, which matches the phone
                // line that places fdDelete only when status is 0.
                if (status == 0) {
                    grid.addComponent(fdDelete);
                }
                // 手机版界面
                if (TFrmTranCC.this.getClient().isPhone()) {
                    if (status == 0) {
                        grid.addLine().addItem(it, col1, opera, fdDelete);
                    } else {
                        grid.addLine().addItem(it, col1, opera);
                    }
                    grid.addLine().addItem(col2, col3).setTable(true);
                    if (CusQuotationGrade.isOn(this)) {
                        grid.addLine().addItem(col5, col6).setTable(true);
                    }
                    if (col8 != null) {
                        grid.addLine().addItem(col8).setTable(true);
                    }
                    if (salesSlip) {
                        grid.addLine().addItem(col9, col11).setTable(true);
                        grid.addLine().addItem(col10).setTable(true);
                    }
                    grid.addLine().addItem(col4);

                }
                return opera;
            }

            @Override
            public void initBottom(UIFooter footer, Integer status, DataSet dataSet) {
                // 指定客户开启合同管理时，单据下不允许新增品项
                if (status == 0) {
                    if (!CustomerList.isCustomerZheTai(this.getCorpNo())
                            || !this.dataOut().head().getBoolean("IsContract_")) {
                        footer.addButton(Lang.as("增加"), "TFrmTranCC.selectProduct?tbNo=" + this.dataOut().head().getString("TBNo_"));
                    }
                }
            }

            @Override
            public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("维护销售报价单的内容"));
            }

            @Override
            public void initDataTotal(UISheetLine section, DataSet dataOut) {
                // Sums the raw ExUP_ and BoxExUP_ of every line; first() rewinds so that the fetch
                // loop visits all rows. Example: lines quoted at 2.5 and 4 give a unit total of
                // 6.5. Both sums are always computed, but the package total is shown only when
                // multi-unit pricing is on.
                double totalOriUP = 0;
                double totalBoxOriUP = 0;
                dataOut.first();
                while (dataOut.fetch()) {
                    totalOriUP += dataOut.getDouble("ExUP_");
                    totalBoxOriUP += dataOut.getDouble("BoxExUP_");
                }
                new StrongItem(section).setName(Lang.as("单价合计")).setValue(totalOriUP).setId("totalOriUP");
                if (salesSlip) {
                    new StrongItem(section).setName(Lang.as("包装单价合计")).setValue(totalBoxOriUP).setId("totalBoxOriUP");
                }
            }

            @Override
            public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
                int status = dataOut.head().getInt("Status_");
                UISheetUrl section = new UISheetUrl(toolbar);
                // Batch import follows the same draft-only rule and contract exception as the add
                // button in initBottom.
                if (status == 0) {
                    if (!CustomerList.isCustomerZheTai(this.getCorpNo()) || !this.dataOut().head().getBoolean("IsContract_")) {
                        UrlRecord url = section.addUrl();
                        url.setName(Lang.as("批次导入商品"));
                        url.setSite("TFrmTranCC.importExcel");
                    }
                }

                String tbNo = dataOut.head().getString("TBNo_");
                // 整张单据复制
                CredentialTicket currentTicket = TicketFactory
                        .create(dataOut.head().getString("TB_"));
                CredentialTicket memoryTicket = TicketFactory.load(this);
                currentTicket.setTBNo(tbNo);

                if (!currentTicket.equals(memoryTicket)) {
                    // 存入内存
                    UrlRecord url = section.addUrl();
                    url.setName(Lang.as("复制此单到内存"));
                    url.setSite(
                            String.format("javascript:saveTicket('%s','%s')", currentTicket.getTB(), tbNo));
                    // 粘贴到此单据中
                    if (status == 0 && memoryTicket != null) {
                        UrlRecord url2 = section.addUrl();
                        url2.setName(Lang.as("粘贴"));
                        url2.setSite(memoryTicket.getPasteUrl("TFrmTranCC.modify", tbNo));
                    }
                }

                // 批量打印调用
                if (status == 1) {
                    // Batch print entries are attached only when status is 1.
                    Plugins.attachPrint(this.getForm(), section, tbNo, null, String.valueOf(status), "modify");
                }
            }

            // The override has an empty body, so this editor adds no export entries here.
            @Override
            public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
            }

            @Override
            public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
                // The print link goes through sendPrint. Its class, printClassName and type values
                // are the ones sendPrint copies into the FrmSendPrint params.
                section.addUrl().setSite("TFrmTranCC.sendPrint")
                        .putParam("status", head.getString("Status_"))
                        .putParam("tbNo", tbNo)
                        .putParam("class", "TExportTranCC")
                        .putParam("printClassName", "TRptTranCC")
                        .putParam("type", "TranCC")
                        .setName(Lang.as("打印销售报价单"));
            }

            @Override
            public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
                DataRow head = dataOut.head();
                buff.setValue("cusCode", head.getString("CusCode_"));
                String tbNo = head.getString("TBNo_");
                int status = head.getInt("Status_");

                ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
                if (status == 0) {
                    shop.write(TBType.CC, tbNo, dataOut.size());
                } else {
                    shop.delete(TBType.CC, tbNo);
                }
            }

            @Override
            public String getUpdateStatusService(int updateStatus) {
                // Maps the target status to a service name: 0 gives updateStatus0, 1 gives
                // updateStatus1, and any other value, such as 3, gives updateStatus3.
                if (updateStatus == 0) {
                    return "TAppTranCC.updateStatus0";
                } else if (updateStatus == 1) {
                    return "TAppTranCC.updateStatus1";
                } else {
                    return "TAppTranCC.updateStatus3";
                }
            }
        };
        build.setFormId("TFrmTranCC");
        build.setFormName(Lang.as("销售报价单"));
        build.setServiceDownload("TAppTranCC.download");
        build.setServiceModify("TAppTranCC.modify");
        build.execute();
        // 业务逻辑执行完成后，返回jspPage对象
        return jspPage;
    }

    /**
     * Handles the editor's JSON save. It parses the posted data into a header and lines, reloads
     * the stored quotation, and overlays the posted header and the listed line fields. It then
     * recalculates local-currency prices and saves through TAppTranCC.modify. The result is
     * written as ResultMessage JSON, and null is returned because the response is already written.
     */
    public String saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        String val = this.getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // 开始更新保存数据
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranCC.modify")) {
            // The tbNo comes from this user's modify buffer, not from the post, so the save
            // targets the quotation recorded there. An empty value stops the save with a message.
            tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                this.getResponse().getWriter().print(rm);
                return null;
            }
        }
        // The stored quotation is reloaded so that fields the page does not post keep their saved
        // values. A download failure is reported and nothing is saved.
        LocalService svr1 = new LocalService(this, PdmServices.TAppTranCC.download.id());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr1.exec()) {
            rm.setMessage(svr1.message());
            this.getResponse().getWriter().print(rm);
            return null;
        }

        DataSet dataOut = svr1.dataOut();
        // The posted header overwrites the downloaded one. IsContract_ is then set again through
        // getBoolean, so the stored value is a boolean whatever form it was posted in.
        dataOut.head().copyValues(dataSet.head());
        dataOut.head().setValue("IsContract_", dataSet.head().getBoolean("IsContract_"));
        // The rate is read after the posted header is copied in, so a posted CurrencyRate_ takes
        // part in the conversion.
        double currencyRate = dataOut.head().getDouble("CurrencyRate_");

        // Only these line fields are taken from the post; other line columns, such as PartCode_
        // and Unit_, keep their stored values.
        FieldDefs defs = new FieldDefs();
        for (String code : Arrays.asList("It_", "ExUP_", "MinNum_", "MaxNum_", "Remark_", "DeliveryTime_",
                "BoxExUP_")) {
            defs.add(code);
        }
        // 开始匹配数据
        dataSet.first();
        while (dataSet.fetch()) {
            // Lines are matched by It_. Any posted It_ not found in the stored quotation aborts
            // the save with a message before anything is written.
            if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                this.getResponse().getWriter().print(rm);
                return null;
            }
            dataOut.copyRecord(dataSet.current(), defs);
            // The local price is ExUP_ times the header rate, kept to at most four decimals.
            // Example: ExUP_ 1.5 at rate 6.8 gives OriUP_ 10.2. The package price is converted the
            // same way.
            dataOut.setValue("OriUP_", Utils.formatFloat("0.####", dataOut.getDouble("ExUP_") * currencyRate));
            dataOut.setValue("BoxOriUP_", Utils.formatFloat("0.####", dataOut.getDouble("BoxExUP_") * currencyRate));
        }
        // 按汇率将原币报价换算为本币单价
        if (dataSet.eof()) {
            while (dataOut.fetch()) {
                dataOut.setValue("OriUP_", Utils.formatFloat("0.####", dataOut.getDouble("ExUP_") * currencyRate));
                dataOut.setValue("BoxOriUP_", Utils.formatFloat("0.####", dataOut.getDouble("BoxExUP_") * currencyRate));
            }
        }

        ServiceSign svr = PdmServices.TAppTranCC.modify.callLocal(this, dataOut);
        if (svr.isOk()) {
            // On success, a contract quotation of a corp matched by CustomerList.isCustomerZheTai
            // also gets 'reload' as the result data.
            if (CustomerList.isCustomerZheTai(this.getCorpNo()) && dataOut.head().getBoolean("IsContract_")) {
                rm.setData("reload");
            }
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        } else {
            rm.setMessage(svr.message());
        }
        this.getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Deletes one line and answers with JSON. The tbNo comes from the modify buffer and the line
     * number from the it parameter. stopRun throws DataValidateException when the buffer holds no
     * tbNo, before the delete service is called. The outcome is written as ResultMessage and null
     * is returned.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JspPageDialog jspPage = new JspPageDialog(this);
        ResultMessage rm = new ResultMessage();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranCC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = this.getRequest().getParameter("it");

            DataValidateException.stopRun(Lang.as("缓存出错，找不到销售报价单号！"), "".equals(tbNo));

            ServiceSign svr = PdmServices.TAppTranCC.delete.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                rm.setMessage(svr.message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
        }

        this.getResponse().getWriter().print(rm);
        return null;
    }

    /**
     * Builds a single-line edit form through BuildModifyRecord, loading with TAppTranCC.download
     * and saving with TAppTranCC.modify. The overrides add the script, the fields, the help text
     * and a price conversion that runs before posting.
     */
    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranCC", Lang.as("销售报价单"));
        header.addLeftMenu("TFrmTranCC.modify", Lang.as("修改销售报价单"));
        header.setPageTitle(Lang.as("修改销售报价单单身"));

        BuildModifyRecord app = new BuildModifyRecord() {

            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                DataRow ds = search.current();
                // 加入菜单的js文件
                jspPage.addScriptFile("js/make/cc/TFrmTranCC_modify-2.js");
                jspPage.addScriptCode(html -> html.print("page_main(%s);", ds.getInt("Status_")));
            }

            @Override
            public void initFields(UIFormVertical search, DataRow record) {
                // 品名规格
                new StringField(search, Lang.as("品名规格"), "descSpec").createText(
                        (rs, html) -> {
                            // Description and spec are joined with a full-width comma, and an
                            // empty spec shows the description alone. Example: 'Bolt' and 'M6'
                            // give 'Bolt，M6'.
                            String descSpec = rs.getString("Desc_");
                            String spec = rs.getString("Spec_");
                            if (!"".equals(spec)) {
                                descSpec += "，" + spec;
                            }
                            html.println(descSpec);
                        }).setReadonly(true);
                new StringField(search, Lang.as("单位"), "Unit_").setReadonly(true);
                new DoubleField(search, Lang.as("原币报价"), "ExUP_").setOnclick("this.select()");
                new StringField(search, Lang.as("备注"), "Remark_");
            }

            @Override
            public void beforePost(DataSet dataIn) {
                // Before posting, each line's OriUP_ and BoxOriUP_ are recalculated as ExUP_ and
                // BoxExUP_ times the header rate, with at most four decimals, the same formula as
                // saveData.
                double currencyRate = dataIn.head().getDouble("CurrencyRate_");
                dataIn.first();
                while (dataIn.fetch()) {
                    dataIn.setValue("OriUP_", Utils.formatFloat("0.####", dataIn.getDouble("ExUP_") * currencyRate));
                    dataIn.setValue("BoxOriUP_",
                            Utils.formatFloat("0.####", dataIn.getDouble("BoxExUP_") * currencyRate));
                }
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("维护销售报价单单身"));
            }

        };
        return app.build(jspPage, this, "TFrmTranCC", "TAppTranCC.download", "TAppTranCC.modify");

    }

    /**
     * Page-style counterpart of deleteBody. The service outcome goes into the modify buffer's msg,
     * and the browser is redirected to TFrmTranCC.modify instead of receiving JSON.
     */
    public IPage contentDeleteBody() {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranCC.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String it = this.getRequest().getParameter("it");

            ServiceSign svr = PdmServices.TAppTranCC.delete.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }

        return new RedirectPage(this, "TFrmTranCC.modify");
    }

    /**
     * First step of creating a quotation. It clears the append buffer so that no customer from an
     * earlier run is reused. It then sets up the SelectCusInfo picker with its title, back page
     * and TFrmTranCC.append as target, and redirects there.
     */
    public Object appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranCC.append")) {
            buff.clear();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectCusInfo")) {
            buff.setValue("salesMode", "0");
            buff.setValue("selectTitle", Lang.as("选择客户"));
            buff.setValue("proirPage", "TFrmTranCC");
            buff.setValue("selectTarget", "TFrmTranCC.append");
        }
        return new RedirectPage(this, "SelectCusInfo");
    }

    public IPage append() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranCC.append")) {
            // The picked customer code is read from the append buffer under the key code; an empty
            // code stops with DataValidateException.
            String cusCode = jspPage.getValue(buff, "code");
            DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), "".equals(cusCode));

            CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
            
            DataRow headIn = new DataRow();
            headIn.setValue("CusCode_", cusCode);
            // 如果有外币维护的权限时带出外币+汇率字段
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                headIn.setValue("CurrencyCode_", entity.getCurrency_());
            } else {
                // 否则指定拉取默认币别+默认汇率
                headIn.setValue("CurrencyCode_", currencyRate.getDefaultCurrency(this));
            }
            // The rate is the currency's NewRate_ from CurrencyHeadEntity, or 1.0 when no header
            // exists for that code, so an unknown currency quotes at par.
            headIn.setValue("CurrencyRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class,
                            headIn.getString("CurrencyCode_")).map(CurrencyHeadEntity::getNewRate_)
                    .orElse(1.0));

            // The append service creates the quotation and returns its new TBNo_. A failure is
            // raised as WorkingException; otherwise the browser goes to the editor for that
            // number.
            ServiceSign svr = PdmServices.TAppTranCC.append.callLocal(this, headIn);
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            String tbNo = svr.dataOut().head().getString("TBNo_");
            return new RedirectPage(this, String.format("TFrmTranCC.modify?tbNo=%s", tbNo));
        }
    }

    /**
     * Opens the product picker registered for this action, filtered by the customer code that
     * updateBuffer stored. The owner page's buffer is read directly through its Redis key.
     */
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmTranCC.selectProduct");
        RedisRecord buff = new RedisRecord(MemoryBuffer.buildKey(BufferType.getUserForm, this.getUserCode(),
                gather.getOwnerPage()));
        return gather.exec("CusCode_", buff.getString("cusCode"));
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) {
        // An empty list returns at once, without reading the buffer or calling any service.
        if (items.isEmpty()) {
            return;
        }
        String tbNo;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranCC.modify")) {
            tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                sh.addMessage(Lang.as("缓存出错，找不到销售报价单号！"));
                return;
            }
        }
        ServiceSign svr = PdmServices.TAppTranCC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            sh.addMessage(svr.message());
            return;
        }
        // The customer and the rate come from the stored header and apply to every picked item.
        DataSet dataOut = svr.dataOut();
        String cusCode = dataOut.head().getString("CusCode_");
        double currencyRate = dataOut.head().getDouble("CurrencyRate_");

        for (ShopRecord item : items) {
            String partCode = item.getPartCode();
            ServiceSign svr2 = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                    DataRow.of("Code_", partCode, "CusCode_", cusCode));
            if (svr2.isFail()) {
                sh.addMessage(svr2.message());
                return;
            }
            DataSet dataSet = svr2.dataOut();

            // 未开启客户报价等级或为合同单时，同一料号不能重复添加
            if (!CusQuotationGrade.isOn(this)) {
                // Without quotation grades, any existing line with the same part code counts as a
                // duplicate. With grades on, a duplicate is refused only on a contract quotation.
                if (dataOut.locate("PartCode_", partCode)) {
                    String msg = Lang.as("商品【%s,%s】的已存在销售报价单中");
                    sh.addMessage(String.format(msg, dataOut.getString("Desc_"), dataOut.getString("Spec_")));
                    return;
                }
            } else {
                boolean isContract = dataOut.head().getBoolean("IsContract_");
                if (isContract) {
                    if (dataOut.locate("PartCode_", partCode)) {
                        String msg = Lang.as("开启合同管理，单身不允许同一料号添加多笔，商品【%s,%s】的已存在销售报价单中");
                        sh.addMessage(String.format(msg, dataOut.getString("Desc_"), dataOut.getString("Spec_")));
                        return;
                    }
                }
            }
            dataOut.append();
            dataOut.copyRecord(dataSet.current(), "Desc_", "Spec_", "Unit_");
            // It_ is the appended row's position; for example, a quotation with three lines gives
            // the new line It_ 4.
            dataOut.setValue("It_", dataOut.recNo());
            dataOut.setValue("BoxNum_", dataSet.getDouble("Rate1_"));
            dataOut.setValue("PartCode_", partCode);
            dataOut.setValue("OriUP_", dataSet.getDouble("OriUP_"));
            // The product's local price is converted back into the quote currency. Example: OriUP_
            // 70 at rate 7 gives ExUP_ 10, and with Rate1_ 12 the package price BoxExUP_ is 120.
            // BoxOriUP_ takes the unit OriUP_ unchanged.
            dataOut.setValue("ExUP_", dataSet.getDouble("OriUP_") / currencyRate);
            dataOut.setValue("BoxUnit_", dataSet.getString("Unit1_"));
            dataOut.setValue("BoxOriUP_", dataSet.getDouble("OriUP_"));
            dataOut.setValue("BoxExUP_",
                    Utils.formatFloat("0.####", dataSet.getDouble("OriUP_") / currencyRate * dataSet.getDouble("Rate1_")));
        }

        ServiceSign svr3 = PdmServices.TAppTranCC.modify.callLocal(this, dataOut);
        if (svr3.isFail()) {
            sh.addMessage(svr3.message());
            return;
        }
        sh.addMessage(String.format(Lang.as("已添加商品至单据 %s"), tbNo));
        sh.setResult(true);
        // After the save, both the cart result and the shopping record are set to the new line
        // total.
        sh.setNum(dataOut.size());

        ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
        shop.write(TBType.CC, tbNo, dataOut.size());
    }

    /**
     * Line-level quotation search. It follows the same search-form pattern as execute but uses its
     * own 'TFrmTranCC.search' buffer. The filters are free text, a month date range, customer,
     * maker, number and status. The result is a grid of matching lines with a remark sub-line.
     */
    public IPage searchTranB() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranCC", Lang.as("销售报价单"));
        header.setPageTitle(Lang.as("销售报价查询"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranCC.search")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmTranCC.searchTranB").buffer(buff).dataRow(new DataRow()).strict(false);

            // 判断手机、电脑端隐藏查询条件
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_searchTranB_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_searchTranB_search_pc");
            }

            // 查询条件
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // 摘要查询条件
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            // 最多显示记录
            search.dataRow().setValue("MaxRecord_", 500);
            // 日期范围
            search.addBlock(formStyle.getDateRange(Lang.as("日期范围"), "TBDate_From", "TBDate_To").placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            // The default range covers the whole current month, from its first day to its last,
            // unlike the single-day default in execute.
            search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate()).setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            // 客户简称
            search.addBlock(formStyle.getCodeName(Lang.as("客户简称"), "CusCode_", DialogConfig.showCusDialog()).placeholder(Lang.as("点击选择获取客户")));

            boolean showAllCus = ShowAllCus.isOn(this);
            // 建档人员
            if (showAllCus) {
                search.addBlock(formStyle.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()).placeholder(Lang.as("请点击获取制单人员")));
            } else {
                // 制单人员
                search.addBlock(formStyle.getHiddenField("AppUser_", "AppUser_"));
                search.addBlock(formStyle.getString(Lang.as("制单人员"), "AppUser__name").readonly(true));
                search.buffer().setValue("AppUser_", this.getUserCode());
                // Here the name comes from userList.getName instead of the entity lookup, so this
                // page does not throw UserNotFindException.
                search.dataRow().setValue("AppUser__name", userList.getName(this.getUserCode()));
                search.buffer().setValue("AppUser__name", userList.getName(this.getUserCode()));
            }
            // 报价单号
            search.addBlock(formStyle.getString(Lang.as("报价单号"), "TBNo_")).display(display);
            // 设置最新内容，默认查询CC*
            search.dataRow().setValue("TBNo_", "CC*");
            // 单据状态
            search.addBlock(StatusField.get("Status_"));
            // 加载其他配置
            search.loadConfig(this);
            // 获取前端UI用户最新输入数据
            search.readAll(this.getRequest(), "submit");

            ServiceSign svr = PdmServices.TAppTranCC.searchTranB.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 数据读取
            DataSet dataOut = svr.dataOut();
            DataGrid gridJob = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField it = new ItField(gridJob);
            TBLinkField col1 = new TBLinkField(gridJob, Lang.as("报价单号"), "TBNo_", "It_");
            CusField col2 = new CusField(gridJob, Lang.as("客户简称"), "CusCode_", "CusName_");
            col2.createUrl((record, urlRecord) -> {
                urlRecord.setSite("CusInfo");
                urlRecord.putParam("code", record.getString("CusCode_"));
                urlRecord.putParam("url", this.getClass().getSimpleName() + ".searchTranB");
            });
            AbstractField col3 = new DescSpecField(gridJob, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");

            StringField col4 = new StringField(gridJob, Lang.as("单位"), "Unit_", 3);
            DoubleField col8 = new DoubleField(gridJob, Lang.as("原币报价"), "ExUP_", 4);
            DoubleField col5 = new DoubleField(gridJob, Lang.as("单价"), "OriUP_", 3);
            StringField col9 = new StringField(gridJob, Lang.as("币别"), "CurrencyCode_", 4);
            DoubleField col10 = new DoubleField(gridJob, Lang.as("汇率"), "CurrencyRate_");
            RadioField col6 = new RadioField(gridJob, Lang.as("确认否"), "Final_", 3);
            col6.add(Lang.as("未确认"), Lang.as("已确认")).setAlign("center");
            // 客户报价等级是否开启
            DoubleField col11 = new DoubleField(gridJob, Lang.as("最小批量"), "MinNum_", 0);
            DoubleField col12 = new DoubleField(gridJob, Lang.as("最大批量"), "MaxNum_", 0);
            if (CusQuotationGrade.isOn(this)) {
                col11.setWidth(4);
                col12.setWidth(4);
            }

            // getLine(1) holds a blank first cell and a remark cell spanning the remaining
            // master-line columns; for example, 12 master fields give a span of 11.
            AbstractGridLine line1 = gridJob.getLine(1);
            new StringField(line1, "", "blank");
            StringField col7 = new StringField(line1, Lang.as("备注"), "Remark_", 6);
            line1.getCell(1).setColSpan(gridJob.getMasterLine().getFields().size() - 1);
            // 手机版画面
            if (this.getClient().isPhone()) {
                gridJob.addLine().addItem(it, col3);
                gridJob.addLine().addItem(col2, col4).setTable(true);
                gridJob.addLine().addItem(col1, col6).setTable(true);
                gridJob.addLine().addItem(col8, col5).setTable(true);
                gridJob.addLine().addItem(col9, col10).setTable(true);
                gridJob.addLine().addItem(col7);
            } else {
                // On non-phone clients, the remark line is shown only for rows whose Remark_ is
                // not empty.
                gridJob.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
            }

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("查询销售报价明细"));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("销售报价单"));
            url.setSite("TFrmTranCC");
        }
        return jspPage;
    }


    /**
     * Shows an upload form for batch line import. The same action also serves the template
     * download or runs the import. Extra template columns are added for min and max batch when
     * grades are on, and for package price when multi-unit pricing is on. A successful import
     * stores a message in the modify buffer and redirects to the editor. Column errors and other
     * exceptions are printed inside the form.
     */
    public IPage importExcel() throws IllegalArgumentException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranCC", Lang.as("销售报价单"));
        header.addLeftMenu("TFrmTranCC.modify", Lang.as("修改销售报价单"));
        header.setPageTitle(Lang.as("从Excel文件导入"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        new UISheetHelp(toolbar).addLine(Lang.as("注：若excel文件数据较多，建议您分多次进行导入！"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("objType", this.getRequest().getParameter("objType"));
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");

        // The buttons are created without a grid and attached to the form. Their ids,
        // exportTemplate and importFile, match the head keys checked below to choose the branch.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" showMsg('系统正在导入您的商品资料...');");
            html.print("});");
        });
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmTranCC.import");
            imp.init(this);
            if (CusQuotationGrade.isOn(this)) {
                ImportNumberColumn col1 = new ImportNumberColumn();
                col1.setCode("MinNum_");
                col1.setName(Lang.as("最小批量"));
                ImportNumberColumn col2 = new ImportNumberColumn();
                col2.setCode("MaxNum_");
                col2.setName(Lang.as("最大批量"));
                imp.getTemplate().getColumns().add(col1);
                imp.getTemplate().getColumns().add(col2);
            }
            if (EnableMultiUnitQuotePriceCC.isOn(this)) {
                ImportNumberColumn col1 = new ImportNumberColumn();
                col1.setCode("BoxExUP_");
                col1.setName(Lang.as("包装报价"));
                imp.getTemplate().getColumns().add(col1);
            }
            // The template download writes the file to the response, so null is returned instead
            // of a page.
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();
                // An import request with no uploaded records asks the user to choose a file first.
                if (dset.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranCC.modify")) {
                        String tbNo = jspPage.getValue(buff, "tbNo");
                        // Each uploaded record is read into its own DataSet and merged into the
                        // same tbNo. Each excelModify call saves on its own, so an exception part
                        // way through leaves the earlier merges saved.
                        while (dset.fetch()) {
                            DataSet dataSet = imp.readFileData(dset.current());
                            this.excelModify(dataSet, tbNo);
                        }
                        buff.setValue("msg", Lang.as("批次导入商品修改成功！"));
                        return new RedirectPage(this, "TFrmTranCC.modify");
                    }


                }
            }
        } catch (ColumnValidateException err) {
            // Row and column from the exception are zero-based and shown one-based; for example,
            // row 0, column 2 is reported as row 1, column 3.
            new UIText(form).setText(String.format("<p>%s</p>",
                    String.format(Lang.as("第%d行第%d列：%s"), err.getRow() + 1, err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Merges imported rows into a quotation and saves them in one modify call. The stored lines
     * and header are copied into a fresh dataIn. Each row is then checked, looked up through
     * SelectProduct for the quotation's customer, and either updates the existing line for its
     * part or becomes a new line. An empty part code, failed lookup, unknown part or failed save
     * throws, and nothing from this call is saved.
     */
    private void excelModify(DataSet dataSet, String tbNo) throws PartNotFindException, WorkingException, DataValidateException {
        //1. 获取报价单现有数据
        ServiceSign svr1 = PdmServices.TAppTranCC.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr1.isFail()) {
            throw new WorkingException(svr1.message());
        }
        DataRow head1 = svr1.dataOut().head();
        DataSet dataOut1 = svr1.dataOut();
        double currencyRate = head1.getDouble("CurrencyRate_");

        // dataIn starts with every stored line and the stored header values, so lines not named in
        // the file are kept by the save.
        DataSet dataIn = new DataSet();
        dataIn.appendDataSet(dataOut1);
        DataRow headIn = dataIn.head();
        headIn.copyValues(head1);
        boolean isCusGrade = CusQuotationGrade.isOn(this);
        dataSet.first();
        while (dataSet.fetch()) {
            if ("".equals(dataSet.getString("PartCode_"))) {
                throw new DataValidateException(Lang.as("商品编号不允许为空！"));
            }
            //2. 获取商品信息
            ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(this,
                    DataRow.of(
                            "CusCode_", head1.getString("CusCode_"),
                            "Code_", dataSet.getString("PartCode_")));
            if (svr.isFail()) {
                throw new WorkingException(svr.message());
            }
            DataSet data = svr.dataOut();
            if (data.eof()) {
                throw new PartNotFindException(dataSet.getString("PartCode_"));
            }
            //3. 匹配数据
            if (isCusGrade == false && dataIn.locate("PartCode_", dataSet.getString("PartCode_"))) {
                dataIn.edit();
            } else {
                dataIn.append();
                dataIn.setValue("It_", dataIn.recNo());
                dataIn.setValue("PartCode_", dataSet.getString("PartCode_"));
                dataIn.setValue("Desc_", dataSet.getString("Desc_"));
                dataIn.setValue("Spec_", dataSet.getString("Spec_"));
                dataIn.setValue("Unit_", dataSet.getString("Unit_"));
            }
            dataIn.setValue("ExUP_", dataSet.getDouble("ExUP_"));
            // OriUP_ is the imported ExUP_ times the rate, kept to at most four decimals; for
            // example, 3 at rate 7 gives 21.
            dataIn.setValue("OriUP_", Utils.formatFloat("0.####", dataSet.getDouble("ExUP_") * currencyRate));
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
            // Every imported or updated line is reset to unconfirmed.
            dataIn.setValue("Final_", false);

            // 包装单位、销售包装量、包装报价
            if (EnableMultiUnitQuotePriceCC.isOn(this)) {
                // A zero Rate1_ becomes a package size of 1, so the divisions by BoxNum_ below
                // never divide by zero.
                dataIn.setValue("BoxNum_", data.getDouble("Rate1_") == 0 ? 1 : data.getDouble("Rate1_"));
                dataIn.setValue("BoxUnit_", data.getString("Unit1_"));
                double boxExUP = dataSet.getDouble("BoxExUP_");
                // 如果自带包装单价则直接取值
                if (boxExUP != 0D) {
                    dataIn.setValue("BoxExUP_", boxExUP);
                    dataIn.setValue("OriUP_", Utils.formatFloat("0.####", boxExUP / dataIn.getDouble("BoxNum_") * currencyRate));
                    dataIn.setValue("BoxOriUP_", Utils.formatFloat("0.####", boxExUP / dataIn.getDouble("BoxNum_") * currencyRate));
                    dataIn.setValue("ExUP_", boxExUP / dataIn.getDouble("BoxNum_"));
                } else {
                    dataIn.setValue("BoxExUP_", Utils.formatFloat("0.####", dataIn.getDouble("OriUP_") / currencyRate * dataIn.getDouble("BoxNum_")));
                    dataIn.setValue("BoxOriUP_", dataIn.getDouble("OriUP_"));
                }
            }
            // 当字段存在时将覆盖最小、最大批量值
            if (dataSet.current().hasValue("MinNum_")) {
                dataIn.setValue("MinNum_", dataSet.getDouble("MinNum_"));
            }
            if (dataSet.current().hasValue("MaxNum_")) {
                dataIn.setValue("MaxNum_", dataSet.getDouble("MaxNum_"));
            }
        }
        ServiceSign svr2 = PdmServices.TAppTranCC.modify.callLocal(this, dataIn);
        if (svr2.isFail()) {
            throw new WorkingException(svr2.message());
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Dispatches the requested function id through the base form's default handler.
        return super.callDefault(funcId);
    }

    /**
     * Plugin hook for the list grid. execute calls it with table=false on every client and again
     * with table=true while building the phone layout.
     */
    public interface Plugin_TFrmTranCC_execute extends Plugin {
        void execute_attachGrid(DataGrid grid, boolean table);

    }

    /**
     * Plugin hook for the editor header. It runs after the contract checkbox is added and before
     * the contract amount field.
     */
    public interface Plugin_TFrmTranCC_modify extends Plugin {
        void modify_addColumn(UIFormHorizontal search);
    }
}
