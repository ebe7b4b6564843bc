package com.sytenix.sup.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import com.sytenix.sup.services.TAppSupInfo;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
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

/**
 * Prototype scope makes Spring build a new form for each lookup, so request state held by the base
 * form is never shared between users.
 */
@Scope("prototype")
@Component
@Webform(module = "Scm", name = "供应商资料维护", group = MenuGroupEnum.日常操作)
@Permission("purchase.base.manage")
public class TFrmSupInfo extends CustomForm {
    @Autowired
    private TAppSupInfo supInfo;

    /**
     * Plugin hooks for supplier contact and bank changes. Each receives the handle and the row
     * passed to the service.
     */
    public interface Plugin_TFrmSupInfoContactAndBank_execute extends Plugin {
        void contact_append(IHandle handle, DataRow dataRow);

        void contact_modify(IHandle handle, DataRow dataRow);

        void contact_delete(IHandle handle, DataRow dataRow);

        void bank_append(IHandle handle, DataRow dataRow);

        void bank_modify(IHandle handle, DataRow dataRow);

        void bank_delete(IHandle handle, DataRow dataRow);
    }

    /**
     * 增加供应商委外制程
     *
     * @return 页面
     * @throws DataException 异常
     */
    public IPage appendProc() throws DataException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmSupInfo.modify", "修改供应商资料");
        header.setPageTitle(Lang.as("增加委外制程"));

        UISheetHelp section = page.getToolBar().getSheetHelp();
        section.addLine("为委外厂商分配生产制程");

        // The buffer is keyed by user code and page name, and try-with-resources closes it on
        // every return path, including the early ones.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.appendProc")) {
            String supCode = page.getValue(buff, "supCode");
            if (Utils.isEmpty(supCode)) {
                return page.setMessage("厂商代码不允许为空");
            }

            UIFormVertical form = page.createForm();
            form.setAction("TFrmSupInfo.appendProc");
            new CodeNameField(form, Lang.as("制程名称"), "proc_code_")
                    .setNameField("proc_name_")
                    .setReadonly(true)
                    .setPlaceholder("请选择生产制程")
                    .setRequired(true)
                    .setShowStar(true)
                    .setDialog("showBOMProcessDialogDialog");
            new StringField(form, Lang.as("备注"), "remark_");
            form.readAll();

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));
            // Nothing is saved unless opera is "append", so the first visit only shows the form.
            String submit = getRequest().getParameter("opera");
            if (!"append".equals(submit)) {
                return page;
            }

            DataRow headIn = form.current();
            // The supplier code comes from the buffer or request after readAll, so a submitted
            // field cannot point the new process at another supplier.
            headIn.setValue("sup_code_", supCode);

            DataSet dataOut = supInfo.appendProc(this, headIn).elseThrow();
            if (dataOut.isFail()) {
                return page.setMessage(dataOut.message());
            }

            // The success note goes into the buffer of TFrmSupInfo.modify, which is a different
            // page from the redirect target below.
            try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.modify")) {
                buff1.setValue("msg", Lang.as("委外线程增加成功"));
            }
            String procCode = headIn.getString("proc_code_");
            // After a save the user lands on the edit page of the new process. The process code is
            // read from the saved row.
            return new RedirectPage(this, UrlRecord.builder("TFrmSupInfo.modifyProc")
                    .put("supCode", supCode).put("procCode", procCode).build().getUrl());
        }
    }

    /**
     * 修改制程
     *
     * @return 页面
     * @throws DataException 异常
     */
    public IPage modifyProc() throws DataException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmSupInfo.modify", "修改供应商资料");
        header.setPageTitle(Lang.as("修改委外制程"));

        UISheetHelp section = page.getToolBar().getSheetHelp();
        section.addLine("为委外厂商分配生产制程");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.modifyProc")) {
            String supCode = page.getValue(buff, "supCode");
            if (Utils.isEmpty(supCode)) {
                return page.setMessage("厂商代码不允许为空");
            }
            String procCode = page.getValue(buff, "procCode");
            if (Utils.isEmpty(procCode)) {
                return page.setMessage("制程代码不允许为空");
            }
            DataSet dataOut = supInfo.downloadProc(this, DataRow.of("sup_code_", supCode, "proc_code_", procCode)).elseThrow();
            UIFormVertical form = page.createForm();
            form.setAction("TFrmSupInfo.modifyProc");
            // The stored record is copied into the form row before the fields are built and read.
            form.current().copyValues(dataOut.current());
            new StringField(form, Lang.as("制程代码"), "proc_code_").setReadonly(true);
            new StringField(form, Lang.as("制程名称"), "proc_name_").setReadonly(true);
            new StringField(form, Lang.as("车间名称"), "dept_name_").setReadonly(true);
            new StringField(form, Lang.as("线别名称"), "line_name_").setReadonly(true);
            new StringField(form, Lang.as("备注"), "remark_");
            form.readAll();

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
            String delUrl = UrlRecord.builder("TFrmSupInfo.deleteProc")
                    .put("supCode", supCode).put("procCode", procCode).build().getUrl();
            footer.addButton(Lang.as("删除"), delUrl);
            String submit = getRequest().getParameter("opera");
            if ("modify".equals(submit)) {
                DataRow headIn = form.current();
                // Both keys are forced from the page values rather than the form, so the read-only
                // fields cannot redirect which record is changed.
                headIn.setValue("sup_code_", supCode);
                headIn.setValue("proc_code_", procCode);
                DataSet svr2 = supInfo.modifyProc(this, headIn).elseThrow();
                if (svr2.isFail()) {
                    return page.setMessage(svr2.message());
                }
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.modify")) {
                    buff2.setValue("msg", Lang.as("委外制程修改成功"));
                }
                return new RedirectPage(this, UrlRecord.builder("TFrmSupInfo.modify")
                        .put("code", supCode).build().getUrl());
            }
            // The message is shown once and then blanked in the buffer, so a reload does not
            // repeat it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }


    /**
     * 删除制程
     *
     * @return 页面
     * @throws DataException 异常
     */
    public IPage deleteProc() throws DataException {
        // Errors are written into the modifyProc buffer and the user is redirected there, where
        // the message is shown and cleared.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.modifyProc")) {
            // Codes are read straight from the request, not the buffer, because the delete link
            // always carries both.
            String supCode = getRequest().getParameter("supCode");
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", "厂商代码不允许为空");
                // The redirect has no parameters, so modifyProc falls back to whatever it finds in
                // its buffer.
                return new RedirectPage(this, "TFrmSupInfo.modifyProc");
            }
            String procCode = getRequest().getParameter("procCode");
            if (Utils.isEmpty(procCode)) {
                buff.setValue("msg", "制程代码不允许为空");
                return new RedirectPage(this, "TFrmSupInfo.modifyProc");
            }
            DataSet dataOut = supInfo.deleteProc(this, DataRow.of("sup_code_", supCode, "proc_code_", procCode)).elseThrow();
            if (dataOut.isFail()) {
                buff.setValue("msg", dataOut.message());
                return new RedirectPage(this, "TFrmSupInfo.modifyProc");
            }
            // The success note goes to the supplier edit page that the redirect below opens.
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmSupInfo.modify")) {
                buff2.setValue("msg", Lang.as("委外制程删除成功"));
            }
            return new RedirectPage(this,
                    UrlRecord.builder("TFrmSupInfo.modify").put("code", supCode).build().getUrl());
        }
    }

    /**
     * 注册更多银行
     *
     * @return 页面
     */
    public IPage registerMoreBank() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSupInfo", Lang.as("供应商资料维护"));
        header.addLeftMenu("TFrmSupInfo.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("登记供应商银行帐号"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("登记供应商更多银行帐号，序1的银行将默认应用到供应商资料与付款单中的供应商账户中"));

        UIFooter footer = jspPage.getFooter();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmSupInfo.registerMoreBank")) {
            String supCode = jspPage.getValue(buff, "supCode");
            // Child companies get a read-only list: no add button here and no view or delete
            // columns below.
            if (!new CompanyGroupInfo(this).isChildCorp()) {
                footer.addButton(Lang.as("增加"), "TFrmSupInfo.appendSupBank?supCode=" + supCode);
            }

            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
            // The short name is shown when the supplier is found in the batch cache. Otherwise the
            // raw code is shown.
            section.addLine(Lang.as("当前供应商：%s"), sl.getOrDefault(SupInfoEntity::getShortName_, supCode));

            ServiceSign svr = PdmServices.SvrSupBank.download.callLocal(this, DataRow.of("SupCode_", supCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                var it = new StringField(grid, Lang.as("序"), "It_", 3);
                var col1 = new StringField(grid, Lang.as("户名"), "AccountBank_", 4);
                col1.setShortName("");
                var col2 = new StringField(grid, Lang.as("银行名称"), "Name_", 5);
                var col3 = new StringField(grid, Lang.as("银行帐号"), "AccountNo_", 4);
                var col4 = new StringField(grid, Lang.as("银行代码"), "Code_", 5);
                var col5 = new StringField(grid, Lang.as("备注"), "Remark_", 8);
                if (!new CompanyGroupInfo(this).isChildCorp()) {
                    var opera1 = new OperaField(grid, Lang.as("查看"), 3);
                    opera1.setShortName("");
                    opera1.setValue(Lang.as("内容"));
                    // Each row links by supplier code plus its It_ sequence, which is what
                    // identifies one bank entry.
                    opera1.createUrl((record, url) -> {
                        url.setSite("TFrmSupInfo.modifySupBank");
                        url.putParam("supCode", supCode);
                        url.putParam("it", record.getString("It_"));
                    });
                    var opera2 = new OperaField(grid);
                    opera2.setShortName("");
                    opera2.setValue(Lang.as("删除"));
                    opera2.createUrl((record, url) -> {
                        url.setSite("TFrmSupInfo.deleteSupBank");
                        url.putParam("supCode", supCode);
                        url.putParam("it", record.getString("It_"));
                    });
                    // 手机版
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
     * 新增银行帐号
     *
     * @return 页面
     */
    public IPage appendSupBank() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmSupInfo", Lang.as("供应商资料维护"));
        header.addLeftMenu("TFrmSupInfo.modify", Lang.as("修改"));
        header.addLeftMenu("TFrmSupInfo.registerMoreBank", Lang.as("登记供应商银行帐号"));
        header.setPageTitle(Lang.as("新增银行帐号"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("新增银行帐号"));

        String supCode = getRequest().getParameter("supCode");

        UIFormVertical form1 = jspPage.createForm();
        form1.setAction("TFrmSupInfo.appendSupBank");
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form1.getId()));
        {
            // The hidden field keeps the supplier code in the posted form, so it survives the
            // round trip to the save.
            var col1 = new StringField(form1, Lang.as("供应商代码"), "supCode");
            col1.setHidden(true);
            form1.current().setValue(col1.getField(), supCode);

            var col2 = new StringField(form1, Lang.as("户名"), "AccountBank_");
            col2.setPlaceholder(Lang.as("户名不允许为空！"));

            var col3 = new StringField(form1, Lang.as("银行名称"), "Name_");
            col3.setPlaceholder(Lang.as("银行名称不允许为空！"));

            var col4 = new StringField(form1, Lang.as("银行帐号"), "AccountNo_");
            col4.setPlaceholder(Lang.as("银行帐号不允许为空！"));

            new StringField(form1, Lang.as("银行代码"), "Code_");

            new StringField(form1, Lang.as("备注"), "Remark_");
        }
        form1.readAll();

        String submit = getRequest().getParameter("opera");
        // Any non-empty opera value saves, not only "append". The first visit has none and just
        // renders the empty form.
        if (submit != null && !"".equals(submit)) {
            DataRow dataIn = new DataRow();
            // SupCode_ is set before the form values are copied in. The hidden field is keyed
            // "supCode", not "SupCode_", so the copy adds it alongside and leaves SupCode_ from
            // the request parameter as set.
            dataIn.setValue("SupCode_", supCode);
            dataIn.copyValues(form1.current());

            ServiceSign svr = PdmServices.SvrSupBank.append.callLocal(this, dataIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            // Plugins run only after the service call succeeds, and each one gets the same row
            // that was sent to it.
            List<Plugin_TFrmSupInfoContactAndBank_execute> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmSupInfoContactAndBank_execute.class);
            pluginsList.forEach(item -> item.bank_append(this, dataIn));

            jspPage.setMessage(Lang.as("添加成功，您可以继续添加或返回！"));
            // The row is cleared so the next entry starts empty, but the hidden supplier code is
            // put back so the next submit still carries it.
            form1.current().clear();
            form1.current().setValue("supCode", supCode);
        }
        return jspPage;
    }
}
