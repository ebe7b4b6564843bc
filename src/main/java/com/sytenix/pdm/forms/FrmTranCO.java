/*
 * Serves the web pages for cost estimate documents. The list page searches documents through
 * `PdmServices.SvrTranCO.search`. `appendHead` creates a head and `modify` edits one document.
 * Body lines come from product selection (`appendBody`), from bottom-level BOM materials
 * (`importBOM`, priced by `getOriUP`), or from edits posted by the page (`saveData`,
 * `deleteBody`). Further actions cover status changes, workflow sign-off (`check`), export,
 * printing and purchase quote creation (`createCD`). Most follow-up actions read `tbNo` from the
 * per-user `MemoryBuffer` keyed `FrmTranCO.modify`, the buffer `modify` reads it from, so they
 * assume a document page was opened first. They report results by putting `msg` into a buffer
 * before redirecting; `modify` and `execute` show that message once and then blank it.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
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
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sytenix.pdm.services.SvrBottomStepBomMaterials;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.SelectPage;
import site.diteng.common.my.forms.ui.SelectPageFactory;
import site.diteng.common.my.forms.ui.StatusField;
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
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShopRecord;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.other.ShoppingHandle;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

/**
 * Page class registered under the `TMake` module. `execute` is the list entry point, and each
 * public `IPage` method is a further action reached as `FrmTranCO.<method>`. `_call` hands each
 * function id to `callDefault`.
 */
@Webform(module = "TMake", name = "成本估价单", group = MenuGroupEnum.日常操作)
@Permission("make.stdcost.material")
@Component
@Scope("prototype")
public class FrmTranCO extends CustomForm implements ShoppingForm {

    /**
     * Injected currency helper. `createCD` uses it only when the exchange rate menu is not
     * ordered, to get the default currency for the quote head.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Builds the search form, runs the search service and renders the results. Phones get
     * card-style chunks and other clients get a data grid. Any one-shot message left in this
     * form's buffer is shown at the end.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        UIFooter footer = page.getFooter();
        // 权限验证
        PassportRecord ps = new PassportRecord(this, "make.stdcost.material");
        // The "new estimate" footer button appears only when the user's passport for
        // `make.stdcost.material` allows appending.
        if (ps.isAppend()) {
            footer.addButton(Lang.as("新增估价单"), "FrmTranCO.appendHead");
        }
        // Points the footer's check-all control at the id `check`, which the grid's checkbox
        // column and the phone chunk's checkbox both use.
        footer.setCheckAllTargetId("check");
        // Buffer keyed by user and form id; it is bound to the search form and also carries the
        // `msg` text that `exportExcel` leaves here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), this.getId())) {
            // Default search conditions used before the user submits anything: document numbers
            // matching `CO*`, dates within the current month, status `-2` and at most 500 records.
            DataRow headIn = new DataRow();
            headIn.setValue("tb_no_", "CO*");
            headIn.setValue("date_from", new Datetime().toMonthBof().getDate());
            headIn.setValue("date_to", new Datetime().toMonthEof().getDate());
            headIn.setValue("status_", "-2");
            headIn.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(page.getContent());

            // 构建搜索栏
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getId() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getId() + "_execute_search_pc");
            }
            search.buffer(buff).dataRow(headIn);
            search.action(this.getId());

            SsrFormStyleDefault style = search.defaultStyle();
            // 第一栏
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("单据编号"), "tb_no_"),
                    "MaxRecord_"));
            String pattern = "\\d{4}-\\d{2}-\\d{2}";
            SsrBlock dateRange = style.getDateRange(Lang.as("单号起始"), "date_from", "date_to").placeholder("yyyy-MM-dd")
                    .pattern(pattern);
            search.addBlock(dateRange).display(0);
            // 第二栏
            search.addBlock(style.getCodeName(Lang.as("适用对象"), "cus_code_", "showBOMObjDialog"))
                    .display(display);
            search.addBlock(
                    style.getCodeName(Lang.as("估价料品"), "Code_", DialogConfig.showProductDialog()));
            // The status selector gets an extra "signing" option with value 2 only when the
            // workflow options service reports `WorkFlowEnabled_` for the CO document type.
            SsrBlock statusMap = search.addBlock(StatusField.get("status_"));
            var result = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of(
                    "tb", TBType.CO.name()
            )).getHeadOutElseThrow();
            var workFlowEnabled = result.getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled)
                statusMap.toMap("2", Lang.as("签核状态"));
            // 第三栏
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                    .dialog("showProductClassDialog")
                    .readonly(true)).display(display);
            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_").dialog(DialogConfig.showBrandDialog()))
                    .display(display);

            if (ShowAllCus.isOn(this)) {
                search.addBlock(style.getCodeName(Lang.as("制单人员"), "create_user_",
                        DialogConfig.showUserDialog())).display(display);
            }
            search.addBlock(style.getString(Lang.as("管理编号"), "manage_no_"));

            // The form's saved configuration is loaded before `readAll`, and `strict(false)` is
            // set first. `readAll` takes request values into `headIn` only when the request
            // carries `submit`; otherwise the defaults above are searched.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(this.getRequest(), "submit");

            // 对商品类别进行特定处理
            String[] partClass = headIn.getString("partClass").split("->");
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);

            // 获取数据
            ServiceSign svr = PdmServices.SvrTranCO.search.callLocal(this, headIn);
            if (svr.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataOut = svr.dataOut();

            var toolbar = page.getToolBar(this);

            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("成本估价单"));
            // The list script supplies the client functions the page calls, such as `trCheck` and
            // `exportExcelCO`.
            page.addScriptFile("js/base/product/bom/FrmTranCO.js");
            page.addCssFile("css/FrmMyWorkFlow.css");

            page.addScriptCode((html) -> html.println("trCheck();"));

            UIForm form = new UIForm(page.getContent());
            form.setId("form2");

            // Phone branch: each record becomes a chunk of blocks with a checkbox, a document
            // link, item text, date, amount, customer, creator, manage number, remark and sign-off
            // progress.
            if (this.isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut).strict(false);

                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                // 第一栏
                VuiBlock2101 block = new VuiBlock2101(chunk);
                block.slot0(blockStyle.getCheckboxIt("check", "tb_no_"));
                // The document number cell links to the modify page of the record being rendered,
                // passing its `tb_no_` as `tbNo`.
                block.slot1(chunkStyle.getTBNo(dataOut, Lang.as("单据编号："),
                        "tb_no_", "status_", () -> {
                            UrlRecord url = new UrlRecord();
                            // 修改页面
                            url.setSite("FrmTranCO.modify").putParam("tbNo", dataOut.getString("tb_no_"));
                            return url.getUrl();
                        }));
                // 第二栏
                VuiBlock1101 block2 = new VuiBlock1101(chunk);
                block2.slot0(chunkStyle.getDescSpecField(dataOut, "part_code_")
                        .descField("desc_").specField("spec_").row());

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowString(Lang.as("单据日期"), "tb_date_"));
                block3.slot1(blockStyle.getRowNumber(Lang.as("成本金额"), "amount_"));

                VuiBlock2101 block4 = new VuiBlock2101(chunk);
                block4.slot0(blockStyle.getRowString(Lang.as("适用客户"), "cus_name_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    // 查询客户OR供应商信息
                    String cusCode = dataOut.getString("cus_code_");
                    // The target code decides which info page is linked. A code starting with "C"
                    // opens the customer page, and any other code, including an empty one, opens
                    // the supplier page. For example, "C001" goes to `CusInfo` and "S001" goes to
                    // `SupInfo`.
                    if (cusCode.startsWith("C")) {
                        url.setSite("CusInfo");
                    } else {
                        url.setSite("SupInfo");
                    }
                    url.putParam("code", cusCode);
                    return url.getUrl();
                }));
                block4.slot1(blockStyle.getRowString(Lang.as("制单人员"), "create_name_").url(() -> {
                    UrlRecord url = new UrlRecord();
                    // 查询用户信息
                    String userCode = dataOut.getString("create_user_");
                    // A record with no creator gets an empty URL, so no link is produced for it.
                    if (Utils.isEmpty(userCode)) {
                        return "";
                    }
                    url.setSite("UserInfo");
                    url.putParam("code", userCode);
                    url.setTarget("_blank");
                    return url.getUrl();
                }));
                // 第三栏
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                block5.slot0(blockStyle.getRowString(Lang.as("管理编号"), "manage_no_"));
                // 第四栏
                VuiBlock1101 block6 = new VuiBlock1101(chunk);
                block6.slot0(blockStyle.getRowString(Lang.as("备注"), "remark_"));

                VuiBlock1101 block7 = new VuiBlock1101(chunk);
                block7.slot0(chunkStyle.getVisibleString(Lang.as("签核进度"), "check_record"));
            } else {
                DataGrid grid = page.createGrid(form, dataOut);

                StringField fdSelect = new StringField(grid, Lang.as("选择"), "checkbox", 3);
                // Each row's checkbox is named `check` and carries its document number as its
                // value.
                fdSelect.setAlign("center").setShortName("").createText((record, html) -> {
                    html.print("<input type='checkbox' id='check' name='check' value='%s'/>",
                            record.getString("tb_no_"));
                });
                new ItField(grid);
                new TBNoField(grid, Lang.as("单据编号"), "tb_no_", "status_")
                        .createUrl((ds, url) -> {
                            url.setSite("FrmTranCO.modify")
                                    .putParam("tbNo", ds.getString("tb_no_"));
                        });
                new DateField(grid, Lang.as("单据日期"), "tb_date_");
                // 品名、规格
                DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
                col3.setDescField("desc_");
                col3.setSpecField("spec_");
                // 下一列
                new StringField(grid, Lang.as("适用客户"), "cus_name_", 5)
                        .createUrl((ds, url) -> {
                            // 查询客户OR供应商信息
                            String cusCode = ds.getString("cus_code_");
                            if (cusCode.startsWith("C")) {
                                url.setSite("CusInfo");
                            } else {
                                url.setSite("SupInfo");
                            }
                            url.putParam("code", cusCode);
                        });
                new DoubleField(grid, Lang.as("成本金额"), "amount_");
                new UserField(grid, Lang.as("制单人员"), "create_user_", "create_name_");
                new StringField(grid, Lang.as("管理编号"), "manage_no_", 6);

                // Extra grid lines start with an empty `blank` cell, so the text sits in cell 1;
                // the colspan settings below stretch that cell.
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                new StringField(line1, Lang.as("备注"), "remark_");

                AbstractGridLine line2 = grid.getLine(2);
                new StringField(line2, "", "blank");
                new StringField(line2, Lang.as("签核进度"), "check_record");

                // Applies the user's saved column layout for the list grid under the key
                // `FrmTranCO`. `setExecuteCustomGrid` edits this key. The third argument tells the
                // manager whether the grid has any rows.
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmTranCO", null, grid.dataSet().size() > 0);

                // Runs for each extra line before output. A line is recognised by whether its
                // field list text mentions `remark_` or `check_record`, and it is hidden when that
                // value is an empty string, so empty remarks or progress take no space.
                grid.setBeforeOutput(line -> {
                    /*
                     * 设置行的显示，remark_字段为空，则不显示当前行；check_record字段为空，则不显示当前行
                     */
                    if (line.getFields().toString().contains("remark_")) {
                        line.setVisible(!"".equals(line.dataSet().getString("remark_")));
                    } else if (line.getFields().toString().contains("check_record")) {
                        line.setVisible(!"".equals(line.dataSet().getString("check_record")));
                    }
                });

                // Cell 1 spans as many columns as the master line has fields, so remark and
                // progress text runs across the full grid width.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                line2.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            UISheetUrl section1 = new UISheetUrl(toolbar);
            // The column customising link is offered only to non-phone clients, matching the grid
            // branch that uses the column manager.
            if (!this.getClient().isPhone()) {
                section1.addUrl().setName(Lang.as("表格自定义")).setSite("FrmTranCO.setExecuteCustomGrid");
            }
            // The BOM template export link runs client code with the `exportExcel` action. That
            // action reads the checked documents from the request parameter `checkboxes[]`.
            section1.addUrl(new UrlRecord("javascript:exportExcelCO('FrmTranCO.exportExcel')", Lang.as("导出为BOM模版")));

            // One-shot message: shown once, then blanked so a later visit does not repeat it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    /**
     * 估价单的新增
     */
    public IPage appendHead() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("估价单建立"));

        UIFooter footer = page.getFooter();
        var toolbar = page.getToolBar(this);

        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("估价料品不允许为空！"));

        // Empty row that `readAll` fills from the posted fields; an unposted field simply stays
        // absent.
        DataRow headIn = new DataRow();

        VuiForm search = new VuiForm(page.getContent());
        search.templateId(this.getId() + "_appendHead");
        search.dataRow(headIn);
        search.action(this.getId() + ".appendHead");

        SsrFormStyleDefault style = search.defaultStyle();
        search.addBlock(style.getCodeName(Lang.as("估价料品"), "part_code_",
                DialogConfig.showProductDialog()));
        search.addBlock(style.getCodeName(Lang.as("适用客户"), "cus_code_", "showBOMObjDialog"));
        search.addBlock(style.getString(Lang.as("管理编号"), "manage_no_"));
        search.addBlock(style.getString(Lang.as("备注"), "remark_"));
        search.addColumn(Lang.as("估价料品"), Lang.as("适用客户"), Lang.as("管理编号"), Lang.as("备注"));

        search.strict(false);
        search.readAll(this.getRequest(), "submit");

        /**
         * 显示提交按钮
         */
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('form1','append')", search.getId()));
        String opera = this.getRequest().getParameter("opera");
        // A plain visit without `opera=append` only renders the form; saving happens only on that
        // posted operation.
        if (!Utils.isEmpty(opera) && "append".equals(opera)) {
            // 新增成功后可选的跳转页面
            String redirectPage = this.getRequest().getParameter("redirectPage");
            /**
             * 估价料品为空时，给出文字提示
             */
            if (!headIn.hasValue("part_code_")) {
                page.setMessage(Lang.as("估价料品不允许为空！"));
                return page;
            }

            // The save service returns the new document number in `tb_no_`, which is the target of
            // every redirect below.
            ServiceSign svr = PdmServices.SvrTranCO.saveHead.callLocal(this, headIn);
            if (!svr.isFail(page::setMessage)) {
                DataSet dataOut = svr.dataOut();
                var tbNo = dataOut.getString("tb_no_");
                // 新增成功后前往
                if (!Utils.isEmpty(redirectPage) && isLocalPage(redirectPage)) {
                    return new RedirectPage(this, String.format("%s?tbNo=%s", redirectPage, tbNo));
                }
                return new RedirectPage(this, String.format("FrmTranCO.modify?tbNo=%s", tbNo));
            }
        }
        return page;
    }

    /**
     * 判断跳转地址是否为本站内的相对地址（不含协议头，且不以//开头）
     */
    private static boolean isLocalPage(String url) {
        String value = url.replaceAll("[\\x00-\\x20]", "").replace('\\', '/');
        if (value.startsWith("//")) {
            return false;
        }
        return !value.matches("^[^/?#]*:.*");
    }

    /**
     * 估价单的修改
     */
    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu(this.getId(), this.getName());

        var toolbar = page.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("成本金额=单价*(用量/底数*(1+损耗率)+固定损耗)"));
        section.addLine(Lang.as("总成本=当前成本*料品数量"));

        var target = this.getId() + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), target)) {
            // `page.getValue` supplies the document number from the request or this form's modify
            // buffer. Later actions such as `deleteBody` and `saveData` read the same buffer key
            // without a request parameter.
            String tbNo = page.getValue(buff, "tbNo");

            // 表头字段配置
            UIFormHorizontal form = page.createSearch(buff);
            form.setCssClass("modify");
            form.setId("search");
            form.setSearchTitle(Lang.as("单据内容"));

            // `download` returns the document head plus its body lines; any failure ends the page
            // with the message only.
            ServiceSign svrCO = PdmServices.SvrTranCO.download.callLocal(this,
                    DataRow.of("tbNo", tbNo));
            if (svrCO.isFail(page::setMessage)) {
                return page;
            }
            DataSet dataOut = svrCO.dataOut();

            new StringField(form, Lang.as("单据编号"), "tb_no_").setReadonly(true);
            // Hidden `Status_` carries the current status to the browser, where the page scripts
            // can read it.
            new StringField(form, Lang.as("单据状态"), "Status_").setHidden(true);

            var fdPart = new CodeNameField(form, Lang.as("估价料品"), "part_code_")
                    .setNameField("descSpec");
            fdPart.setDialog(DialogConfig.showProductDialog());
            fdPart.setReadonly(true);

            var fdCus = new CodeNameField(form, Lang.as("适用客户"), "cus_code_")
                    .setNameField("cus_name_");
            fdCus.setDialog("showBOMObjDialog");
            fdCus.setReadonly(true);

            new DateField(form, Lang.as("单据日期"), "tb_date_")
                    .setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}");

            new DoubleField(form, Lang.as("当前成本"), "amount_").setReadonly(true);
            new DoubleField(form, Lang.as("料品数量"), "num_");
            new DoubleField(form, Lang.as("总成本"), "total_amount_").setReadonly(true);
            new StringField(form, Lang.as("管理编号"), "manage_no_");
            new StringField(form, Lang.as("备注"), "remark_");
            new UserField(form, Lang.as("更新人员"), "update_user_", "update_name_")
                    .setReadonly(true);
            new UserField(form, Lang.as("建档人员"), "create_user_", "create_name_")
                    .setReadonly(true);

            // 操作按钮
            ButtonField bt0 = new ButtonField(form.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('" + this.getId() + ".saveData',this)");
            ButtonField bt1 = new ButtonField(form.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");

            ButtonField bt2 = new ButtonField(form.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            /*
             * 签核中的单据撤销时提交状态2，其他单据撤销时提交状态0
             */
            ButtonField bt3 = null;
            // The revoke button submits 2 for a document currently in sign-off and 0 for any other
            // status. The branch below treats 2 as a withdrawal from the workflow.
            if (dataOut.head().getInt("status_") == 2) {
                bt3 = new ButtonField(form.getButtons(), Lang.as("撤销"), "status", "2");
            } else {
                bt3 = new ButtonField(form.getButtons(), Lang.as("撤销"), "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            // 读取提交的按钮
            ButtonField submit = form.readAll();
            if (submit != null) {
                // The button's data is its status value and is parsed as an int. For example,
                // pressing "void" gives -1, which goes to `updateStatus` below.
                int updateStatus = Integer.parseInt(submit.getData());
                if (updateStatus == 2) {
                    // Withdrawal from sign-off goes through `updateFlowHB`. On success, the local
                    // head status is set to 0 so this same response already renders the editable
                    // layout.
                    ServiceSign svr = PdmServices.SvrTranCO.updateFlowHB.callLocal(this, DataRow.of("tb_no_", tbNo));
                    if (svr.isFail()) {
                        page.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr.message()));
                    } else {
                        page.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                        dataOut.head().setValue("status_", 0);
                    }
                } else {
                    // 直接更新单据状态为指定状态
                    ServiceSign svr = PdmServices.SvrTranCO.updateStatus.callLocal(this, DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                    if (!svr.isFail((msg) -> {
                        page.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), msg));
                    })) {
                        DataRow headOut = svr.dataOut().head();
                        // 进入签核流程时提示送签成功
                        if (headOut.hasValue("work_flow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
                        } else {
                            page.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                            // Without a workflow, the requested status is applied to the
                            // downloaded head, so the button and readonly rules below use the new
                            // value.
                            dataOut.head().setValue("status_", updateStatus);
                        }
                    }
                }
            }

            /**
             * 只有状态为0的单据可编辑，其他单据不可编辑
             */
            int status = dataOut.head().getInt("status_");
            form.current().setValue("Status_", status);
            if (status == 0) {
                header.setPageTitle(Lang.as("修改"));
                // 修改中的单据隐藏【撤销】
                form.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("详情"));
                form.getButtons().remove(bt0);
                form.getButtons().remove(bt1);
                form.getButtons().remove(bt2);
                // 已作废的单据隐藏【撤销】
                if (status == -1) {
                    form.getButtons().remove(bt3);
                }
            }


            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptFile("js/base/product/bom/FrmTranCO.js");
            // Client scripts mirror the server rule: for any status other than 0, inputs are made
            // readonly, selects and checkboxes are disabled, and dialog icons inside spans are
            // removed.
            page.addScriptCode((html) -> {
                html.println("trPosition();");
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
                if (status != 0) {
                    html.println("$('form input').attr('readonly', true);");
                    html.println("$('form select').attr('disabled', true);");
                    html.println("$(\"[type='checkbox']\").attr('disabled', true);");
                    html.println("$('form span img').remove();");
                }
            });

            // Hidden block holding the sign-off remark input and the confirm button that calls
            // `submitCheck` with the `check` action.
            page.appendContent((html) -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("签核备注：<input id='checkRemark' name='checkRemark'");
                html.println("placeholder='在此输入签核备注' />");
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmTranCO.check\")'>确认</button>");
                html.println("</div>");
                html.println("</div>");
            });

            //审批流提示
            var pageMsg = DitengCommon.workFlowAltert(page, buff);
            if (pageMsg != null) {
                return pageMsg;
            }
            // The head is copied into the form after the status handling above, so a status change
            // made in this request shows in the form.
            form.current().copyValues(dataOut.head());

            // This form wraps the body grid. Its hidden fields `isAgree`, `flowRemark`, `flowIt`
            // and `flowTBNo` are the same request parameters that `check` reads.
            UIForm acForm = new UIForm(page.getContent());
            acForm.setId("deleteBody");
            acForm.setAction(this.getId() + ".deleteBody");
            acForm.addHidden("isAgree", "");
            acForm.addHidden("flowRemark", "");
            acForm.addHidden("flowIt", "");
            acForm.addHidden("flowTBNo", "");

            DataGrid grid = new DataGrid(acForm);
            grid.setDataSet(dataOut).setId("grid");
            // A page size of 10000 keeps the body lines on one grid page.
            grid.getPages().setPageSize(10000);

            StringField it = new StringField(grid, Lang.as("序"), "it_", 2);
            AbstractField col1 = new StringField(grid, Lang.as("材料编号"), "part_code_", 5).setReadonly(true);
            AbstractField col2 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_").setReadonly(true);
            AbstractField col3 = new StringField(grid, Lang.as("单位"), "unit_", 3).setReadonly(true);
            // Process code and name are separate columns, and clicking the name passes the code
            // field's name to `selectProcess`. Both are editable only in status 0, like the other
            // input columns.
            StringField col4_2 = new StringField(grid, Lang.as("制程代码"), "proc_code_", 0);
            col4_2.setReadonly(status != 0);
            StringField col4 = new StringField(grid, Lang.as("制程"), "proc_name_", 4);
            col4.setOnclick(String.format("selectProcess(this,'%s')", col4_2.getField()));
            col4.setReadonly(status != 0);
            DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "price_", 3);
            col5.setReadonly(status != 0);
            // Price, usage, base, loss rate and fixed loss each call `onGridEdit` when edited;
            // these are the inputs of the cost formula shown in the help section.
            col5.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col6 = new DoubleField(grid, Lang.as("用量"), "ass_num_", 3);
            col6.setReadonly(status != 0);
            col6.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col7 = new DoubleField(grid, Lang.as("底数"), "base_num_", 3);
            col7.setReadonly(status != 0);
            col7.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col8 = new DoubleField(grid, Lang.as("损耗率"), "lose_rate_", 3);
            col8.setReadonly(status != 0);
            col8.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col9 = new DoubleField(grid, Lang.as("固定损耗"), "fixed_loss_", 3);
            col9.setReadonly(status != 0);
            col9.getEditor().setOnUpdate("onGridEdit()");
            AbstractField col10 = new DoubleField(grid, Lang.as("成本金额"), "amount_");
            AbstractField col11 = new BooleanField(grid, Lang.as("主材"), "main_material_", 2)
                    .setReadonly(status != 0);
            AbstractField col13 = new StringField(grid, Lang.as("组件代码"), "genre_code_", 5)
                    .setReadonly(status != 0);
            StringField col14 = new StringField(grid, Lang.as("组件名称"), "genre_name_", 15);
            AbstractField col12 = new StringField(grid, Lang.as("备注"), "remark_", 10)
                    .setReadonly(status != 0);

            OperaField fdDelete = null;
            // The delete column exists only for editable documents; its link passes the row's
            // `it_` to `deleteBody` through `deleteAlter`.
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                fdDelete.createUrl((row, ur) -> {
                    ur.setSite(String.format("javascript:deleteAlter('FrmTranCO.deleteBody',%s)", row.getInt("it_")));
                });
            }
            // 进行列表的显示
            if (this.getClient().isPhone()) {
                if (status == 0)
                    grid.addLine().addItem(it, col1, fdDelete);
                else
                    grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col10, col11).setTable(true);
                grid.addLine().addItem(col12, col13).setTable(true);
                grid.addLine().addItem(col14).setTable(true);
            } else {
                ArrayList<AbstractField> items = new ArrayList<>();
                items.add(col1);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmTranCO.modify", items, grid.dataSet().size() > 0);
            }
            // 修改中的单据同步购物车中的单身数量，其他状态清除购物车记录
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            if (status == 0) {
                shop.write(TBType.CO, tbNo,
                        dataOut.size());
            } else {
                if (shop.read(TBType.CO) != null) {
                    shop.delete(TBType.CO, tbNo);
                }
            }

            UIFooter footer = page.getFooter();
            var toolBar = page.getToolBar();

            UISheetUrl section1 = new UISheetUrl(toolBar);
            // Adding items and importing from BOM are offered only in status 0. `showWarn`
            // receives the current line count.
            if (status == 0) {
                footer.addButton(Lang.as("增加"), "FrmTranCO.selectProduct?tbNo=" + tbNo);
                section1.addUrl().setName(Lang.as("从BOM表导入")).setSite("javascript:showWarn('FrmTranCO.importBOM',%s)", dataOut.size());
            }

            // 签核页面传入的签核项次
            String flowIt = this.getRequest().getParameter("flowIt");
            // A document in sign-off gets the workflow buttons, which use the `flowIt` passed from
            // the sign-off page and post to `check`. It also gets a link to the sign-off record.
            if (status == 2) {
                page.addCssFile("css/FrmMyWorkFlow.css");
                page.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acForm, "FrmTranCO.check");
                section1.addUrl().setName(Lang.as("查看签核记录"))
                        .setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }
            // A purchase quote can be generated only from an effective document whose target code
            // starts with "S"; `createCD` uses that code as the supplier.
            if (status == 1
                    && dataOut.head().getString("cus_code_").startsWith("S")) {
                section1.addUrl().setName(Lang.as("生成采购报价单")).setSite("FrmTranCO.createCD").putParam("tbNo", tbNo);
            }
            section1.addUrl().setName(Lang.as("表格自定义")).setSite("FrmTranCO.setModifyProdayDetail");

            // The export link carries the download service id and its export key, so the export
            // reproduces this document's data.
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            {
                UrlRecord url = section2.addUrl();
                url.setName(Lang.as("导出到excel"));
                // 导出功能，提供导出标识
                url.setSite("FrmTranCO.exportExcelDetail");
                url.putParam("service", svrCO.id());
                url.putParam("exportKey", svrCO.getExportKey());
            }
            /* 打印单据部分 */
            UISheetUrl section3 = new UISheetUrl(toolBar);
            section3.setCaption(Lang.as("打印报表"));
            // The print link packs the service id, key, number, status, export class and print
            // class into parameters that `sendPrint` copies into the print buffer.
            section3.addUrl()
                    .setSite("FrmTranCO.sendPrint")
                    .setName(Lang.as("打印单据"))
                    .putParam("service", svrCO.id())
                    .putParam("key", svrCO.getExportKey())
                    .putParam("tbNo", tbNo)
                    .putParam("status", String.valueOf(status))
                    .putParam("class", "TExportTranCO")
                    .putParam("printClassName", "TRptTranCO");

            String msg = page.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    /**
     * 选择料品加入单身
     */
    public IPage selectProduct() throws TBNotSupportException {
        SelectPage gather = SelectPageFactory.get(this, "TFrmBOM.selectProduct");
        gather.setOwnerPage("FrmTranCO.modify");
        gather.getMenuPath().put("TMake", Lang.as("生产管理"));
        gather.getMenuPath().put("FrmTranCO", Lang.as("成本估价单"));
        gather.getMenuPath().put(gather.getOwnerPage(), Lang.as("修改"));
        gather.setShowBackButton(true);
        gather.setTb(TBType.CO.name());

        gather.setAction("FrmTranCO.selectProduct");
        RedisRecord buff = new RedisRecord(
                MemoryBuffer.buildKey(BufferType.getUserForm, this.getUserCode(), gather.getOwnerPage()));
        return gather.exec("CusCode_", buff.getString("cusCode"), "CWCode_", buff.getString("cwCode"));
    }

    @Override
    public void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmTranCO.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ServiceSign svr1 = PdmServices.SvrTranCO.download.callLocal(this,
                    DataRow.of("tbNo", tbNo));
            if (svr1.isFail(sh::addMessage)) {
                return;
            }
            DataSet dataOut = svr1.dataOut();
            DataSet dataIn = new DataSet();
            // The new dataset starts from the downloaded document, so the lines already on it are
            // sent to `saveBody` together with the added ones.
            dataIn.appendDataSet(dataOut, true);
            StringBuilder msg = new StringBuilder();
            for (ShopRecord item : items) {
                // Cart part codes may carry extra text after a backtick; only the piece before it
                // is used. For example, "P001`B" gives "P001".
                String[] part = item.getPartCode().split("`");
                if (part.length < 0) {
                    continue;
                }
                dataIn.append();
                dataIn.setValue("part_code_", part[0]);
                // The line number is the new row's position. For example, with 3 rows already in
                // `dataIn`, the appended row gets `It_` 4.
                dataIn.setValue("It_", dataIn.recNo());
                // New lines default to usage 1, base 1 and no loss, so their cost equals one unit
                // of price until edited.
                dataIn.setValue("ass_num_", 1.0);
                dataIn.setValue("base_num_", 1);
                dataIn.setValue("lose_rate_", 0.0);
                dataIn.setValue("fixed_loss_", 0.0);
                dataIn.setValue("main_material_", false);
                dataIn.setValue("final_", false);
            }
            ServiceSign svr2 = PdmServices.SvrTranCO.saveBody.callLocal(this, dataIn);
            if (svr2.isFail(sh::addMessage)) {
                return;
            }
            sh.addMessage(Lang.as("添加成功!") + msg);
            sh.setResult(true);
            // The handler's count is the full line count after the append, existing lines
            // included, which is also what the cart stores.
            sh.setNum(dataIn.size());

            // 写入购物车
            ShoppingImpl shop = Application.getBean(this, ShoppingImpl.class);
            shop.write(TBType.CO, tbNo, dataIn.size());
        } catch (Exception e) {
            sh.addMessage(e.getMessage());
        }
    }

    /**
     * 导入BOM表，仅会导入最后层的物料信息
     */
    public IPage importBOM()
            throws DataException, PartNotFindException, WorkingException, SupNotFindException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmTranCO.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            // 根据编号载入数据行
            ServiceSign svr1 = PdmServices.SvrTranCO.download.callLocal(this, DataRow.of("tbNo", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
            }
            DataSet dataOut = svr1.dataOut();

            // 查询最底层的材料信息
            String cusCode = dataOut.head().getString("cus_code_");
            DataSet dataIn = new DataSet();
            // Only the head is copied, so `dataIn` holds the document head followed by the
            // imported material lines alone.
            dataIn.head().copyValues(dataOut.head());
            DataSet cdsTmp = SpringBean.get(SvrBottomStepBomMaterials.class)
                    .searchBottomStepMaterials(this, cusCode, dataOut.head().getString("part_code_"));

            // An empty result means the item has no BOM; nothing is saved.
            if (cdsTmp.eof()) {
                buff.setValue("msg", Lang.as("该料品没有BOM表"));
                return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
            }

            // Batch caches for item and supplier records, looked up by code inside the loop and
            // used by `getOriUP`.
            BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(this, PartinfoEntity.class);

            // 供应商资料缓存
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            while (cdsTmp.fetch()) {
                String partCode = cdsTmp.getString("PartCode_");
                dataIn.append();
                dataIn.setValue("part_code_", partCode);

                /*
                 *  用量/底数*(1+损耗率)+固定损耗
                 */
                double num = (cdsTmp.getDouble("AssNum_") / cdsTmp.getDouble("BaseNum_") * (1 + cdsTmp.getDouble("LoseRate_")) + cdsTmp.getDouble("FixedLoss_"));
                // A material code with no item record throws, which aborts the import before
                // anything is saved.
                PartinfoEntity partInfo = partList.get(partCode)
                        .orElseThrow(() -> new DataQueryException(Lang.as("找不到商品编号：%s"), partCode));
                dataIn.setValue("price_", getOriUP(partInfo, num, supList));
                dataIn.setValue("It_", dataIn.recNo());
                dataIn.setValue("proc_code_", cdsTmp.getString("ProcCode_"));
                dataIn.setValue("ass_num_", cdsTmp.getDouble("AssNum_"));
                dataIn.setValue("base_num_", cdsTmp.getDouble("BaseNum_"));
                dataIn.setValue("lose_rate_", cdsTmp.getDouble("LoseRate_"));
                dataIn.setValue("fixed_loss_", cdsTmp.getDouble("FixedLoss_"));
                dataIn.setValue("main_material_", cdsTmp.getBoolean("MainMaterial_"));
                dataIn.setValue("genre_code_", cdsTmp.getString("Genre_"));
                // 单位取自BOM材料
                dataIn.setValue("unit_", cdsTmp.getString("Unit_"));
                dataIn.setValue("final_", false);
            }
            // 导入BOM表数据
            ServiceSign svr2 = PdmServices.SvrTranCO.saveBody.callLocal(this, dataIn);
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
            }
            buff.setValue("msg", Lang.as("导入成功"));
            return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
        }
    }

    /**
     * 优先级：
     * 1.料品默认供应商的报价 2.最近6个月已生效采购单的单价 3.料品进价
     */
    private double getOriUP(PartinfoEntity partInfo, double num, BatchCache<SupInfoEntity> supList)
            throws WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        String supCode = partInfo.getSupCode_();
        String partCode = partInfo.getCode_();
        // The supplier quote is tried only when the item names a supplier that exists in the
        // cache. A quote of 0 or less is treated as none and falls through to the purchase orders.
        if (!Utils.isEmpty(supCode)) {
            Optional<SupInfoEntity> optional = supList.get(supCode);
            if (optional.isPresent()) {
                SupInfoEntity supInfo = optional.get();
                GetSupProductPrice price = new GetSupProductPrice(this, supCode);
                price.prepare(partCode);
                String currency = supInfo.getCurrency_();
                // The quote is asked in the supplier's own currency for the computed quantity
                // `num`.
                double oriUP = price.of(partCode).orGetCDPrice(currency, num).get();
                if (oriUP > 0) {
                    return oriUP;
                }
            }
        }

        // 查询取得过去六个月内已生效的采购单单价
        Datetime time = new Datetime();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select b.OriUP_ from %s h", "PurH");
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        query.addWhere().eq("h.CorpNo_", this.getCorpNo()).//
                between("h.TBDate_", time.inc(Datetime.DateType.Month, -6), time).//
                eq("b.PartCode_", partCode).//
                eq("h.Status_", 1).//
                build();
        // Ordered by approval date, newest first, and limited to one row, so the latest approved
        // unit price wins.
        query.add("order by h.AppDate_ desc");
        query.setMaximum(1);
        query.open();
        if (!query.eof()) {
            return query.getDouble("OriUP_");
        }

        // 都找不到时取料品进价
        return partInfo.getInUP_();
    }

    /**
     * 删除成本估价单单身的某笔资料
     */
    public IPage deleteBody() throws DataValidateException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), this.getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            // Throws `DataValidateException` when the buffer holds no document number, so the
            // service is not called.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到单号！"), "".equals(tbNo));
            String it = this.getRequest().getParameter("it");
            ServiceSign svr1 = PdmServices.SvrTranCO.deleteBody.callLocal(this, DataRow.of("it_", it, "tb_no_", tbNo));
            if (svr1.isFail()) {
                // On failure, the message is taken from the service's output dataset and the
                // result stays false.
                rm.setMessage(svr1.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setData("reload");
                rm.setMessage(Lang.as("删除成功！"));
            }
        }
        return jsonPage;
    }

    /**
     * 保存估价单的全部数据
     */
    public IPage saveData() {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet().setJson(val);

        var target = this.getId() + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), target)) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                return jsonPage;
            }

            // 获取待修改的数据
            ServiceSign svr1 = PdmServices.SvrTranCO.download.callLocal(this,
                    DataRow.of("tbNo", tbNo));
            if (svr1.isFail(rm::setMessage)) {
                return jsonPage;
            }
            DataSet dataOut = svr1.dataOut();
            // Posted head values overwrite the downloaded head, so fields not posted keep their
            // server values.
            dataOut.head().copyValues(dataSet.head());

            // 遍历每一个修改的数据，寻找其中的相同的记录数，替换其中的若干数据
            String[] defs = {"it_", "price_", "proc_code_", "ass_num_", "base_num_",
                    "lose_rate_", "fixed_loss_", "main_material_", "remark_", "genre_code_"};
            dataSet.first();
            while (dataSet.fetch()) {
                // Every posted line must match an existing `it_`. One unknown line number aborts
                // the whole save before the service is called.
                if (dataOut.locate("it_", dataSet.getInt("it_"))) {
                    dataOut.copyRecord(dataSet.current(), defs);
                } else {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("it_")));
                    return jsonPage;
                }
            }

            // 提交到服务进行修改
            ServiceSign svr = PdmServices.SvrTranCO.modify.callLocal(this, dataOut);
            // A successful save returns "reload", which tells the client to refresh the page.
            if (!svr.isFail(rm::setMessage)) {
                rm.setResult(true);
                rm.setData("reload");
                rm.setMessage(Lang.as("保存成功！"));
            }

            return jsonPage;
        }
    }

    /**
     * 根据勾选的单号导出为BOM模版
     */
    public IPage exportExcel() throws WorkingException {
        var items = this.getRequest().getParameterValues("checkboxes[]");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), this.getId())) {
            if (items == null || items.length < 1) {
                buff.setValue("msg", Lang.as("请先勾选记录！"));
                return new RedirectPage(this, "FrmTranCO?submit=true");
            }
        }
        DataSet dataIn = new DataSet();
        // The whole array of checked document numbers goes into the head's `tb_no_` for the export
        // service.
        dataIn.head().setValue("tb_no_", items);
        ExportExcelQueue export = new ExportExcelQueue(this, PdmServices.SvrTranCO.exportExcel);
        return export.setDataIn(dataIn).export("FrmTranCO", "FrmTranCO.exportExcel");
    }

    /**
     * Queues an export of the modify page's data. The export link built in `modify` carries the
     * download service id and export key on this request.
     */
    public IPage exportExcelDetail() throws WorkingException {
        return new ExportExcelQueue(this).export("FrmTranCO.modify", "FrmTranCO.modify");
    }

    /**
     * Column customisation page for the list grid. Its owner page `FrmTranCO` is the key the list
     * grid loads its layout from.
     */
    public IPage setExecuteCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TMake", Lang.as("生产管理"));
        page.addMenuPath("FrmTranCO", Lang.as("成本估价单"));
        page.setOwnerPage("FrmTranCO");
        page.setAction("FrmTranCO.setExecuteCustomGrid");
        page.call();
        return page;
    }

    /**
     * Posts a sign-off decision from the modify page to the workflow check service. Input errors
     * go back to the modify page with a message, keeping the number and step. An empty number goes
     * to the list page instead.
     */
    public IPage check() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmTranCO.modify");
             MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm,
                     this.getUserCode(), "FrmTranCO")) {
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");

            /** 如果不同意且未输入备注，提示：请输入拒签备注！*/
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("FrmTranCO.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            if (Utils.isEmpty(tbNo)) {
                buffS.setValue("msg", Lang.as("单据编号为空，无法执行此操作，请重新点击单号进入"));
                return new RedirectPage(this, "FrmTranCO");
            }

            DataSet dataIn = new DataSet();
            dataIn.append();
            // One row identifies the signed step by document number and step; the head carries the
            // decision, remark and document type.
            dataIn.setValue("TBNo_", tbNo).setValue("It_", it);
            DataRow headIn = dataIn.head()
                    .setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));

            // The signature fields are checked and sent only when the corp's workflow signature
            // option is on. Reuse needs a number of days, and an approval needs a signature.
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");
                // 如果勾选重复使用签名，使用天数不能为空
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("FrmTranCO.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                // 如果同意，签名不能为空
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("FrmTranCO.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            ServiceSign svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmTranCO.modify?tbNo=%s&flowIt=%s", tbNo, it));
            } else {
                /**
                 *  签核结果通过缓存传给modify()显示
                 */
                buff.setValue("work_flow_", true);
                return new RedirectPage(this, "FrmTranCO.modify?tbNo=" + tbNo);
            }
        }
    }

    /**
     * Shows the sign-off record of the document given by the `TBNo` request parameter on a page
     * with the header hidden.
     */
    public IPage showFlowRecord() {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/TFrmTranBC_updateFinish.css");
        page.addScriptCode((html) -> html.print("$('header').hide();"));

        String tbNo = this.getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            page.setMessage(Lang.as("调用错误，必须传入单据编号！"));
            return page;
        }

        // Loads the workflow head for the document. A failed call or an empty head ends with a
        // message instead of the record.
        LocalService svr = new LocalService(this, "SvrMyWorkFlow.download");
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            page.setMessage(svr.message());
            return page;
        }
        DataRow cdsTranH = svr.dataOut().head();
        if (cdsTranH.size() == 0) {
            page.setMessage(Lang.as("暂无签核记录"));
            return page;
        }
        UISheetLine section = new UISheetLine(page.getContent());
        section.setCaption(Lang.as("签核信息"));

        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format(Lang.as("单据编号：%s"), tbNo));
        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", cdsTranH.getString("Subject_")));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), cdsTranH.getString("Remark_")));
        UIComponent line4 = new UIComponent(section);
        // The sign-off history text comes from the head's `Remark` field, placed between
        // horizontal rules below the subject and the `Remark_` note.
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");

        return page;
    }

    /**
     * Builds a purchase quote (CD) from the estimate's lines that are not yet linked to a quote,
     * using the estimate's target code as supplier. It then writes the new quote number back onto
     * those lines. Every outcome redirects to the modify page with a buffered message.
     */
    public IPage createCD() throws SupNotFindException, DataValidateException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmTranCO.modify"); TFrmPartSupplyRecord obj = new TFrmPartSupplyRecord(this)) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("找不到单据编号"));
                return new RedirectPage(this, "FrmTranCO.modify");
            }

            // 查找估价单
            ServiceSign svr = PdmServices.SvrTranCO.download.callLocal(this, DataRow.of("tbNo", tbNo));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
            }
            DataSet dataOut = svr.dataOut();
            DataRow headOut = dataOut.head();

            // 给采购报价单表头赋值
            String supCode = headOut.getString("cus_code_");
            DataSet dataIn = obj.dataSet;
            DataRow headIn = dataIn.head();
            headIn.setValue("TB_", TBType.CD.name());
            headIn.setValue("Status_", 0);
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("Final_", false);
            headIn.setValue("TBDate_", new FastDate());
            // 查询供应商信息
            SupInfoEntity supInfo = EntityQuery.findOne(this, SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode));
            Integer taxType = supInfo.getTaxType_();
            Double taxRate = supInfo.getTaxRate_();
            headIn.setValue("TaxType_", taxType);
            headIn.setValue("TaxRate_", taxRate);
            // 判断用户是否购买了汇率功能
            if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
                headIn.setValue("CurrencyCode_", supInfo.getCurrency_());
            } else {
                headIn.setValue("CurrencyCode_", this.currencyRate.getDefaultCurrency(this));
            }
            // 查询对应汇率
            Double currencyRate = EntityQuery.findOne(this, CurrencyHeadEntity.class,
                            headIn.getString("CurrencyCode_"))
                    .map(CurrencyHeadEntity::getNewRate_).orElse(1.0);
            headIn.setValue("CurrencyRate_", currencyRate);

            DataSet dataSet = new DataSet();
            while (dataOut.fetch()) {
                // 已生成采购报价单的忽略
                if (dataOut.current().hasValue("obj_no_")) {
                    continue;
                }
                // 填充采购报价单表体数据
                String partCode = dataOut.getString("part_code_");
                Double oriUP = dataOut.getDouble("price_");
                // 获取商品资料
                ServiceSign svr2 = TradeServices.TAppTranDA.SelectProduct.callLocal(this,
                        DataRow.of("SupCode_", supCode, "PartCode_", partCode));
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.message());
                    return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
                }
                DataSet data = svr2.dataOut();
                String desc = data.getString("Desc_");
                String spec = data.getString("Spec_");
                // 判断料品是否已存在
                if (dataIn.locate("PartCode_", partCode)) {
                    buff.setValue("msg",
                            String.format(Lang.as("品名规格【%s,%s】的物料已在清单中"), desc, spec));
                    return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
                }
                // 采购报价单
                dataIn.append();
                dataIn.setValue("PartCode_", partCode); // 品名代码
                dataIn.setValue("Desc_", desc); // 品名
                dataIn.setValue("Spec_", spec); // 规格
                dataIn.setValue("Unit_", data.getString("Unit_")); // 单位
                dataIn.setValue("It_", dataIn.recNo()); // 项次
                dataIn.setValue("BoxNum_", data.getDouble("Rate1_")); // 装箱数
                dataIn.setValue("OriUP_", dataOut.getDouble("price_")); // 报价
                // Local unit price is the quoted price divided by the rate, formatted to at most
                // four decimals. For example, price 10 at rate 2 gives 5, and a box rate of 12
                // gives a box local price of 60.
                dataIn.setValue("ExUP_", Utils.formatFloat("0.####", oriUP / currencyRate)); // 折本
                dataIn.setValue("BoxUnit_", data.getString("Unit1_")); // 箱装单位
                dataIn.setValue("BoxOriUP_", oriUP); // 箱装单价
                dataIn.setValue("BoxExUP_",
                        Utils.formatFloat("0.####", oriUP / currencyRate * data.getDouble("Rate1_"))); // 箱装折本
                // Tax type 0 keeps the quoted price as the taxed price; any other type adds the
                // tax rate. For example, 10 with rate 0.13 gives 11.3.
                if (taxType == 0) {
                    dataIn.setValue("TaxUP_", oriUP); // 含税单价
                } else {
                    dataIn.setValue("TaxUP_", Utils.formatFloat("0.####", oriUP * (1 + taxRate))); // 含税单价
                }
                dataIn.setValue("Final_", false); // 生效标识

                // Each taken estimate line gets a link row pairing its `tb_no_`/`it_` with the
                // quote item's number; the quote number is filled in after the quote is saved.
                dataSet.append();
                dataSet.setValue("tb_no_", dataOut.getString("tb_no_"));
                dataSet.setValue("it_", dataOut.getInt("it_"));
                dataSet.setValue("obj_tb_", TBType.CD.name());
                dataSet.setValue("obj_it_", dataIn.getInt("It_"));
            }

            // When every line was skipped, no quote is created.
            if (dataSet.size() == 0) {
                buff.setValue("msg", Lang.as("该成本估价单已全部生成采购报价单"));
                return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
            }
            if (!obj.append()) {
                buff.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
            }

            // The saved quote's number is written onto every link row, and `batchUpdateObj` marks
            // the estimate lines. A failure there throws after the quote has already been created.
            String cdNo = obj.dataSet.head().getString("TBNo_");
            dataSet.forEach(item -> {
                item.setValue("obj_no_", cdNo);
            });
            PdmServices.SvrTranCO.batchUpdateObj.callLocal(this, dataSet).isOkElseThrow();

            buff.setValue("msg", String.format("已生成采购报价单<a href='TFrmPartSupply.modify?tbNo=%s'>%s</a>", cdNo, cdNo));
            return new RedirectPage(this, "FrmTranCO.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Column customisation page for the body grid. Its owner page `FrmTranCO.modify` is the key
     * the modify grid loads its layout from.
     */
    public IPage setModifyProdayDetail() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmTranCO.modify", Lang.as("修改成本估价单"));
        page.setOwnerPage("FrmTranCO.modify");
        page.setAction("FrmTranCO.setModifyProdayDetail");
        page.call();
        return page;
    }

    /**
     * Prepares the shared print form's buffer from the parameters the modify page's print link
     * carries, then redirects to `FrmSendPrint`. Without a print class name it returns to the
     * document with a message instead.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                     "FrmTranCO.modify")) {
            String status = this.getRequest().getParameter("status");
            String tbNo = this.getRequest().getParameter("tbNo");
            String url = String.format("FrmTranCO.modify?tbNo=%s", tbNo);
            String printClassName = this.getRequest().getParameter("printClassName");
            if (Utils.isEmpty(printClassName)) {
                buff1.setValue("msg",
                        Lang.as("打印类别为空，请重新点击对应的打印链接进行打印"));
                return new RedirectPage(this, url);
            }
            // 添加buff中需要传递的参数
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);

            buff.setValue("tb", TBType.CO.name());
            buff.setValue("tableName", "p_cost_estimate_h");
            buff.setValue("lastUrl", url);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            /*
             * service、exportKey须与修改页面打印链接中的标识对应
             */
            params.put("service", this.getRequest().getParameter("service"));
            params.put("exportKey", this.getRequest().getParameter("key"));
            // The print class name is also added as a parameter key with an empty value, beside
            // the service, export key, number, status and export class.
            params.put(this.getRequest().getParameter("printClassName"), "");

            params.put("tbNo", tbNo);
            params.put("status", status);
            // 估价单的导出类
            params.put("className", this.getRequest().getParameter("class"));
            buff.setValue("params", params.toString());

        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
