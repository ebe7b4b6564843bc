/*
 * Serves the web pages and actions for ECN change documents, which record changes to a product's
 * bill of materials. The flow starts at the search list, goes through product selection and
 * document creation, then to the modify page, where body lines are added, edited, deleted and the
 * document is made effective, voided, revoked or sent for sign-off. Side pages cover MRP analysis,
 * order selection, order and picking material replacement, copying, printing and attachments.
 * Almost every step calls a PdmServices or other service through callLocal and moves between pages
 * by redirect. Each user has MemoryBuffer stores keyed by page name, which carry the document
 * number and a one-shot "msg" across those redirects.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.Locker;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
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
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sytenix.pdm.queue.QueueECNChangeMRP;
import com.sytenix.pdm.queue.data.ECNChangeMRPData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.custom.plugin.Plugin_FrmECNChange_partAnalysis;
import site.diteng.common.doc.services.SvrDeptNoticeIF;
import site.diteng.common.make.entity.ECNChangeBEntity;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.NumBadgeItem;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UIFilesList;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.pdm.entity.ECNChangeMRPDetailEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.utils.MRPAutoLocker;

/**
 * Registered as a prototype-scoped Spring bean, so each request gets its own form instance. Every
 * public method returning IPage is a separate page or action, reached by URLs of the form
 * "FrmECNChange.method". The make.base.data permission guards all of them.
 */
@Webform(module = "TMake", name = "ECN变更单", group = MenuGroupEnum.其它工具)
@Permission("make.base.data")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class FrmECNChange extends CustomForm implements IFilesUpload {
    /**
     * Injected image settings; its search icon is used in the department picker that partAnalysis
     * writes into its hidden purchase dialog.
     */
    @Autowired
    private ImageConfig imageConfig;

    /**
     * Builds the ECN list page. It offers a search form with defaults of the current month, status
     * "-2" and 500 records, then calls SvrECNChange.search. Phones get card blocks and desktops
     * get a grid with batch actions. A pending "msg" left in the list buffer by another action is
     * shown once, then cleared.
     */
    @Override
    public IPage execute() throws Exception {
        // 标题区
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("ECN变更单"));

        // 帮助工具
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section1 = new UISheetHelp(toolBar);
        section1.addLine(Lang.as("维护ECN变更单，对BOM材料清单进行变更处理"));
        UISheetUrl section2 = new UISheetUrl(toolBar);
        section2.addUrl().setSite("FrmECNChange.searchDetail").setName(Lang.as("ECN变更明细查询"));

        // 底下的操作区
        UIFooter footer = jspPage.getFooter();
        // The Add button is offered only when the user's passport for make.base.data allows
        // appending; the button leads to appendStep1.
        var ps = new PassportRecord(this, "make.base.data");
        if (ps.isAppend()) {
            footer.addButton(Lang.as("增加"), "FrmECNChange.appendStep1");
        }

        // 本页专用js
        jspPage.addCssFile("css/FrmMyWorkFlow.css");
        jspPage.addScriptFile("js/base/product/ecn/FrmECNChange.js");
        // trCheck is defined in the page's own script file added just above, so that file must be
        // loaded before this inline call runs.
        jspPage.addScriptCode(html -> {
            html.print("trCheck();");
        });

        // 内容区
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange")) {
            var dataRow = new DataRow();
            // The default date range covers the whole current month, from its first day to its
            // last. Values read from the buffer or the request later replace these defaults.
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            dataRow.setValue("status_", "-2");
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action(FrmECNChange.class.getSimpleName());
            // On phones the detail filters start hidden. On other clients they switch to optional
            // display and use the "_pc" template instead.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(FrmECNChange.class.getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(FrmECNChange.class.getSimpleName() + "_execute_search_pc");
            }
            //
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(style.getString(Lang.as("单据编号"), "tb_no_")).display(display);
            search.addBlock(style.getDateRange(Lang.as("单号时间"), "TBDate_From", "TBDate_To").required(true)
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}")).display(display);
            search.addBlock(style.getString(Lang.as("成品查询"), "part_code_").autofocus(true)).display(display);
            {
                var fdStatus = search.addBlock(StatusField.get("status_"));
                fdStatus.display(display);

                // Asks the admin options service whether sign-off workflow is on for the CN
                // document type. If it is, the status filter gains option "2" for documents under
                // sign-off.
                var workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                        .callLocal(this, DataRow.of("tb", TBType.CN.name()))
                        .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
                if (workFlowEnabled) {
                    fdStatus.toMap("2", Lang.as("签核状态"));
                }
            }
            search.loadConfig(this);

            // 接收查询条件
            search.strict(false);
            search.readAll(getRequest(), "submit");

            // The filled search row is passed as-is to the service, so the field names declared
            // above must match what SvrECNChange.search expects.
            var svr = PdmServices.SvrECNChange.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // 返回 AppResult
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.strict(false);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                //
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                // Each card's document number links to the modify page. The lambda reads the
                // current row of dataOut, because the chunk renders while stepping through that
                // data set.
                block1.slot1(chunkStyle2.getTBNo(dataOut, "", "tb_no_", "status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmECNChange.modify");
                    url.putParam("tbNo", dataOut.getString("tb_no_"));
                    return url.getUrl();
                }));
                //
                VuiBlock1101 block5 = new VuiBlock1101(chunk);
                // The product line is left empty when the row has no part code. Otherwise it shows
                // a link to the PartInfo page followed by the description and spec.
                block5.slot0(chunkStyle2.getCustomString("", "part_code_", () -> {
                    if (Utils.isEmpty(dataOut.getString("part_code_"))) {
                        return "";
                    }
                    String desc = dataOut.getString("Desc_");
                    String spec = dataOut.getString("Spec_");
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.putParam("code", dataOut.getString("part_code_"));
                    url.setTarget("_blank");
                    return String.format("<a href=\"%s\" target=\"_blank\">%s</a> %s", url.getUrl(), desc, spec);
                }));
                //
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("变更日期"), "tb_date_"));
                block2.slot1(chunkStyle.getRowString(Lang.as("管理编号"), "manage_no_"));
                //
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("商品编号"), "part_code_"));
                block3.slot1(chunkStyle.getRowString(Lang.as("适用对象"), "obj_name_"));
                //
                VuiBlock2101 block6 = new VuiBlock2101(chunk);
                block6.slot0(chunkStyle.getRowBoolean(Lang.as("变更BOM"), "change_bom_"));
                block6.slot1(chunkStyle.getRowBoolean(Lang.as("变更需求"), "change_need_"));
                //
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                block4.slot0(chunkStyle.getRowString(Lang.as("备注"), "remark_"));
            } else {
                UIForm form = new UIForm(jspPage.getContent());
                form.setId("form2");
                DataGrid grid = new DataGrid(form);
                grid.setDataSet(dataOut);

                // 审批状态为未提交才显示
                if (dataRow.getInt("status_") == 0) {
                    // 底部操作
                    footer.setCheckAllTargetId("items");
                    footer.addButton(Lang.as("批次生效"), "javascript:updateStatus('form2','1','FrmECNChange.batchUpdateStatus')");
                    footer.addButton(Lang.as("批次作废"), "javascript:updateStatus('form2','-1','FrmECNChange.batchUpdateStatus')");

                    // 选择框
                    AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                    fdSelect.createText((row, html) -> {
                        // Each checkbox posts the row's document number under the name "items",
                        // which is the parameter batchUpdateStatus reads.
                        html.print("<input type='checkbox' name='items' value='%s'/>", row.getString("tb_no_"));
                    });
                }

                new ItField(grid);
                AbstractField col1 = new TBNoField(grid, Lang.as("变更单号"), "tb_no_", "status_");
                col1.createUrl((record, url) -> {
                    url.setSite("FrmECNChange.modify");
                    url.putParam("tbNo", dataOut.getString("tb_no_"));
                });
                new DateField(grid, Lang.as("变更日期"), "tb_date_");
                new StringField(grid, Lang.as("商品编号"), "part_code_", 6);
                new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
                new StringField(grid, Lang.as("适用对象"), "obj_name_", 6);
                new BooleanField(grid, Lang.as("变更BOM"), "change_bom_", 4);
                new BooleanField(grid, Lang.as("变更需求"), "change_need_", 4);
                new StringField(grid, Lang.as("管理编号"), "manage_no_", 6);
                new StringField(grid, Lang.as("备注"), "remark_", 10);
                // 签核进度
                AbstractGridLine line = grid.getLine(1);
                new StringField(line, "", "blank");
                new StringField(line, Lang.as("签核进度"), "CheckRecord", 2).setReadonly(true);
                // The progress line is hidden for rows whose CheckRecord is empty, so only
                // documents with sign-off history show it.
                grid.setBeforeOutput(line2 -> {
                    line2.setVisible(!"".equals(line2.dataSet().getString("CheckRecord")));
                });
                line.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

            // 跳出消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * First step of creating a document: lists products that already have a BOM. Each row links to
     * appendHead with the product code and the customer code, which becomes the "applies to"
     * object.
     */
    public IPage appendStep1() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmECNChange", Lang.as("ECN变更单"));
        header.setPageTitle(Lang.as("选择产品"));

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section1 = new UISheetHelp(toolBar);
        section1.addLine(Lang.as("选择已有BOM的产品登记ECN变更单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.appendStep1")) {
            DataRow dataRow = new DataRow();
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action("FrmECNChange.appendStep1");
            search.strict(false);
            search.templateId(this.getClass().getSimpleName() + "appendStep1_search");

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_").dialog(DialogConfig.showBrandDialog()));
            search.addBlock(style.getString(Lang.as("商品类别"), "PartClass_").dialog("showProductClassDialog").readonly(true));
            search.addBlock(style.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true)).display(0);
            search.addBlock(style.getString(Lang.as("品名搜索"), "Desc_"));
            search.addBlock(style.getString(Lang.as("规格搜索"), "Spec_"));
            search.addBlock(style.getNumber(Lang.as("载入笔数"), "MaxRecord_"));
            search.addBlock(style.getSubmitButton());

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The category picker yields text joined by "->". For example, "A->B->C" fills Class1_
            // A, Class2_ B and Class3_ C. An empty picker still splits into one empty piece, so
            // Class1_ is set to "".
            String[] partClass = search.dataRow().getString("PartClass_").split("->");
            DataRow headIn = search.dataRow();
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            var svr = PdmServices.SvrECNChange.searchBOMPart.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // 返回 AppResult 进行循环
            DataSet dataOut = svr.dataOut();

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                //

                VuiBlock310101 block6 = new VuiBlock310101(chunk);
                block6.slot0(chunkStyle.getIt());
                block6.slot1(chunkStyle2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                // The Select link passes PartCode_ and CusCode_ of the current row to appendHead,
                // the same values the desktop link below builds by hand.
                block6.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmECNChange.appendHead")
                            .putParam("partCode", dataOut.getString("PartCode_"))
                            .putParam("objCode", dataOut.getString("CusCode_"));
                    return url.getUrl();
                }).text(Lang.as("选择")));
                //
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("商品编号"), "PartCode_"));
                block11.slot1(chunkStyle.getRowString(Lang.as("适用对象"), "ObjName"));
                //
                VuiBlock1101 block31 = new VuiBlock1101(chunk);
                block31.slot0(chunkStyle2.getPartClassField().row());
                //
                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(chunkStyle.getRowString(Lang.as("品牌"), "Brand_"));
                block21.slot1(chunkStyle.getRowString(Lang.as("单位"), "Unit_"));
                //
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

                AbstractField opera = new OperaField(grid).setShortName("");
                opera.createText((record, html) -> {
                    String partCode = record.getString("PartCode_");
                    html.print("<a href=\"FrmECNChange.appendHead?partCode=%s&objCode=%s\">选择</a>", partCode, record.getString("CusCode_"));
                });
                new ItField(grid);
                new StringField(grid, Lang.as("品牌"), "Brand_", 4);
                AbstractField col2 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
                // Joins up to three category levels with "-" and skips empty lower levels. For
                // example, Class1_ "A", Class2_ "B" and an empty Class3_ print "A-B".
                col2.createText((record, html) -> {
                    String partClass1 = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_"))) {
                        partClass1 += ("-" + record.getString("Class2_"));
                    }
                    if (!"".equals(record.getString("Class3_"))) {
                        partClass1 += ("-" + record.getString("Class3_"));
                    }
                    html.print(partClass1);
                });
                new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                new StringField(grid, Lang.as("适用对象"), "ObjName", 4);
            }
        }
        return jspPage;
    }

    /**
     * Creates a document header for the chosen product and object, with change_need_ set to true.
     * On success it redirects to modify with the new number; on failure it leaves the reason in
     * the list page buffer and goes back to the list.
     */
    public IPage appendHead() {
        String partCode = getRequest().getParameter("partCode");
        String objCode = getRequest().getParameter("objCode");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange")) {
            var svr = PdmServices.SvrECNChange.append.callLocal(this, DataRow.of("part_code_", partCode, "obj_code_", objCode, "change_need_", true));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmECNChange");
            }
            String tbNo = svr.dataOut().head().getString("tb_no_");
            return new RedirectPage(this, "FrmECNChange.modify").put("tbNo", tbNo);
        }
    }

    /**
     * The main editing page for one document. It downloads the document, applies any status button
     * that was pressed, downloads it again, then builds the header form, the body grid and the
     * status-dependent buttons, links and attachment list.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmECNChange", Lang.as("ECN变更单"));
        header.setPageTitle(Lang.as("内容"));

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section1 = new UISheetHelp(toolBar);
        section1.addLine(Lang.as("维护ECN变更单内容"));

        // The number read here is also kept in this "FrmECNChange.modify" buffer. deleteBody,
        // saveData, check and createIF read it back from there, so they work only after this page
        // has been opened for the same document.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                jspPage.setMessage(Lang.as("缓存出错，找不到要修改的变更单号！"));
                return jspPage;
            }

            // The first download supplies the status that decides which revoke button is built.
            // Its service id and export key are also reused later for the print link.
            var svr = PdmServices.SvrECNChange.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIFormHorizontal search = jspPage.createSearch(buff);
            jspPage.setSearchWaitingId(search.getId());
            search.setAction("FrmECNChange.modify");
            search.setCssClass("modify");
            search.setId("search");
            search.setSearchTitle(Lang.as("单据内容"));

            new StringField(search, Lang.as("变更单号"), "tb_no_").setReadonly(true);
            new DateField(search, Lang.as("单据日期"), "tb_date_").setReadonly(true);
            new StringField(search, Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(search, Lang.as("成品编号"), "part_code_").setReadonly(true);
            new StringField(search, Lang.as("品名规格"), "Desc_").setReadonly(true).createText((record, html) -> {
                html.print(String.join(" ", record.getString("Desc_"), record.getString("Spec_")));
            });
            CodeNameField obj = new CodeNameField(search, Lang.as("适用对象"), "obj_code_");
            obj.setNameField("obj_name_");
            obj.setReadonly(true);
            obj.setDialog("showBOMObjDialog");
            obj.setPlaceholder(Lang.as("点击选择获取对象"));
            new StringField(search, Lang.as("管理编号"), "manage_no_");
            new StringField(search, Lang.as("备注"), "remark_");
            new StringField(search, Lang.as("摘要"), "subject_");
            new BooleanField(search, Lang.as("变更BOM"), "change_bom_");
            new BooleanField(search, Lang.as("变更需求"), "change_need_");
            new OptionField(search, Lang.as("变更类型"), "bom_type_")
                    .put("EBOM", Lang.as("标准BOM"))
                    .put("MBOM", Lang.as("生产BOM"));
            //记录
            new UserField(search, Lang.as("更新人员"), "update_user_", "update_name_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "app_user_", "app_name_").setReadonly(true);

            // Save runs client-side through saveTran, which posts to saveData. Effective, Void and
            // Revoke are status buttons, and each carries its target status as its data value.
            ButtonField bt0 = new ButtonField(search.getButtons(), Lang.as("保存"), "status", "save");
            bt0.setType("button").setOnclick("saveTran('FrmECNChange.saveData',this)");
            ButtonField bt1 = new ButtonField(search.getButtons(), Lang.as("生效"), "status", "1");
            bt1.setOnclick("updateStatus()");
            ButtonField bt2 = new ButtonField(search.getButtons(), Lang.as("作废"), "status", "-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");
            ButtonField bt3;
            // A document under sign-off (status 2) gets a revoke button carrying 2, which the
            // submit handling below routes to updateFlowH_B. Any other status gets a revoke button
            // carrying 0, which goes through update_status.
            if (dataOut.head().getInt("status_") == 2) {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "2");
            } else {
                bt3 = new ButtonField(search.getButtons(), Lang.as("撤销"), "status", "0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCSSClass_phone("revoke");

            //签核流程
            ButtonField submit = search.readAll();
            // readAll returns the status button that was pressed, or null on a plain load. Its
            // data is parsed as the target status number.
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit.getData());
                if (updateStatus == 2) {
                    var svr2 = PdmServices.SvrECNChange.updateFlowH_B.callLocal(this, DataRow.of("tb_no_", tbNo));
                    if (svr2.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.dataOut().message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                    }
                } else {
                    //单据状态修改
                    var svr2 = PdmServices.SvrECNChange.update_status.callLocal(this, DataRow.of("status_", updateStatus, "tb_no_", tbNo));
                    if (svr2.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), submit.getName(), svr2.message()));
                    } else {
                        // A WorkFlow_ value in the reply means the document was sent into sign-off
                        // instead of changing status directly. The page stores a message and
                        // redirects to itself, so it reloads in the new state.
                        if (svr2.dataOut().head().hasValue("WorkFlow_")) {
                            buff.setValue("msg", Lang.as("单据送签成功！"));
                            return new RedirectPage(this, "FrmECNChange.modify").put("tbNo", tbNo);
                        } else {
                            jspPage.setMessage(String.format(Lang.as("单据%s成功！"), submit.getName()));
                            dataOut.head().setValue("status_", updateStatus);
                        }
                    }
                }
            }

            //重新加载
            var svr3 = PdmServices.SvrECNChange.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr3.isFail()) {
                jspPage.setMessage(svr3.dataOut().message());
                return jspPage;
            }
            dataOut = svr3.dataOut();
            search.setRecord(dataOut.head());
            int status = dataOut.head().getInt("status_");
            search.current().setValue("Status_", status);

            jspPage.addScriptFile("js/modifyDocument-7.js");
            jspPage.addScriptFile("js/base/product/ecn/FrmECNChange_modify.js");
            jspPage.addScriptCode(html -> {
                // page_main receives the status so the client script can adapt the page. initTran
                // receives the user's auto-save interval setting.
                html.println("page_main(%s);", status);
                html.println("initTran('%s');", TranAutoSave.getSecond(this));
            });
            // 未勾选订单明细的提示
            String ordDetails = "";
            // When the document changes demand and some order lines are still unticked, their list
            // is shown in the sign-off dialog as a warning. Semicolons become hyphens, so "A;B" is
            // displayed as "A-B".
            if (dataOut.head().getBoolean("change_need_") && !Utils.isEmpty(dataOut.head().getString("OrdDetails"))) {
                String ordNos = dataOut.head().getString("OrdDetails").replaceAll(";", "-");
                ordDetails = String.format(Lang.as("当前ECN变更单还存在未勾选的订单明细：%s请确认是否生效！"), ordNos);
            }
            // Copied into an effectively final local so the content lambda below can capture it.
            String details = ordDetails;
            jspPage.appendContent(html -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("<p>%s</p>", details);
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                //
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmECNChange.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // If the shared workflow helper returns a page of its own, that page replaces this one
            // and the rest of the build is skipped.
            var workflowPage = DitengCommon.workFlowAltert(jspPage, buff);
            if (workflowPage != null) {
                return workflowPage;
            }

            // Which buttons remain depends on the status. Status 0 keeps Save, Effective and Void
            // and drops Revoke. Statuses 1 and 2 keep only Revoke. Status -1 (voided) keeps none.
            if (status == 0) {
                search.getButtons().remove(bt3);
            } else {
                search.getButtons().remove(bt0);
                search.getButtons().remove(bt1);
                search.getButtons().remove(bt2);
                if (status == -1) {
                    search.getButtons().remove(bt3);
                }
            }

            //附档
            MyOss myOss = new MyOss(this);
            DataSet partFile = myOss.getFileLinkList(tbNo, true);

            UIForm acform;
            // When attachments exist, the body form is wrapped in a "tbList" div so it lays out
            // beside the file list added further down.
            if (!partFile.eof()) {
                UIDiv formDiv = new UIDiv(jspPage.getContent()).setCssClass("tbList");
                acform = new UIForm(formDiv);
            } else {
                acform = new UIForm(jspPage.getContent());
            }
            acform.setId("deleteBody");
            acform.setAction("FrmECNChange.deleteBody");
            // These hidden fields belong to the form that posts to deleteBody; the workflow
            // buttons also receive this form and use it to carry the sign-off answer, remark, line
            // number and document number.
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");

            DataGrid grid = jspPage.createGrid(acform, dataOut);
            grid.getPages().setPageSize(10000);// 设置显示笔数上限为10000
            StringField it = new StringField(grid, Lang.as("序"), "it_", 2);
            it.setAlign("center");
            it.setShortName("");

            // A zero-width column carries the raw opera_type_ value for each row. The next column
            // shows the enum name for it.
            new StringField(grid, "opera_type_", "opera_type_", 0);
            StringField col0 = new StringField(grid, Lang.as("操作类型"), "opera_type", 5);
            col0.setAlign("center");
            col0.createText((record, html) -> {
                html.print(record.getEnum("opera_type_", ECNChangeBEntity.OperaTypeEnum.class).name());
            });
            StringField col9 = new StringField(grid, Lang.as("商品编号"), "part_code_", 6);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            col1.setShortName("");
            AbstractField col7 = new StringField(grid, Lang.as("制程代码"), "proc_code_", 0);
            // All editable body columns become read-only as soon as the status is not 0, so lines
            // can only be changed on an unsubmitted document.
            col7.setReadonly(status != 0);

            StringField col2 = new StringField(grid, Lang.as("领料制程"), "proc_name_", 4);
            col2.setShortName(Lang.as("制程"));
            col2.setOnclick(String.format("selectProcess(this,'%s')", col7.getField()));
            col2.setReadonly(status != 0);

            DoubleField col3 = new DoubleField(grid, Lang.as("用量"), "ass_num_", 2);
            col3.setReadonly(status != 0);
            DoubleField col4 = new DoubleField(grid, Lang.as("底数"), "base_num_", 2);
            col4.setReadonly(status != 0);
            DoubleField col5 = new DoubleField(grid, Lang.as("损耗率"), "lose_rate_", 3);
            col5.setReadonly(status != 0);
            DoubleField col6 = new DoubleField(grid, Lang.as("固定损耗"), "fixed_loss_", 4);
            col6.setReadonly(status != 0);

            BooleanField col10 = new BooleanField(grid, Lang.as("随单发货"), "select_", 3);
            col10.getEditor().setOnUpdate("onGridEdit()");
            col10.setReadonly(status != 0);

            StringField col8 = new StringField(grid, Lang.as("备注"), "remark_", 8);
            col8.setReadonly(status != 0);

            OperaField fdDelete = null;
            if (status == 0) {
                fdDelete = new OperaField(grid);
                fdDelete.setField("fdDelete");
                fdDelete.setValue(Lang.as("删除"));
                fdDelete.setShortName("");
                fdDelete.createUrl((r, url) -> {
                    // Rows whose operation type is "original data" get no delete link, so only
                    // lines added by this change can be removed.
                    if (r.getEnum("opera_type_", ECNChangeBEntity.OperaTypeEnum.class) == ECNChangeBEntity.OperaTypeEnum.原始数据) {
                        return;
                    }
                    String str = String.format("%s,'',()=>page_main(%s)", r.getInt("it_"), status);
                    url.setSite(String.format("javascript:deleteAlter('FrmECNChange.deleteBody',%s)", str));
                });
            }

            // On phones the grid is laid out as stacked lines. fdDelete may be null here when the
            // status is not 0.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, fdDelete);
                grid.addLine().addItem(col2, col10).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col8, col9).setTable(true);
            }

            //底部操作
            UIFooter footer = jspPage.getFooter();
            if (status == 0) {
                // One URL record for importMeterial is shared by the data-change, delete and
                // replace buttons. A new operaType is put on it before each further button is
                // added. Adding new material goes to selectProduct instead, since new parts need
                // not be in the BOM yet.
                UrlRecord url = new UrlRecord();
                url.setSite("FrmECNChange.importMeterial");
                url.putParam("partCode", dataOut.head().getString("part_code_"));
                url.putParam("tbNo", tbNo);
                url.putParam("objCode", dataOut.head().getString("obj_code_"));
                url.putParam("operaType", String.valueOf(ECNChangeBEntity.OperaTypeEnum.数据变更.ordinal()));
                url.putParam("bomType", dataOut.head().getString("bom_type_"));
                footer.addButton(Lang.as("数据变更"), url.getUrl());
                footer.addButton(Lang.as("新增材料"), String.format("FrmECNChange.selectProduct?tbNo=%s&operaType=%s", tbNo, ECNChangeBEntity.OperaTypeEnum.新增材料.ordinal()));
                url.putParam("operaType", String.valueOf(ECNChangeBEntity.OperaTypeEnum.删除材料.ordinal()));
                footer.addButton(Lang.as("删除材料"), url.getUrl());
                url.putParam("operaType", String.valueOf(ECNChangeBEntity.OperaTypeEnum.替换材料.ordinal()));
                footer.addButton(Lang.as("替换材料"), url.getUrl());
            }

            // 右侧操作
            var svr4 = PdmServices.SvrECNChange.selectOrder.callLocal(this, DataRow.of("tbNo", tbNo, "no_finish_", true));
            if (svr4.isFail()) {
                return jspPage.setMessage(svr4.message());
            }
            DataSet orderData = svr4.dataOut();
            UISheetUrl url2 = new UISheetUrl(toolBar);
            NumBadgeItem numBadgeItem = new NumBadgeItem("ordNum", orderData.size());
            numBadgeItem
                    .setSite("FrmECNChange.selectOrder").putParam("partCode", dataOut.head().getString("part_code_"))
                    .putParam("tbNo", tbNo).setName(Lang.as("订单明细"));
            url2.addUrl(numBadgeItem.addScriptCode(jspPage));

            // The sign-off line number may arrive on the URL, as check builds it when redirecting
            // back after a failed approval.
            String flowIt = getRequest().getParameter("flowIt");
            if (status == 2) {
                UISheetUrl section3 = new UISheetUrl(toolBar);
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");
                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform, "FrmECNChange.check");

                //查看签核记录
                section3.addUrl().setName(Lang.as("查看签核记录")).setSite(String.format("javascript:showFlowRecord('%s')", tbNo));
            }

            // Copy, MRP analysis, replacement badges, print and department notice are offered only
            // once the document is effective (status 1). MRP analysis is also shown only when the
            // document changes demand.
            if (status == 1) {
                //复制此ECN变更单生成多个新的ECN变更单
                url2.addUrl().setName(Lang.as("复制此ECN变更单生成多个新的ECN变更单")).setSite("FrmECNChange.copyECN").putParam("tbNo", tbNo)
                        .putParam("partCode", dataOut.head().getString("part_code_"));
                //MRP数据分析
                if (dataOut.head().getBoolean("change_need_")) {
                    url2.addUrl().setName(Lang.as("MRP数据分析")).setSite("FrmECNChange.partAnalysis")
                            .putParam("tbNo", tbNo).putParam("partCode", dataOut.head().getString("part_code_"));
                }
                //订单材料替换
                var svr5 = PdmServices.SvrECNChange.searchReplaceOD.callLocal(this, DataRow.of("tb_no_", tbNo));
                if (svr5.isFail()) {
                    return jspPage.setMessage(svr5.message());
                }
                DataSet replaceData = svr5.dataOut();
                numBadgeItem = new NumBadgeItem("ODNum", replaceData.size());
                numBadgeItem.setSite("FrmECNChange.searchReplaceOD").putParam("tbNo", tbNo).setName(Lang.as("订单材料替换"));
                url2.addUrl(numBadgeItem.addScriptCode(jspPage));
                //领料材料替换
                var svr6 = PdmServices.SvrECNChange.searchBA.callLocal(this, DataRow.of("tb_no_", tbNo));
                // This isFail overload hands the failure message straight to the page before
                // returning true.
                if (svr6.isFail(jspPage::setMessage)) {
                    return jspPage;
                }
                DataSet baData = svr6.dataOut();
                numBadgeItem = new NumBadgeItem("BANum", baData.size());
                numBadgeItem.setSite("FrmECNChange.searchBA").putParam("tbNo", tbNo).setName(Lang.as("领料材料替换"));
                url2.addUrl(numBadgeItem.addScriptCode(jspPage));
                //打印单据
                url2.addUrl().setSite("FrmECNChange.sendPrint").setName(Lang.as("打印单据"))
                        .putParam("service", svr.id())
                        .putParam("key", svr.getExportKey())
                        .putParam("tbNo", tbNo)
                        .putParam("status", String.valueOf(status))
                        .putParam("class", "TExportTranCN")
                        .putParam("printClassName", "TRptTranCN");
                //发布部门通知单
                url2.addUrl().setSite("FrmECNChange.createIF").setName(Lang.as("发布部门通知单"));
            }

            url2.addUrl().setSite("FrmECNChange.appendStep1").setName(Lang.as("开下一张单"));

            //夹带附档
            if (status != TBStatusEnum.已作废.ordinal()) {
                url2.addUrl(NumBadgeItem.get(jspPage, Lang.as("夹带附档"), "FrmECNChange.uploadFile", tbNo)).putParam("status", String.valueOf(status));

                UIFilesList filesList = new UIFilesList(jspPage.getContent(),
                        "FrmECNChange.upload",
                        new UrlRecord().setSite("FrmECNChange.uploadFile").putParam("tbNo", tbNo).putParam("status", String.valueOf(status)).getUrl());
                filesList.setFormId("FrmTranUO");
                filesList.addHidden("tbNo", tbNo);
                filesList.addHidden("status", String.valueOf(status));
                filesList.setDataSet(partFile);
                filesList.getDonwloadUrl().setSite("FrmECNChange.download").putParam("tbNo", tbNo).putParam("status", String.valueOf(status));
            }
            // 跳出消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows MRP analysis data for an effective document. Each record from searchECNMrp becomes a
     * numbered heading followed by its own grid, built from the MrpDetail JSON. Two hidden dialogs
     * serve single-line closing and purchase creation.
     */
    public IPage partAnalysis() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查看变更料号的MRP数据"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.partAnalysis")) {
            // Reads the document number and product code from this page's buffer. updateFinish,
            // deleteDA and createPur later read the same tbNo from this buffer.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                jspPage.setMessage(Lang.as("单号为空，请重新进入此页面"));
                return jspPage;
            }
            String partCode = jspPage.getValue(buff, "partCode");
            header.addLeftMenu("FrmECNChange.modify?tbNo=" + tbNo, Lang.as("变更单内容"));
            header.setPageTitle(Lang.as("MRP数据分析"));

            jspPage.addScriptFile("js/base/product/ecn/FrmECNChange_modify.js");
            jspPage.addScriptCode(html -> {
                html.print("$('.content').css('display', 'block');");
                html.print("$('.scrollArea').css('min-height', '7.5rem');");
            });
            jspPage.appendContent(html -> {
                html.println("<div id=\"finishRemark\" style=\"display: none;\">");
                // The closing dialog posts tbNo, it, newStatus and a required remark to
                // updateFinish, which rejects an empty remark as well.
                html.println("<form method=\"post\" action=\"FrmECNChange.updateFinish\">");
                html.println("  <input type=\"hidden\" name=\"tbNo\" value=\"\"/>");
                html.println("  <input type=\"hidden\" name=\"it\" value=\"\"/>");
                html.println("  <input id=\"newStatus\" type=\"hidden\" name=\"newStatus\" value=\"0\"/>");
                html.println("  <div>%s", Lang.as("备注："));
                html.println("  <input id=\"finishRemark\" name=\"finishRemark\" placeholder=\"%s\" required/>", Lang.as("备注不允许为空"));
                html.println("  </div>");
                html.println("  <div style=\"margin: 0.5em;\">");
                html.println("      <button name=\"submit\">%s</button>", Lang.as("确认"));
                html.println("      <button type=\"button\" id=\"cancel\">%s</button>", Lang.as("取消"));
                html.println("  </div>");
                html.println("  </form>");
                html.println("</div>");
            });

            jspPage.appendContent(html -> {
                html.println("<div id='createDA' style='display: none;'>");
                html.println("<br/>");
                // The hidden inputs ordNo, ordIt, partCode, needNum and deptCode carry the same
                // names that createPur reads as request parameters.
                html.println("<input id='ordNo' type='hidden' value=''/>");
                html.println("<input id='ordIt' type='hidden' value=''/>");
                html.println("<input id='partCode' type='hidden' value=''/>");
                html.println("<input id='needNum' type='hidden' value=''/>");
                html.println("<input id='deptCode' type='hidden' value=''/>");
                html.println("<div>");
                html.println("%s<input id='newDeptName' name='newDeptName'", Lang.as("部门名称："));
                html.println("readonly='readonly' placeholder='%s' />", Lang.as("请点击选择部门"));
                html.println("<span>");
                html.println("<a href=\"javascript:showDepartmentDialog('deptCode,newDeptName')\">");
                html.println("<img src=\"%s\">", imageConfig.SEARCH_ICON());
                html.println("</a>");
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitDA()'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            UIFooter footer = jspPage.getFooter();
            // Regenerate goes to reCreateMrp, which queues a new MRP calculation and redirects
            // back here.
            footer.addButton(Lang.as("重新生成"), "FrmECNChange.reCreateMrp?tbNo=" + tbNo);

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmECNChange.partAnalysis");
            new StringField(search, Lang.as("ECN单号"), "tb_no_").setReadonly(true);
            search.current().setValue("tb_no_", tbNo);
            new StringField(search, Lang.as("生成时间"), "update_date_").setReadonly(true);
            new StringField(search, Lang.as("成品料号"), "part_code_").setReadonly(true);
            search.current().setValue("part_code_", partCode);
            new TextAreaField(search, Lang.as("品名规格"), "desc_spec_").setReadonly(true);
            // The header component is passed as the query's context. When the product is not
            // found, the description field is simply left blank.
            Optional<PartinfoEntity> option = EntityQuery.findOne(header, PartinfoEntity.class, partCode);
            if (option.isPresent()) {
                PartinfoEntity partinfo = option.get();
                search.current().setValue("desc_spec_", String.join(" ", partinfo.getDesc_(), partinfo.getSpec_()));
            }

            var svr = PdmServices.SvrECNChange.searchECNMrp.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // 返回 AppResult 进行循环
            DataSet dataOut = svr.dataOut();
            // No rows means the queued MRP job has not produced data yet, so the page stops with a
            // hint to wait or regenerate.
            if (dataOut.eof()) {
                jspPage.setMessage(Lang.as("此ECN变更单还未生成MRP数据，请稍后查看或点击重新生成"));
                return jspPage;
            }
            // The generation time comes from the first MRP record, since fetch has not yet moved
            // the cursor.
            search.current().setValue("update_date_", dataOut.getDatetime("update_date_"));
            search.readAll();

            //导出Excel
            UISheetUrl url2 = new UISheetUrl(toolBar);
            // The export link carries the query's service id and export key so that export can
            // re-run the same data through its download service.
            url2.addUrl().setName(Lang.as("导出Excel")).setSite(
                    String.format("javascript:exportExcel('FrmECNChange.export?service=%s&exportKey=%s')", svr.id(), svr.getExportKey()));

            //定义部分字段的展示
            List<Plugin_FrmECNChange_partAnalysis> plugins = PluginFactory.getPlugins(this, Plugin_FrmECNChange_partAnalysis.class);
            // Each fetch turns one MRP record into a numbered caption and a detail grid. For
            // example, the second record is titled "2、" followed by its Description_.
            while (dataOut.fetch()) {
                UIDiv div = new UIDiv(jspPage.getContent());
                if (!getClient().isPhone()) {
                    div.setCssStyle("padding-top: 0.5rem;");
                }
                div.setText(dataOut.recNo() + "、" + dataOut.getString("Description_"));

                String json = dataOut.getString("MrpDetail");
                DataSet data = new DataSet().setJson(json);

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), data);
                new ItField(grid);
                RadioField col1 = new RadioField(grid, Lang.as("类型"), "src_type_", 4);
                col1.add(ECNChangeMRPDetailEntity.SrcTypeEnum.values()).setAlign("center");
                StringField col8 = new StringField(grid, Lang.as("单据类别"), "src_tb_", 4);
                col8.setAlign("center");

                DateField col2 = new DateField(grid, Lang.as("单据日期"), "src_date_");
                TBLinkField col3 = new TBLinkField(grid, Lang.as("单据编号"), "src_no_");
                DoubleField col10 = new DoubleField(grid, Lang.as("单序"), "src_it_", 2);
                StringField col4 = new StringField(grid, Lang.as("管理编号"), "manage_no_", 5);

                // Plugins may add columns after the management number. They are called again with
                // true after the phone lines are built, so they can place their fields there too.
                plugins.forEach(item -> item.partAnalysis_dataGrid(this, grid, false));

                DoubleField col5 = new DoubleField(grid, Lang.as("数量"), "num_");
                DoubleField col6 = new DoubleField(grid, Lang.as("完成数"), "finish_num_");
                DoubleField col7 = new DoubleField(grid, Lang.as("剩余数"), "remain_num_");
                StringField col9 = new StringField(grid, Lang.as("操作"), "opera", 4);
                col9.setAlign("center");

                if (getClient().isPhone()) {
                    grid.addLine().addItem(col1, col8).setTable(true);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col9, col10).setTable(true);

                    plugins.forEach(item -> item.partAnalysis_dataGrid(this, grid, true));
                }
            }

            // 跳出消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Hands the export to the Excel export queue, with exportECNMrp as the service that produces
     * the rows.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).setDownloadService(PdmServices.SvrECNChange.exportECNMrp)
                .export("FrmECNChange", "FrmECNChange.export");
    }

    /**
     * Queues a fresh MRP calculation for the document number in the request. The queue call takes
     * no callback here, so the analysis page may still show old data right after the redirect.
     */
    public IPage reCreateMrp() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.partAnalysis")) {
            String tbNo = getRequest().getParameter("tbNo");
            QueueECNChangeMRP queue = SpringBean.get(QueueECNChangeMRP.class);
            queue.execute(this, new ECNChangeMRPData().setEcn_no_(tbNo), null);
            return new RedirectPage(this, "FrmECNChange.partAnalysis").put("tbNo", tbNo);
        }
    }

    /**
     * Lets the user pick other finished products that share material and copy the current document
     * to each of them. The grid form posts the choices to copy.
     */
    public IPage copyECN() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmECNChange.modify", Lang.as("变更单内容"));
        header.setPageTitle(Lang.as("复制ECN变更单"));

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("选择共用材料的成品复制生成新的ECN变更单"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("复制"), "javascript:submitForm('form2')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.copyECN")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmECNChange.copyECN");

            String partCode = jspPage.getValue(buff, "partCode");
            String tbNo = jspPage.getValue(buff, "tbNo");

            jspPage.addScriptFile("js/base/product/ecn/FrmECNChange.js");
            jspPage.addScriptCode(html -> {
                html.print("trCheck();copyECN_page_main();");
            });

            // 成品编号
            try {
                PartinfoEntity entity = EntityQuery.findOne(header, PartinfoEntity.class, partCode)
                        .orElseThrow(() -> new DataQueryException(Lang.as("商品编号 %s 不存在"), partCode));
                new StringField(search, Lang.as("成品编号"), "part_code_").setReadonly(true);
                search.current().setValue("part_code_", partCode);
                new StringField(search, Lang.as("品名规格"), "Desc_").setReadonly(true);
                search.current().setValue("Desc_", String.join(" ", entity.getDesc_(), entity.getSpec_()));
                // The description is also written into the buffer, so it is still there when the
                // page is redisplayed from the buffer.
                search.getBuffer().setValue("Desc_", String.join(" ", entity.getDesc_(), entity.getSpec_()));
            } catch (DataQueryException e) {
                jspPage.setMessage(e.getMessage());
                return jspPage;
            }

            // 搜索框
            // 商品品牌
            StringField fdBrand = new StringField(search, Lang.as("商品品牌"), "Brand_");
            fdBrand.setPlaceholder(Lang.as("点击选择获取品牌"));
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            // 品跳选择
            StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "PartClass_");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            // 商品搜索
            StringField fdSearchText = new StringField(search, Lang.as("商品搜索"), "SearchText_");
            fdSearchText.setAutofocus(true);
            // 是否只复制料号其它值保持不变
            new BooleanField(search, Lang.as("只复制料号其它值保持不变"), "OnlyCopyPartCode");
            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 处理查询条件
            String[] partClass = fdPartClass.getString().split("->");
            DataRow headIn = search.current();
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // The source document number is added so copyECNSearch can limit the candidates to
            // products that can take this document's changes.
            headIn.setValue("tb_no_", tbNo);

            // 查询
            var svr = PdmServices.SvrECNChange.copyECNSearch.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("FrmECNChange.copy");
            // The "only copy part codes" choice is handed on to copy as the literal text "true" or
            // "false".
            form2.addHidden("OnlyCopyPartCode", headIn.getBoolean("OnlyCopyPartCode") ? "true" : "false");
            form2.addHidden("tbNo", tbNo);

            // 查询结果
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            ItField it = new ItField(grid);
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                // Each checkbox value is the part code and object code joined by a backtick, which
                // copy splits apart again.
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" id=\"checkBoxName\" value=\"%s`%s\"/>", record.getString("PartCode_"), record.getString("CusCode_"));
            });
            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 4);
            AbstractField col2 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
            col2.createText((record, html) -> {
                String partClass1 = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_"))) {
                    partClass1 += ("-" + record.getString("Class2_"));
                }
                if (!"".equals(record.getString("Class3_"))) {
                    partClass1 += ("-" + record.getString("Class3_"));
                }
                html.print(partClass1);
            });
            StringField col6 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col3.setShortName("");
            AbstractField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            StringField col5 = new StringField(grid, Lang.as("适用对象"), "ObjName", 4);

            if (getClient().isPhone()) {
                // 用手机显示
                grid.addLine().addItem(it, fdSelect, col3);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6).setTable(true);
            }
            // 跳出消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Builds one input row per ticked product and calls copyECN. Errors go to the copyECN page's
     * buffer and success goes to the list page's buffer, matching the page each redirect lands on.
     */
    public IPage copy() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.copyECN");
             MemoryBuffer buffs = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            String onlyCorpPartCode = getRequest().getParameter("OnlyCopyPartCode");
            String tbNo = getRequest().getParameter("tbNo");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要复制的成品明细"));
                return new RedirectPage(this, "FrmECNChange.copyECN");
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("OnlyCopyPartCode", onlyCorpPartCode);
            dataIn.head().setValue("tb_no_", tbNo);
            for (String item : items) {
                // split drops trailing empty strings. A value such as "P01`" therefore gives one
                // element, and the object code falls back to "".
                String[] arr = item.split("`");// 0：成品编号  1：适用对象
                dataIn.append();
                dataIn.setValue("part_code_", arr[0]);
                dataIn.setValue("obj_code_", arr.length > 1 ? arr[1] : "");
            }
            var svr = PdmServices.SvrECNChange.copyECN.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmECNChange.copyECN");
            }
            buffs.setValue("msg", Lang.as("复制完成！"));
            return new RedirectPage(this, "FrmECNChange");
        }
    }

    /**
     * First step of a replacement. Exactly one BOM material must be ticked. Its code, process code
     * and the product code are stored in the selectProduct buffer, where appendBody picks them up
     * after the user chooses the new material.
     */
    public IPage replaceStep1() {
        String tbNo = getRequest().getParameter("tbNo");
        String operaType = getRequest().getParameter("operaType");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.selectProduct");
             MemoryBuffer buffI = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.importMeterial")) {
            String partCode = getRequest().getParameter("partCode");

            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length != 1) {
                buffI.setValue("msg", Lang.as("进行材料替换时，请选择一个材料进行替换"));
                return new RedirectPage(this, "FrmECNChange.importMeterial").put("tbNo", tbNo).put("partCode", partCode).put("operaType", operaType);
            }
            buff.setValue("MeterialCode", items[0].split("`")[0]);
            // The limit -1 keeps a trailing empty piece. "M01`" therefore yields an empty process
            // code rather than an index error.
            buff.setValue("MeterialProc", items[0].split("`", -1)[1]);
            buff.setValue("partCode", partCode);
        }
        return new RedirectPage(this, "FrmECNChange.selectProduct").put("tbNo", tbNo).put("operaType", operaType);
    }

    /**
     * Lists stock products to add to the document, either as new material or as the substitute in
     * a replacement. The ticked codes are posted to appendBody together with the document number
     * and operation type.
     */
    public IPage selectProduct() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmECNChange.modify", Lang.as("变更单内容"));
        header.setPageTitle(Lang.as("选择商品"));

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("选择成品对应的材料清单，导入到变更单中"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("添加"), "javascript:submitForm('form2')");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.selectProduct")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String operaType = jspPage.getValue(buff, "operaType");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmECNChange.selectProduct");

            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });

            // 搜索框
            // 商品品牌
            StringField fdBrand = new StringField(search, Lang.as("商品品牌"), "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder(Lang.as("请点击选择商品品牌"));
            // 品跳选择
            StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "PartClass_");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            // 商品搜索
            AbstractField fdSearchText = new StringField(search, Lang.as("商品查询"), "SearchText_");
            fdSearchText.setAutofocus(!this.isPhone());
            // 品名
            new StringField(search, Lang.as("品名搜索"), "Desc_");
            // 规格
            new StringField(search, Lang.as("规格搜索"), "Spec_");
            // 制成品显示
            BooleanField fdBomLevel = new BooleanField(search, Lang.as("制成品不显示"), "BomLevel_");
            // Hiding manufactured items is preset to true and the record limit to 500 before
            // readAll, so values from the buffer or the request can still override them.
            search.current().setValue(fdBomLevel.getField(), true);
            // 载入笔数
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            search.current().setValue(fdMaxRecord.getField(), 500);
            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 查询条件
            DataRow headIn = search.current();
            String[] partClass = fdPartClass.getString().split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            var svr = StockServices.TAppPartStock.SelectProduct.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("FrmECNChange.appendBody");
            form2.addHidden("tbNo", tbNo);
            form2.addHidden("operaType", operaType);

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            ItField it = new ItField(grid);
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("Code_"));
            });
            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 4);
            AbstractField col2 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
            col2.createText((record, html) -> {
                String partClass1 = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_"))) {
                    partClass1 += ("-" + record.getString("Class2_"));
                }
                if (!"".equals(record.getString("Class3_"))) {
                    partClass1 += ("-" + record.getString("Class3_"));
                }
                html.print(partClass1);
            });
            StringField col5 = new StringField(grid, Lang.as("商品编号"), "Code_", 5);
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "Code_");
            col3.setShortName("");
            AbstractField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, fdSelect, col3);
                grid.addLine().addItem(col1, col4).setTable(true);
                grid.addLine().addItem(col2, col5).setTable(true);
            }
            // 跳出消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Adds the chosen products as body lines. For a replacement, the original material stored by
     * replaceStep1 must exist and exactly one substitute must be ticked. In every case at least
     * one item is needed, and every failure returns to selectProduct with a message.
     */
    public IPage appendBody() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.selectProduct");
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String operaType = getRequest().getParameter("operaType");
            String meterialCode = buff.getString("MeterialCode");
            String meterialProc = buff.getString("MeterialProc");
            String[] items = getRequest().getParameterValues("checkBoxName");

            // The operation type arrives as the enum ordinal in text form, so it is compared with
            // the ordinal of the replace constant turned into a string.
            if (operaType.equals(String.valueOf(ECNChangeBEntity.OperaTypeEnum.替换材料.ordinal()))) {
                if (Utils.isEmpty(meterialCode)) {
                    buff.setValue("msg", Lang.as("替换材料时，原始材料不允许为空！"));
                    return new RedirectPage(this, "FrmECNChange.selectProduct").put("tbNo", tbNo).put("operaType", operaType);
                }
                if(items == null || items.length != 1){
                    buff.setValue("msg", Lang.as("进行材料替换时，请选择一个替换材料"));
                    return new RedirectPage(this, "FrmECNChange.selectProduct").put("tbNo", tbNo).put("operaType", operaType);
                }
            }
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选商品明细"));
                return new RedirectPage(this, "FrmECNChange.selectProduct").put("tbNo", tbNo).put("operaType", operaType);
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("tb_no_", tbNo);
            // The header's product code comes from the buffer value written by replaceStep1, not
            // from the request.
            dataIn.head().setValue("part_code_", buff.getString("partCode"));
            dataIn.head().setValue("opera_type_", operaType);
            for (String item : items) {
                dataIn.append();
                // A replacement row keeps the original code and process and puts the ticked item
                // in ReplaceCode_. Other operations send only the ticked code.
                if (operaType.equals(String.valueOf(ECNChangeBEntity.OperaTypeEnum.替换材料.ordinal()))) {
                    dataIn.setValue("Code_", meterialCode);
                    dataIn.setValue("ProcCode_", meterialProc);
                    dataIn.setValue("ReplaceCode_", item);
                } else {
                    dataIn.setValue("Code_", item);
                }
            }
            var svr = PdmServices.SvrECNChange.appendMeterial.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmECNChange.selectProduct").put("tbNo", tbNo).put("operaType", operaType);
            }
            // The success message is placed in the modify page's buffer because that is where the
            // redirect goes.
            buffM.setValue("msg", Lang.as("添加成功！"));
            return new RedirectPage(this, "FrmECNChange.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Lists the BOM materials of the document's product for the data-change, delete and replace
     * operations. Replacement first posts the single chosen material to replaceStep1. The other
     * operations post straight to appendMeterial.
     */
    public IPage importMeterial() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmECNChange.modify", Lang.as("变更单内容"));
        header.setPageTitle(Lang.as("选择BOM材料"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("选择成品对应的材料清单，导入到变更单中"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.importMeterial")) {
            String partCode = jspPage.getValue(buff, "partCode");
            String objCode = jspPage.getValue(buff, "objCode");
            String tbNo = jspPage.getValue(buff, "tbNo");
            String operaType = jspPage.getValue(buff, "operaType");
            String bomType = jspPage.getValue(buff, "bomType");
            // Replacement is two-step: the footer button sends form2 to replaceStep1 instead of
            // the form's own action, and the user then picks the substitute in selectProduct.
            if (operaType.equals(String.valueOf(ECNChangeBEntity.OperaTypeEnum.替换材料.ordinal()))) {
                //进行材料替换，先选择材料，再选择替换材料
                footer.addButton(Lang.as("下一步"), "javascript:submitForm('form2', '', 'FrmECNChange.replaceStep1')");
            } else {
                footer.addButton(Lang.as("添加"), "javascript:submitForm('form2')");
            }

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmECNChange.importMeterial");

            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
            });

            // 成品编号
            try {
                PartinfoEntity entity = EntityQuery.findOne(header, PartinfoEntity.class, partCode)
                        .orElseThrow(() -> new DataQueryException(Lang.as("商品编号 %s 不存在"), partCode));
                new StringField(search, Lang.as("成品编号"), "partCode").setReadonly(true);
                new StringField(search, Lang.as("品名规格"), "Desc_").setReadonly(true);
                search.current().setValue("Desc_", String.join(" ", entity.getDesc_(), entity.getSpec_()));
                search.getBuffer().setValue("Desc_", String.join(" ", entity.getDesc_(), entity.getSpec_()));
            } catch (DataQueryException e) {
                jspPage.setMessage(e.getMessage());
                return jspPage;
            }

            // 商品搜索
            StringField fdSearchText = new StringField(search, Lang.as("商品搜索"), "SearchText_");
            fdSearchText.setAutofocus(true);

            // 查询按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            // 查询
            DataRow headIn = search.current();
            // The object, product and BOM type from the buffer are added to the search row, so
            // searchMeterial reads the matching BOM version.
            headIn.setValue("obj_code_", objCode);
            headIn.setValue("part_code_", partCode);
            headIn.setValue("bom_type_", bomType);
            var svr = PdmServices.SvrECNChange.searchMeterial.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.setAction("FrmECNChange.appendMeterial");
            form2.addHidden("tbNo", tbNo);
            form2.addHidden("partCode", partCode);
            form2.addHidden("operaType", operaType);
            form2.addHidden("objCode", objCode);

            // 查询结果
            DataGrid grid = jspPage.createGrid(form2, dataOut);
            ItField it = new ItField(grid);
            AbstractField fdSelect = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            fdSelect.createText((record, html) -> {
                // The checkbox value is the part code and process code joined by a backtick. Both
                // appendMeterial and replaceStep1 split it with the same separator.
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>", record.getString("PartCode_"), record.getString("ProcCode_"));
            });
            StringField col8 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("领料制程"), "ProcName_", 5);
            DoubleField col3 = new DoubleField(grid, Lang.as("用量"), "AssNum_", 2);
            DoubleField col4 = new DoubleField(grid, Lang.as("底数"), "BaseNum_", 2);
            DoubleField col5 = new DoubleField(grid, Lang.as("损耗率"), "LoseRate_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("固定损耗"), "FixedLoss_", 4);
            BooleanField col9 = new BooleanField(grid, Lang.as("随单发货"), "Select_", 3);
            StringField col7 = new StringField(grid, Lang.as("备注"), "Remark_", 8);

            if (getClient().isPhone()) {
                // 用手机显示
                grid.addLine().addItem(it, fdSelect, col1);
                grid.addLine().addItem(col2, col9).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
            }
            // 跳出消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Turns each ticked BOM material into a body line carrying the posted operation type and
     * object code, then calls appendMeterial. With nothing ticked it returns to importMeterial
     * with a message.
     */
    public IPage appendMeterial() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.importMeterial");
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String partCode = getRequest().getParameter("partCode");
            String operaType = getRequest().getParameter("operaType");
            String objCode = getRequest().getParameter("objCode");

            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要变更的材料"));
                return new RedirectPage(this, "FrmECNChange.importMeterial").put("tbNo", tbNo).put("partCode", partCode);
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("tb_no_", tbNo);
            dataIn.head().setValue("part_code_", partCode);
            dataIn.head().setValue("opera_type_", operaType);
            dataIn.head().setValue("obj_code_", objCode);
            for (String item : items) {
                dataIn.append();
                dataIn.setValue("Code_", item.split("`")[0]);
                // The -1 limit keeps an empty process code for a value like "M01`", so index 1
                // always exists.
                dataIn.setValue("ProcCode_", item.split("`", -1)[1]);
            }
            var svr = PdmServices.SvrECNChange.appendMeterial.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "FrmECNChange.importMeterial").put("tbNo", tbNo).put("partCode", partCode);
            }
            buffM.setValue("msg", Lang.as("添加成功！"));
            return new RedirectPage(this, "FrmECNChange.modify").put("tbNo", tbNo);
        }
    }

    /**
     * Ajax action that deletes one body line and returns a JSON ResultMessage. result becomes true
     * only on success, and the message carries the outcome either way.
     */
    public IPage deleteBody() throws IOException, DataValidateException {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), getId() + ".modify")) {
            String tbNo = buff.getString("tbNo");
            // stopRun throws when the condition holds, so an empty cached document number ends the
            // request with that message.
            DataValidateException.stopRun(Lang.as("缓存出错，找不到单号！"), "".equals(tbNo));

            String it = getRequest().getParameter("it");
            var svr1 = PdmServices.SvrECNChange.deleteBody.callLocal(this, DataRow.of("it_", it, "tb_no_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.dataOut().message());
            } else {
                rm.setResult(true);
                rm.setMessage(Lang.as("删除成功！"));
            }
            return jsonPage;
        }
    }

    /**
     * Ajax save of the modify page. It merges the posted JSON over a fresh download and sends the
     * header with the edited lines to SvrECNChange.save. The reply data "reload" tells the client
     * to refresh.
     */
    public IPage saveData() {
        JsonPage jsonPage = new JsonPage(this);
        ResultMessage rm = new ResultMessage();
        jsonPage.setData(rm);

        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet().setJson(val);
        String target = getId() + ".modify";
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), target)) {
            String tbNo = buff.getString("tbNo");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                return jsonPage;
            }

            var svr1 = PdmServices.SvrECNChange.download.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr1.isFail(msg -> rm.setMessage(msg))) {
                return jsonPage;
            }
            DataSet dataOut = svr1.dataOut();

            DataSet dataIn = new DataSet();
            // The downloaded header is copied first and the posted header second, so posted fields
            // win and any header fields the page did not send keep their stored values.
            dataIn.head().copyValues(dataOut.head());
            dataIn.head().copyValues(dataSet.head());
            // Unchecked boxes are left out of the posted header, so these flags are true only when
            // the field is present at all.
            dataIn.head().setValue("change_need_", dataSet.head().hasValue("change_need_"));
            dataIn.head().setValue("change_bom_", dataSet.head().hasValue("change_bom_"));
            String[] defs = new String[]{"it_", "proc_code_", "ass_num_", "base_num_", "lose_rate_", "fixed_loss_", "select_", "remark_"};
            // Every posted line must match an existing line number. One unknown it_ aborts the
            // whole save before anything is sent.
            for (dataSet.first(); dataSet.fetch(); ) {
                if (!dataOut.locate("it_", dataSet.getInt("it_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("it_")));
                    return jsonPage;
                }
                // Only the editable columns listed in defs are copied into each row sent to the
                // service. Any other posted field is dropped.
                dataIn.append().copyRecord(dataSet.current(), defs);
            }
            var svr = PdmServices.SvrECNChange.save.callLocal(this, dataIn);
            if (svr.isFail(msg -> rm.setMessage(msg))) {
                return jsonPage;
            }
            rm.setData("reload");
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
            return jsonPage;
        }
    }

    /**
     * Searches change lines across documents by date range, document, product and material. On
     * desktop, column layout is taken from the user's saved grid configuration.
     */
    public IPage searchDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmECNChange", Lang.as("ECN变更单"));
        header.setPageTitle(Lang.as("变更明细查询"));

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("查询ECN变更明细"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.searchDetail")) {
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());
            dataRow.setValue("MaxRecord_", 500);

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.action("FrmECNChange.searchDetail");
            search.templateId(FrmECNChange.class.getSimpleName() + "_searchDetail");
            if (!this.isPhone()) {
                search.templateId(FrmECNChange.class.getSimpleName() + "_searchDetail_pc");
            }
            //
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_"));
            search.addBlock(style.getString(Lang.as("单据编号"), "tb_no_"));
            search.addBlock(style.getDateRange(Lang.as("变更时间"), "TBDate_From", "TBDate_To").required(true)
                    .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
            search.addBlock(style.getString(Lang.as("成品查询"), "part_code_"));
            search.addBlock(style.getString(Lang.as("材料查询"), "meterial_code_"));
            //
            // 接收查询条件
            search.strict(false);
            search.loadConfig(this);
            // A request counts as a query when it carries either "submit" or "search".
            search.readAll(getRequest(), "submit", "search");
            //
            var svr = PdmServices.SvrECNChange.searchDetail.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("变更单号"), "tb_no");
            DateField col2 = new DateField(grid, Lang.as("变更日期"), "tb_date_");
            StringField col3 = new StringField(grid, Lang.as("成品编号"), "part_code_", 6);
            DescSpecField col4 = new DescSpecField(grid, Lang.as("成品"), "part_code_");
            col4.setShortName("");
            StringField col5 = new StringField(grid, Lang.as("变更BOM"), "change_bom", 4);
            StringField col6 = new StringField(grid, Lang.as("变更需求"), "change_need", 4);
            StringField col7 = new StringField(grid, Lang.as("管理编号"), "manage_no_", 6);
            StringField col8 = new StringField(grid, Lang.as("摘要"), "subject_", 8);
            StringField col9 = new StringField(grid, Lang.as("单序"), "it_", 3);
            RadioField col10 = new RadioField(grid, Lang.as("操作类型"), "opera_type_", 4);
            col10.add(ECNChangeBEntity.OperaTypeEnum.values());
            StringField col11 = new StringField(grid, Lang.as("材料料号"), "lpart_code_", 6);
            DescSpecField col12 = new DescSpecField(grid, Lang.as("材料"), "lDescSpec", "lpart_code_");
            col12.setShortName("");
            col12.setDescField("lDesc_");
            col12.setSpecField("lSpec_");
            StringField col13 = new StringField(grid, Lang.as("领料制程"), "proc_name_", 4);
            DoubleField col14 = new DoubleField(grid, Lang.as("用量"), "ass_num_");
            DoubleField col15 = new DoubleField(grid, Lang.as("底数"), "base_num_");
            DoubleField col16 = new DoubleField(grid, Lang.as("损耗率"), "lose_rate_");
            DoubleField col17 = new DoubleField(grid, Lang.as("固定损耗"), "fixed_loss_");
            StringField col18 = new StringField(grid, Lang.as("随单发货"), "select", 4);

            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col4);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col9).setTable(true);
                grid.addLine().addItem(col8);
                grid.addLine().addItem(col12);
                grid.addLine().addItem(col10, col13).setTable(true);
                grid.addLine().addItem(col14, col15).setTable(true);
                grid.addLine().addItem(col16, col17).setTable(true);
                grid.addLine().addItem(col18).setTable(true);
            } else {
                List<AbstractField> items = new ArrayList<>();
                items.add(col3);
                items.add(col11);

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The product and material code columns are passed to the column manager as items.
                // The last argument reports whether the result has any rows.
                gcm.loadFromMongo("FrmECNChange.searchDetail", items, grid.dataSet().size() > 0);

                UISheetUrl section2 = new UISheetUrl(toolBar);
                section2.addUrl().setName(Lang.as("表格自定义")).setSite("FrmECNChange.setDetailCustomGrid");
            }
        }
        return jspPage;
    }

    /**
     * Lets the user set up the columns of the detail query grid. The settings are saved for
     * searchDetail and used there through GridColumnsManager.
     */
    public IPage setDetailCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmECNChange.searchDetail", Lang.as("明细查询"));
        page.setOwnerPage("FrmECNChange.searchDetail");
        page.setAction("FrmECNChange.setDetailCustomGrid");
        page.call();
        return page;
    }

    /**
     * Lists the demand orders linked to the document and lets the user tick which ones the change
     * applies to. When opera is "append", the ticked lines are saved first and the list is then
     * loaded, so the grid shows the saved state.
     */
    public IPage selectOrder() throws DataQueryException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmECNChange.modify", Lang.as("变更单内容"));
        header.setPageTitle(Lang.as("选择订单"));

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("请勾选需要进行变更的需求订单，并点击保存"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.selectOrder")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String partCode = jspPage.getValue(buff, "partCode");
            DataRow headIn = new DataRow();
            headIn.setValue("tbNo", tbNo);
            headIn.setValue("partCode", partCode);
            {
                // 成品编号
                PartinfoEntity part = EntityQuery.findOne(header, PartinfoEntity.class, partCode)
                        .orElseThrow(() -> new DataQueryException(Lang.as("商品编号 %s 不存在"), partCode));
                headIn.setValue("desc_spec_", String.join(" ", part.getDesc_(), part.getSpec_()));
            }

            VuiForm search = new VuiForm(jspPage.getContent());
            search.templateId(this.getId() + "_selectOrder_search");
            search.buffer(buff).dataRow(headIn);
            search.action(this.getId() + ".selectOrder");
            //
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSubmitButton());
            search.addBlock(style.getString(Lang.as("单据编号"), "tbNo").readonly(true));
            search.addBlock(style.getString(Lang.as("成品料号"), "partCode").readonly(true));
            search.addBlock(style.getString(Lang.as("品名规格"), "desc_spec_").readonly(true));
            search.addBlock(style.getBoolean(Lang.as("仅显示未完成"), "no_finish_"));
            search.addColumn(Lang.as("单据编号"), Lang.as("成品料号"), Lang.as("品名规格"), Lang.as("仅显示未完成"));
            //
            search.strict(false);
            search.readAll(getRequest(), "submit");

            // 保存操作
            final String opera = getRequest().getParameter("opera");
            if (!Utils.isEmpty(opera) && "append".equals(opera)) {
                String[] checkBox = getRequest().getParameterValues("checkBoxName");
                //
                DataSet dataIn = new DataSet();
                dataIn.head().setValue("tb_no_", tbNo);
                if (checkBox != null) {
                    for (String item : checkBox) {
                        // Each value is the order number and line number joined by a backtick. An
                        // empty tick list still calls saveOrder, with a header only.
                        String[] split = item.split("`");
                        if (split.length >= 1) {
                            dataIn.append().setValue("TBNo_", split[0]).setValue("It_", split[1]);
                        }
                    }
                }
                var svr1 = PdmServices.SvrECNChange.saveOrder.callLocal(this, dataIn);
                if (!svr1.isFail(msg -> {
                    jspPage.setMessage(msg);
                })) {
                    jspPage.setMessage(Lang.as("保存成功!"));
                }
            }

            // 载入订单
            var svr = PdmServices.SvrECNChange.selectOrder.callLocal(this, headIn);
            if (svr.isFail(msg -> {
                jspPage.setMessage(msg);
            })) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The status comes from the header of the order query. Any status other than 0
            // disables all checkboxes on the client and leaves out the Save button.
            int status = dataOut.head().getInt("status_");
            //
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                if (status != 0) {
                    html.println("$(\"input[name='checkBoxName']\").prop('disabled', true)");
                }
            });
            //
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                //
                VuiBlock2101 block0 = new VuiBlock2101(chunk);
                if (status == 0) {
                    block0.slot0(chunkStyle.getCheckboxIt("checkBoxName",
                            () -> String.join("`", dataOut.getString("TBNo_"), dataOut.getString("It_"))));
                } else {
                    block0.slot0(chunkStyle.getIt());
                }
                block0.slot1(chunkStyle2.getCustomString("", "TBNo_", () -> {
                    String ordNo = dataOut.getString("TBNo_");
                    var str = String.join("-", ordNo, dataOut.getString("It_"));
                    String tb = ordNo.substring(0, 2);
                    return String.format("<a href='TFrmTran%s.modify?tbNo=%s' target='_blank'>%s</a>", tb, ordNo, str);
                }));
                //
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                VuiBlock3201 block21 = new VuiBlock3201(chunk);
                block21.slot0(chunkStyle.getNumber(Lang.as("完工数量"), "InNum_"));
                block21.slot1(chunkStyle.getNumber(Lang.as("制令数量"), "MakeNum_"));
                block21.slot2(chunkStyle.getString(Lang.as("结案状态"), "MKFinish_").toMap("0", Lang.as("未完成")).toMap("1", Lang.as("已完成")));
                //
            } else {
                VuiGrid grid = new VuiGrid(form);
                grid.templateId(this.getId() + "_selectOrder_grid");
                grid.dataSet(dataOut);
                //
                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon cusStyle = new SsrGridStyleCommon();
                //
                grid.addBlock(style2.getBoolean(Lang.as("选择"), "checkBoxName", 2)
                        .value(() -> String.join("`", dataOut.getString("TBNo_"), dataOut.getString("It_")))
                        .readonly(false));
                grid.addBlock(style2.getIt());
                grid.addBlock(cusStyle.getCustomString(Lang.as("订单单号"), "TBNo_", () -> {
                    String ordNo = dataOut.getString("TBNo_");
                    var str = String.join("-", ordNo, dataOut.getString("It_"));
                    String tb = ordNo.substring(0, 2);
                    return String.format("<a href='TFrmTran%s.modify?tbNo=%s' target='_blank'>%s</a>", tb, ordNo, str);
                }, 6));
                //
                grid.addBlock(style2.getString(Lang.as("管理编号"), "ManageNo_", 6));
                grid.addBlock(style2.getNumber(Lang.as("完工数量"), "InNum_", 4));
                grid.addBlock(style2.getNumber(Lang.as("制令数量"), "MakeNum_", 4));
                grid.addBlock(style2.getString(Lang.as("结案状态"), "MKFinish_", 4)
                        .toMap(Map.of("0", Lang.as("未完成"), "1", Lang.as("已完成"))));
                grid.loadConfig(this);
            }

            if (status == 0) {
                UIFooter footer = jspPage.getFooter();
                footer.setCheckAllTargetId("checkBoxName");
                footer.addButton(Lang.as("保存"), "javascript:submitForm('form2','append')");
            }

            // 跳出消息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 重新请求接口审核
     */
    public IPage check() {
        // Posts one sign-off answer for the document to the workflow check service. Every outcome
        // redirects back to modify; failures keep the line number in the URL so the sign-off
        // buttons appear again.
        UICustomPage jspPage = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.modify")) {
            String remark = jspPage.getValue(buff, "flowRemark");
            String isAgree = jspPage.getValue(buff, "isAgree");
            String tbNo = jspPage.getValue(buff, "flowTBNo");
            String it = jspPage.getValue(buff, "flowIt");
            // A rejection ("0") needs a remark. Any other answer counts as agreement, since
            // IsAgree_ is set from "not equal to 0".
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this, String.format("FrmECNChange.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            DataSet dataIn = new DataSet();
            DataRow headIn = dataIn.head()
                    .setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark)
                    .setValue("TB_", tbNo.substring(0, 2));
            //签核单号
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo);
            dataIn.setValue("It_", it);
            //企业签名
            if (EnableWorkFlowSign.isOn(this)) {
                String expirationTime = getRequest().getParameter("expirationTime");
                String isReuse = getRequest().getParameter("isReuse");
                String sign = getRequest().getParameter("Signature_");
                String choose = getRequest().getParameter("choose");
                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this, String.format("FrmECNChange.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this, String.format("FrmECNChange.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            var svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, String.format("FrmECNChange.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // Marks in the modify buffer that a workflow answer was just given, then reloads
            // modify without the line number.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmECNChange.modify?tbNo=" + tbNo);
        }
    }

    /**
     * 签核记录
     */
    public IPage showFlowRecord() {
        // Shows the sign-off record for the document number in the request, as a bare page with
        // its header hidden by script. A workflow head with no fields counts as having no record.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");
        jspPage.addScriptCode(html -> {
            html.print("$('header').hide();");
        });

        String tbNo = getRequest().getParameter("tbNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入ECN变更单号！"));
            return jspPage;
        }
        var svr = TradeServices.SvrMyWorkFlow.download.callLocal(this, DataRow.of("TBNo_", tbNo));
        if (svr.isFail()) {
            return jspPage.setMessage(svr.message());
        }
        DataRow cdsTranH = svr.dataOut().head();
        if (cdsTranH.size() == 0) {
            return jspPage.setMessage(Lang.as("暂无签核记录"));
        }
        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption(Lang.as("签核信息"));
        UIComponent line1 = new UIComponent(section);
        new UIText(line1).setText(String.format(Lang.as("变更单号：%s"), tbNo));

        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", cdsTranH.getString("Subject_")));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), cdsTranH.getString("Remark_")));
        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    /**
     * 批次更新单据状态
     */
    public IPage batchUpdateStatus() {
        // Sets the same status on every ticked document, one service call each. The IDs that
        // succeeded and failed are collected into a single list message. For example, A succeeding
        // and B failing gives "批次操作成功：["A"]<br>批次操作失败：["B"]".
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange")) {
            String[] items = getRequest().getParameterValues("items");
            String status = getRequest().getParameter("opera");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择记录，在执行此操作"));
                return new RedirectPage(this, "FrmECNChange");
            }
            List<String> sucList = new ArrayList<>();
            List<String> errList = new ArrayList<>();
            for (int i = 0; i < items.length; i++) {
                String tbNo = items[i];
                var svr = PdmServices.SvrECNChange.update_status.callLocal(this, DataRow.of("status_", status, "tb_no_", tbNo));
                // The failure callback records the number. isFail returns false on success, which
                // adds the number to the success list.
                if (!svr.isFail(msg -> {
                    errList.add(tbNo);
                })) {
                    sucList.add(items[i]);
                }
            }
            StringBuilder build = new StringBuilder();
            if (!sucList.isEmpty()) {
                build.append(Lang.as("批次操作成功：")).append(JsonTool.toJson(sucList)).append("<br>");
            }
            if (!errList.isEmpty()) {
                build.append(Lang.as("批次操作失败：")).append(JsonTool.toJson(errList));
            }
            buff.setValue("msg", build.toString());
            return new RedirectPage(this, "FrmECNChange");
        }
    }

    /**
     * Creates purchase or production documents for one part from the MRP page. It holds a
     * per-corporation lock shared with the MRP tools, then queues an MRP refresh for the document
     * after success.
     */
    public IPage createTB() throws DataException {
        String partCode = getRequest().getParameter("partCode");
        String reqNum = getRequest().getParameter("reqNum");
        String tbNo = getRequest().getParameter("tbNo");
        String manageNo = getRequest().getParameter("manageNo");
        String byOne = getRequest().getParameter("byOne");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.partAnalysis")) {
            if (Utils.isEmpty(partCode)) {
                buff.setValue("msg", Lang.as("商品编号不允许为空！"));
                return new RedirectPage(this, "FrmECNChange.partAnalysis").put("tbNo", tbNo);
            }
            // The lock name joins the MRPAutoLocker class name with the corporation number plus
            // "DA". The request gives up with the lock's message if it cannot get the lock within
            // the 3000 timeout.
            try (Locker lock = new Locker(MRPAutoLocker.class.getSimpleName(), getCorpNo() + "DA")) {
                if (!lock.requestLock("ECN变更", 3000)) {
                    buff.setValue("msg", lock.message());
                    return new RedirectPage(this, "FrmECNChange.partAnalysis").put("tbNo", tbNo);
                }
                DataSet dataIn = new DataSet();
                dataIn.head().setValue("ManageNo_", tbNo);
                // The management number is normally the ECN number. With byOne set to "true", the
                // posted management number is used and the ECN number moves to the remark.
                if ("true".equals(byOne)) {
                    dataIn.head().setValue("ManageNo_", manageNo);
                    dataIn.head().setValue("Remark_", tbNo);
                }
                dataIn.append();
                dataIn.setValue("PartCode_", partCode);
                dataIn.setValue("ReqNum_", reqNum);
                var svr = StockServices.TAppStockCWT.createPur.callLocal(this, dataIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                } else {
                    StringBuffer msg = new StringBuffer(Lang.as("生成订单成功，订单单号为："));
                    DataSet dataOut = svr.dataOut();
                    for (DataRow rs : dataOut) {
                        String objNo = rs.getString("TBNo_");
                        // Results whose number starts with the DA type name link to the DA page,
                        // and all others to the MK page.
                        if (objNo.startsWith(TBType.DA.name())) {
                            msg.append(String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\">%s</a> ", objNo, objNo));
                        } else {
                            msg.append(String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\">%s</a> ", objNo, objNo));
                        }
                    }
                    buff.setValue("msg", msg.toString());
                    QueueECNChangeMRP queue = SpringBean.get(QueueECNChangeMRP.class);
                    queue.execute(this, new ECNChangeMRPData().setEcn_no_(tbNo), null);
                }
            }
            return new RedirectPage(this, "FrmECNChange.partAnalysis").put("tbNo", tbNo);
        }
    }

    /**
     * Stores print settings in the shared "FrmSendPrint" buffer and redirects there. lastUrl
     * points back to this document's modify page.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.modify");) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            String url = String.format("FrmECNChange.modify?tbNo=%s", tbNo);
            //打印类名称
            String printClassName = getRequest().getParameter("printClassName");
            if (Utils.isEmpty(printClassName)) {
                buff1.setValue("msg", Lang.as("打印类别为空，请重新点击对应的打印链接进行打印"));
                return new RedirectPage(this, url);
            }
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", printClassName);
            buff.setValue("tb", TBType.CN.name());
            buff.setValue("tableName", "t_ecn_change_h");
            buff.setValue("lastUrl", url);
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The print class name is put in as a key with an empty value, alongside the service
            // id, export key, document number, status and export class.
            params.put(getRequest().getParameter("printClassName"), "");
            params.put("tbNo", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * 订单材料替换
     */
    public IPage replaceOD() {
        // Replaces a material on one sales order line with the substitute from the document. On
        // success it queues a new MRP analysis, and it always returns to searchReplaceOD with a
        // message.
        String tbNo = getRequest().getParameter("tbNo");
        String origin = getRequest().getParameter("origin");
        String replace = getRequest().getParameter("replace");
        String ordNo = getRequest().getParameter("ordNo");
        String ordIt = getRequest().getParameter("ordIt");
        String num = getRequest().getParameter("num");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.searchReplaceOD")) {
            var svr = PdmServices.SvrECNChange.replaceOD.callLocal(this, DataRow.of(
                    "Origin_", origin,
                    "Replace_", replace,
                    "OrdNo_", ordNo,
                    "OrdIt_", ordIt,
                    "Num_", num,
                    "TBNo_", tbNo
            ));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("替换成功，并重新生成ECN料品分析数据"));
                QueueECNChangeMRP queue = SpringBean.get(QueueECNChangeMRP.class);
                queue.execute(this, new ECNChangeMRPData().setEcn_no_(tbNo), null);
            }
            return new RedirectPage(this, "FrmECNChange.searchReplaceOD").put("tbNo", tbNo);
        }
    }

    /**
     * Deletes one line of a DA purchase order from the MRP page while holding the "TFrmTranDA"
     * lock for the corporation. It saves the shortened order through TAppTranDA.modify and queues
     * a new MRP run for the ECN number kept in the analysis buffer.
     */
    public IPage deleteDA() throws ServiceExecuteException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.partAnalysis");
             Locker locker = new Locker("TFrmTranDA", getCorpNo() + "DA")) {
            // The ECN number comes from the analysis page's buffer, while the number in the
            // request is the purchase order being changed.
            String ecnNo = buff.getString("tbNo");
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");
            if (!locker.requestLock("删除采购订单单身", 3000)) {
                buff.setValue("msg", locker.message());
                return new RedirectPage(this, "FrmECNChange.partAnalysis");
            }
            var svr1 = TradeServices.TAppTranDA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                buff.setValue("msg", svr1.message());
                return new RedirectPage(this, "FrmECNChange.partAnalysis");
            } else {
                DataSet dataOut = svr1.dataOut();
                // When the line exists, its related records are cleared first. isOkElseThrow
                // throws on failure, so the line is removed from the data set only after both
                // clean-ups succeed.
                if (dataOut.locate("It_", it)) {
                    DataRow headIn = DataRow.of("TBNo_", tbNo, "PartCode_", dataOut.getString("PartCode_"));
                    StockServices.TAppTranAB.deleteProdayDetail
                            .callLocal(this, headIn)
                            .isOkElseThrow();
                    TradeServices.SvrTranFA.clearObj
                            .callLocal(this, DataRow.of("TBNo_", tbNo, "It_", it, "IsDelete_", true))
                            .isOkElseThrow();

                    dataOut.delete();
                }
                // The order is saved back whether or not the line was found; a missing line is
                // saved unchanged.
                var svr2 = TradeServices.TAppTranDA.modify.callLocal(this, dataOut);
                if (svr2.isFail()) {
                    buff.setValue("msg", svr2.message());
                } else {
                    buff.setValue("msg", String.format(Lang.as("单据%s-%s，删除成功！"), tbNo, it));
                    QueueECNChangeMRP queue = SpringBean.get(QueueECNChangeMRP.class);
                    queue.execute(this, new ECNChangeMRPData().setEcn_no_(ecnNo), null);
                }
            }
            return new RedirectPage(this, "FrmECNChange.partAnalysis");
        }

    }

    /**
     * Closes one line of a DA order with the posted new status and remark. An empty remark is
     * rejected. On success it queues MRP analysis for the ECN number in the buffer.
     */
    public IPage updateFinish() {
        String tbNo = getRequest().getParameter("tbNo");
        String it = getRequest().getParameter("it");
        String newStatus = getRequest().getParameter("newStatus");
        String finishRemark = getRequest().getParameter("finishRemark");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.partAnalysis");) {
            String ecnNo = buff.getString("tbNo");
            if ("".equals(finishRemark)) {
                buff.setValue("msg", Lang.as("您没有输入结案备注，请输入后再结案！"));
                return new RedirectPage(this, "FrmECNChange.partAnalysis");
            }

            DataSet dataIn = new DataSet();
            dataIn.append().setValue("TBNo_", tbNo).setValue("It_", it).setValue("Value", newStatus).setValue("FinishRemark_", finishRemark);
            var svr = TradeServices.TAppTranDA.update_finish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmECNChange.partAnalysis");
            } else {
                buff.setValue("msg", String.format(Lang.as("单据%s-%s，单项结案，执行完成！"), tbNo, it));
                QueueECNChangeMRP queue = SpringBean.get(QueueECNChangeMRP.class);
                queue.execute(this, new ECNChangeMRPData().setEcn_no_(ecnNo), null);
            }
        }
        return new RedirectPage(this, "FrmECNChange.partAnalysis");
    }

    /**
     * Builds an order from the purchase dialog on the MRP page. It first updates the plan's
     * required quantity for the order line, then adds the part to a DA shopping cart with the
     * department and the ECN number as remark.
     */
    public IPage createPur() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.partAnalysis");) {
            String deptCode = getRequest().getParameter("deptCode");
            String ordNo = getRequest().getParameter("ordNo");
            String ordIt = getRequest().getParameter("ordIt");
            String partCode = getRequest().getParameter("partCode");
            String needNum = getRequest().getParameter("needNum");

            String ecnNo = buff.getString("tbNo");
            // For these two corporation numbers the department is mandatory. For every other
            // corporation an empty department is passed through.
            if (("164003".equals(this.getCorpNo()) || "184022".equals(this.getCorpNo())) && (deptCode == null || "".equals(deptCode))) {
                buff.setValue("msg", Lang.as("部门不允许为空！"));
                return new RedirectPage(this, "FrmECNChange.partAnalysis");
            }
            var svr2 = ManufactureServices.TAppMakePlan.updateReqNum
                    .callLocal(this, DataRow.of("OrdNo_", ordNo, "OrdIt_", ordIt, "PartCode_", partCode, "NeedNum_", needNum));
            if (svr2.isFail()) {
                buff.setValue("msg", svr2.message());
                return new RedirectPage(this, "FrmECNChange.partAnalysis");
            }

            DataSet dataIn = new DataSet();
            dataIn.head()
                    .setValue("OrdNo_", ordNo)
                    .setValue("DeptCode_", deptCode)
                    .setValue("Remark_", ecnNo);
            dataIn.append();
            dataIn.setValue("PartCode_", partCode);
            var svr = TradeServices.TAppTranDA.AppendShopingCar.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                StringBuffer msg = new StringBuffer(Lang.as("生成订单成功，订单单号为："));
                DataSet dataOut = svr.dataOut();
                for (DataRow rs : dataOut) {
                    String tbNo = rs.getString("TBNo_");
                    // Links each new document to its page by prefix: DA to TFrmTranDA, MK to
                    // TFrmTranMK, anything else to FrmTranDB. All links open in a new tab.
                    if (tbNo.startsWith(TBType.DA.name())) {
                        msg.append(String.format("<a href=\"TFrmTranDA.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
                    } else if (tbNo.startsWith(TBType.MK.name())) {
                        msg.append(String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
                    } else {
                        msg.append(String.format("<a href=\"FrmTranDB.modify?tbNo=%s\" target=\"_blank\">%s</a> ", tbNo, tbNo));
                    }
                }
                buff.setValue("msg", msg.toString());
                QueueECNChangeMRP queue = SpringBean.get(QueueECNChangeMRP.class);
                queue.execute(this, new ECNChangeMRPData().setEcn_no_(ecnNo), null);
            }
            return new RedirectPage(this, "FrmECNChange.partAnalysis");
        }

    }

    /**
     * Lists sales order lines whose material is affected by the effective document. A Replace link
     * opens a confirm dialog whose hidden fields take the original part, the substitute, the order
     * line, the ECN number and the quantity.
     */
    public IPage searchReplaceOD() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("订单材料替换"));
        header.addLeftMenu("FrmECNChange.modify", Lang.as("查看ECN变更单"));

        // 引用自定义JS
        jspPage.addScriptFile("js/base/product/ecn/FrmECNChange_modify.js");
        jspPage.appendContent(html -> {
            html.print("<div id='replacePart' style='display: none;'>");
            html.print("<div>");
            html.print("<font>%s</font>", Lang.as("请确认是否要替换该订单的赠品材料？"));
            html.print("</div>");
            html.print("<div>");
            html.print("<input type='hidden' id='origin_'>");
            html.print("<input type='hidden' id='replace_'>");
            html.print("<input type='hidden' id='ordNo_'>");
            html.print("<input type='hidden' id='ordIt_'>");
            html.print("<input type='hidden' id='tbNo_'>");
            html.print("%s<input type='number' id='num_' placeholder='%s'>", Lang.as("数量："), Lang.as("请输入数量"));
            html.print("</div>");
            html.print("<div style='margin: 0.5em;'>");
            html.print("<button onclick='submitConfirm()'>%s</button>", Lang.as("确认"));
            html.print("</div>");
            html.print("</div>");
        });

        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("此次变更影响到销售订单的赠品材料，如需要变更赠品材料，请点替换"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.searchReplaceOD");) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage(Lang.as("缓存出错，找不到单据编号"));
            }
            var svr = PdmServices.SvrECNChange.searchReplaceOD.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField itField = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            DoubleField col5 = new DoubleField(grid, Lang.as("单序"), "It_");
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            StringField col7 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
            DoubleField col8 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_");
            StringField col6 = new StringField(grid, Lang.as("备注"), "ECNRemark_", 5);
            AbstractField col4 = new OperaField(grid).setValue(Lang.as("替换")).setShortName("").createUrl((ds, url) -> {
                // Rows that already carry an ECN remark get no Replace link. The quantity is
                // written unquoted, as a number argument.
                if (!ds.hasValue("ECNRemark_")) {
                    url.setSite("javascript:appendReplace('%s','%s','%s','%s','%s',%s)",
                            ds.getString("PartCode_"),
                            ds.getString("RePartCode_"),
                            ds.getString("TBNo_"),
                            ds.getString("It_"),
                            tbNo,
                            ds.getDouble("Num_"));
                }
            });
            // 跳出消息
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            if (getClient().isPhone()) {
                grid.addLine().addItem(itField, col2);
                grid.addLine().addItem(col1, col5).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
                grid.addLine().addItem(col8).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Lists picking documents affected by the change for the number kept in this page's buffer.
     * The page shows any pending message once.
     */
    public IPage searchBA() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("领料材料替换"));
        header.addLeftMenu("FrmECNChange.modify", Lang.as("查看ECN变更单"));

        // 引用自定义JS
        jspPage.addScriptFile("js/base/product/ecn/FrmECNChange_modify.js");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.searchBA")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage(Lang.as("缓存出错，找不到单据编号"));
            }
            var svr = PdmServices.SvrECNChange.searchBA.callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail(jspPage::setMessage)) {
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            DataGrid grid = jspPage.createGrid(form, dataOut);
            ItField itField = new ItField(grid);
            TBLinkField col1 = new TBLinkField(grid, Lang.as("单据编号"), "TBNo_");
            DoubleField col5 = new DoubleField(grid, Lang.as("单序"), "It_");
            StringField col8 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 5);
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            StringField col7 = new StringField(grid, Lang.as("管理编号"), "ManageNo_", 5);
            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_");
            StringField col10 = new StringField(grid, Lang.as("派工单号"), "WKNo_", 5);
            StringField col9 = new StringField(grid, Lang.as("备注"), "Remark_", 10);
            StringField col4 = new StringField(grid, Lang.as("操作"), "opera", 6);
            col4.setAlign("center");

            // 跳出消息
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            if (getClient().isPhone()) {
                grid.addLine().addItem(itField, col2);
                grid.addLine().addItem(col1, col5).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col10).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Sets status -1 on each picking document in the comma-separated list, stopping at the first
     * failure. It then opens the work plan BOM page for the given work orders, with a way back to
     * searchBA.
     */
    public IPage reCreateBA() {
        String tbNos = getRequest().getParameter("tbNo");
        String wkNo = getRequest().getParameter("wkNo");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.searchBA")) {
            for (String tbNo : tbNos.split(",")) {
                var svr2 = ManufactureServices.TAppTranBA.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", -1));
                if (svr2.isFail(msg -> buff.setValue("msg", msg))) {
                    return new RedirectPage(this, "FrmECNChange.searchBA");
                }
            }
            return new RedirectPage(this, "TFrmWorkPlan.searchBOMByProcess").put("wkNos", wkNo).put("redirectPage", "FrmECNChange.searchBA");
        }
    }

    /**
     * Creates a department notice for the document number in the modify buffer, typed as CN. On
     * success it opens the new notice; failures return to modify with the message.
     */
    public IPage createIF() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmECNChange.modify")) {
            String tbNo = buff.getString("tbNo");
            String url = "FrmECNChange.modify";
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("变更单号为空，请重新进入此页面！"));
                return new RedirectPage(this, url);
            }
            var svr = SpringBean.get(SvrDeptNoticeIF.class).createIF(this, DataRow.of("TBNo_", tbNo, "TB_", TBType.CN.name()));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, url);
            }
            String ifNo = svr.head().getString("tb_no_");
            return new RedirectPage(this, "FrmDeptNoticeIF.modify").put("tbNo", ifNo);
        }
    }

    /**
     * Dispatches the requested function name through the base class's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
