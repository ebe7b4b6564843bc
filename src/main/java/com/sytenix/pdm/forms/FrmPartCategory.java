/*
 * Maintains stock item categories: execute lists the categories matching a search text, append
 * creates one and modify edits one. Each method hands the read or write to an entry of
 * StockServices.SvrPartCategory and shows the service's message on the page. execute and modify
 * share a per-user MemoryBuffer keyed by "FrmPartCategory". modify stores an error under "msg"
 * before redirecting to the list, which shows the message once and clears it. Grid rows link to
 * modify with a code parameter, and modify links to append with parent_code for codes of up to
 * four characters.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.StockServices;

/**
 * Prototype scope makes the container build a new form instance each time the bean is requested,
 * rather than sharing one instance.
 */
@Webform(module = "Pdm", name = "存货分类维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmPartCategory extends AbstractForm {

    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.setPageTitle(Lang.as("存货分类维护"));

        // The buffer is keyed by user code and form name, so messages never cross between users;
        // try-with-resources closes it on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmPartCategory")) {
            VuiForm form = new VuiForm(page.getContent());
            form.action("FrmPartCategory");
            form.buffer(buff);
            // The search row starts with an empty search_text_, so a first visit with no submitted
            // value still sends a well-formed row to the search service.
            form.dataRow(DataRow.of(
                    "search_text_", ""
            ));
            form.strict(false);
            form.templateId(FrmPartCategory.class.getSimpleName() + "_execute_search");
            var style = form.defaultStyle();
            form.addBlock(style.getSubmitButton());
            form.addBlock(style.getString(Lang.as("查询条件"), "search_text_").autofocus(true)).display(0);
            form.loadConfig(this);
            // Request values read here fill form.dataRow(), which is the exact row passed to the
            // search call below.
            form.readAll(getRequest(), "submit");

            var svr = StockServices.SvrPartCategory.search.callLocal(this, form.dataRow());
            // A failed search only sets the message; the grid is still built from whatever dataOut
            // holds.
            if (svr.isFail()) page.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();

            UIForm gridForm = new UIForm(page.getContent());
            gridForm.setId("form2");
            DataGrid grid = page.createGrid(gridForm, dataOut);
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, Lang.as("分类编号"), "code_", 4);
            StringField col2 = new StringField(grid, Lang.as("分类名称"), "name_", 4);
            StringField col3 = new StringField(grid, Lang.as("流水号长度"), "serial_no_length_", 4);
            StringField col4 = new StringField(grid, Lang.as("备注"), "remark_", 8);

            OperaField opera = new OperaField(grid);
            // Each row's operation link opens modify with code taken from that row's code_, the
            // key modify needs.
            opera.setShortName("").createUrl((record, url) -> {
                url.setSite("FrmPartCategory.modify");
                url.putParam("code", record.getString("code_"));
            });

            // On phones the grid gets three explicit lines: index, code and the operation link;
            // name and serial length as a table; then the remark.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4);
            }

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("增加"), "FrmPartCategory.append");

            //提示信息
            String msg = page.getValue(buff, "msg");
            // A message left by modify's redirect is shown here and then reset to empty, so it
            // appears only once.
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    public IPage append() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmPartCategory", Lang.as("存货分类维护"));
        header.setPageTitle(Lang.as("增加"));

        // parent_code arrives from the "新增子类" link in modify; without it the new category is
        // treated as top level.
        String code = getRequest().getParameter("parent_code");

        UIFormVertical form = page.createForm();
        form.setAction("FrmPartCategory.append");

        var footer = page.getFooter();
        footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));

        StringField fdCode = new StringField(form, Lang.as("分类编码"), "code_");
        // The code must be exactly two digits, e.g. "07"; "7" or "107" fail the pattern.
        fdCode.setShowStar(true).setRequired(true)
                .setPattern("^\\d{2}$");
        new StringField(form, Lang.as("分类编码"), "parent_code").setHidden(true);
        // A request without parent_code counts as a top-level category and keeps the two-digit
        // code input visible. With a parent code, the code input is hidden and the parent code
        // goes into the hidden field, which the save posts.
        boolean isClass1 = Utils.isEmpty(code);
        if (!isClass1) {
            fdCode.setHidden(true);
            form.current().setValue("parent_code", code);
        }
        new StringField(form, Lang.as("分类名称"), "name_").setShowStar(true).setRequired(true);
        // Serial number length accepts 1 to 10: "10" and "3" pass, "0" and "11" fail.
        new StringField(form, Lang.as("流水号长度"), "serial_no_length_").setShowStar(true).setRequired(true)
                .setPattern("^(10|[1-9])$");
        new StringField(form, Lang.as("备注"), "remark_");

        // A non-empty result is treated as a submission; on a plain visit the blank form is
        // returned unchanged.
        String submit = form.readAll();
        if (!Utils.isEmpty(submit)) {
            // The current row carries code_, the hidden parent_code, name_, serial_no_length_ and
            // remark_ to the service.
            var svr = StockServices.SvrPartCategory.append.callLocal(this, form.current());
            // On failure the page is returned with the entered values and the service message, so
            // the user can correct them and submit again.
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }
            page.setMessage(Lang.as("新增成功！"));
        }
        return page;
    }

    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmPartCategory", Lang.as("存货分类维护"));
        header.setPageTitle(Lang.as("修改"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "FrmPartCategory")) {
            String code = getRequest().getParameter("code");
            // Without a code there is nothing to load, so the error goes into the shared buffer
            // and the list page shows it after the redirect.
            if (Utils.isEmpty(code)) {
                buff.setValue("msg", Lang.as("分类编码不允许为空！"));
                return new RedirectPage(this, "FrmPartCategory");
            }

            var svr = StockServices.SvrPartCategory.download.callLocal(this,
                    DataRow.of("code_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmPartCategory");
            }

            // The head row of the download result fills every field defined below.
            DataRow headOut = svr.dataOut().head();

            UIFormVertical form = page.createForm();
            form.setRecord(headOut);

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));

            // The code is read-only because it is the key the record was loaded by and is sent
            // back with the modify call.
            StringField col1 = new StringField(form, Lang.as("分类编号"), "code_");
            col1.setRequired(true)
                    .setPlaceholder(Lang.as("不允许为空"))
                    .setShowStar(true)
                    .setReadonly(true);

            StringField col2 = new StringField(form, Lang.as("分类名称"), "name_");
            col2.setRequired(true)
                    .setPlaceholder(Lang.as("不允许为空"))
                    .setShowStar(true);

            StringField col3 = new StringField(form, Lang.as("流水号长度"), "serial_no_length_");
            col3.setRequired(true)
                    .setPlaceholder(Lang.as("不允许为空"))
                    .setShowStar(true)
                    .setPattern("^(10|[1-9])$");

            new StringField(form, Lang.as("备注"), "remark_");

            String submit = form.readAll();
            if (!Utils.isEmpty(submit)) {
                var modifySvr = StockServices.SvrPartCategory.modify.callLocal(this, form.current());
                if (modifySvr.isFail()) {
                    // After a failed save the page is returned at once, so the toolbar link below
                    // is not added on that response.
                    page.setMessage(modifySvr.dataOut().message());
                    return page;
                }
                page.setMessage(Lang.as("修改成功！"));
            }

            UIToolbar toolbar = page.getToolBar(this);
            UISheetUrl sheet = new UISheetUrl(toolbar);
            // Only codes of four characters or fewer get a sub-category link: "01" and "0102"
            // qualify, a six-character code such as "010203" does not.
            if (code.length() <= 4) {
                sheet.addUrl()
                        .setName(Lang.as("新增子类"))
                        .setSite("FrmPartCategory.append")
                        .putParam("parent_code", code);
            }

            //提示信息
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Function ids are dispatched through the base class's default call handling, which
        // reaches execute, append and modify.
        return super.callDefault(funcId);
    }

}
