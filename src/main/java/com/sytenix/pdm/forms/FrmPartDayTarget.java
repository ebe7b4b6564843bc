/*
 * Serves the web pages that maintain per-part daily sales targets for one site group (CWGroup_),
 * and the pages that import sales, return, stock, SKU and location spreadsheets into that data.
 * execute shows a search form and an editable grid, picks the first group when none was chosen,
 * and stores the group in a per-user MemoryBuffer named "FrmPartDayTarget". save, delete,
 * appendStep1 and append read the group back from that buffer, so execute must run first in a
 * session for them to send a group. append and delete put their result text under "msg" and
 * redirect, and the target page shows that text once and clears it. Each import page renders an
 * upload form and then, in the same request, either returns an Excel template or parses the
 * uploaded files and hands the rows to a helper that maps columns and calls a service.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.StockServices;
import site.diteng.csp.api.ApiUserLogs;
import site.diteng.csp.api.CspServer;

/**
 * Spring's prototype scope gives a new form instance each time the bean is requested, so no
 * request state is shared between users. All pages below require the same product management
 * permission.
 */
@Webform(module = "TOrd", name = "商品日均目标维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmPartDayTarget extends CustomForm {

    /**
     * Builds the main page: loads the site groups, reads the search conditions, calls the search
     * service and renders an editable grid with a checkbox per part. Returns early with only a
     * message when either service call fails.
     */
    @Override
    public IPage execute() {
        // The footer, toolbar and help lines are built before the buffer is opened, so they appear
        // even on the early error returns below.
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("商品日均目标维护"));
        section.addLine(Lang.as("日均系数用于计算目标日均，等于7天日均乘以系数，默认1.3"));
        section.addLine(Lang.as("日均倍数，用于备货表中计算预计发货数量，默认20"));
        UIFooter footer = jspPage.getFooter();
        // The select-all checkbox targets the name "checkBoxName", which is also the name given to
        // each row checkbox and the parameter delete reads.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("新增商品"), "FrmPartDayTarget.appendStep1");

        // This buffer is keyed by the user code plus "FrmPartDayTarget" and is the same one that
        // save, delete, append and appendStep1 open to read CWGroup_ and to pass "msg" between
        // requests.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartDayTarget")) {
            // The expiry is set to 60 * 60 * 4 = 14400 on each page view.
            buff.setExpires(60 * 60 * 4);

            jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");

            // The inline call relies on trCheck being defined by the scripts loaded into the page,
            // such as the file added just above.
            jspPage.addScriptCode((html) -> html.print("trCheck();"));

            // The group list must load before the form is built, because it fills the site
            // dropdown and supplies the default group further down.
            ServiceSign groupsSvr = StockServices.SvrPartPackingStock.getGroups.callLocal(this);
            if (groupsSvr.isFail())
                return jspPage.setMessage(groupsSvr.message());
            DataSet groups = groupsSvr.dataOut();

            VuiForm search = new VuiForm(jspPage.getContent());
            // Linking the form to the buffer lets the chosen search values be read back on the
            // next visit; strict(false) is passed as the search form's mode flag.
            search.buffer(buff).action("FrmPartDayTarget").dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // The template id is derived from the class name, so renaming the class changes which
            // saved layout the search form loads.
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            // SearchText_
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true), "MaxRecord_"));
            // 500 is placed in the row as the record limit before loadConfig and readAll run.
            search.dataRow().setValue("MaxRecord_", 500);
            // Each group name is used as both key and label; LinkedHashMap keeps the service's
            // order, and a repeated name collapses into one entry.
            LinkedHashMap<String, String> groupMap = new LinkedHashMap<>();
            while (groups.fetch()) {
                groupMap.put(groups.getString("Group_"), groups.getString("Group_"));
            }
            search.addBlock(style.getString(Lang.as("站点"), "CWGroup_").toMap(groupMap));

            search.addBlock(
                    style.getString(Lang.as("商品品牌"), "Brand_")
                            .dialog(new String[] { DialogConfig.showBrandDialog() })
                            .readonly(true)
                            .placeholder(Lang.as("请点击获取品牌")));
            search.addBlock(
                    style.getString(Lang.as("商品类别"), "partClass")
                            .dialog(new String[] { DialogConfig.showProductClassDialog() })
                            .readonly(true)
                            .placeholder(Lang.as("请点击选择商品类别")));
            search.loadConfig(this);
            // readAll fills the form row from the request; the "submit" name passed here is how
            // the form recognises a posted search.
            search.readAll(getRequest(), "submit");

            // The category picker yields a path joined by "->". For "A->B->C" the three checks
            // below set Class1_ to A, Class2_ to B and Class3_ to C; an empty string splits into
            // one empty element, so only Class1_ is set, to an empty value. Any level past the
            // third is ignored.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = new DataRow();
            // headIn is a copy, so the Class1_ to Class3_ and default group values added below go
            // only to the service input, not back into the form row.
            headIn.copyValues(search.dataRow());
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // With no group chosen, the first group returned by the service becomes the default
            // and is also written to the buffer, so save, delete and append act on the same group
            // the grid shows. If the service returned no groups, CWGroup_ stays unset.
            if (!headIn.hasValue("CWGroup_")) {
                groups.first();
                if (!groups.eof()) {
                    headIn.setValue("CWGroup_", groups.getString("Group_"));
                    buff.setValue("CWGroup_", groups.getString("Group_"));
                }
            }
            // The search service receives the form values plus the split category levels and the
            // resolved group.
            ServiceSign searchSvr = PdmServices.SvrPartDayTarget.search.callLocal(this, headIn);
            if (searchSvr.isFail()) {
                jspPage.setMessage(searchSvr.message());
                return jspPage;
            }

            DataSet searchData = searchSvr.dataOut();
            UIForm form = new UIForm(jspPage.getContent());
            // The id "form2" is what the delete button's submitForm call and the checkboxes rely
            // on; changing it breaks delete.
            form.setId("form2");

            // Save does not post the form: the page script collects the grid edits and sends them
            // to save, which reads them from a "data" parameter as JSON.
            footer.addButton(Lang.as("保存"), "javascript:updateData('FrmPartDayTarget.save')");
            // Delete submits form2, so only the checked row checkboxes reach delete as
            // "checkBoxName" values.
            footer.addButton(Lang.as("删除"), "javascript:submitForm('form2', '1', 'FrmPartDayTarget.delete');");
            DataGrid grid = jspPage.createGrid(form, searchData); // 显示商品信息

            // 设置每行前段多选框
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center");
            select.setShortName("");
            select.createText((rs, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>",
                        escapeHtml(rs.getString("PartCode_")));
            });

            // 显示商品编号
            new StringField(grid, Lang.as("商品编号"), "PartCode_", 0);

            ItField it = new ItField(grid);

            // The description and specification column is looked up from PartCode_; its short name
            // is blanked, as for the checkbox column.
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("");

            // 商品单位
            new StringField(grid, Lang.as("单位"), "Unit_", 4);

            // The four numeric columns below are editable and are the fields save copies. Per the
            // help text, the target is the 7-day average times the coefficient (default 1.3): an
            // average of 10 with coefficient 1.3 gives 13. Only the 7-day average and coefficient
            // columns call onGridEdit when edited; the target and multiple columns do not.
            DoubleField col2 = new DoubleField(grid, Lang.as("目标日均"), "DayTarget_", 5);
            col2.setReadonly(false);
            DoubleField col3 = new DoubleField(grid, Lang.as("7天日均"), "DayTarget7_", 5);
            col3.setReadonly(false);
            col3.getEditor().setOnUpdate("onGridEdit()");
            DoubleField col4 = new DoubleField(grid, Lang.as("日均系数"), "DayCoefficient_", 5);
            col4.setReadonly(false);
            col4.getEditor().setOnUpdate("onGridEdit()");

            // The multiple (default 20 per the help text) is used elsewhere to estimate quantities
            // to ship; here it is only stored.
            DoubleField col5 = new DoubleField(grid, Lang.as("发货倍数"), "DayMultiple_", 5);
            col5.setReadonly(false);

            // On a phone the grid is laid out as three lines per record: selection with
            // description, then target with 7-day average, then coefficient with multiple. The
            // part code and unit columns are left out of that layout.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }

            UISheetUrl urlSection = new UISheetUrl(toolbar);
            // 通过模板导入
            UrlRecord url1 = urlSection.addUrl();
            url1.setSite("FrmPartDayTarget.importBatchExcel").setName(Lang.as("从Excel导入"));
            url1.putParam("CWGroup_", headIn.getString("CWGroup_"));
            // 导入销售明细
            UrlRecord url2 = urlSection.addUrl();
            url2.setSite("FrmPartDayTarget.importSaleDetailExcel").setName(Lang.as("导入销售明细"));
            // 导入退货明细
            UrlRecord url3 = urlSection.addUrl();
            url3.setSite("FrmPartDayTarget.importBackDetailExcel").setName(Lang.as("导入退货明细"));
            // 导入仓库库存
            UrlRecord url4 = urlSection.addUrl();
            url4.setSite("FrmPartDayTarget.importStock").setName(Lang.as("导入FBA库存"));
            // 导入商品sku对照
            UrlRecord url5 = urlSection.addUrl();
            url5.setSite("FrmPartDayTarget.importPartSKU").setName(Lang.as("导入商品-Sku对照"));
            // 导入库位对照
            UrlRecord url6 = urlSection.addUrl();
            url6.setSite("FrmPartDayTarget.importCW").setName(Lang.as("导入库位对照"));

            // A message left by delete is shown once and then cleared, so refreshing the page does
            // not repeat it.
            var msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * 保存数据
     *
     * @throws IOException
     */
    public void save() throws IOException {
        // 生成 dataSet 对象
        ResultMessage result = new ResultMessage();
        // The client posts all edited rows as one JSON string; a request with no rows ends with a
        // refusal message and no service call.
        var val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        // 为空时，无需执行任何操作
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }
        // The group comes from the buffer filled by execute, not from the request, so the rows are
        // saved under the group last shown to this user.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartDayTarget")) {
            var cwGroup = buff.getString("CWGroup_");
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("CWGroup_", cwGroup);
            // first() then fetch() walks every posted row from the start; only the part code and
            // the four numeric fields are copied, so any other posted columns are dropped.
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current(),
                        "PartCode_", "DayTarget_", "DayTarget7_", "DayMultiple_", "DayCoefficient_");
            }
            // The result object is printed as the response body whether the call succeeded or
            // failed; on failure it carries the service's message and no success flag.
            var svr = PdmServices.SvrPartDayTarget.save.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else {
                result.setMessage(svr.message());
            }
        }
        // 将结果返回前端
        getResponse().getWriter().print(result);
    }

    // 新增商品，第一步，查询出来现有商品
    public IPage appendStep1() {
        // Lists parts that can be added to the current group. It uses its own buffer for the
        // search values and "msg", and opens the main buffer only to read the group.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartDayTarget", Lang.as("商品日均目标维护"));
        header.setPageTitle(Lang.as("新增商品"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("加入"), "javascript:submitForm('form2');");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("添加需要维护7天日均的商品。"));
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPartDayTarget.appendStep1")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmPartDayTarget")) {
                // As in execute, the row-selection script is started once the page loads.
                jspPage.addScriptCode((html) -> {
                    html.println("trCheck();");
                });

                VuiForm search = new VuiForm(jspPage.getContent());
                // The search state is stored under "FrmPartDayTarget.appendStep1", apart from the
                // main page, so searching here does not change the main page's filters.
                search.buffer(buff).action("FrmPartDayTarget.appendStep1").dataRow(new DataRow()).strict(false);
                SsrFormStyleDefault style = search.defaultStyle();
                search.templateId(this.getClass().getSimpleName() + "_appendStep1_search");
                // SearchText_
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        style.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true), "MaxRecord_"));
                search.dataRow().setValue("MaxRecord_", 500);
                search.addBlock(
                        style.getString(Lang.as("商品品牌"), "Brand_")
                                .dialog(new String[] { DialogConfig.showBrandDialog() })
                                .readonly(true)
                                .placeholder(Lang.as("请点击获取品牌")));
                search.addBlock(
                        style.getString(Lang.as("商品类别"), "partClass")
                                .dialog(new String[] { DialogConfig.showProductClassDialog() })
                                .readonly(true)
                                .placeholder(Lang.as("请点击选择商品类别")));
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                // The category path is split the same way as in execute: up to three "->" levels
                // become Class1_ to Class3_.
                String[] partClass = search.dataRow().getString("partClass").split("->");
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                // The group from the main buffer goes with the search, so the service can list
                // parts relative to the group the user is maintaining; if execute never stored
                // one, this value is empty.
                headIn.setValue("CWGroup_", buff2.getString("CWGroup_"));
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }

                ServiceSign svr = PdmServices.SvrPartDayTarget.searchPart.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }

                DataSet dataOut = svr.dataOut();
                UIForm form = new UIForm(jspPage.getContent());
                form.setId("form2");
                // Posting form2 sends the checked part codes to append.
                form.setAction("FrmPartDayTarget.append");
                DataGrid grid = jspPage.createGrid(form, dataOut); // 显示商品信息

                // 设置每行前段多选框
                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center");
                select.setShortName("");
                // Here the checkbox value is the "Code_" column of the part list, whereas the main
                // grid uses "PartCode_"; append sends these values as PartCode_.
                select.createText((rs, html) -> {
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                            escapeHtml(rs.getString("Code_")));
                });

                ItField it = new ItField(grid);

                StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 4);
                AbstractField col2 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
                // The category column joins the non-empty levels with "-": Class1_ "A", Class2_
                // "B" and an empty Class3_ print "A-B". The result is escaped before output.
                col2.createText((rs, html) -> {
                    String partClass1 = rs.getString("Class1_");
                    if (!"".equals(rs.getString("Class2_"))) {
                        partClass1 += "-" + rs.getString("Class2_");
                    }
                    if (!"".equals(rs.getString("Class3_"))) {
                        partClass1 += "-" + rs.getString("Class3_");
                    }
                    html.print(escapeHtml(partClass1));
                });

                DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "Code_");
                col3.setShortName("");

                StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 4);

                // The phone layout shows description, then brand and unit, then category; the
                // checkbox column is not placed in it.
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col4).setTable(true);
                    grid.addLine().addItem(col2);
                }

                // A message set by append is shown once here and then cleared.
                var msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }
        }
    }

    // 追加(新增)商品
    public IPage append() {
        // Adds the checked parts to the current group, records the outcome under "msg" in the
        // appendStep1 buffer and redirects back there, where the message is shown.
        String[] checkBox = this.getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPartDayTarget.appendStep1")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                    "FrmPartDayTarget")) {
                // 判断数据合法
                if (checkBox == null || checkBox.length == 0) {
                    buff1.setValue("msg", Lang.as("您未勾选任何内容，无法执行此操作！"));
                    return new RedirectPage(this, "FrmPartDayTarget.appendStep1");
                }
                var cwGroup = buff2.getString("CWGroup_");
                // The service input head carries the group from the main buffer, and each checked
                // code becomes one row. Repeated codes are sent as separate rows.
                LocalService svr = new LocalService(this, PdmServices.SvrPartDayTarget.append.id());
                svr.dataIn().head().setValue("CWGroup_", cwGroup);
                DataSet dataIn = svr.dataIn();
                for (String item : checkBox) { // 逐条加入勾选的商品
                    dataIn.append();
                    dataIn.setValue("PartCode_", item);
                }
                // Success or failure only changes the stored message; both paths redirect to the
                // same page.
                if (!svr.exec()) {
                    buff1.setValue("msg", svr.message());
                } else {
                    buff1.setValue("msg", Lang.as("添加成功！"));
                }
            }
        }
        return new RedirectPage(this, "FrmPartDayTarget.appendStep1");
    }

    // 删除商品目标
    public IPage delete() {
        // Removes the checked parts from the current group and redirects to the main page, leaving
        // the outcome under "msg" in the main buffer, which execute reads.
        String[] checkBox = this.getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartDayTarget")) {
            // 判断数据合法
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", Lang.as("您未勾选任何内容，无法执行此操作！"));
                return new RedirectPage(this, "FrmPartDayTarget");
            }
            // The group is read from the same buffer execute writes, so the delete applies to the
            // group the grid was showing.
            var cwGroup = buff.getString("CWGroup_");
            LocalService svr = new LocalService(this, PdmServices.SvrPartDayTarget.delete.id());
            svr.dataIn().head().setValue("CWGroup_", cwGroup);
            DataSet dataIn = svr.dataIn();
            for (String item : checkBox) { // 逐条加入勾选的商品
                dataIn.append();
                dataIn.setValue("PartCode_", item);
            }
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, "FrmPartDayTarget");
    }

    /**
     * Renders the target spreadsheet upload page and, in the same request, either sends the
     * template or imports each uploaded file into the group given by the CWGroup_ request
     * parameter.
     */
    public IPage importBatchExcel() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartDayTarget", Lang.as("商品日均目标维护"));
        header.setPageTitle(Lang.as("导入Excel"));

        // The group arrives as a URL parameter from the main page's import link; excelAppend
        // refuses the import when it is empty.
        String cwGroup = this.getRequest().getParameter("CWGroup_");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");
        // A hidden input keeps the group value on the upload form.
        UIInput groupInput = new UIInput(form);
        groupInput.setHidden(true);
        groupInput.setId("CWGroup_");
        groupInput.setValue(cwGroup);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("下载excel模板填写商品日均目标后导入"));
        UITextBox input1 = new UITextBox(form);
        input1.setType("file");
        input1.setId("file1");
        input1.setName("file1");
        // Each button carries data "true" under its id; the branches below compare head fields
        // named "exportTemplate" and "importFile" with "true" to tell which button was pressed.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");
        // The click handler only writes a progress note into spanMsg; the upload itself is the
        // normal form post.
        jspPage.addScriptCode((html) -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("FrmPartDayTarget.importBatchExcel");
            // imp.dataSet() holds one row per uploaded file, and its head holds the posted form
            // fields read by the checks below.
            imp.init(this);
            // 下载模板
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // The template is written straight to the response, so null is returned to stop
                // any page from being rendered on top of it.
                imp.exportTemplate();
                return null;
            }

            // 导入模板
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                // An empty dataset means the import button was pressed with no file; a message is
                // shown and nothing is imported.
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dataSet.fetch()) {
                        // Files are handled in upload order; an exception in one file jumps to the
                        // catch below, so later files are skipped while earlier ones stay
                        // imported.
                        DataSet data = imp.readFileData(dataSet.current());
                        // 导入Excel至SQL数据库中
                        excelAppend(cwGroup, data, form);
                    }
                }
            }
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Sends one parsed spreadsheet to the target import service under the given group. Every
     * column of every row is copied unchanged. An empty group throws DataValidateException and a
     * failed service call throws WorkingException, both before the success line is added.
     */
    private void excelAppend(String cwGroup, DataSet data, UIForm form)
            throws WorkingException, DataValidateException {
        if (Utils.isEmpty(cwGroup)) {
            throw new DataValidateException(Lang.as("组别不能为空"));
        }
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("CWGroup_", cwGroup);
        // first() resets the cursor so the whole file is read even if readFileData left it moved.
        data.first();
        while (data.fetch()) {
            dataIn.append().copyRecord(data.current());
        }
        var svr = PdmServices.SvrPartDayTarget.importBatchExcel.callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }

        new UIText(form).setText("<p>导入成功！</p>");
    }

    /**
     * Renders the sales detail upload page with the latest matching import log entries, then sends
     * the template or queues each uploaded file as a background import for the chosen customer.
     */
    public IPage importSaleDetailExcel()
            throws IllegalArgumentException, SecurityException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartDayTarget", Lang.as("商品日均目标维护"));
        header.setPageTitle(Lang.as("导入销售明细"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        // 查询最近的导入记录
        DataRow headIn = new DataRow();
        headIn.setValue("Level_", HistoryLevel.Month3.getMonth());
        headIn.setValue("MaxRecord_", 5);
        headIn.setValue("SearchText_", Lang.as("亚马逊销售明细"));
        headIn.setValue("DateFrom_", new Datetime().inc(Datetime.DateType.Month, -1));
        DataSet dataOut = CspServer.target(ApiUserLogs.class).Search(this, headIn.toDataSet());
        // If the log search fails the page shows only that message, without the upload form
        // controls.
        if (dataOut.isFail()) {
            return jspPage.setMessage(dataOut.message());
        }

        // 显示最近的导入记录
        while (dataOut.fetch()) {
            new UIText(form).setText(
                    String.format("<p>上次导入：%s；%s</p>", dataOut.getDatetime("AppDate_"), dataOut.getString("Log_")));
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("下载excel模板填写销售明细后导入"));
        UIDiv div = new UIDiv(form);
        CodeNameField fdCusCode = new CodeNameField(div, Lang.as("客户"), "CusCode_");
        fdCusCode.setPlaceholder(Lang.as("请点击获取客户"));
        fdCusCode.setReadonly(true);
        fdCusCode.setDialog(DialogConfig.showCusDialog());

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");
        jspPage.addScriptCode((html) -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("FrmPartDayTarget.importSaleDetailExcel");
            imp.init(this);
            // 下载模板
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            // 导入模板
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                // A customer is required before any file is read; without one the page returns
                // with a prompt and nothing is queued.
                var cusCode = imp.dataSet().head().getString("CusCode_");
                if (Utils.isEmpty(cusCode)) {
                    jspPage.setMessage(Lang.as("请选择客户！"));
                    return jspPage;
                }
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dataSet.fetch()) {
                        // The uploaded file name is kept so it can label the background task and
                        // travel in the service head.
                        var fileName = dataSet.getString("_FileName");
                        DataSet data = imp.readFileData(dataSet.current());
                        // 导入Excel至SQL数据库中
                        saleExcelAppend(data, form, cusCode, fileName);
                    }
                }
            }
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Builds an asynchronous service request from one sales file and queues it, so this page
     * returns before the rows are saved; success or failure of the import is reported later, not
     * here.
     */
    private void saleExcelAppend(DataSet data, UIForm form, String cusCode, String fileName) {
        AsyncServiceData svr = new AsyncServiceData(this);
        svr.setService(StockServices.SvrTaskPartPackingStock.importSaleDetailExcel);
        svr.setSubject(Lang.as("导入销售明细") + fileName);
        DataSet dataIn = svr.dataIn();
        while (data.fetch()) {
            // Rows with a zero quantity or a zero price are skipped and never sent.
            if (data.getDouble("quantity") == 0 || data.getDouble("item-price") == 0) {
                continue;
            }
            dataIn.append();
            dataIn.setValue("PartCode_", data.getString("asin"));
            // 只取日期部分
            dataIn.setValue("TBDate_", data.getString("purchase-date").substring(0, 10));
            // 获取销售站点
            var salesChannel = data.getString("sales-channel");
            // The site code comes from the last two characters of "sales-channel": a channel
            // ending in "co.uk" gives "uk", mapped to GB; one ending ".de" gives "de", mapped to
            // EU. A channel ending ".com" gives "om", first mapped to EU and then replaced by US
            // in the check below. A channel shorter than two characters throws.
            String cwCode = salesChannel.substring(salesChannel.length() - 2, salesChannel.length());
            if ("UK".equals(cwCode.toUpperCase())) {
                cwCode = "GB";
            } else {
                cwCode = "EU";
            }
            if (salesChannel.endsWith(".com")) {
                cwCode = "US";
            }
            dataIn.setValue("CWCode_", cwCode);

            dataIn.setValue("Num_", data.getDouble("quantity"));
            dataIn.setValue("OriUP_", data.getDouble("item-price"));
            dataIn.setValue("ManageNo_", data.getString("amazon-order-id"));
        }
        // 将客户代码传入DataSet
        DataRow headIn = dataIn.head();
        headIn.setValue("CusCode_", cusCode);
        headIn.setValue("FileName_", fileName);

        // 发送异步任务
        SpringBean.get(QueueCallRequest.class).appendToLocal(svr);
        new UIText(form).setText("<p>数据读取完成，系统正在后台执行导入，请您稍后在消息管理中查看执行结果，谢谢！</p>");
    }

    /**
     * Same page flow as the sales import, but without recent log entries and with each file
     * imported synchronously by backExcelAppend.
     */
    public IPage importBackDetailExcel() throws IllegalArgumentException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartDayTarget", Lang.as("商品日均目标维护"));
        header.setPageTitle(Lang.as("导入退货明细"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("下载excel模板填写退货明细后导入"));
        UIDiv div = new UIDiv(form);
        CodeNameField fdCusCode = new CodeNameField(div, Lang.as("客户"), "CusCode_");
        fdCusCode.setPlaceholder(Lang.as("请点击获取客户"));
        fdCusCode.setReadonly(true);
        fdCusCode.setDialog(DialogConfig.showCusDialog());

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");
        jspPage.addScriptCode((html) -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("FrmPartDayTarget.importBackDetailExcel");
            imp.init(this);
            // 下载模板
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            // 导入模板
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                var cusCode = imp.dataSet().head().getString("CusCode_");
                if (Utils.isEmpty(cusCode)) {
                    jspPage.setMessage(Lang.as("请选择客户！"));
                    return jspPage;
                }
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        // 导入Excel至SQL数据库中
                        backExcelAppend(data, form, cusCode);
                    }
                }
            }
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Maps one returns file to the return import service: part, return date (first 10 characters),
     * fulfillment center as DefaultCW_, and quantity. No row is filtered out, unlike the sales
     * import. A failed call throws WorkingException, so the success line is added only after the
     * service accepts the file.
     */
    private void backExcelAppend(DataSet data, UIForm form, String cusCode) throws WorkingException {
        DataSet dataIn = new DataSet();
        while (data.fetch()) {
            dataIn.append();
            dataIn.setValue("PartCode_", data.getString("asin"));
            dataIn.setValue("TBDate_", data.getString("return-date").substring(0, 10));
            dataIn.setValue("DefaultCW_", data.getString("fulfillment-center-id"));
            dataIn.setValue("Num_", data.getDouble("quantity"));
            // 退货信息单价固定为0.01
            dataIn.setValue("OriUP_", 0.01);
        }
        // 将客户代码传入DataSet
        DataRow headIn = dataIn.head();
        headIn.setValue("CusCode_", cusCode);
        var svr = PdmServices.SvrPartDayTarget.importBackDetailExcel.callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }

        new UIText(form).setText("<p>导入成功！</p>");
    }

    /**
     * Same upload flow as the sales import, showing up to 6 recent stock import log entries, and
     * importing each file synchronously through stockExcelAppend.
     */
    public IPage importStock() throws IllegalArgumentException, SecurityException, ServiceExecuteException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartDayTarget", Lang.as("商品日均目标维护"));
        header.setPageTitle(Lang.as("导入寄卖仓库存"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        // 查询最近的导入记录
        DataRow headIn = new DataRow();
        headIn.setValue("Level_", HistoryLevel.Month3.getMonth());
        headIn.setValue("MaxRecord_", 6);
        headIn.setValue("SearchText_", Lang.as("FBA库存"));
        headIn.setValue("DateFrom_", new Datetime().inc(Datetime.DateType.Month, -1));
        DataSet dataOut = CspServer.target(ApiUserLogs.class).Search(this, headIn.toDataSet());
        if (dataOut.isFail()) {
            return jspPage.setMessage(dataOut.message());
        }

        // 显示最近的导入记录
        while (dataOut.fetch()) {
            new UIText(form).setText(
                    String.format("<p>上次导入：%s；%s</p>", dataOut.getDatetime("AppDate_"), dataOut.getString("Log_")));
        }

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("下载excel模板填写库存后导入"));
        UIDiv div = new UIDiv(form);
        CodeNameField fdCusCode = new CodeNameField(div, Lang.as("客户"), "CusCode_");
        fdCusCode.setPlaceholder(Lang.as("请点击获取客户"));
        fdCusCode.setReadonly(true);
        fdCusCode.setDialog(DialogConfig.showCusDialog());

        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");
        jspPage.addScriptCode((html) -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            // This template id differs from the method name, so the template is stored under
            // "FrmPartDayTarget.importStockDetail".
            imp.setTemplateId("FrmPartDayTarget.importStockDetail");
            imp.init(this);
            // 下载模板
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            // 导入模板
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                var cusCode = imp.dataSet().head().getString("CusCode_");
                if (Utils.isEmpty(cusCode)) {
                    jspPage.setMessage(Lang.as("请选择客户！"));
                    return jspPage;
                }
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dataSet.fetch()) {
                        var fileName = dataSet.getString("_FileName");
                        DataSet data = imp.readFileData(dataSet.current());
                        // 导入Excel至SQL数据库中
                        stockExcelAppend(data, form, cusCode, fileName);
                    }
                }
            }
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Turns one stock file into one row per part and site, summing repeated pairs, then sends the
     * rows with the customer code and file name in the head. Which columns are read depends on the
     * customer's short name.
     */
    private void stockExcelAppend(DataSet data, UIForm form, String cusCode, String fileName)
            throws WorkingException {
        DataSet dataIn = new DataSet();
        // 将客户代码传入DataSet
        dataIn.head().setValue("CusCode_", cusCode);
        dataIn.head().setValue("FileName_", fileName);

        // 根据客户简称确定仓库代码
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);

        // When the short name contains the localized word for the United States, every row is
        // assigned site US and its stock is fulfillable plus reserved quantity.
        if (cusName.contains(Lang.as("美国"))) {
            while (data.fetch()) {
                double stock = data.getDouble("afn-fulfillable-quantity")
                        + data.getDouble("afn-reserved-quantity");
                // 当 data中 asin与cwcode重复时；累加stock库存
                boolean hasData = dataIn.locate("PartCode_;CWCode_", data.getString("asin"), "US");
                if (hasData) {
                    dataIn.setValue("Stock_", dataIn.getDouble("Stock_") + stock);
                } else {
                    dataIn.append();
                    dataIn.setValue("PartCode_", data.getString("asin"));
                    dataIn.setValue("Stock_", stock);
                    dataIn.setValue("CWCode_", "US");
                }
            }
        } else {
            // For other customers the site comes from the "country" column: GB and US are kept,
            // case-insensitively, and every other country becomes EU; stock is the local
            // fulfillment quantity, summed per part and site.
            while (data.fetch()) {
                String cwCode;
                if ("GB".equals(data.getString("country").toUpperCase())) {
                    cwCode = "GB";
                } else if ("US".equals(data.getString("country").toUpperCase())) {
                    cwCode = "US";
                } else {
                    cwCode = "EU";
                }

                // 当 data中 asin与cwcode重复时；累加stock库存
                boolean hasData = dataIn.locate("PartCode_;CWCode_", data.getString("asin"), cwCode);
                if (hasData) {
                    dataIn.setValue("Stock_",
                            dataIn.getDouble("Stock_") + data.getDouble("quantity-for-local-fulfillment"));
                } else {
                    dataIn.append();
                    dataIn.setValue("PartCode_", data.getString("asin"));
                    dataIn.setValue("Stock_", data.getDouble("quantity-for-local-fulfillment"));
                    dataIn.setValue("CWCode_", cwCode);
                }

            }
        }

        // The whole file is sent in one call; a failure throws WorkingException, so the success
        // line is added only when the service accepts the file.
        var svr = PdmServices.SvrPartDayTarget.importStockDetailExcel.callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        new UIText(form).setText("<p>导入成功！</p>");
    }

    // 导入商品sku对照
    public IPage importPartSKU() throws IllegalArgumentException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartDayTarget", Lang.as("商品日均目标维护"));
        header.setPageTitle(Lang.as("导入商品与Sku对照"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("下载excel模板填写库存后导入"));
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");
        jspPage.addScriptCode((html) -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            // The template is stored under "FrmPartDayTarget.importPartSku", whose casing differs
            // from the method name.
            imp.setTemplateId("FrmPartDayTarget.importPartSku");
            imp.init(this);
            // 下载模板
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            // 导入模板
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        // 导入Excel至SQL数据库中
                        partSkuExcelAppend(data, form);
                    }
                }
            }
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    // 保存导入的商品-sku数据
    private void partSkuExcelAppend(DataSet data, UIForm form)
            throws WorkingException {
        DataSet dataIn = new DataSet();
        while (data.fetch()) {
            dataIn.append();
            dataIn.setValue("PartCode_", data.getString("asin"));
            dataIn.setValue("Sku_", data.getString("seller-sku"));
        }

        var svr = PdmServices.SvrPartDayTarget.importPartSkuExcel.callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        new UIText(form).setText("<p>导入成功！</p>");
    }

    // 导入库位对照
    public IPage importCW() throws IllegalArgumentException, SecurityException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartDayTarget", Lang.as("商品日均目标维护"));
        header.setPageTitle(Lang.as("导入库位对照"));

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("下载excel模板填写库存后导入"));
        UITextBox input = new UITextBox(form);
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");
        jspPage.addScriptCode((html) -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("FrmPartDayTarget.importCW");
            imp.init(this);
            // 下载模板
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }

            // 导入模板
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        // 保存数据
                        DataSet dataIn = new DataSet();
                        while (data.fetch()) {
                            dataIn.append();
                            // Each row maps a fulfillment center id to the value of the file's
                            // "country" column, stored unchanged as CWCode_.
                            dataIn.setValue("DefaultCW_", data.getString("fulfillment-center-id"));
                            dataIn.setValue("CWCode_", data.getString("country"));
                        }

                        var svr = PdmServices.SvrPartDayTarget.importCWExcel.callLocal(this, dataIn);
                        if (svr.isFail()) {
                            throw new WorkingException(svr.message());
                        }
                        new UIText(form).setText("<p>导入成功！</p>");
                    }
                }
            }
        } catch (ColumnValidateException err) {
            new UIText(form).setText(
                    String.format("<p>%s</p>", String.format(Lang.as("第%d行第%d列：%s"), err.getRow(), err.getCol() + 1, err.getMessage())));
        } catch (Exception e) {
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Passes the requested function id to the base form's default dispatch and returns its result.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Escapes the five HTML special characters one at a time, so "a<b & 'c'" becomes "a&lt;b &amp;
     * &#39;c&#39;"; a null input returns null. It is used for checkbox values inside double-quoted
     * attributes and for the category text.
     */
    private static String escapeHtml(String value) {
        if (value == null)
            return null;
        // The builder starts at the input length; each escaped character adds several characters
        // more.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
