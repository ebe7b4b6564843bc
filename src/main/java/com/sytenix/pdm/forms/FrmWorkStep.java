/*
 * Renders and handles the production work-step maintenance pages: listing, inline reordering,
 * adding, editing, and enabling or disabling steps, all through SvrWorkStep. execute builds a
 * search form, queries steps and draws them as phone cards or a desktop grid; with opera=resetIt
 * it renumbers the listed rows instead and redirects back. Adding is a two-request flow:
 * appendStep1 clears the "FrmWorkStep.append" buffer and seeds the "SelectProcess" buffer, then
 * redirects to the process picker, whose target is append, which reads procCode from its buffer.
 * modify, stop and start share the step code held in the "FrmWorkStep.modify" buffer. Result
 * messages travel between requests under a "msg" key in the per-user buffers, and each page shows
 * the message once and then blanks it.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import com.sytenix.pdm.services.SvrWorkStep;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.sign.PdmServices;

/**
 * Registered under module TMake and guarded by the make.plan.manage permission; prototype scope
 * makes Spring create a new instance each time the bean is obtained.
 */
@Webform(module = "TMake", name = "生产工序设置", group = MenuGroupEnum.选购菜单)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class FrmWorkStep extends CustomForm {
    /**
     * Service behind the list, reorder, append, edit and enable/disable actions; the process
     * drop-down is filled through PdmServices instead.
     */
    @Autowired
    private SvrWorkStep svrWorkStep;

    /**
     * Default entry: builds the list page, then either renumbers the results (opera=resetIt) or
     * shows any pending message left in the "FrmWorkStep" buffer.
     */
    @Override
    public IPage execute() throws Exception {
        var jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/pdm/FrmWorkStep.js");
        var header = jspPage.getHeader();
        header.setPageTitle(Lang.as("生产工序管理"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            var section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("1、重置排序是基于当前页查询结果进行排序"));
            section.addLine(Lang.as("2、默认按照制程、排序的规则从小到大显示"));
            var none = new UISheetUrl(toolbar);
            none.addUrl().setName(Lang.as("产品工艺设置")).setSite("FrmTechnologicalProcess");
            // This link posts back to this same entry with opera=resetIt, which triggers the
            // renumbering loop further down using the current search criteria.
            none.addUrl().setName(Lang.as("重排当前次序")).setSite("FrmWorkStep").putParam("opera", "resetIt");
        }

        UIFooter footer = jspPage.getFooter();
        // Adding starts at appendStep1 rather than append, so the user picks a process before the
        // entry form opens.
        footer.addButton(Lang.as("增加"), "FrmWorkStep.appendStep1");

        // 开放暂存区
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmWorkStep")) {
            jspPage.addScriptCode(html -> html.print("clearNearHidden();"));

            // The search form is bound to the per-user "FrmWorkStep" buffer, which is also where
            // stop, start and the reorder step leave their result message for this page.
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            search.action("FrmWorkStep").buffer(buff).dataRow(dataIn).strict(false);
            // Template id resolves to "FrmWorkStep_execute_search", derived from the class's
            // simple name.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true));
            // 制程列表
            Map<String, String> items = new LinkedHashMap<String, String>();
            // The empty key maps to the 全部 option so no process filter is applied; LinkedHashMap
            // keeps it first, followed by processes in the order the service returns them.
            items.put("", Lang.as("全部"));
            // Throws WorkingException if the process lookup fails, so the whole page fails rather
            // than showing an empty drop-down.
            getProcessList(items);
            search.addBlock(formStyle.getString(Lang.as("制程选择"), "ProcCode_").toMap(items));
            // 使用状态
            search.addBlock(formStyle.getString(Lang.as("使用状态"), "Disable_")
                            .toMap("false", Lang.as("使用中"))
                            .toMap("true", Lang.as("已停用"))
            );
            // Default set before readAll so the list starts with in-use steps; a submitted
            // Disable_ value read afterwards overrides it.
            dataIn.setValue("Disable_", false);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // server executes
            var headIn = new DataRow();
            // The service input is a copy, so the All_ flag added next goes only to the query and
            // not into the form's own row.
            headIn.copyValues(search.dataRow());
            headIn.setValue("All_", true);
            DataSet dataOut = svrWorkStep.search(this, headIn);
            // On failure only the message is shown, and the resetIt handling below is not reached
            // either.
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }
            // 输出表格
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();
                // 第一行
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    // The lambda runs when the card is rendered and reads It_ from dataOut's
                    // current row, wrapping it in a div with role gridIt.
                    block.slot0(styleCommon.getCustomHideTitle(Lang.as("次序"), "It_", () -> {
                        return String.format("<div role='gridIt'><span>%s</span></div>",
                                dataOut.getInt("It_"));
                    }));
                    block.ratio(0, 1);
                    block.slot1(blockStyle.getRowString(Lang.as("工序"), "StepName_")
                            .url(() -> {
                                UrlRecord url = new UrlRecord();
                                // Tapping the step name opens modify with the step code as the
                                // "code" parameter, which modify then reads through its own
                                // buffer.
                                url.setSite("FrmWorkStep.modify").putParam("code", dataOut.getString("StepCode_"));
                                return url.getUrl();
                            })
                            .hideTitle(true)
                    );
                }
                // 第二行
                {
                    VuiBlock3101 block = new VuiBlock3101(chunk);
                    block.slot0(blockStyle.getRowString(Lang.as("制程"), "ProName_"));
                    block.slot1(blockStyle.getRowNumber(Lang.as("报价"), "StepWage_"));
                    block.slot2(blockStyle.getRowNumber(Lang.as("标准工时(秒)"), "StdHour_"));
                }
                // 第三行
                {
                    // DataUpdate_ and QualityInspection_ are stored as numbers and shown through
                    // their WorkStepEntity enum lists.
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getRowNumber(Lang.as("数据更新"), "DataUpdate_")
                            .toList(WorkStepEntity.DataUpdateEnum.values())
                    );
                    block.slot1(blockStyle.getRowNumber(Lang.as("质量检测"), "QualityInspection_")
                            .toList(WorkStepEntity.QualityInspectionEnum.values())
                    );
                }
                // 第四行
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getRowBoolean(Lang.as("计件工序"), "Piecework_"));
                    block.slot1(blockStyle.getRowNumber(Lang.as("自动设备"), "AutoEquipment_")
                            .toList(WorkStepEntity.AutoEquipmentEnum.values())
                    );
                }
                // 第五行
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    // Disable_ true means stopped, so trueText is 已停用 and falseText is 使用中.
                    block.slot0(blockStyle.getRowBoolean(Lang.as("使用状态"), "Disable_")
                            .trueText(Lang.as("已停用")).falseText(Lang.as("使用中"))
                    );
                    block.slot1(blockStyle.getRowNumber(Lang.as("生产方式"), "MakeType_")
                            .toList(WorkStepEntity.MakeTypeEnum.values())
                    );
                }
                // 第六行
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(blockStyle.getRowString(Lang.as("备注"), "Remark_"));
                }
            } else {
                // Desktop grid with the same data plus group name and barcode re-inspection
                // columns.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("制程"), "ProName_", 6);
                // The sort cell becomes a link calling the page script's modifyIt with the step
                // code and the route FrmWorkStep.modifyIt, which is served by the JSON modifyIt
                // method of this class.
                new StringField(grid, Lang.as("排序"), "It_", 2)
                        .createText((record, html) -> {
                            String itValue = record.getString("It_");
                            html.print("<a onclick='modifyIt(this,\"%s\",\"FrmWorkStep.modifyIt\")' href='#'>%s</a>",
                                    record.getString("StepCode_"), itValue);
                        })
                        .setAlign("center");
                new StringField(grid, Lang.as("工序"), "StepName_", 6);
                new StringField(grid, Lang.as("分组"), "GroupName_", 6);
                new DoubleField(grid, Lang.as("报价"), "StepWage_", 4);
                new DoubleField(grid, Lang.as("标准工时(秒)"), "StdHour_", 6);
                // Disable_ is drawn as text here instead of a BooleanField, so both states show a
                // label.
                new StringField(grid, Lang.as("使用状态"), "Disable_", 4)
                        .setAlign("center")
                        .createText((record, html) -> {
                            if (record.getBoolean("Disable_")) {
                                html.print(Lang.as("已停用"));
                            } else {
                                html.print(Lang.as("使用中"));
                            }
                        });
                new RadioField(grid, Lang.as("数据更新"), "DataUpdate_", 6)
                        .add(WorkStepEntity.DataUpdateEnum.values());
                new RadioField(grid, Lang.as("质量检测"), "QualityInspection_", 4)
                        .add(WorkStepEntity.QualityInspectionEnum.values());
                // setFalseText("") leaves the cell blank for steps that are not piecework; the
                // same applies to barcode re-inspection.
                new BooleanField(grid, Lang.as("计件工序"), "Piecework_", 4)
                        .setFalseText("");
                new RadioField(grid, Lang.as("自动设备"), "AutoEquipment_", 4)
                        .add(WorkStepEntity.AutoEquipmentEnum.values());
                new RadioField(grid, Lang.as("生产方式"), "MakeType_", 4)
                        .add(WorkStepEntity.MakeTypeEnum.values())
                        .setAlign("center");
                new BooleanField(grid, Lang.as("条码复检"), "BarcodeInspect_", 4)
                        .setFalseText("");
                new StringField(grid, Lang.as("备注"), "Remark_", 6);

                // The operation column links each row to modify with its step code, as the phone
                // card's name link does.
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("FrmWorkStep.modify");
                    url.putParam("code", record.getString("StepCode_"));
                });
            }

            // opera is checked only after the page has been built, so a reset request builds the
            // grid and then discards it in favour of a redirect.
            String opera = getRequest().getParameter("opera");

            if ("resetIt".equals(opera)) {
                // Numbering starts at 10 and grows by 10 in fetch order, so three listed steps
                // become 10, 20 and 30. Only rows matched by the current search are renumbered, as
                // the toolbar help states.
                int _it = 10;
                // 将查询出来的数据按照次序重新排列
                while (dataOut.fetch()) {
                    String stepCode = dataOut.getString("StepCode_");
                    svrWorkStep.modifyIt(this, DataRow.of("StepCode_", stepCode, "It_", _it));
                    _it += 10;
                }
                // The message is stored before redirecting to the plain list URL; that request
                // finds it under "msg" and displays it.
                buff.setValue("msg", Lang.as("重排成功"));
                return new RedirectPage(this).setUrl("FrmWorkStep");
            }

            // The message is shown once and then blanked, so a later refresh does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * JSON endpoint for the grid's inline sort edit: takes stepCode and it as raw request strings
     * and passes them to SvrWorkStep.modifyIt, reporting the service's failure message or a save
     * confirmation.
     */
    public IPage modifyIt() throws WorkingException {
        String stepCode = getRequest().getParameter("stepCode");
        String it = getRequest().getParameter("it");
        var svr = svrWorkStep.modifyIt(this, DataRow.of("StepCode_", stepCode, "It_", it));
        if (svr.isFail()) {
            return new JsonPage(this).setResultMessage(false, svr.message());
        }
        return new JsonPage(this).setResultMessage(true, Lang.as("保存成功"));
    }

    /**
     * Prepares the add flow. The append buffer is cleared so a process chosen in an earlier
     * session does not carry over. Then the "SelectProcess" buffer is given its title, the page to
     * return to, and FrmWorkStep.append as the target, before redirecting to the picker.
     */
    public IPage appendStep1() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmWorkStep.append")) {
            buff.clear();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "SelectProcess")) {
            buff.setValue("selectTitle", Lang.as("选择制程"));
            buff.setValue("proirPage", "FrmWorkStep");
            buff.setValue("selectTarget", "FrmWorkStep.append");
        }
        return new RedirectPage(this, "SelectProcess");
    }

    // 增加工序
    public IPage append() throws DataValidateException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        final UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWorkStep", Lang.as("工序管理"));
        header.setPageTitle(Lang.as("新增工序"));

        UIFooter footer = jspPage.getFooter();

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("1、开启【质量检查】或【计件工序】请先设置【数据更新】"));
            section1.addLine(Lang.as("2、【条码复检】用于绑客户码以后，再次复检产品条码信息"));
        }

        UIFormVertical form = new UIFormVertical(jspPage.getContent());
        form.setAction("FrmWorkStep.append");
        form.setId("appendStep");

        footer.addButton(Lang.as("保存"),
                String.format("javascript:submitForm('%s')", form.getId()));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmWorkStep.append")) {
            // procCode comes from the append buffer that appendStep1 cleared; it is only shown as
            // a name here and is attached to the saved row below.
            String procCode = jspPage.getValue(buff, "procCode");
            // 制程名称
            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
            StringField fdProcCode = new StringField(form, Lang.as("制程名称"), "ProcName_");
            fdProcCode.createText((dataRow, html) -> {
                String procName = procBatch.getOrDefault(BomProcessEntity::getName_,
                        procCode);
                html.println(procName);
            });
            fdProcCode.setReadonly(true);
            // 工序名称
            StringField fdName = new StringField(form, Lang.as("工序名称"), "StepName_");
            fdName.setPlaceholder(Lang.as("工序名称不允许为空"));
            fdName.setAutofocus(true);
            fdName.setShowStar(true);
            // 工序分组
            new StringField(form, Lang.as("工序分组"), "GroupName_");
            // 工序报价
            StringField fdWage = new StringField(form, Lang.as("工序报价"), "StepWage_");
            fdWage.setPlaceholder(Lang.as("工序报价不允许小于0"));
            fdWage.setRequired(true);
            fdWage.setOnclick("this.select()");
            fdWage.setShowStar(true);
            // Wage defaults to 0 before readAll, so a submitted value replaces it while a first
            // visit shows 0.
            form.current().setValue(fdWage.getField(), 0);
            // 数据更新
            OptionField f08 = new OptionField(form, Lang.as("数据更新"), "DataUpdate_");
            f08.copyValues(WorkStepEntity.DataUpdateEnum.values());
            // 质量检测
            OptionField f23 = new OptionField(form, Lang.as("质量检测"), "QualityInspection_");
            f23.copyValues(WorkStepEntity.QualityInspectionEnum.values());
            // 计件工序
            new BooleanField(form, Lang.as("计件工序"), "Piecework_");
            // 条码复检
            new BooleanField(form, Lang.as("条码复检"), "BarcodeInspect_");
            // 自动设备
            OptionField f28 = new OptionField(form, Lang.as("自动设备"), "AutoEquipment_");
            f28.copyValues(WorkStepEntity.AutoEquipmentEnum.values());
            // 标准工时(秒)
            new DoubleField(form, Lang.as("标准工时(秒)"), "StdHour_");
            // 备注
            StringField fdRemark = new StringField(form, Lang.as("备注"), "Remark_");
            // readAll loads submitted values into the form's current row, which is both
            // redisplayed and used as the save input.
            form.readAll();

            // 取出工序提交信息
            String submit = getRequest().getParameter("opera");

            // A missing or empty opera means a first display, so nothing is saved.
            if ((submit != null) && !"".equals(submit)) {
                // 保存新增工序
                DataRow dataIn = new DataRow();
                dataIn.copyValues(form.current());
                // The process code is taken from the buffer, not the form, whose process field is
                // only a read-only name.
                dataIn.setValue("ProcCode_", procCode);

                DataSet dataOut = svrWorkStep.append(this, dataIn);
                if (dataOut.isFail()) {
                    // On failure the page returns with the service message, and the entered values
                    // stay in the form.
                    return jspPage.setMessage(dataOut.message());
                } else {
                    // After a successful save only name, wage (back to 0), remark and standard
                    // hours are reset. Process, group and the option fields keep their submitted
                    // values for the next entry.
                    form.current().setValue(fdName.getField(), "");
                    form.current().setValue(fdWage.getField(), 0);
                    form.current().setValue(fdRemark.getField(), "");
                    form.current().setValue("StdHour_", "");

                    jspPage.setMessage(Lang.as("添加成功"));
                }
            }
            return jspPage;
        }
    }

    /**
     * Edit page for one step: loads it by the code held in the "FrmWorkStep.modify" buffer, saves
     * changes when opera is present, and redirects back to itself with a message.
     */
    public IPage modify() throws DataValidateException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmWorkStep", Lang.as("生产工序管理"));
        header.setPageTitle(Lang.as("编辑工序"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("1、开启【质量检查】或【计件工序】请先设置【数据更新】"));
            section1.addLine(Lang.as("2、【条码复检】用于绑客户码以后，再次复检产品条码信息"));
            section1.addLine(Lang.as("3、扫码生产：适用于明确知道每个产品用料情况，每个生产序列号的数量是确定的"));
            section1.addLine(Lang.as("4、打码生产：适用于按材料属性、规格来确定每个生产工序的数量"));
            section1.addLine(Lang.as("5、贴码生产：适用于以客户提供唯一码为主的生产方式，扫客户码完成序列号生产和自动报工"));
        }
        UIFooter footer = jspPage.getFooter();

        // 开放暂存区
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmWorkStep.modify")) {
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("FrmWorkStep.modify");
            search.setId("modifyStep");

            // The code arrives as the "code" parameter from the list links and is read through
            // this buffer. stop and start read the same buffer, so they act on the step last
            // opened here.
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("工序代码为空，无法修改"));
                return jspPage;
            }

            // Failure to load, such as an unknown code, ends with only the service message shown.
            DataSet dataSet = svrWorkStep.download(this, DataRow.of("StepCode_", code, "All_", true));
            if (dataSet.isFail()) {
                jspPage.setMessage(dataSet.message());
                return jspPage;
            }

            DataRow dataRow = dataSet.head();
            // The downloaded head row fills the fields; readAll further down then overlays any
            // submitted values.
            search.setRecord(dataRow);

            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            // Active steps get a "stop" link and a save button. Disabled steps get a "start" link
            // and no save button, and their name, wage and remark fields are read-only.
            if (!dataRow.getBoolean("Disable_")) {
                url1.setName(Lang.as("停用工序"));
                url1.setSite("FrmWorkStep.stop");
                footer.addButton(Lang.as("保存"),
                        String.format("javascript:submitForm('%s')", search.getId()));
            } else {
                url1.setName(Lang.as("启用工序"));
                url1.setSite("FrmWorkStep.start");
            }
            // The link also carries the code, though stop and start themselves take it from the
            // modify buffer.
            url1.putParam("code", code);

            // 取出 表单 item
            // 制程名称
            StringField fdProName = new StringField(search, Lang.as("所属制程"), "ProcessName_");
            fdProName.setReadonly(true);
            fdProName.setPlaceholder(code);
            // 工序代码
            StringField fdStepCode = new StringField(search, Lang.as("工序代码"), "StepCode_");
            fdStepCode.setReadonly(true);
            // 工序名称
            StringField fdStepName = new StringField(search, Lang.as("工序名称"), "StepName_");
            fdStepName.setPlaceholder(Lang.as("工序名称不能为空"));
            fdStepName.setReadonly(dataRow.getBoolean("Disable_"));
            fdStepName.setShowStar(true);
            // 工序分组
            new StringField(search, Lang.as("工序分组"), "GroupName_");
            // 工序报价
            DoubleField fdSetpWage = new DoubleField(search, Lang.as("工序报价"), "StepWage_");
            fdSetpWage.setPlaceholder(Lang.as("工序报价不能为空"));
            fdSetpWage.setReadonly(dataRow.getBoolean("Disable_"));
            fdSetpWage.setShowStar(true);
            // 数据更新
            OptionField dataUpdateField = new OptionField(search, Lang.as("数据更新"), "DataUpdate_");
            dataUpdateField.copyValues(WorkStepEntity.DataUpdateEnum.values());
            // 质量检测
            OptionField qualityInspectionField =
                    new OptionField(search, Lang.as("质量检测"), "QualityInspection_");
            qualityInspectionField.copyValues(WorkStepEntity.QualityInspectionEnum.values());
            // 计件工序
            new BooleanField(search, Lang.as("计件工序"), "Piecework_");
            // 条码复检
            new BooleanField(search, Lang.as("条码复检"), "BarcodeInspect_");
            // 自动设备
            OptionField automatDeviceField = new OptionField(search, Lang.as("自动设备"), "AutoEquipment_");
            automatDeviceField.copyValues(WorkStepEntity.AutoEquipmentEnum.values());
            // 标准工时(秒)
            new DoubleField(search, Lang.as("标准工时(秒)"), "StdHour_");
            // 生产方式 MakeType_
            OptionField makeTypeField = new OptionField(search, Lang.as("生产类型"), "MakeType_");
            makeTypeField.copyValues(WorkStepEntity.MakeTypeEnum.values());
            // 备注
            StringField fdRemark = new StringField(search, Lang.as("备注"), "Remark_");
            fdRemark.setReadonly(dataRow.getBoolean("Disable_"));
            // 建档人员
            new StringField(search, Lang.as("建档人员"), "AppName_").setReadonly(true)
                    .setHidden(true);
            // 建档日期
            new StringField(search, Lang.as("建档日期"), "AppDate_").setReadonly(true)
                    .setHidden(true);
            // 更新人员
            new StringField(search, Lang.as("更新人员"), "UpdateName_").setReadonly(true)
                    .setHidden(true);
            // 更新日期
            new StringField(search, Lang.as("更新日期"), "UpdateDate_").setReadonly(true)
                    .setHidden(true);
            // Must run after every field is declared so each one picks up its submitted value
            // before name and wage are read.
            search.readAll();

            // name and wage are read from the fields after readAll, so they reflect the submitted
            // form or, on a first visit, the downloaded row.
            String submit = getRequest().getParameter("opera");
            String name = fdStepName.getString();
            String wage = fdSetpWage.getString();

            // 提交修改内容到服务
            if (!("".equals(submit)) && (submit != null)) {
                if ((name != null) && !"".equals(name)) {
                    if ((wage != null) && !"".equals(wage)) {
                        DataRow headIn = new DataRow();
                        headIn.copyValues(search.current());
                        // StepCode_ is forced to the buffer's code rather than trusting the
                        // read-only form field.
                        headIn.setValue("StepCode_", code);

                        DataSet svr2 = svrWorkStep.modify(this, headIn);
                        if (svr2.isFail()) {
                            return jspPage.setMessage(svr2.message());
                        }

                    } else {
                        return jspPage.setMessage(Lang.as("工序报价不能为空"));
                    }
                } else {
                    return jspPage.setMessage(Lang.as("工序名称不能为空"));
                }

                // After saving, the message goes into the modify buffer and the redirect reloads
                // the same step, whose page then shows the message once.
                buff.setValue("msg", Lang.as("修改成功"));
                return new RedirectPage(this, "FrmWorkStep.modify");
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
     * Disables the step whose code is in the modify buffer. On failure the message is put in the
     * modify buffer and the user returns to the edit page. On success it goes to the list buffer
     * and the user lands on the list.
     */
    public IPage stop() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmWorkStep");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                     this.getUserCode(), "FrmWorkStep.modify");) {// 拿到编辑工序页面上传的数据
            // The code comes from the buffer that modify filled, not from the link's own
            // parameter.
            String code = jspPage.getValue(buff2, "code");

            DataSet svr = svrWorkStep.updateDisable(this,
                    DataRow.of("StepCode_", code, "Disable_", true));
            if (svr.isFail()) {
                buff2.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWorkStep.modify");
            }

            buff.setValue("msg", Lang.as("停用成功"));
            return new RedirectPage(this, "FrmWorkStep");
        }
    }

    /**
     * Counterpart of stop: sets Disable_ to false for the buffered step and reports success or
     * failure the same way.
     */
    public IPage start() throws DataValidateException, WorkingException {
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmWorkStep");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                     this.getUserCode(), "FrmWorkStep.modify");) {// 拿到编辑工序页面上传的数据
            String code = jspPage.getValue(buff2, "code");
            DataSet svr = svrWorkStep.updateDisable(this,
                    DataRow.of("StepCode_", code, "Disable_", false));
            if (svr.isFail()) {
                buff2.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmWorkStep.modify");
            }

            buff.setValue("msg", Lang.as("启用成功"));
            return new RedirectPage(this, "FrmWorkStep");
        }
    }

    // 制程列表
    private void getProcessList(Map<String, String> items) throws WorkingException {
        DataSet dataSet;

        // 获取制程
        ServiceSign svr =
                PdmServices.TAppBOM.SearchBOMProcess.callLocal(this, DataRow.of("Disable_", "false"));
        // A failed lookup is turned into WorkingException, which propagates out of execute.
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        } else {
            dataSet = svr.dataOut();
        }

        while (dataSet.fetch()) {
            String value = dataSet.getString("Code_");
            String text = dataSet.getString("Name_");
            items.put(value, text);
        }
    }

    /**
     * Dispatches a function id to the matching page method through the base class's default
     * handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
