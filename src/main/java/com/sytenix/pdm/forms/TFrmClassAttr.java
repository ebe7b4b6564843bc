/*
 * Pages for maintaining the attribute names of one product major class. execute loads the class,
 * lists the other-industry classes with the same name in an "apply to" combo, and lists its
 * attributes as phone cards or a PC grid. Checking attributes and choosing a combo entry posts
 * form2 to setOtherIndustry, which appends each checked name to the chosen class. append, modify
 * and delete call the matching SvrClassAttr services. delete and setOtherIndustry store a "msg" in
 * the per-user buffer of the page they redirect to, and execute and modify show it once and then
 * clear it.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.other.UIComboBox;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.sign.PdmServices;
import site.diteng.csp.api.ApiPartClass;
import site.diteng.csp.api.CspServer;

/**
 * 行业大类属性维护窗口
 */
@Webform(module = "Pdm", name = "商品大类属性维护", group = MenuGroupEnum.基本设置)
@Permission("service.base.options")
@Component
@Scope("prototype")
public class TFrmClassAttr extends CustomForm {
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartClass", Lang.as("商品大类维护"));
        header.addLeftMenu("TFrmPartClass.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("设置大类属性"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("维护行业大类具有的属性名称"));

        // The buffer name "TFrmClassAttr" is the one that delete (on success) and setOtherIndustry
        // write their "msg" into, so those results appear on this page after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmClassAttr")) {
            String code = jspPage.getValue(buff, "code");
            // Without a class code nothing can be queried, so the page returns with only this
            // prompt and no search form or list.
            if (Utils.isEmpty(code)) {
                jspPage.setMessage(Lang.as("大类代码为空，请重新进入此页面"));
                return jspPage;
            }

            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });

            // The combo built below has id comboBox1 and change script enabled. A change submits
            // form2 with the selected option value, which is the target class Code_ that
            // setOtherIndustry reads back from the "opera" parameter.
            jspPage.addScriptFunction(html -> {
                html.println("function comboBox1_change(changeId) {");
                html.println("    var value = $(\"#\" + changeId).val();");
                html.println("    submitForm('form2', value);");
                html.println("}");
            });

            // 查询该行业大类详情
            var dataOut = CspServer.target(ApiPartClass.class)
                    .SearchClass1(this, DataRow.of("Code_", code));
            // A failed lookup ends rendering with the service message, before any list or footer
            // is built.
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }
            // Industry_ and Name_ of this class drive the same-name lookup below and also fill the
            // read-only search fields.
            String industry = dataOut.getString("Industry_");
            String class1 = dataOut.getString("Name_");

            // 查询所有行业名同名的大类
            var sameNameSet = CspServer.target(ApiPartClass.class)
                    .SearchClass1(this, DataRow.of("Name_", class1));
            // A search by Name_ alone returns classes from every industry that share this name,
            // including the current class.
            if (sameNameSet.isFail()) {
                jspPage.setMessage(sameNameSet.message());
                return jspPage;
            }
            // 去除自身
            while (sameNameSet.fetch()) {
                // Removes every row in the current industry, so the set keeps only other
                // industries. For example, if A, B and C have a class with this name and the
                // current class is in A, the combo offers B and C.
                if (industry.equals(sameNameSet.getString("Industry_"))) sameNameSet.delete();
            }

            /* 底部栏 */
            UIFooter footer = jspPage.getFooter();
            // The check-all box targets checkBoxName, which is the name used by both the phone and
            // PC row checkboxes and read by setOtherIndustry.
            footer.setCheckAllTargetId("checkBoxName");
            // The new attribute page receives the class code as classCode, because append reads
            // that key instead of code.
            footer.addButton(Lang.as("增加"), "TFrmClassAttr.append?classCode=" + code);
            // 创建
            UIComboBox box = new UIComboBox(footer);
            // The empty-value first option works only as a prompt and names no target class.
            box.add("", Lang.as("应用到:"));
            // Rewinds the cursor that the delete loop left at the end, so the loop can read the
            // remaining rows again.
            sameNameSet.first();
            while (sameNameSet.fetch()) {
                // Each option's value is the other class's Code_, and its label is that class's
                // industry.
                box.add(sameNameSet.getString("Code_"), sameNameSet.getString("Industry_"));
            }
            box.setId("comboBox1");
            box.setChangeScript(true);

            // 搜索栏
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            dataIn.setValue("Industry_", industry);
            dataIn.setValue("Name_", class1);
            search.action("TFrmClassAttr").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the extra fields start hidden, and on PC they are shown selectively. Each
            // device gets its own template id, so their saved layouts stay separate.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_"));
            search.addBlock(formStyle.getString(Lang.as("行业"), "Industry_").readonly(true)).display(display);
            search.addBlock(formStyle.getString(Lang.as("大类"), "Name_").readonly(true)).display(display);
            search.addBlock(formStyle.getString(Lang.as("属性"), "Property_")).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 查询
            DataRow headIn = new DataRow();
            // Every search field is forwarded, including SearchText_, Property_ and the read-only
            // Industry_ and Name_. ClassCode_ is then added so the search covers only this class.
            headIn.copyValues(search.dataRow());
            headIn.setValue("ClassCode_", code);
            ServiceSign svrSearch = PdmServices.SvrClassAttr.search.callLocal(this, headIn);
            if (svrSearch.isFail()) {
                jspPage.setMessage(svrSearch.dataOut().message());
                return jspPage;
            }
            DataSet dataSet = svrSearch.dataOut();
            dataSet.first();

            /* 数据明细 */
            UIForm actionForm = new UIForm(jspPage.getContent());
            // The id must stay "form2" because comboBox1_change submits the form by that id.
            actionForm.setId("form2");
            actionForm.setAction("TFrmClassAttr.setOtherIndustry");

            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(actionForm);
                chunk.dataSet(dataSet).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                // The checkbox value is the attribute Name_, not its Code_, because
                // setOtherIndustry creates new attributes by name in the target class.
                block1.slot0(blockStyle.getCheckboxIt("checkBoxName", "Name_"));
                block1.slot1(blockStyle.getRowString(Lang.as("属性名称"), "Name_").hideTitle(true));
                // Each row's edit link carries the attribute Code_ as code and this class as
                // classCode, matching the PC grid's links.
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmClassAttr.modify");
                    url.putParam("code", dataSet.getString("Code_"));
                    url.putParam("classCode", code);
                    return url.getUrl();
                }));
                new VuiBlock1101(chunk).slot0(chunkStyle.getUserField(Lang.as("建档人员"), "AppUser_", "AppName_").row());
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("建档日期"), "AppDate_"));
                new VuiBlock1101(chunk).slot0(chunkStyle.getUserField(Lang.as("更新人员"), "UpdateUser_", "UpdateName_").row());
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("更新日期"), "UpdateDate_"));
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("备注"), "Remark_"));

            } else {
                DataGrid grid = jspPage.createGrid(actionForm, dataSet);

                /* 功能选择 */
                var fdSelect = new StringField(grid, Lang.as("选择"), "select", 2)
                        .setAlign("center").setShortName("");
                // The name is HTML-escaped because it is placed inside a double-quoted value
                // attribute.
                fdSelect.createText((ds, html) -> html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>",
                        escapeHtml(ds.getString("Name_"))));

                new ItField(grid);
                var name = new StringField(grid, Lang.as("属性名称"), "Name_", 4);
                name.setShortName("");
                new StringField(grid, Lang.as("备注"), "Remark_", 8);
                new UserField(grid, Lang.as("建档人员"), "AppUser_", "AppName_");
                new StringField(grid, Lang.as("建档日期"), "AppDate_", 8);
                new UserField(grid, Lang.as("更新人员"), "UpdateUser_", "UpdateName_");
                new StringField(grid, Lang.as("更新日期"), "UpdateDate_", 8);
                var opera = new OperaField(grid);
                opera.setShortName("").createUrl((ds, url) -> {
                    url.setSite("TFrmClassAttr.modify");
                    url.putParam("code", ds.getString("Code_"));
                    url.putParam("classCode", code);
                });
            }

            // 展示buff里的msg
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 新增行业属性
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartClass", Lang.as("商品大类维护"));
        header.addLeftMenu("TFrmPartClass.modify", Lang.as("修改"));
        header.addLeftMenu("TFrmClassAttr?submit=true", Lang.as("设置大类属性"));
        header.setPageTitle(Lang.as("新增属性"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增大类属性"));

        // This buffer is separate from the list page's buffer. It holds the classCode passed by
        // the list page's Add button.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmClassAttr.append")) {
            String classCode = jspPage.getValue(buff, "classCode");

            UIFormVertical form1 = jspPage.createForm();
            form1.setAction("TFrmClassAttr.append");

            // 提交
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form1.getId()));

            var nameField = new StringField(form1, Lang.as("属性名称"), "name");
            nameField.setRequired(true);
            new StringField(form1, Lang.as("备注"), "remark");
            // The hidden classCode field is filled before readAll, so the class code is posted
            // again with each save.
            new StringField(form1, "classCode", "classCode").setHidden(true);
            // 第一次进入时带入classCode
            form1.current().setValue("classCode", classCode);

            form1.readAll();
            // "opera" is set only by the Save button's submitForm(..., 'append'). A first visit
            // has no opera, so it just shows the empty form.
            String submit = getRequest().getParameter("opera");
            if (Utils.isEmpty(submit)) {
                return jspPage;
            }

            // The name goes through getValue with the buffer, but remark is read straight from the
            // request.
            String name = jspPage.getValue(buff, "name");
            if (Utils.isEmpty(name)) {
                jspPage.setMessage(Lang.as("属性名称不允许为空！"));
                return jspPage;
            }

            String remark = getRequest().getParameter("remark");
            DataRow headIn = new DataRow();
            headIn.setValue("ClassCode_", classCode);
            headIn.setValue("Name_", name);
            headIn.setValue("Remark_", remark);
            ServiceSign svr = PdmServices.SvrClassAttr.append.callLocal(this, headIn);
            // On success the page stays open with name and remark cleared, so the next attribute
            // can be entered for the same class.
            if (!svr.isFail()) {
                jspPage.setMessage(Lang.as("新增成功，您可以继续添加或返回！"));
                // 清空字段内容
                form1.current().setValue(nameField.getField(), "");
                form1.current().setValue("remark", "");
                return jspPage;
            }
            jspPage.setMessage(svr.dataOut().message());
        }

        return jspPage;
    }

    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartClass", Lang.as("商品大类维护"));
        header.addLeftMenu("TFrmPartClass.modify", Lang.as("修改"));
        header.addLeftMenu("TFrmClassAttr?submit=true", Lang.as("设置大类属性"));
        header.setPageTitle(Lang.as("修改属性"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改行业大类属性"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmClassAttr.modify")) {
            // The "TFrmClassAttr.modify" buffer is also where delete stores its failure message
            // before redirecting back here.
            String attrCode = jspPage.getValue(buff, "code");

            /* 删除功能 */
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            // The delete link passes the attribute code as propertyCode, the parameter that delete
            // reads.
            urlSection.addUrl().setSite("TFrmClassAttr.delete").setName(Lang.as("删除")).putParam("propertyCode", attrCode);

            // The current name and remark are loaded first and set as field values before readAll,
            // so a posted save shows the submitted values.
            ServiceSign svr = PdmServices.SvrClassAttr.download.callLocal(this, DataRow.of("Code_", attrCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataRow headOut = svr.dataOut().head();

            UIFormVertical form1 = jspPage.createForm();
            form1.setAction("TFrmClassAttr.modify");
            form1.setId("modify");

            // 提交
            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form1.getId()));

            var nameField = new StringField(form1, Lang.as("属性名称"), "name");
            nameField.setRequired(true);
            form1.current().setValue(nameField.getField(), headOut.getString("Name_"));
            var remarkField = new StringField(form1, Lang.as("备注"), "remark");
            form1.current().setValue(remarkField.getField(), headOut.getString("Remark_"));

            form1.readAll();
            String submit = getRequest().getParameter("opera");
            // Only a Save click (opera "modify") writes changes. The name is taken directly from
            // the request, and an empty name is rejected before the service is called.
            if (!Utils.isEmpty(submit)) {
                String name = getRequest().getParameter("name");
                if (Utils.isEmpty(name)) {
                    jspPage.setMessage(Lang.as("属性名称不允许为空！"));
                    return jspPage;
                }
                String remark = getRequest().getParameter("remark");
                DataRow headIn = new DataRow();
                headIn.setValue("Code_", attrCode);
                headIn.setValue("Name_", name);
                headIn.setValue("Remark_", remark);
                ServiceSign svrModify = PdmServices.SvrClassAttr.modify.callLocal(this, headIn);
                if (svrModify.isFail()) {
                    jspPage.setMessage(svrModify.dataOut().message());
                    return jspPage;
                }
                jspPage.setMessage(Lang.as("保存成功！"));
            }

            // 展示buff里的msg
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage delete() {
        String classCode = getRequest().getParameter("classCode");
        String code = getRequest().getParameter("propertyCode");
        // Two buffers are opened because each outcome reports to a different page: a failure goes
        // to the modify page, and a success goes to the list page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmClassAttr.modify");
             MemoryBuffer buffSearch = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmClassAttr")) {
            // 删除
            ServiceSign svr = PdmServices.SvrClassAttr.delete.callLocal(this, DataRow.of("Code_", code));
            if (svr.isFail()) {
                buff.setValue("msg", Lang.as("删除失败：") + svr.dataOut().message());
                // On failure the user returns to the same attribute's edit page, where the stored
                // "删除失败：" message is shown.
                return new RedirectPage(this, "TFrmClassAttr.modify").put("classCode", classCode).put("code", code);
            }

            buffSearch.setValue("msg", Lang.as("删除成功!"));
            // After a successful delete, the list page shows the "删除成功!" message from its own
            // buffer.
            return new RedirectPage(this, "TFrmClassAttr?submit=true");
        }
    }

    // 设置该属性在其他行业的应用
    public IPage setOtherIndustry() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmClassAttr")) {
            // These are the attribute names from the checked rows. If none are checked, the user
            // is sent back to the list with a prompt.
            String[] items = getRequest().getParameterValues("checkBoxName");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要应用的属性！"));
                return new RedirectPage(this, "TFrmClassAttr");
            }
            // The target class Code_ comes from the combo value that comboBox1_change passed to
            // submitForm.
            String classCode = getRequest().getParameter("opera");

            StringBuilder builder = new StringBuilder();
            try {
                // 获取选定属性名称
                for (String name : items) {
                    // 重新建档
                    ServiceSign svr = PdmServices.SvrClassAttr.append.callLocal(this, DataRow.of("ClassCode_", classCode, "Name_", name));
                    // Each name is appended to the target class with its own call. A failure adds
                    // one escaped line, separated by <br/>, and the loop goes on. For example, if
                    // three names are checked and the second fails, the final message is
                    // "操作完成！其中：" followed by one line for the second name.
                    if (svr.isFail())
                        builder.append(String.format(Lang.as("属性 %s 应用失败，原因：%s"), escapeHtml(name), svr.dataOut().message())).append("<br/>");
                }
            } catch (Exception e) {
                // An exception stops the loop at the current name, and only the exception message
                // is stored for the list page.
                buff.setValue("msg", e.getMessage());
                return new RedirectPage(this, "TFrmClassAttr");
            }
            if (!Utils.isEmpty(builder.toString()))
                buff.setValue("msg", Lang.as("操作完成！其中：") + builder.toString());
            else buff.setValue("msg", Lang.as("操作完成！"));
        }
        return new RedirectPage(this, "TFrmClassAttr");
    }

    /***
     * 获取动态执行任务
     *
     * @param funcId 方法名
     * @return 动态执行任务
     * @throws Exception if any error
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Null yields "". Five characters are replaced, and all others are copied unchanged, e.g.
     * a<"b" becomes a&lt;&quot;b&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return "";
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
}
