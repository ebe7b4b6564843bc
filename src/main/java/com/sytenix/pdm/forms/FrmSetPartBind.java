/*
 * Lets a user view, add and remove the goods bound to one main part code. execute lists the part's
 * current bindings and posts the ticked rows to cancel. append searches for candidate goods and
 * posts the ticked rows to bind. bind and cancel each send the main code plus one row per ticked
 * code to an SvrSetPartBind service, write the outcome text under "msg" in a per-user memory
 * buffer, and redirect back. execute and cancel share the buffer named FrmSetPartBind, and append
 * and bind share FrmSetPartBind.append, so a message written by a post is shown once and then
 * cleared by the page the post redirects to.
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
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;

/**
 * Prototype scope makes Spring create a new instance for each bean lookup, so per-request state
 * such as getRequest() is not shared between users.
 */
@Webform(module = "Pdm", name = "设置捆绑商品", group = MenuGroupEnum.日常操作)
@Permission(value = "base.product.manage")
@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class FrmSetPartBind extends CustomForm {

    /**
     * Lists the goods already bound to the main part and offers add and unbind actions. With no
     * part code it returns a page that carries only an error message and no grid.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.addLeftMenu("TFrmPartInfo.modify", Lang.as("修改"));
        header.setPageTitle(Lang.as("设置捆绑商品"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查看及设置当前料号捆绑的商品信息"));

        UIFooter footer = jspPage.getFooter();
        // The footer's select-all control targets the checkBoxName inputs that each grid row
        // renders below.
        footer.setCheckAllTargetId("checkBoxName");

        // The buffer is keyed by user code plus form name, which is the same key cancel writes its
        // result message to. Try-with-resources closes it once the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSetPartBind")) {
            String partCode = jspPage.getValue(buff, "partCode");
            if (Utils.isEmpty(partCode)) {
                jspPage.setMessage(Lang.as("商品编号为空，请重新进入此页面"));
                return jspPage;
            }
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
                html.println("trCheck();");// 初始化页面按shift选择checkbox
            });
            jspPage.addScriptFunction(html -> {
                html.println("function page_main() {");
                html.println("    $(\".dbgrid a span\").css({");
                html.println("        'border': '1px solid red',");
                html.println("        'color': 'red',");
                html.println("        'padding': '0px 0.125em',");
                html.println("        'margin-right': '0.25em'");
                html.println("    });");
                html.println("}");
            });

            section.addLine(Lang.as("当前主商品料号：%s"), partCode);
            UrlRecord url = new UrlRecord();
            // The link to append passes the part code as a request parameter so the search page
            // knows which main part it works on.
            url.setSite("FrmSetPartBind.append").putParam("partCode", partCode);
            footer.addButton(Lang.as("增加"), url.getUrl());
            // Unbinding submits form2, which posts the ticked BindCode_ values together with the
            // hidden mainCode that cancel reads.
            footer.addButton(Lang.as("取消绑定"), "javascript:submitForm('form2');");

            // 刷列表
            ServiceSign svr = PdmServices.SvrSetPartBind.search.callLocal(this, DataRow.of("MainCode_", partCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            form.setAction("FrmSetPartBind.cancel");
            // cancel takes the main code from this hidden field rather than from the buffer.
            form.addHidden("mainCode", partCode);
            DataGrid grid = jspPage.createGrid(form, dataOut);

            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            select.createText((rs, html) -> {
                // Every row uses the same id and name, checkBoxName, so the browser posts all
                // ticked values under one name and cancel reads them back as an array.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", rs.getString("BindCode_"));
            });
            ItField it = new ItField(grid);
            new StringField(grid, Lang.as("商品编号"), "BindCode_", 0);
            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 4);
            AbstractField col2 = new StringField(grid, Lang.as("商品类别"), "class1", 6);
            col2.createText((record, html) -> {
                // Joins the class levels with "-" and skips empty lower levels. For example,
                // Class1_ "A", Class2_ "B" and Class3_ "" print as "A-B".
                String partClass = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_"))) {
                    partClass += "-" + record.getString("Class2_");
                }
                if (!"".equals(record.getString("Class3_"))) {
                    partClass += "-" + record.getString("Class3_");
                }
                html.print(partClass);
            });
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "BindCode_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

            // 调整手机模式
            if (getClient().isPhone()) {
                // On phones the columns are regrouped into three stacked lines: checkbox, index
                // and name/spec; brand and unit as a table; then the category.
                grid.addLine().addItem(select, it, col3);
                grid.addLine().addItem(col1, col4).setTable(true);
                grid.addLine().addItem(col2);
            }

            // 消息组件帮助
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Search page for goods to bind to the main part. The grid is built only after a search submit
     * or a paging request; a plain visit shows just the search form.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", Lang.as("商品资料维护"));
        header.addLeftMenu("TFrmPartInfo.modify", Lang.as("修改"));
        header.addLeftMenu("FrmSetPartBind", Lang.as("设置捆绑商品"));
        header.setPageTitle(Lang.as("增加"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("选择当前料号需要绑定的商品进行绑定"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName"); // Check复选框

        // This buffer key is the one bind writes to. bind redirects back here without a partCode
        // parameter, so the part code must still be found through this buffer.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSetPartBind.append")) {
            String partCode = jspPage.getValue(buff, "partCode");
            if (Utils.isEmpty(partCode)) {
                jspPage.setMessage(Lang.as("商品编号为空，请重新进入此页面"));
                return jspPage;
            }
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
                html.println("trCheck();");// 初始化页面按shift选择checkbox
            });
            jspPage.addScriptFunction(html -> {
                html.println("function page_main() {");
                html.println("    $(\".dbgrid a span\").css({");
                html.println("        'border': '1px solid red',");
                html.println("        'color': 'red',");
                html.println("        'padding': '0px 0.125em',");
                html.println("        'margin-right': '0.25em'");
                html.println("    });");
                html.println("}");
            });

            section.addLine(Lang.as("当前主商品料号：%s"), partCode);
            footer.addButton(Lang.as("设置"), "javascript:submitForm('form2')");

            // The search form is tied to the same buffer and posts back to append.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmSetPartBind.append");
            StringField fdSearchText = new StringField(search, Lang.as("商品搜索"), "SearchText_");
            fdSearchText.setAutofocus(true);
            new StringField(search, Lang.as("品名搜索"), "Desc_");
            new StringField(search, Lang.as("规格搜索"), "Spec_");
            StringField fdBrand = new StringField(search, Lang.as("商品品牌"), "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder(Lang.as("请点击获取品牌"));
            StringField fdPartClass = new StringField(search, Lang.as("商品类别"), "partClass");
            fdPartClass.setPlaceholder(Lang.as("请点击选择大类"));
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            StringField fdMaxRecord = new StringField(search, Lang.as("载入笔数"), "MaxRecord_");
            // 500 is placed in the row before readAll, so it serves as the initial row limit for
            // the search.
            search.current().setValue(fdMaxRecord.getField(), 500);
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            search.readAll();

            String submit = getRequest().getParameter("submit");
            String pageNo = getRequest().getParameter("pageno");
            // submit comes from the search button and from bind's redirect; pageno comes from
            // paging. Without either, no service call is made.
            if (Utils.isEmpty(submit) && Utils.isEmpty(pageNo)) {
                return jspPage;
            }

            // 按类别拆分搜索条件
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
            // The main part code is sent with the search criteria, which gives the download
            // service the current main part.
            headIn.setValue("PartCode_", partCode);

            ServiceSign svr = PdmServices.SvrSetPartBind.download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("FrmSetPartBind.bind");
            // bind reads the main code from this hidden partCode field.
            form.addHidden("partCode", partCode);
            form.setId("form2");
            DataGrid grid = jspPage.createGrid(form, dataOut);

            AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
            select.createText((rs, html) -> {
                // Candidate rows are identified by Code_, whereas the bound list in execute uses
                // BindCode_.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", rs.getString("Code_"));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 4);
            AbstractField col2 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
            col2.createText((record, html) -> {
                String partClass1 = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_"))) {
                    partClass1 += "-" + record.getString("Class2_");
                }
                if (!"".equals(record.getString("Class3_"))) {
                    partClass1 += "-" + record.getString("Class3_");
                }
                html.print(partClass1);
            });
            DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "Code_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);

            // 调整手机模式
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col3);
                grid.addLine().addItem(col1, col4).setTable(true);
                grid.addLine().addItem(col2);
            }

            // 消息组件帮助
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Binds the ticked goods to the main part and always redirects back to the search with
     * submit=true, so append reruns the search and shows the message stored here.
     */
    public IPage bind() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSetPartBind.append")) {
            // getParameterValues returns null when no box is ticked, which is why both null and an
            // empty array are checked.
            String[] items = getRequest().getParameterValues("checkBoxName");// 返回的是数组！
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要绑定的商品"));
                return new RedirectPage(this, "FrmSetPartBind.append?submit=true");
            }
            String partCode = getRequest().getParameter("partCode");
            if (Utils.isEmpty(partCode)) {
                buff.setValue("msg", Lang.as("主商品编号不允许为空！"));
                return new RedirectPage(this, "FrmSetPartBind.append?submit=true");
            }
            // 拼数据
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("MainCode_", partCode);

            for (String code : items) {
                dataIn.append();
                dataIn.setValue("BindCode_", code);
            }

            ServiceSign svr = PdmServices.SvrSetPartBind.bind.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("绑定成功！"));
            }

            return new RedirectPage(this, "FrmSetPartBind.append?submit=true");
        }
    }

    /**
     * Unbinds the ticked goods from the main part and redirects to execute, which shows the stored
     * result message. Its checks and data layout mirror bind.
     */
    public IPage cancel() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSetPartBind")) {
            String[] items = getRequest().getParameterValues("checkBoxName");// 返回的是数组！
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先选择需要取消绑定的商品"));
                return new RedirectPage(this, "FrmSetPartBind");
            }
            String partCode = getRequest().getParameter("mainCode");
            if (Utils.isEmpty(partCode)) {
                buff.setValue("msg", Lang.as("主商品编号不允许为空！"));
                return new RedirectPage(this, "FrmSetPartBind");
            }
            // 拼数据
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("MainCode_", partCode);

            for (String code : items) {
                dataIn.append();
                dataIn.setValue("BindCode_", code);
            }

            ServiceSign svr = PdmServices.SvrSetPartBind.cancel.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("取消绑定成功！"));
            }
            return new RedirectPage(this, "FrmSetPartBind");
        }
    }

    /**
     * Dispatches the requested function code through the base form's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
