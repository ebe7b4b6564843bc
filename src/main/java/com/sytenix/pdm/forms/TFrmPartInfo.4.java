package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.FormQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import java.util.Arrays;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultProcCode;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.sign.CustomServices;

/**
 * Form for maintaining product material data.
 */
@Permission("base.product.manage")
@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Slf4j
@Scope("prototype")
@Component
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {

    /**
     * Adds a material template. The first display only builds the form. A submission saves through
     * appendTemplate and keeps most inputs so entries can be repeated.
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
            // dataStr is a comma-separated list of group names. Each name is both the option key
            // and its label, and with no dataStr the option list stays empty.
            if (head.hasValue("dataStr")) {
                String[] str = head.getString("dataStr").split(",");
                for (int i = 0; i < str.length; i++) {
                    fdGroup.put(str[i], str[i]);
                }
            }

            // 制程编号基本信息
            String defProcCode = DefaultProcCode.getSetup(this);
            // The process name stays blank when no default process code is set or no BOM process
            // matches it. The code is still filled in either case.
            String defProcName = "";
            if (!Utils.isEmpty(defProcCode)) {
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
            // Main color codes run from 0 (main color) to 6. The same seven codes are used in
            // groupAdd and modifyGroup.
            OptionField fdMainColor = new OptionField(form1, Lang.as("主配色"), "MainColor_", 5);
            fdMainColor.put("0", "主色");
            fdMainColor.put("1", "配色1");
            fdMainColor.put("2", "配色2");
            fdMainColor.put("3", "配色3");
            fdMainColor.put("4", "配色4");
            fdMainColor.put("5", "配色5");
            fdMainColor.put("6", "配色6");
            // When readAll yields nothing, the page is only displayed and no save is attempted.
            if (Utils.isEmpty(form1.readAll())) {
                return jspPage;
            }
            ServiceSign svr = CustomServices.SvrModelConfig.appendTemplate.callLocal(this, form1.current());
            if (!svr.isFail()) {
                // Only the material is cleared after a successful save. Group, process and color
                // stay filled for the next template.
                form1.current().setValue(fdDescSpec.getField(), "");
                jspPage.setMessage(Lang.as("保存成功！"));
            } else {
                jspPage.setMessage(svr.dataOut().message());
            }
        }

        return jspPage;
    }

    /**
     * Lists material groups filtered by group, value and status. Each row links to modifyGroup.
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
            // An empty Disable_ means no status filter.
            search.addBlock(formStyle.getString(Lang.as("状态"), "Disable_").toMap("", Lang.as("所有")).toMap("true", Lang.as("已停用")).toMap("false", Lang.as("未停用")));
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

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
            // The labels are listed in the same order as codes 0 to 6 in the option fields.
            radioField.add(Arrays.asList(Lang.as("主色"), Lang.as("配色1"), Lang.as("配色2"), Lang.as("配色3"), Lang.as("配色4"), Lang.as("配色5"), Lang.as("配色6")));
            BooleanField b1 = new BooleanField(grid, Lang.as("状态"), "Disable_", 3).setBooleanText(Lang.as("已停用"), Lang.as("未停用"));
            OperaField o1 = new OperaField(grid, Lang.as("操作"), 2);
            o1.setShortName("").createUrl((ds, url) -> {
                url.setSite("TFrmPartInfo.modifyGroup");
                url.putParam("Value_", ds.getString("Value_"));
                url.putParam("Group_", ds.getString("Group_"));
                url.putParam("Class3_", ds.getString("Class3_"));
                // The row's MainColor_ is sent as Color_, which modifyGroup treats as the original
                // color when it looks up the record.
                url.putParam("Color_", ds.getString("MainColor_"));
            });

            // Phones get a stacked three-line row layout. Other clients keep the default column
            // grid.
            if (getClient().isPhone()) {
                grid.addLine().addItem(i1, s1, o1);
                grid.addLine().addItem(s2, s3).setTable(true);
                grid.addLine().addItem(b1).setTable(true);
            }

            // Shows a message left by modifyGroup, then clears it so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Edits one group entry, or enables or disables it. The entry is identified by value, group,
     * series and main color.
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

        // This buffer uses the groupMaintain key on purpose. The "msg" stored after a save or
        // status change is shown by whichever page reads it first, modifyGroup after its redirect
        // or groupMaintain, and that page then clears it.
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
            // After a post, oldClass3 holds the series from before the edit and takes priority
            // over the edited Class3_. This keeps the lookup on the stored record.
            data.setValue("Class3_", Utils.isEmpty(oldClass3) ? class3 : oldClass3);
            // Color_ is the original color passed in by the grid link or the redirect. MainColor_
            // is used only when Color_ is absent.
            data.setValue("MainColor_", Utils.isEmpty(color) ? mainColor : color);
            ServiceSign svr = CustomServices.SvrModelConfig.getGroup.callLocal(this, data);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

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
            StringField oldColor = new StringField(form, "Color_", "Color_");
            oldColor.setHidden(true);
            form.current().setValue("oldColor", color);
            StringField fdOldClass3 = new StringField(form, "oldClass3", "oldClass3");
            fdOldClass3.setHidden(true);
            // The hidden oldClass3 field carries the Class3_ this page was opened with. A save
            // then sends it as OldClass3_ next to the new Class3_.
            form.current().setValue("oldClass3", class3);

            // 创建页面控件
            if (disable) {
                footer.addButton(Lang.as("启用"), String.format("javascript:submitForm('%s', '0')", form.getId()));
                fdClass3.setReadonly(true);
                fdMainColor.setReadonly(true);
            } else {
                footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s', 'save')", form.getId()));
                footer.addButton(Lang.as("停用"), String.format("javascript:submitForm('%s', '1')", form.getId()));
            }

            // The record is set before readAll, so posted values can replace what the service
            // returned.
            form.readAll();
            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                DataRow dataRow = new DataRow();
                dataRow.setValue("Value_", getRequest().getParameter("Value_"));
                dataRow.setValue("Group_", getRequest().getParameter("Group_"));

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
                    // On failure the redirect carries the Class3_ from before the edit, so the
                    // reloaded page still finds the unchanged record.
                    class3 = oldClass3;
                    buff.setValue("msg", svr1.dataOut().message());
                } else {
                    buff.setValue("msg", Lang.as("操作成功！"));
                }

                // Post-redirect-get: the result message goes through the buffer rather than the
                // page, so reloading the redirected page does not repeat the operation. The
                // current MainColor_ is passed as Color_ so that it becomes the original color on
                // the next request.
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
     * Adds a group entry. The checks run only when an opera parameter is posted, so the first
     * display shows an empty form.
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
        if (submit != null && !"".equals(submit)) {
            // Value, group and series are all required and share one message. Main color is not
            // checked here.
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
            ServiceSign svr = CustomServices.SvrModelConfig.groupAdd.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            jspPage.setMessage(Lang.as("添加成功"));
        }

        return jspPage;
    }

    public IPage moveCategory() throws Exception {
        String form = FormQuery.call(this, "TFrmMoveCategory");
        // An empty result from the called form means there is nothing to show, so null is
        // returned.
        if (Utils.isEmpty(form)) {
            return null;
        }
        // A result without the prefix is only logged. The redirect still goes to the raw string.
        if (form.startsWith("redirect:")) {
            // Strips the 9-character "redirect:" prefix. For example, "redirect:TFrmX" becomes
            // "TFrmX".
            form = form.substring(9);
        } else {
            log.warn(Lang.as("错误的重定向方式：{}"), form);
        }
        return new RedirectPage(this, form);
    }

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
}
