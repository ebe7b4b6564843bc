package com.sytenix.sup.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.FormQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIText;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.CompanyGroupInfo;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.PdmServices;

@Webform(module = "Scm", name = "供应商资料维护", group = MenuGroupEnum.日常操作)
@Permission("purchase.base.manage")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TFrmSupInfo extends CustomForm {
    /**
     * Used only to report results from FormQuery that lack the "redirect:" prefix.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmSupInfo.class);

    /**
     * Extension points for contact and bank changes. Each hook runs after the matching service
     * call succeeds, with the row that was sent to that service.
     */
    public interface Plugin_TFrmSupInfoContactAndBank_execute extends Plugin {
        void contact_append(IHandle handle, DataRow dataIn);

        void contact_modify(IHandle handle, DataRow dataIn);

        void contact_delete(IHandle handle, DataRow dataIn);

        void bank_append(IHandle handle, DataRow dataIn);

        void bank_modify(IHandle handle, DataRow dataIn);

        void bank_delete(IHandle handle, DataRow dataIn);
    }

    public IPage modifySupBank() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSupInfo", Lang.as("供应商资料维护"));
        header.addLeftMenu("TFrmSupInfo.modify", Lang.as("修改"));
        header.addLeftMenu("TFrmSupInfo.registerMoreBank", Lang.as("登记供应商银行帐号"));
        header.setPageTitle(Lang.as("修改银行帐号"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改供应商银行帐号"));

        // 取得参数
        final String supCode = getRequest().getParameter("supCode");
        final String it = getRequest().getParameter("it");
        // The record is loaded by supplier code plus sequence It_. On failure only the service
        // message is shown and no form is built.
        var svr = PdmServices.SvrSupBank.download.callLocal(this, DataRow.of("SupCode_", supCode, "It_", it));
        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }

        var dataOut = svr.dataOut();
        UIFormVertical form1 = jspPage.createForm();

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form1.getId()));

        form1.setAction("TFrmSupInfo.modifySupBank");
        form1.setRecord(dataOut.current());
        // The sequence is read-only because it is part of the record key sent back on save.
        new StringField(form1, Lang.as("序"), "It_").setReadonly(true);
        var col2 = new StringField(form1, Lang.as("户名"), "AccountBank_");
        col2.setPlaceholder(Lang.as("户名不允许为空！"));

        new StringField(form1, Lang.as("银行名称"), "Name_").setPlaceholder(Lang.as("银行名称不允许为空！"));
        new StringField(form1, Lang.as("银行帐号"), "AccountNo_").setPlaceholder(Lang.as("银行帐号不允许为空！"));
        new StringField(form1, Lang.as("银行代码"), "Code_");
        new StringField(form1, Lang.as("备注"), "Remark_");
        // These hidden fields carry supCode and it back on submit, because the form action has no
        // query string and both values are re-read from the request.
        new StringField(form1, "", "supCode").setHidden(true);
        new StringField(form1, "", "it").setHidden(true);
        form1.readAll();

        // 提交后处理资料
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            DataRow dataIn = new DataRow();
            dataIn.setValue("SupCode_", supCode);
            dataIn.setValue("It_", it);
            // The keys come from the request parameters, and the form's edited values are copied
            // in after them. The whole row is what the service and the plugins receive.
            dataIn.copyValues(form1.current());
            var svr2 = PdmServices.SvrSupBank.modify.callLocal(this, dataIn);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }

            // 插件处理
            List<Plugin_TFrmSupInfoContactAndBank_execute> pluginsList = PluginFactory.getPlugins(this,
                    Plugin_TFrmSupInfoContactAndBank_execute.class);
            // Plugins run only after the service call succeeds. Each one gets the same row that
            // was sent to the service.
            pluginsList.forEach(item -> item.bank_modify(this, dataIn));

            jspPage.setMessage(Lang.as("修改成功！"));
        }
        return jspPage;
    }

    public IPage deleteSupBank() {
        final String supCode = getRequest().getParameter("supCode");
        final String it = getRequest().getParameter("it");

        // The buffer is opened under the name of the page this method redirects to, so the "msg"
        // written here is shown by that page after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.registerMoreBank")) {
            DataRow headIn = DataRow.of("SupCode_", supCode, "It_", it);
            var svr = PdmServices.SvrSupBank.delete.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));

                // 插件处理
                List<Plugin_TFrmSupInfoContactAndBank_execute> pluginsList = PluginFactory.getPlugins(this,
                        Plugin_TFrmSupInfoContactAndBank_execute.class);
                pluginsList.forEach(item -> item.bank_delete(this, headIn));
            }
        }
        // The redirect always carries supCode, whether the delete succeeded or failed, so the list
        // page reopens on the same supplier.
        return new RedirectPage(this, "TFrmSupInfo.registerMoreBank?supCode=" + supCode);
    }

    public IPage registerMoreContact() {
        UICustomPage jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmSupInfo", Lang.as("供应商资料维护"));
        header.addLeftMenu("TFrmSupInfo.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("登记更多联系人"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("登记供应商更多联系人，序1的联系人将更新供应商资料主要联系人栏位"));
        UIFooter footer = jspPage.getFooter();

        // The supplier code is read through the page's buffer, under this page's name, rather than
        // directly from the request.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.registerMoreContact")) {
            final String supCode = jspPage.getValue(buff, "supCode");
            // Child corporations get a read-only list: there is no add button, and below there are
            // no view or delete links.
            if (!new CompanyGroupInfo(this).isChildCorp()) {
                footer.addButton(Lang.as("增加"), "TFrmSupInfo.appendContact?supCode=" + supCode);
            }

            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            // The header falls back to the raw supplier code when the cache has no short name for
            // it.
            section.addLine(Lang.as("当前供应商：%s"), sl.getOrDefault(SupInfoEntity::getShortName_, supCode));

            var svr = PdmServices.SvrSupContact.download.callLocal(this, DataRow.of("SupCode_", supCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            StringField it = new StringField(grid, Lang.as("序"), "It_", 3);
            StringField col1 = new StringField(grid, Lang.as("姓名"), "Contact_", 4);
            col1.setShortName("");
            StringField col2 = new StringField(grid, Lang.as("手机号码"), "Mobile_", 5);
            StringField col3 = new StringField(grid, Lang.as("QQ号码"), "QQ_", 4);
            StringField col4 = new StringField(grid, Lang.as("邮箱"), "Email_", 5);
            StringField col5 = new StringField(grid, Lang.as("备注"), "Remark_", 8);

            // The view and delete links pass supCode and the row's It_, which is the same key that
            // modifyContact and deleteContact read from the request.
            if (!new CompanyGroupInfo(this).isChildCorp()) {
                OperaField opera1 = new OperaField(grid, Lang.as("查看"), 3);
                opera1.setShortName("");
                opera1.setValue(Lang.as("内容"));
                opera1.createUrl((record, url) -> {
                    url.setSite("TFrmSupInfo.modifyContact");
                    url.putParam("supCode", supCode);
                    url.putParam("it", record.getString("It_"));
                });
                OperaField opera2 = new OperaField(grid);
                opera2.setShortName("");
                opera2.setValue(Lang.as("删除"));
                opera2.createUrl((record, url) -> {
                    url.setSite("TFrmSupInfo.deleteContact");
                    url.putParam("supCode", supCode);
                    url.putParam("it", record.getString("It_"));
                });

                // A custom multi-line layout is built only for phones. Other clients get the grid
                // with its columns in declared order.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1, opera1, opera2);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                    grid.addLine().addItem(col5);
                }
            } else {
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col1);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                    grid.addLine().addItem(col5);
                }
            }

            // The message is a one-shot notice. It is shown once and then reset to empty, so a
            // reload does not show it again.
            final String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    public IPage appendContact() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSupInfo", Lang.as("供应商资料维护"));
        header.addLeftMenu("TFrmSupInfo.modify", Lang.as("修改"));
        header.addLeftMenu("TFrmSupInfo.registerMoreContact", Lang.as("登记更多联系人"));
        header.setPageTitle(Lang.as("新增联系人"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增更多联系人员"));
        // 取得参数
        final String supCode = getRequest().getParameter("supCode");

        UIFormVertical form1 = jspPage.createForm();
        form1.setAction("TFrmSupInfo.appendContact");

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form1.getId()));

        StringField col1 = new StringField(form1, Lang.as("供应商代码"), "supCode");
        col1.setHidden(true);
        // The supplier code is put into the hidden field before readAll, so a posted form always
        // carries it. Without this, a save would have no supplier to attach the contact to.
        form1.current().setValue(col1.getField(), supCode);

        var col2 = new StringField(form1, Lang.as("姓名"), "Contact_");
        col2.setPlaceholder(Lang.as("姓名不允许为空！"));
        col2.setMark(new UIText(form1).setText(Lang.as("姓名不允许为空！")));

        new StringField(form1, Lang.as("手机号码"), "Mobile_");
        new StringField(form1, Lang.as("QQ号码"), "QQ_");
        new StringField(form1, Lang.as("邮箱"), "Email_");
        new StringField(form1, Lang.as("备注"), "Remark_");
        form1.readAll();

        // 提交后处理资料
        String submit = getRequest().getParameter("opera");
        // "opera" is only sent by the footer's submitForm button. On the first view it is absent
        // and the page just shows the form.
        if (submit != null && !"".equals(submit)) {
            DataRow dataIn = new DataRow();
            dataIn.setValue("SupCode_", supCode);
            dataIn.copyValues(form1.current());
            var svr = PdmServices.SvrSupContact.append.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // 插件处理
            List<Plugin_TFrmSupInfoContactAndBank_execute> pluginsList = PluginFactory.getPlugins(this,
                    Plugin_TFrmSupInfoContactAndBank_execute.class);
            pluginsList.forEach(item -> item.contact_append(this, dataIn));

            jspPage.setMessage(Lang.as("添加成功，您可以继续添加或返回！"));
            // After a successful append the form is cleared for the next entry. supCode is then
            // put back so the next contact still belongs to the same supplier.
            form1.current().clear();
            form1.current().setValue("supCode", supCode);
        }
        return jspPage;
    }

    public IPage modifyContact() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSupInfo", Lang.as("供应商资料维护"));
        header.addLeftMenu("TFrmSupInfo.modify", Lang.as("修改"));
        header.addLeftMenu("TFrmSupInfo.registerMoreContact", Lang.as("登记更多联系人"));
        header.setPageTitle(Lang.as("修改联系人"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("修改更多联系人员"));

        //  取得参数
        final String supCode = getRequest().getParameter("supCode");
        final String it = getRequest().getParameter("it");
        var svr = PdmServices.SvrSupContact.download.callLocal(this, DataRow.of("SupCode_", supCode, "It_", it));

        if (svr.isFail()) {
            jspPage.setMessage(svr.dataOut().message());
            return jspPage;
        }

        var dataOut = svr.dataOut();
        UIFormVertical form1 = jspPage.createForm();

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form1.getId()));

        form1.setAction("TFrmSupInfo.modifyContact");
        form1.setRecord(dataOut.current());
        new StringField(form1, Lang.as("序"), "It_").setReadonly(true);

        var col2 = new StringField(form1, Lang.as("姓名"), "Contact_");
        col2.setPlaceholder(Lang.as("姓名不允许为空！"));
        col2.setMark(new UIText(form1).setText(Lang.as("姓名不允许为空！")));

        new StringField(form1, Lang.as("手机号码"), "Mobile_");
        new StringField(form1, Lang.as("QQ号码"), "QQ_");
        new StringField(form1, Lang.as("邮箱"), "Email_");
        new StringField(form1, Lang.as("备注"), "Remark_");
        new StringField(form1, "", "supCode").setHidden(true);
        new StringField(form1, "", "it").setHidden(true);
        form1.readAll();

        // 提交后处理资料
        String submit = getRequest().getParameter("opera");
        if (submit != null && !"".equals(submit)) {
            // An empty name is rejected here, before the service call. Nothing is saved and no
            // plugin runs.
            String contact = col2.getString();
            if ("".equals(contact)) {
                jspPage.setMessage(Lang.as("联系人姓名不允许为空！"));
                return jspPage;
            }

            DataRow dataIn2 = new DataRow();
            dataIn2.setValue("SupCode_", supCode);
            dataIn2.setValue("It_", it);
            dataIn2.copyValues(form1.current());
            var svr2 = PdmServices.SvrSupContact.modify.callLocal(this, dataIn2);
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.dataOut().message());
                return jspPage;
            }

            // 插件处理
            List<Plugin_TFrmSupInfoContactAndBank_execute> pluginsList = PluginFactory.getPlugins(this,
                    Plugin_TFrmSupInfoContactAndBank_execute.class);
            pluginsList.forEach(item -> item.contact_modify(this, dataIn2));

            jspPage.setMessage(Lang.as("修改成功！"));
        }
        return jspPage;
    }

    public IPage deleteContact() {
        final String supCode = getRequest().getParameter("supCode");
        final String it = getRequest().getParameter("it");

        // The buffer is opened under the registerMoreContact page name; that page reads "msg",
        // shows it, then clears it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.registerMoreContact")) {
            DataRow headIn = DataRow.of("SupCode_", supCode, "It_", it);
            var svr = PdmServices.SvrSupContact.delete.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));

                // 插件处理
                List<Plugin_TFrmSupInfoContactAndBank_execute> pluginsList = PluginFactory.getPlugins(this,
                        Plugin_TFrmSupInfoContactAndBank_execute.class);
                pluginsList.forEach(item -> item.contact_delete(this, headIn));

            }
        }
        // The redirect happens whether or not the delete succeeded. The outcome reaches the list
        // page only through the buffered "msg".
        return new RedirectPage(this, "TFrmSupInfo.registerMoreContact?supCode=" + supCode);
    }

    public IPage moveCategory() throws Exception {
        String form = FormQuery.call(this, "TFrmMoveCategory");
        // An empty result from the called form yields no page.
        if (Utils.isEmpty(form)) {
            return null;
        }
        // 如果有重定向标识，先去掉
        if (form.startsWith("redirect:")) {
            form = form.substring("redirect:".length());
        } else {
            log.warn("错误的重定向方式：{}", form);
        }
        return new RedirectPage(this, form);
    }

    public IPage appendCusObject() throws Exception {
        String form = FormQuery.call(this, "TFrmMoveCategory.appendCusObject");
        if (Utils.isEmpty(form)) {
            return null;
        }
        // 如果有重定向标识，先去掉
        if (form.startsWith("redirect:")) {
            form = form.substring("redirect:".length());
        } else {
            log.warn("错误的重定向方式：{}", form);
        }
        return new RedirectPage(this, form);
    }
}
