/*
 * Serves the web pages for process master data: a searchable list, add and edit forms, enable,
 * disable and delete actions, a batch update of BOM department defaults, and a sub-list of encode
 * records for each process. Pages pass state through per-user MemoryBuffers. The buffer keyed by
 * "TFrmBOMProcess.modify" holds the current process "code" and a one-shot "msg". append writes
 * both before redirecting to modify. stop, start, delete and updateBOMDept use that buffer too and
 * send the user back to modify, so modify must have been opened with a code before those actions
 * can find it. The list and encode pages keep their own buffers, which are used mainly for
 * messages shown once.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import com.sytenix.pdm.services.TAppBOM;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.PdmServices;

/**
 * 制程基本资料 TAppBOM.SearchBOMProcess
 */
@Webform(module = "TMake", name = "制程基本资料", group = MenuGroupEnum.基本设置)
@Permission("make.base.data")
@Component
@Scope("prototype")
public class TFrmBOMProcess extends CustomForm {

    /**
     * Extension point for the list grid: each plugin found adds its own columns, and it is called
     * only in the desktop branch, after the two unit price columns and before the status column.
     */
    public interface Plugin_TFrmBOMProcess_execute extends Plugin {
        void execute_attachColumn(DataGrid grid);
    }

    /**
     * Extension point for the add form: each plugin adds fields after the department field and
     * before the remark field.
     */
    public interface Plugin_TFrmBOMProcess_append extends Plugin {
        void append_attachColumn(UIFormVertical form);
    }

    /**
     * Extension point for the edit form: each plugin adds fields after the department field and
     * before the read-only status field.
     */
    public interface Plugin_TFrmBOMProcess_modify extends Plugin {
        void modify_attachColumn(UIFormVertical form);
    }

    /**
     * 制程资料列表
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        jspPage.put("actionForm", "TFrmBOMProcess");
        header.setPageTitle(Lang.as("制程基本资料"));

        {// footer
            UIFooter footer = jspPage.getFooter();
            // The add button opens append, which shows an empty form until it is submitted.
            footer.addButton(Lang.as("增加"), "TFrmBOMProcess.append");
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        {// toolbar
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("点击内容链接可以修改制程信息及停用制程"));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName(Lang.as("加工报价单")).setSite("TFrmProcDepute");
        }

        // The plugins are looked up before the page is built, but they are used only when the
        // desktop grid is created.
        List<Plugin_TFrmBOMProcess_execute> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TFrmBOMProcess_execute.class);

        // This is the list page's own buffer, separate from the modify buffer. delete writes its
        // success message here, and the end of this method shows that message once.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmBOMProcess" })) {

            VuiForm search = new VuiForm(jspPage.getContent());
            String actionForm = (String) getRequest().getAttribute("actionForm");
            search.action(actionForm);
            // The search form is given the list buffer to keep its field values in between visits.
            search.buffer(buff);

            DataRow current = new DataRow();
            search.dataRow(current);
            search.strict(false);

            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));

            // On a phone the status filter is hidden by default, and on a desktop it can be
            // chosen. The template id differs between the two, so their layouts are configured
            // separately.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            Map<String, String> disableMap = new LinkedHashMap<>();
            disableMap.put("false", Lang.as("使用中"));
            disableMap.put("true", Lang.as("已停用"));
            search.addBlock(style.getString(Lang.as("使用状态"), "Disable_").toMap(disableMap)).display(display);
            // The status default of false is set before loadConfig and readAll, so a submitted
            // filter replaces it, while a first visit lists only processes in use.
            search.dataRow().setValue("Disable_", false);
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit", "search");
            // 服务端查询
            ServiceSign svr = PdmServices.TAppBOM.SearchBOMProcess.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            // 数据及排序
            DataSet dataOut = svr.dataOut();
            // Rows are grouped by status first and then ordered by display index within each
            // status.
            dataOut.setSort(new String[] { "Disable_", "It_" });

            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();
                {
                    VuiBlock310101 block = new VuiBlock310101(chunk);
                    block.slot0(chunkStyle.getIt());
                    block.slot1(chunkStyle.getRowString(Lang.as("制程代码"), "Code_"));
                    // The lambda reads Code_ from dataOut when the chunk renders, so each row's
                    // edit link carries the code of its own record.
                    block.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmBOMProcess.modify");
                        url.putParam("code", dataOut.getString("Code_"));
                        return url.getUrl();
                    }));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getRowString(Lang.as("制程名称"), "Name_"));
                    block.slot1(chunkStyle.getRowNumber(Lang.as("加工单价"), "ProcUP_"));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getRowNumber(Lang.as("制费单价"), "MakeUP_"));
                    // The boolean Disable_ is shown as a text label rather than as the raw true or
                    // false.
                    block.slot1(chunkStyle2.getCustomRowString(Lang.as("使用状态"), "Disable_", () -> {
                        if (dataOut.getBoolean("Disable_"))
                            return Lang.as("已停用");
                        return Lang.as("使用中");
                    }));
                }
                {
                    VuiBlock1101 block = new VuiBlock1101(chunk);
                    block.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
                }
            } else {
                // 创建数据表格
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new StringField(grid, Lang.as("序"), "It_", 3).setAlign("center");
                new StringField(grid, Lang.as("制程代码"), "Code_", 6);
                new StringField(grid, Lang.as("制程名称"), "Name_", 6);
                new StringField(grid, Lang.as("默认部门"), "DeptName_", 6);
                new DoubleField(grid, Lang.as("加工单价"), "ProcUP_", 4);
                new DoubleField(grid, Lang.as("制费单价"), "MakeUP_", 4);
                // Plugin columns are inserted at this point, so they always appear between the
                // price columns and the status column.
                pluginsList.forEach(item -> {
                    item.execute_attachColumn(grid);
                });
                AbstractField col6 = new StringField(grid, Lang.as("使用状态"), "Disable_", 4).setAlign("center");
                // The same label mapping as on the phone layout, applied to each grid record.
                col6.createText((record, html) -> {
                    if (record.getBoolean("Disable_"))
                        html.print(Lang.as("已停用"));
                    else
                        html.print(Lang.as("使用中"));
                });
                new StringField(grid, Lang.as("备注"), "Remark_", 12);
                // The operation column has an empty short name, and each row links to modify with
                // that row's code as a parameter.
                AbstractField opera = new OperaField(grid).setShortName("");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmBOMProcess.modify");
                    url.putParam("code", record.getString("Code_"));
                });
            }
            // Shows a message left in the list buffer, usually by delete, then blanks it so it
            // appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 增加资料
     *
     * @throws WorkingException
     */
    public IPage append() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMProcess", Lang.as("制程基本资料"));
        header.setPageTitle(Lang.as("增加生产制程"));
        UIFooter footer = jspPage.getFooter();

        // These plugins are applied to the form before readAll, so their fields are filled from
        // the request together with the built-in ones.
        List<Plugin_TFrmBOMProcess_append> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TFrmBOMProcess_append.class);

        // 开始表单编辑
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmBOMProcess.modify" })) {
            // 表单
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmBOMProcess.append");
            search.setId("append");
            // The save button submits the form by its id, "append".
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", search.getId()));
            StringField fdCode = new StringField(search, Lang.as("制程代码"), "Code_");
            fdCode.setPlaceholder(Lang.as("若为空，系统将自动生成"));
            StringField fdName = new StringField(search, Lang.as("制程名称"), "Name_");
            fdName.setPlaceholder(Lang.as("制程名称不允许为空"));
            fdName.setAutofocus(true);
            DoubleField fdProcUP = new DoubleField(search, Lang.as("加工单价"), "ProcUP_");
            fdProcUP.setRequired(true);
            fdProcUP.setOnclick("this.select()");
            DoubleField fdMakeUP = new DoubleField(search, Lang.as("制费单价"), "MakeUP_");
            fdMakeUP.setRequired(true);
            fdMakeUP.setOnclick("this.select()");
            CodeNameField fdDept = new CodeNameField(search, Lang.as("默认部门"), "DeptCode_");
            fdDept.setNameField("DeptName_");
            fdDept.setDialog(DialogConfig.showDepartmentDialog());
            // The department field is read-only, so it can be filled only through the department
            // dialog.
            fdDept.setReadonly(true);
            pluginsList.forEach(item -> {
                item.append_attachColumn(search);
            });

            new StringField(search, Lang.as("备注"), "Remark_");

            // Fills every field created so far from the request. Fields added after this call
            // would not be read.
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            {// toolbar
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("生产制程请依实际情况填写，生产制程添加后不允许删除只能停用，请认真操作！"));
            }

            // 判断是否提交
            String name = fdName.getString();
            // If the "opera" parameter is missing or empty, this is a first visit and the empty
            // form is shown. An empty name on a submit returns the form with an error and calls no
            // service.
            String submit = getRequest().getParameter("opera");
            if (submit == null || "".equals(submit))
                return jspPage;
            if (name == null || "".equals(name)) {
                jspPage.setMessage(Lang.as("制程名称不允许为空！"));
                return jspPage;
            }

            // Copies the submitted values and then sets two of them itself. It_ comes from
            // getMaxIt, so a failing GetIt call throws WorkingException out of append. Disable_ is
            // false, so a new process starts in use.
            DataRow dataIn = new DataRow();
            dataIn.copyValues(search.current());
            dataIn.setValue("It_", getMaxIt());
            dataIn.setValue("Disable_", false);
            // 服务端增加
            ServiceSign svr = PdmServices.TAppBOM.AppendBOMProcess.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // The code is taken from the service result rather than from the form, because the
            // user may leave Code_ empty.
            buff.setValue("msg", String.format(Lang.as("新增制程【%s】成功！"), name));
            String code = svr.dataOut().head().getString("Code_");
            buff.setValue("code", code);
            // modify is reached without a URL parameter and finds the new code in the modify
            // buffer.
            return new RedirectPage(this, "TFrmBOMProcess.modify");
        }
    }

    /**
     * 修改资料
     *
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMProcess", Lang.as("制程基本资料"));
        header.setPageTitle(Lang.as("内容"));
        UIFooter footer = jspPage.getFooter();
        List<Plugin_TFrmBOMProcess_modify> pluginsList = PluginFactory.getPlugins(this,
                Plugin_TFrmBOMProcess_modify.class);
        // 批次更新提示脚本
        jspPage.addScriptFunction(html -> {
            html.println("function alertBatchUpdate(url) {");
            html.println(
                    "Alert('批次更新', '是否批次将BOM表制程清单默认部门更改为该制程的默认部门？', null, function() {");
            html.println("location.href = url;");
            html.println("},true);");
            html.println("}");
        });

        // This is the buffer shared with append, stop, start, delete and updateBOMDept. Its "code"
        // entry decides which process this page edits.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmBOMProcess.modify" })) {
            // 表单
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmBOMProcess.modify");
            search.setId("modify");

            // 编码code检查
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                jspPage.setMessage(Lang.as("制程代码为空，无法修改！"));
                return jspPage;
            }
            // 服务端查询
            ServiceSign svr = PdmServices.TAppBOM.DownloadBOMProcess.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataRow dataSet = svr.dataOut().head();
            search.setRecord(dataSet);
            // A disabled process gets a script that makes every input read-only, and it gets no
            // save button. On the page, it can only be enabled or deleted.
            boolean disable = dataSet.getBoolean("Disable_");
            if (disable) {
                jspPage.addScriptCode(html -> {
                    html.println("$('input').attr('readonly', true);");
                });
            } else {
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", search.getId()));
            }
            // The display index is editable here, although append assigns it automatically.
            StringField fdIt = new StringField(search, Lang.as("显示序号"), "It_");
            fdIt.setPlaceholder(Lang.as("若为空，系统将自动生成"));
            StringField fdCode = new StringField(search, Lang.as("制程代码"), "Code_");
            fdCode.setReadonly(true);
            StringField fdName = new StringField(search, Lang.as("制程名称"), "Name_");
            fdName.setPlaceholder(Lang.as("制程名称不允许为空"));
            fdName.setAutofocus(true);
            DoubleField fdProcUP = new DoubleField(search, Lang.as("加工单价"), "ProcUP_");
            fdProcUP.setRequired(true);
            fdProcUP.setOnclick("this.select()");
            DoubleField fdMakeUP = new DoubleField(search, Lang.as("制费单价"), "MakeUP_");
            fdMakeUP.setRequired(true);
            fdMakeUP.setOnclick("this.select()");
            CodeNameField fdDept = new CodeNameField(search, Lang.as("默认部门"), "DeptCode_");
            fdDept.setNameField("DeptName_");
            fdDept.setDialog(DialogConfig.showDepartmentDialog(), new String[] { "", "12" });
            fdDept.setReadonly(true);
            pluginsList.forEach(item -> {
                item.modify_attachColumn(search);
            });

            // The status text comes from the loaded record's flag captured in disable, not from
            // any posted value, and the field is read-only.
            StringField fdDisable = new StringField(search, Lang.as("使用状态"), "Disable_");
            fdDisable.createText((record, html) -> {
                if (disable)
                    html.print(Lang.as("已停用"));
                else
                    html.print(Lang.as("使用中"));
            });
            fdDisable.setReadonly(true);
            new StringField(search, Lang.as("备注"), "Remark_");
            new UserField(search, Lang.as("更新人员"), "UpdateUser_", "UpdateName").setReadonly(true);
            new StringField(search, Lang.as("更新时间"), "UpdateDate_").setReadonly(true);
            new UserField(search, Lang.as("建档人员"), "AppUser_", "AppName").setReadonly(true);
            new StringField(search, Lang.as("建档时间"), "AppDate_").setReadonly(true);

            // Reads the request after the record was set, so on a submit the posted values replace
            // the loaded ones in search.current(), which is then sent to the service.
            search.readAll();

            // 帮助及工具按钮
            UIToolbar toolbar = jspPage.getToolBar(this);
            {// toolbar
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine(Lang.as("请依照实际情况填写！"));
                section1.addLine(
                        Lang.as("【批次更新BOM表】功能将会更新BOM表中的制程清单的默认部门，所以需要填写部门才能使用"));

                UISheetUrl section2 = new UISheetUrl(toolbar);
                // The links depend on status. A disabled process offers enable and delete, and one
                // in use offers only stop, so delete is never offered for a process in use.
                if (disable) {
                    UrlRecord url1 = section2.addUrl();
                    url1.setName(Lang.as("启用制程"));
                    url1.setSite("TFrmBOMProcess.start");

                    UrlRecord url2 = section2.addUrl();
                    url2.setName(Lang.as("删除制程"));
                    url2.setSite("TFrmBOMProcess.delete");
                } else {
                    UrlRecord url3 = section2.addUrl();
                    url3.setName(Lang.as("停用制程"));
                    url3.setSite("TFrmBOMProcess.stop");
                }

                UrlRecord url4 = section2.addUrl();
                url4.setName(Lang.as("工序管理"));
                url4.setSite("FrmWorkStep.append");
                // The process code is passed to the work step page as procCode.
                url4.putParam("procCode", code);

                // Batch update goes through the confirm script, with the code embedded in the
                // updateBOMDept URL that is opened after the user confirms.
                section2.addUrl().setName(Lang.as("批次更新BOM表"))
                        .setSite("javascript:alertBatchUpdate('TFrmBOMProcess.updateBOMDept?code=%s')", code);

                UrlRecord url5 = section2.addUrl();
                url5.setName(Lang.as("一物一码设置"));
                url5.setSite("TFrmBOMProcess.encode");
                url5.putParam("code", code);
            }

            // 判断是否提交
            String submit = this.getRequest().getParameter("opera");
            // On a submit with a name, the result message, whether failure or success, is stored
            // in the buffer and the page redirects to itself, so the reloaded page shows the
            // message once without resubmitting.
            if (submit != null && !"".equals(submit)) {
                String name = fdName.getString();
                if (name != null && !"".equals(name)) {
                    ServiceSign modifySvr = PdmServices.TAppBOM.ModifyBOMProcess.callLocal(this, search.current());
                    if (modifySvr.isFail())
                        buff.setValue("msg", modifySvr.message());
                    else
                        buff.setValue("msg", Lang.as("修改成功！"));
                    return new RedirectPage(this, "TFrmBOMProcess.modify");
                } else {
                    // With an empty name there is no redirect: the message is shown directly and
                    // the posted values stay in the form.
                    jspPage.setMessage(Lang.as("制程名称不允许为空！"));
                    return jspPage;
                }
            } else {
                // When there is no submit, shows and clears any message left by append, stop,
                // start, delete or updateBOMDept.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    // 一物一码设置
    public IPage encode() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("一物一码设置"));
        // The back link goes to modify, which finds its process in the modify buffer.
        header.addLeftMenu("TFrmBOMProcess.modify", Lang.as("内容"));
        // The encode list has its own buffer. appendEncode writes its success message here before
        // redirecting back.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmBOMProcess.encode" })) {

            // The code is read through this page's buffer, and the list stops with an error if
            // none is found.
            String code = page.getValue(buff, "code");
            if (Utils.isEmpty(code)) {
                return page.setMessage(Lang.as("制程代码不能为空。"));
            }

            DataRow dataRow = new DataRow();
            dataRow.setValue("Code_", code);

            VuiForm form = new VuiForm(page.getContent());
            form.strict(false);
            form.templateId(this.getClass().getSimpleName() + "_encode_search");
            form.dataRow(dataRow);

            SsrFormStyleDefault formStyle = form.defaultStyle();
            // MaxRecord_ is set to 500 before loadConfig and readAll, so a submitted value can
            // replace it.
            form.addBlock(formStyle.getSearchTextButton().maxRecord("MaxRecord_"));
            dataRow.setValue("MaxRecord_", 500);
            form.addBlock(
                    formStyle.getCodeName(Lang.as("客户名称"), "CusCode_", new String[] { DialogConfig.showCusDialog() }));
            form.addBlock(formStyle.getString(Lang.as("品名"), "Desc_"));
            form.addBlock(formStyle.getString(Lang.as("规格"), "Spec_"));

            form.loadConfig(this);
            form.readAll(getRequest(), "submit");

            // Calls the TAppBOM bean directly. Failure is reported through the returned DataSet
            // instead of a ServiceSign.
            DataSet dataSet = SpringBean.get(TAppBOM.class).getProcessEncode(this, form.dataRow());
            if (dataSet.isFail()) {
                return page.setMessage(dataSet.message());
            }

            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataSet);
                chunk.strict(false);
                ScrollMutiPage scrollMutiPage = new ScrollMutiPage();
                // The phone layout scrolls through the result in pages of 50 rows.
                scrollMutiPage.setPageSize(50);
                chunk.setPage(scrollMutiPage);
                SsrBlockStyleDefault style = chunk.defaultStyle();
                SsrChunkStyleCommon styleCommon = new SsrChunkStyleCommon();

                VuiBlock3101 line1 = new VuiBlock3101(chunk);
                line1.slot0(style.getIt());
                line1.slot1(style.getRowString(Lang.as("客户名称"), "CusName_").hideTitle(true));
                // The edit link is built at render time from the current row's UID_ plus the
                // process code, which encodeModify requires as its id and code parameters.
                line1.slot2(
                        style.getOpera(
                                () -> String.format("TFrmBOMProcess.encodeModify?id=%s&code=%s",
                                        dataSet.getString("UID_"), code)));

                new VuiBlock1101(chunk).slot0(styleCommon.getDescSpecField(dataSet, "PartCode_").hideTitle());

                new VuiBlock1101(chunk).slot0(style.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                VuiGrid grid = new VuiGrid(page.getContent());
                grid.dataSet(dataSet);
                grid.templateId(this.getClass().getSimpleName() + "_encode_grid");
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                SsrGridStyleCommon gridCommon = new SsrGridStyleCommon();
                grid.addBlock(gridStyle.getIt());
                grid.addBlock(gridStyle.getString(Lang.as("客户名称"), "CusName_", 4));
                grid.addBlock(gridCommon.getDescSpecField(dataSet, Lang.as("品名规格"), "PartCode_"));
                grid.addBlock(gridStyle.getString(Lang.as("备注"), "Remark_", 6));
                // Same edit link as the phone layout, supplied to the operation column through its
                // "url" callback.
                grid.addBlock(gridStyle.getOpera(2)).onCallback("url", () -> String.format(
                        "TFrmBOMProcess.encodeModify?id=%s&code=%s", dataSet.getString("UID_"), code));

                grid.loadConfig(this);

            }
            // The add button carries the code in the URL because appendEncode reads it only from
            // the request parameter, not from a buffer.
            page.getFooter().addButton(Lang.as("增加"), "TFrmBOMProcess.appendEncode?code=" + code);
            // Shows the message left by appendEncode once, then clears it.
            String msg = page.getValue(buff, "msg");
            if (Utils.isNotEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    public IPage appendEncode() throws BeansException, WorkingException {
        UICustomPage page = new UICustomPage(this);
        // The code comes only from the request parameter. Without it, no form is built.
        String code = getRequest().getParameter("code");
        if (Utils.isEmpty(code)) {
            return page.setMessage(Lang.as("制程代码不能为空。"));
        }

        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmBOMProcess.encode?code=" + code, Lang.as("一物一码设置"));
        header.setPageTitle(Lang.as("增加"));

        UIFormVertical form = page.createForm();
        new StringField(form, Lang.as("料号"), "PartCode_");
        new CodeNameField(form, Lang.as("客户"), "CusCode_").setDialog(DialogConfig.showCusDialog());

        new StringField(form, Lang.as("备注"), "Remark_");

        // The process code is forced into the row so the service knows which process the new
        // record belongs to.
        form.current().setValue("Code_", code);

        // 判断是否提交
        if (Utils.isNotEmpty(form.readAll())) {
            TAppBOM svr = SpringBean.get(TAppBOM.class);
            DataSet svrSet = svr.appendProcessEncode(header, form.current());
            if (!svrSet.isFail()) {
                // On success the message goes to the encode buffer and the user is sent back to
                // the encode list for this code. On failure the service message is shown and the
                // form keeps the posted values.
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                        new String[] { getUserCode(), "TFrmBOMProcess.encode" })) {
                    buff.setValue("msg", Lang.as("新增成功"));
                    return new RedirectPage(this, "TFrmBOMProcess.encode?code=" + code);
                }
            }
            page.setMessage(svrSet.message());
        }

        page.getFooter().addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
        return page;
    }

    public IPage encodeModify() throws BeansException, WorkingException {
        UICustomPage page = new UICustomPage(this);
        // Both id, which is the record UID_, and the process code are required, and each one is
        // checked separately.
        String id = getRequest().getParameter("id");
        String code = getRequest().getParameter("code");

        UIHeader header = page.getHeader();
        header.setPageTitle(Lang.as("内容"));

        if (Utils.isEmpty(id)) {
            return page.setMessage(Lang.as("一物一码编码代码不能为空。"));
        }

        if (Utils.isEmpty(code)) {
            return page.setMessage(Lang.as("制程代码不能为空。"));
        }

        // Looks up the record by process code and UID_. Any failure is reported as a missing
        // record with the given id.
        DataSet svr = SpringBean.get(TAppBOM.class)
                .getProcessEncode(this, DataRow.of("Code_", code, "UID_", id));
        if (svr.isFail()) {
            return page.setMessage(String.format(Lang.as("不存在id为%s一物一码编码"), id));
        }

        header.addLeftMenu("TFrmBOMProcess.encode?code=" + code, Lang.as("一物一码设置"));
        UIFormVertical form = page.createForm();
        form.setRecord(svr.current());
        new StringField(form, Lang.as("料号"), "PartCode_");
        new CodeNameField(form, Lang.as("客户"), "CusCode_").setNameField("CusName_")
                .setDialog(DialogConfig.showCusDialog());

        new StringField(form, Lang.as("备注"), "Remark_");

        // The code from the request replaces whatever Code_ the loaded record had before the
        // service call.
        form.current().setValue("Code_", code);

        // 判断是否提交
        if (Utils.isNotEmpty(form.readAll())) {
            TAppBOM appBOM = SpringBean.get(TAppBOM.class);
            // A successful save stays on this page with a confirmation instead of redirecting, so
            // the form shows the posted values.
            DataSet dataOut = appBOM.modifyProcessEncode(this, form.current());
            if (dataOut.isFail()) {
                return page.setMessage(dataOut.message());
            }
            page.setMessage(Lang.as("保存成功"));
        }

        page.getFooter().addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
        return page;
    }

    /**
     * 停用功能
     *
     */
    public IPage stop() {
        // The dialog page is used only to read the code through the buffer; every outcome is a
        // redirect to modify.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmBOMProcess.modify" })) {
            // 取制程代码
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到制程编号，无法停用！"));
                return new RedirectPage(this, "TFrmBOMProcess.modify");
            }
            // 提交服务端停用制程
            ServiceSign svr = PdmServices.TAppBOM.Update_Disable.callLocal(this,
                    DataRow.of("NewDisable", true, "Code_", code));
            if (svr.isFail()) {
                // 停用失败
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOMProcess.modify");
            }
            buff.setValue("msg", Lang.as("制程停用成功！"));
            return new RedirectPage(this, "TFrmBOMProcess.modify");
        }
    }

    /**
     * 启用功能
     *
     */
    public IPage start() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmBOMProcess.modify" })) {
            // 取制程代码
            String code = jspPage.getValue(buff, "code");
            if ("".equals(code)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到制程编号，无法停用！"));
                return new RedirectPage(this, "TFrmBOMProcess.modify");
            }
            // 提交服务端启用制程
            ServiceSign svr = PdmServices.TAppBOM.Update_Disable.callLocal(this,
                    DataRow.of("NewDisable", false, "Code_", code));
            if (svr.isFail()) {
                // 启用失败
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOMProcess.modify");
            }
            buff.setValue("msg", Lang.as("制程启用成功！"));
            return new RedirectPage(this, "TFrmBOMProcess.modify");
        }
    }

    /**
     * 删除制程功能
     *
     */
    public IPage delete() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // Two buffers are opened: the list buffer for the success message, because the user lands
        // on the list, and the modify buffer for the code and for failure messages.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmBOMProcess" });
                MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm,
                        new String[] { getUserCode(), "TFrmBOMProcess.modify" })) {
            String code = jspPage.getValue(buffModify, "code");
            // An empty code sends the user to the list with an error, because there is no process
            // to return to.
            if (code == null || "".equals(code)) {
                buff.setValue("msg", Lang.as("制程代码为空，无法删除！"));
                return new RedirectPage(this, "TFrmBOMProcess");
            }
            // 服务端执行删除
            ServiceSign svr = PdmServices.TAppBOM.DeleteBOMProc.callLocal(this, DataRow.of("Code_", code));
            // A failed delete returns to modify with the service message, and the code stays in
            // the buffer.
            if (svr.isFail()) {
                buffModify.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOMProcess.modify");
            } else {
                // The stored code is cleared so a later visit to modify does not try to load the
                // deleted process.
                buffModify.setValue("code", "");
                // 以下是返回删除成功界面供查询
                buff.setValue("msg", String.format(Lang.as("制程代码【%s】删除成功！"), code));
                return new RedirectPage(this, "TFrmBOMProcess");
            }
        }
    }

    /**
     * Asks the GetIt service for a count and returns it as the next display index. For example, a
     * RecordCount of 12 gives the new process It_ = 12. The initial 1 is always replaced when the
     * call succeeds, and a failed call throws WorkingException with the service message.
     */
    private int getMaxIt() throws WorkingException {
        int maxIt = 1;
        LocalService svr = new LocalService(this, PdmServices.TAppBOM.GetIt.id());
        if (!svr.exec())
            throw new WorkingException(svr.message());
        maxIt = svr.dataOut().head().getInt("RecordCount");
        return maxIt;
    }

    /**
     * 批次更新BOM表
     *
     */
    public IPage updateBOMDept() {
        // 获取code值
        String code = getRequest().getParameter("code");
        // The code comes from the request parameter set by the confirm script, not from the
        // buffer. The result message is written to the modify buffer, and the code is also put on
        // the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { getUserCode(), "TFrmBOMProcess.modify" })) {
            ServiceSign svr = PdmServices.TAppBOM.updateAllBOMProcess.callLocal(this, DataRow.of("Code_", code));
            buff.setValue("msg", svr.isFail() ? svr.message() : Lang.as("更新成功"));
            return new RedirectPage(this, "TFrmBOMProcess.modify").put("code", code);
        }
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
