/*
 * Serves the personal-supplier pages of the Scm module: a filtered list, an add form, an edit
 * form, a bulk import and an enable/disable switch, each reached as a method of this web form.
 * Every page calls the SvrPerSupInfo service locally and renders its result. Pages pass messages
 * to each other through per-user memory buffers. The "FrmPerSupInfo" buffer holds a one-time "msg"
 * for the list. The "FrmPerSupInfo.modify" buffer holds the "msg" and the "perCode" of the record
 * being edited. Actions write a message and redirect, and the page they land on shows it once and
 * then clears it.
 */
package com.sytenix.sup.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiBlock3201;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.scm.entity.PerSupInfoEntity;
import site.diteng.common.sign.ScmServices;

@Webform(module = "Scm", name = "个人供应商资料", group = MenuGroupEnum.日常操作)
@Permission("purchase.base.manage")
@Component
@Scope("prototype")
public class FrmPerSupInfo extends CustomForm {

    /**
     * Decides per corporation whether the list offers the Add button.
     */
    @Autowired
    private OurInfoList ourInfoList;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        jspPage.addScriptFile("js/accounting/FrmAccountingObj.js");
        header.setPageTitle(Lang.as("个人供应商资料"));
        String uri = getRequest().getRequestURI();
        UIFooter footer = jspPage.getFooter();
        // Hiding the button is not the only guard, because append also checks the insert right on
        // its own.
        if (ourInfoList.isPermit(this.getCorpNo())) {
            footer.addButton(Lang.as("增加"), String.format("FrmPerSupInfo.append?ownerPage=%s", uri));
        }

        // The buffer is scoped to this user and this form, so the search filters and the pending
        // "msg" are kept per user; try-with-resources closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPerSupInfo")) {
            // This row is also the filter set sent to the search service; disable_ starts as
            // false, so the status filter begins at 使用中.
            DataRow current = new DataRow();
            current.setValue("disable_", false);

            // 查询表单
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(current);
            search.action(FrmPerSupInfo.class.getSimpleName());
            // 指定默认显示
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!this.isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            // 关键字搜索
            search.addBlock(style.getSearchTextButton().field("search_text_"));
            // 供应商
            search.addBlock(style.getCodeName(Lang.as("归属供应商"), "sup_code_", DialogConfig.showSupDialog())
                    .readonly(true))
                    .display(display);
            // 使用状态
            Map<String, String> disableMap = new LinkedHashMap<>();
            // The LinkedHashMap keeps "in use" ahead of "disabled" in the dropdown; the keys are
            // the text forms of the boolean disable_ value.
            disableMap.put("false", Lang.as("使用中"));
            disableMap.put("true", Lang.as("已停用"));
            search.addBlock(style.getString(Lang.as("使用状态"), "disable_").toMap(disableMap)).display(display);


            // readAll then fills current from the request, keyed on the "submit" marker, before
            // the row is sent to the search service below.
            search.loadConfig(this);
            search.strict(false);
            search.readAll(getRequest(), "submit");


            // A failure shows the service's message and returns the page without any result list.
            ServiceSign svr = ScmServices.SvrPerSupInfo.search.callLocal(this, current);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm dataForm = new UIForm(jspPage.getContent());
            dataForm.setId("form2");

            // Phones get a two-line card for each record; other clients get a grid with one column
            // per field.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(dataForm);
                chunk.dataSet(dataOut);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                // 第一行
                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                // 序号
                block1.slot0(blockStyle.getIt());
                // 个人名称
                block1.slot1(blockStyle.getRowString(Lang.as("个人名称"), "per_name_"));
                // 操作
                block1.slot2(blockStyle.getOpera(() -> {
                    // These slot lambdas take no row argument and read per_code_, sup_code_ and
                    // sup_name_ from dataOut's current record.
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmPerSupInfo.modify");
                    url.putParam("perCode", dataOut.getString("per_code_"));
                    return url.getUrl();
                }));

                // 第二行
                VuiBlock3201 block2 = new VuiBlock3201(chunk);
                // 对象类别
                block2.slot0(blockStyle.getNumber(Lang.as("对象类别"), "obj_type_").toList(PerSupInfoEntity.ObjTypeEnum.values()));
                // 归属供应商
                block2.slot1(chunkStyle.getCustomString(Lang.as("归属供应商"), "sup_name_", () -> {
                    String supCode = dataOut.getString("sup_code_");
                    UIUrl url = new UIUrl();
                    url.setText(dataOut.getString("sup_name_"));
                    url.setSite("SupInfo").putParam("code", supCode);
                    return url.toString();
                }));
                // 状态
                block2.slot2(chunkStyle.getCustomString(Lang.as("状态"), "disable_", () -> {
                    // Shows the boolean as text: true gives 已停用, false gives 使用中.
                    return dataOut.getBoolean("disable_") ? Lang.as("已停用") : Lang.as("使用中");
                }));
            } else {
                DataGrid grid = jspPage.createGrid(dataForm, dataOut);
                grid.setDataSet(dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("个人名称"), "per_name_", 4);
                StringField col1 = new StringField(grid, Lang.as("归属供应商"), "sup_name_", 4);
                // The supplier name links to the SupInfo page, keyed by the row's sup_code_.
                col1.createUrl((record, url) -> {
                    url.setSite("SupInfo");
                    url.putParam("code", record.getString("sup_code_"));
                });
                RadioField col2 = new RadioField(grid, Lang.as("对象类别"), "obj_type_", 4);
                col2.add(PerSupInfoEntity.ObjTypeEnum.values());
                BooleanField col3 = new BooleanField(grid, Lang.as("状态"), "disable_", 4);
                col3.setBooleanText(Lang.as("已停用"), Lang.as("使用中"));
                // The operation column has an empty header and links each row to its edit page by
                // per_code_.
                OperaField opera = new OperaField(grid);
                opera.setShortName("").setValue(Lang.as("内容"));
                opera.createUrl((record, url) -> {
                    url.setSite("FrmPerSupInfo.modify");
                    url.putParam("perCode", record.getString("per_code_"));
                });
            }

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetUrl section = new UISheetUrl(toolbar);

            // 启用外部插件
            Optional<Plugin_PerSupInfo> pluginsOne = PluginFactory.getPlugin(this, Plugin_PerSupInfo.class);
            if (pluginsOne.isPresent()) {
                // 添加按钮
                pluginsOne.get().addToolBar(section);
            }

            // A message left by another action, such as an import or a refused permission, is
            // shown once and then cleared, so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Shows the add form; on submission it creates the record and moves to that record's edit
     * page.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("增加个人供应商"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("增加个人供应商"));
        // Two buffers are open because a refused permission reports to the list page, while a
        // successful save reports to the edit page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPerSupInfo.modify");
             MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPerSupInfo")) {
            // Without the insert right the user is sent back to the list, and the list's execute
            // shows this message.
            if (!SecurityPolice.check(this, "purchase.base.manage", "insert")) {
                buff1.setValue("msg", Lang.as("您没有增加权限，请您与管理员联系！"));
                return new RedirectPage(this, "FrmPerSupInfo");
            }

            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmPerSupInfo.append");

            // 个人名称
            new StringField(form, Lang.as("个人名称"), "per_name_");

            // 供应商
            CodeNameField fdSupCode = new CodeNameField(form, Lang.as("归属供应商"), "sup_code_");
            fdSupCode.setNameField("sup_name_").setDialog(DialogConfig.showSupDialog());
            fdSupCode.setShowStar(true).setPlaceholder(Lang.as("请选择归属供应商"));
            // The supplier code is required, and it is read-only, so it can only be filled by
            // picking from the supplier dialog.
            fdSupCode.setRequired(true).setReadonly(true);

            // 期初金额
            new DoubleField(form, Lang.as("期初金额"), "amount_");

            // This first readAll loads the submitted values into the form; the result of the
            // second call is checked below.
            form.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
            // An empty result means there is nothing to save, so the form is returned without
            // calling the service.
            if (Utils.isEmpty(form.readAll())) {
                return jspPage;
            }

            ServiceSign svr = ScmServices.SvrPerSupInfo.append.callLocal(this, form.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // The service returns the new per_code_ in its head. The redirect passes it to modify,
            // which shows the "增加成功" left in the modify buffer.
            String perCode = svr.dataOut().head().getString("per_code_");
            buff.setValue("msg", Lang.as("增加成功"));
            return new RedirectPage(this, String.format("FrmPerSupInfo.modify?perCode=%s", perCode));
        }

    }

    /**
     * Loads one record into the form and saves edits when the form is submitted; its footer offers
     * enable or disable, depending on the record's current state.
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("修改个人供应商"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改个人供应商"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPerSupInfo.modify")) {
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPerSupInfo")) {
                if (!SecurityPolice.check(this, "purchase.base.manage", "update")) {
                    buff1.setValue("msg", Lang.as("您没有修改权限，请您与管理员联系！"));
                    return new RedirectPage(this, "FrmPerSupInfo");
                }

                UIFormVertical form = jspPage.createForm();
                form.setAction("FrmPerSupInfo.modify");

                // updateDisable reads perCode from this same buffer and redirects back here with
                // no parameter, so this page must first have been opened for the record.
                String perCode = jspPage.getValue(buff, "perCode");
                ServiceSign svr = ScmServices.SvrPerSupInfo.search.callLocal(this, DataRow.of("per_code_", perCode));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                // When no record matches, the service message is shown and no form fields are
                // built.
                if (dataOut.eof()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                // 个人名称
                StringField fdPerCode = new StringField(form, Lang.as("个人名称"), "per_name_");
                // Stored values are placed on the form row first; readAll below then reads the
                // request into that same row.
                form.current().setValue(fdPerCode.getField(), dataOut.getString("per_name_"));

                // 供应商
                CodeNameField fdSupCode = new CodeNameField(form, Lang.as("归属供应商"), "sup_code_");
                fdSupCode.setNameField("sup_name_").setDialog(DialogConfig.showSupDialog());
                fdSupCode.setPlaceholder(Lang.as("请选择归属供应商")).setRequired(true).setReadonly(true);
                form.current().setValue(fdSupCode.getField(), dataOut.getString("sup_code_"));
                form.current().setValue(fdSupCode.getNameField(), dataOut.getString("sup_name_"));

                // 期初金额
                DoubleField fdAmount = new DoubleField(form, Lang.as("期初金额"), "amount_");
                form.current().setValue(fdAmount.getField(), dataOut.getDouble("amount_"));

                form.readAll();

                UIFooter footer = jspPage.getFooter();
                // A disabled record gets only an Enable button and no Save. Each button passes the
                // target disable_ value to updateDisable.
                if (dataOut.getBoolean("disable_")) {
                    String url = UrlRecord.builder("FrmPerSupInfo.updateDisable")
                            .put("disable_", "false")
                            .build().getUrl();
                    footer.addButton(Lang.as("启用"), url);
                } else {
                    footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s')", form.getId()));
                    String url = UrlRecord.builder("FrmPerSupInfo.updateDisable")
                            .put("disable_", "true")
                            .build().getUrl();
                    footer.addButton(Lang.as("停用"), url);
                }

                // Without a submission the page shows the record plus any one-time message from
                // append or updateDisable, and then clears that message.
                if (Utils.isEmpty(form.readAll())) {
                    String msg = jspPage.getValue(buff, "msg");
                    if (!"".equals(msg)) {
                        jspPage.setMessage(msg);
                        buff.setValue("msg", "");
                    }
                    return jspPage;
                }

                // per_code_ is added to the row because the form has no field for it, and the
                // service needs it to know which record to update.
                ServiceSign svr1 = ScmServices.SvrPerSupInfo.modify.callLocal(this,
                        form.current().setValue("per_code_", perCode));
                if (svr1.isFail()) {
                    jspPage.setMessage(svr1.message());
                    return jspPage;
                }

                jspPage.setMessage(Lang.as("修改成功"));
                return jspPage;
            }
        }
    }

    /**
     * Runs the bulk import for the object type in the "type" request parameter, then returns to
     * the list with a success or failure message in the list's buffer.
     */
    public IPage appendAll() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPerSupInfo")) {
            ServiceSign sign = ScmServices.SvrPerSupInfo.appendAll.callLocal(this,
                    DataRow.of("obj_type_", getRequest().getParameter("type")));
            if (sign.isFail()) {
                buff.setValue("msg", sign.message());
            } else {
                buff.setValue("msg", Lang.as("导入成功！"));
            }
            return new RedirectPage(this, FrmPerSupInfo.class.getSimpleName());
        }
    }

    // 供应商是否停用
    public IPage updateDisable() throws WorkingException {
        // Acts on the record last opened in modify, whose code comes from the modify buffer.
        // Boolean.parseBoolean turns only "true", in any letter case, into true, so a missing or
        // other value enables the record.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPerSupInfo.modify");) {
            String perCode = buff.getString("perCode");
            boolean disable = Boolean.parseBoolean(getRequest().getParameter("disable_"));
            ServiceSign svr = ScmServices.SvrPerSupInfo.updateDisable.callLocal(this,
                    DataRow.of("per_code_", perCode, "disable_", disable));
            // A failed call throws WorkingException instead of returning a page, so no message is
            // written and no redirect happens.
            if (svr.isFail())
                throw new WorkingException(svr.dataOut().message());

            if (disable)
                buff.setValue("msg", Lang.as("该供应商已成功停用！"));
            else
                buff.setValue("msg", Lang.as("该供应商已成功启用！"));

            // The redirect carries no perCode, so modify gets it back from the buffer and shows
            // the message set above.
            return new RedirectPage(this, "FrmPerSupInfo.modify");
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Sends the requested function id to the base form's default dispatcher.
        return super.callDefault(funcId);
    }

    /**
     * Extension point found through PluginFactory; this form calls only addToolBar, passing it the
     * list page's toolbar section.
     */
    public interface Plugin_PerSupInfo extends Plugin {

        void addToolBar(UISheetUrl section);

        void appendDriverAll(IHandle handle);

        void appendCapAll(IHandle handle);
    }
}
