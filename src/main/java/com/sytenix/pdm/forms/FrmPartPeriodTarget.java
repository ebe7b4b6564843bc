/*
 * Web form for keeping each product's yearly period targets, with a separate view of how far
 * audited targets have been met. execute renders a search form and a checkbox grid whose footer
 * buttons post to save, updateFnl and delete, or open appendStep1, which posts its own selection
 * to append. Every handler reads Year_ from the per-user MemoryBuffer keyed by the class simple
 * name, the key the execute search form writes to. Handlers that redirect leave a "msg" value in a
 * buffer, and the page they redirect to shows it once and then clears it. countPeriodPart, reset
 * and exportPeriodPart share a second buffer key for the completion statistics, and
 * importBatchExcel feeds uploaded Excel rows to excelAppend.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncServiceData;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.task.QueueCallRequest;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.PdmServices;

/**
 * Access requires the base.product.manage permission, and prototype scope gives each Spring lookup
 * a new form instance.
 */
@Webform(module = "TOrd", name = "商品期间目标维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmPartPeriodTarget extends CustomForm {

    /**
     * Builds the main maintenance page from the search filters, the target grid for the chosen
     * year, and the links to import and statistics; the footer buttons send the checked rows to
     * the other handlers.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("商品期间目标维护"));
        section.addLine(Lang.as("分别设置正常销售与呆滞商品的目标"));
        UIFooter footer = jspPage.getFooter();
        // Ties the footer's check-all control to the checkBoxName inputs that the grid's select
        // column prints, the same parameter name that delete and updateFnl read.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("新增商品"), "FrmPartPeriodTarget.appendStep1");
        footer.addButton(Lang.as("保存"), "javascript:updateData('FrmPartPeriodTarget.save')");
        // updateFnl passes the opera parameter through as Final_ and reports "1" as an audit and
        // any other value as a reverse audit, so the audit and reverse-audit buttons differ only
        // in this argument.
        footer.addButton(Lang.as("审核"), "javascript:submitForm('form2', '1', 'FrmPartPeriodTarget.updateFnl')");
        footer.addButton(Lang.as("反审核"), "javascript:submitForm('form2', '0', 'FrmPartPeriodTarget.updateFnl')");
        // delete ignores opera, so the '1' passed here has no effect on what is removed.
        footer.addButton(Lang.as("删除"), "javascript:submitForm('form2', '1', 'FrmPartPeriodTarget.delete');");

        // This buffer key is shared with save, append, delete, updateFnl and appendStep1, which
        // all take the working year from its Year_ value, so the year last searched here decides
        // the year they act on. try-with-resources closes the buffer on every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPartPeriodTarget.class.getSimpleName())) {
            jspPage.addScriptFile("js/base/product/FrmPartDayTarget.js");
            jspPage.addScriptCode((html) -> {
                html.print("trCheck();");
            });
            // 查询界面设计
            VuiForm search = new VuiForm(jspPage.getContent());
            // Binding the form to the buffer lets its filter values be kept per user under this
            // key, and the action posts the search back to execute.
            search.buffer(buff).action(FrmPartPeriodTarget.class.getSimpleName());
            search.dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // The Status_ filter starts hidden on phones; on other clients it switches to the
            // choosable display mode and a PC-specific template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(new SsrFormStyleExtends()
                            .getCustomSearchButton(
                                    style.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true),
                                    "MaxRecord_"
                            )
            );
            // Defaults set before loadConfig and readAll: a record cap of 500, the current
            // four-digit year and, further down, Final_ "0" so unaudited targets are listed first.
            search.dataRow().setValue("MaxRecord_", 500);

            search.addBlock(style.getString(Lang.as("查询年份"), "Year_"));
            search.dataRow().setValue("Year_", new Datetime().format("yyyy"));

            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .readonly(true)
                    .placeholder(Lang.as("请点击获取品牌")));
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .readonly(true)
                    .placeholder(Lang.as("请点击选择商品类别")));

            search.addBlock(style.getString(Lang.as("销售状态"), "Status_")
                    .toMap("", Lang.as("所有商品"))
                    .toMap("0", Lang.as("呆滞"))
                    .toMap("1", Lang.as("新品"))).display(display);

            search.addBlock(style.getString(Lang.as("审核状态"), "Final_")
                    .toMap("0", Lang.as("未审核"))
                    .toMap("1", Lang.as("已审核"))
            );
            search.dataRow().setValue("Final_", "0");
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // A category path such as "A->B->C" gives Class1_=A, Class2_=B, Class3_=C; levels past
            // the third are ignored. An empty category string still splits into one empty element,
            // so Class1_ is then set to an empty value.
            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = new DataRow();
            // The service gets every search field plus the split category levels; the raw
            // partClass text is copied along too.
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

            // On failure only the message is shown and the method returns early, so the grid and
            // the toolbar links are not added.
            ServiceSign svr = PdmServices.SvrPartPeriodTarget.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            String year = headIn.getString("Year_");
            // When audited rows are being viewed, the editable columns below become read-only, so
            // audited targets cannot be changed from this grid.
            boolean fnl = headIn.getBoolean("Final_");

            // Wrapping the grid in form2 lets the footer buttons' submitForm('form2', ...) calls
            // post the checked checkBoxName values.
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            DataGrid grid = jspPage.createGrid(form, dataOut);
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2)
                    .setAlign("center").setShortName("");
            // Each checkbox carries the row's PartCode_, which is the value delete and updateFnl
            // receive for every checked row.
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>",
                        record.getString("PartCode_"));
            });
            ItField it = new ItField(grid);
            AbstractField col1 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 0);
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");

            StringField col3 = new StringField(grid, Lang.as("单位"), "Unit_", 4);
            StringField col4 = new StringField(grid, Lang.as("开售日期"), "SaleDate_", 4);
            // A missing sale date prints as an empty cell rather than a placeholder date; only the
            // date part of a present value is shown.
            col4.createText((record, html) -> {
                html.print(record.getFastDate("SaleDate_").isEmpty() ? "" : record.getFastDate("SaleDate_").getDate());
            }).setReadonly(fnl);
            DoubleField col5 = new DoubleField(grid, Lang.as("年度采购"), "AnnualNum_", 4);
            col5.setReadonly(fnl);
            StringField col6 = new StringField(grid, Lang.as("完成日期"), "FinishDate_", 4);
            col6.createText((record, html) -> {
                html.print(record.getFastDate("FinishDate_").isEmpty() ? "" : record.getFastDate("FinishDate_").getDate());
            }).setReadonly(fnl);
            DoubleField col7 = new DoubleField(grid, Lang.as("有效天数"), "SaleDays_", 4);
            col7.setReadonly(fnl);
            BooleanField col8 = new BooleanField(grid, Lang.as("审核否"), "Final_", 4);
            col8.setBooleanText(Lang.as("已审核"), Lang.as("未审核"));
            // The two labels are added in the same order as the Status_ search options "0"
            // (slow-moving) and "1" (new product).
            RadioField col9 = new RadioField(grid, Lang.as("销售状态"), "Status_", 4);
            col9.add(Lang.as("呆滞"), Lang.as("新品"));
            // On phones the columns are regrouped into stacked lines of two; other clients keep
            // the grid's column order.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }
            UISheetUrl section3 = new UISheetUrl(toolbar);
            UrlRecord url1 = section3.addUrl();
            // The import page reads its year from this parameter instead of from the buffer, so
            // imports go to the year shown when the link was built.
            url1.setSite("FrmPartPeriodTarget.importBatchExcel")
                    .setName(Lang.as("从Excel导入"));
            url1.putParam("year", year);
            // 期间目标计算界面
            UrlRecord url2 = section3.addUrl();
            url2.setSite("FrmPartPeriodTarget.countPeriodPart")
                    .setName(Lang.as("商品期间目标完成统计"));

            // Shows a message left by a redirecting handler such as delete or updateFnl, then
            // blanks it so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Shows completion statistics for audited targets of a year, with links to recalculate them
     * and to export them to Excel.
     */
    public IPage countPeriodPart() {
        final UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartPeriodTarget", Lang.as("商品期间目标维护"));
        header.setPageTitle(Lang.as("目标完成统计"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询已审核的商品的期间目标完成率，查询前请先执行重新计算，避免数据有误！"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("重新计算"), "FrmPartPeriodTarget.reset");
        //添加查询界面组件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPartPeriodTarget.class.getSimpleName() + "." + "countPeriodPart")) {
            // 查询界面设计
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).action(FrmPartPeriodTarget.class.getSimpleName() + "." + "countPeriodPart");
            search.dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_countPeriodPart_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_countPeriodPart_search_pc");
            }
            search.addBlock(new SsrFormStyleExtends()
                            .getCustomSearchButton(
                                    style.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true),
                                    "MaxRecord_"
                            )
            );
            search.dataRow().setValue("MaxRecord_", 500);

            search.addBlock(style.getString(Lang.as("查询年份"), "Year_"));
            search.dataRow().setValue("Year_", new Datetime().format("yyyy"));

            search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_")
                    .dialog(DialogConfig.showBrandDialog())
                    .readonly(true)
                    .placeholder(Lang.as("请点击获取品牌")));
            search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                    .dialog(DialogConfig.showProductClassDialog())
                    .readonly(true)
                    .placeholder(Lang.as("请点击选择商品类别")));

            search.addBlock(style.getString(Lang.as("销售状态"), "Status_")
                    .toMap("", Lang.as("所有商品"))
                    .toMap("0", Lang.as("呆滞"))
                    .toMap("1", Lang.as("新品"))).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            String[] partClass = search.dataRow().getString("partClass").split("->");
            DataRow headIn = new DataRow();
            headIn.copyValues(search.dataRow());
            // Final_ is forced to true whatever the form holds, so only audited targets are
            // requested for the statistics.
            headIn.setValue("Final_", true);
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }

            ServiceSign svr = PdmServices.SvrPartPeriodTarget.search.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // The grid is placed straight in the page content with no form or checkbox column, so
            // this view is read-only.
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col2.setShortName("");
            RadioField col9 = new RadioField(grid, Lang.as("类别"), "Status_", 4);
            col9.add(Lang.as("呆滞"), Lang.as("新品"));
            StringField col4 = new StringField(grid, "开售<br/>日期", "SaleDate_", 4);
            col4.createText((record, html) -> {
                html.print(record.getFastDate("SaleDate_").isEmpty() ? "" : record.getFastDate("SaleDate_").getDate());
            });
            DoubleField col5 = new DoubleField(grid, "年度<br/>采购", "AnnualNum_", 4);
            StringField col6 = new StringField(grid, "完成<br/>日期", "FinishDate_", 4);
            col6.createText((record, html) -> {
                html.print(record.getFastDate("FinishDate_").isEmpty() ? "" : record.getFastDate("FinishDate_").getDate());
            });
            DoubleField col7 = new DoubleField(grid, "有效<br/>天数", "SaleDays_", 4);
            DoubleField col17 = new DoubleField(grid, "首批<br/>采购", "FirstPurNum_", 4);
            StringField col18 = new StringField(grid, "首批<br/>交期", "FirstReceiveDate_", 4);
            col18.createText((record, html) -> {
                html.print(record.getFastDate("FirstReceiveDate_").isEmpty() ? "" : record.getFastDate("FirstReceiveDate_").getDate());
            });
            DoubleField col15 = new DoubleField(grid, "待进<br/>货量", "PurNum_", 4);
            DoubleField col16 = new DoubleField(grid, "待生<br/>产量", "MakeNum_", 4);
            DoubleField col14 = new DoubleField(grid, "累积<br/>进货", "CountInNum_", 4);
            DoubleField col19 = new DoubleField(grid, "当前<br/>库存", "Stock_", 4);
            DoubleField col8 = new DoubleField(grid, "日均<br/>目标", "DayAvgTarget_", 4);
            DoubleField col10 = new DoubleField(grid, "日均<br/>销量", "DayAvgSaleNum_", 4);
            DoubleField col13 = new DoubleField(grid, "累积<br/>销量", "CountSaleNum_", 4);
            DoubleField col11 = new DoubleField(grid, "日均<br/>达成率", "DayAvgRate_", 4);
            // The stored rate is printed with a percent sign appended and no scaling, so a value
            // of 85.5 shows as "85.5%"; the value is taken to be a percentage already.
            col11.createText((record, html) -> {
                html.print(record.getDouble("DayAvgRate_") + "%");
            });
            DoubleField col12 = new DoubleField(grid, "总达<br/>成率", "TotalRate_", 4);
            col12.createText((record, html) -> {
                html.print(record.getDouble("TotalRate_") + "%");
            });


            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col9, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col17).setTable(true);
                grid.addLine().addItem(col18, col14).setTable(true);
                grid.addLine().addItem(col8, col10).setTable(true);
                grid.addLine().addItem(col13, col11).setTable(true);
                grid.addLine().addItem(col12, col15).setTable(true);
                grid.addLine().addItem(col16, col19).setTable(true);
            }
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName(Lang.as("导出到Excel"));
            url.setSite("FrmPartPeriodTarget.exportPeriodPart");
            // The export link carries the id and export key of the search that filled this grid,
            // for exportPeriodPart to use.
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Passes the export to ExportExcelQueue together with the statistics page name and this
     * method's page name; the service id and export key come from the request parameters set on
     * countPeriodPart's link.
     */
    public IPage exportPeriodPart() throws WorkingException {
        return new ExportExcelQueue(this)
                .export(FrmPartPeriodTarget.class.getSimpleName() + "." + "countPeriodPart",
                        FrmPartPeriodTarget.class.getSimpleName() + "." + "exportPeriodPart");
    }

    /**
     * Queues an asynchronous recalculation of completion figures for the year last searched on the
     * statistics page, then redirects back there with a notice.
     */
    public IPage reset() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPartPeriodTarget.class.getSimpleName() + "." + "countPeriodPart")) {
            String year = buff.getString("Year_");
            // If no year has been searched on the statistics page yet, the current year is used
            // and stored, so the page opened by the redirect filters on the same year that is
            // being recalculated.
            if ("".equals(year)) {
                year = new Datetime().format("yyyy");
                buff.setValue("Year_", year);
            }
            AsyncServiceData svr = new AsyncServiceData(this);
            svr.setService(PdmServices.SvrPartPeriodTarget.countPeriodPart);
            svr.dataIn().head().setValue("Year_", year);
            svr.setSubject(String.format(Lang.as("执行商品期间目标完成计算-%s"), year));
            // The job is queued and not run during the request; the message tells the user that a
            // notice follows when the server finishes.
            SpringBean.get(QueueCallRequest.class).appendToLocal(svr);
            buff.setValue("msg", Lang.as("您的重新计算申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！"));
            // The redirect goes to countPeriodPart, which shows the stored msg once and clears it.
            return new RedirectPage(this, FrmPartPeriodTarget.class.getSimpleName() + "." + "countPeriodPart");
        }
    }

    /**
     * Handles the AJAX save of edited grid rows; it writes a ResultMessage straight to the
     * response and renders no page.
     */
    public void save() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty JSON data set is rejected with a "nothing changed" message and the result is
        // left unset.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPartPeriodTarget.class.getSimpleName())) {
            // The year comes from the main page buffer, so edits are saved against the year last
            // searched there.
            String year = buff.getString("Year_");

            LocalService svr = new LocalService(this, PdmServices.SvrPartPeriodTarget.save.id());
            svr.dataIn().head().setValue("Year_", year);
            DataSet dataIn = svr.dataIn();
            // Only the five editable fields of each row are copied; Status_ and Final_ are never
            // sent by this save.
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current(),
                        "PartCode_", "SaleDate_", "AnnualNum_", "FinishDate_", "SaleDays_"
                );
            }
            // A failed exec returns the service's message with the result left unset, so the
            // client can tell failure from success.
            if (svr.exec()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else {
                result.setMessage(svr.message());
            }
        }
        getResponse().getWriter().print(result);
    }

    /**
     * Lists products that can be added as targets for the current year; its form posts the checked
     * products to append.
     */
    public IPage appendStep1() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartPeriodTarget", Lang.as("商品期间目标维护"));
        header.setPageTitle(Lang.as("新增商品"));
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton(Lang.as("新品添加"), "javascript:submitForm('form2','1');");
        footer.addButton(Lang.as("呆滞添加"), "javascript:submitForm('form2','0');");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("添加需要维护7天日均的商品。"));
        // The first buffer holds this page's own filters and messages; the second is the main page
        // buffer, read only for Year_.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPartPeriodTarget.class.getSimpleName() + "." + "appendStep1")) {
            try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPartPeriodTarget.class.getSimpleName())) {
                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                });

                // 查询界面设计
                VuiForm search = new VuiForm(jspPage.getContent());
                search.buffer(buff).action(FrmPartPeriodTarget.class.getSimpleName() + "." + "appendStep1");
                search.dataRow(new DataRow()).strict(false);
                SsrFormStyleDefault style = search.defaultStyle();
                search.templateId(this.getClass().getSimpleName() + "_appendStep1_search");
                search.addBlock(new SsrFormStyleExtends()
                                .getCustomSearchButton(
                                        style.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true),
                                        "MaxRecord_"
                                )
                );
                search.dataRow().setValue("MaxRecord_", 500);

                search.addBlock(style.getString(Lang.as("商品品牌"), "Brand_")
                        .dialog(DialogConfig.showBrandDialog())
                        .readonly(true)
                        .placeholder(Lang.as("请点击获取品牌")));
                search.addBlock(style.getString(Lang.as("商品类别"), "partClass")
                        .dialog(DialogConfig.showProductClassDialog())
                        .readonly(true)
                        .placeholder(Lang.as("请点击选择商品类别")));

                // Launch month bounds are six-digit year-month values, for example 202401, matched
                // by the yyyyMM pattern.
                search.addBlock(style.getDatetime(Lang.as("上市起始"), "YMFrom").setKind(DatetimeKindEnum.YearMonth).pattern("\\d{4}\\d{2}").placeholder("yyyyMM"));
                search.addBlock(style.getDatetime(Lang.as("上市截止"), "YMTo").setKind(DatetimeKindEnum.YearMonth).pattern("\\d{4}\\d{2}").placeholder("yyyyMM"));
                
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");

                String[] partClass = search.dataRow().getString("partClass").split("->");
                DataRow headIn = new DataRow();
                headIn.copyValues(search.dataRow());
                // Candidates are looked up against the year shown on the main page, so the service
                // can compare them with that year's targets.
                headIn.setValue("Year_", buff2.getString("Year_"));
                if (partClass.length > 0) {
                    headIn.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    headIn.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    headIn.setValue("Class3_", partClass[2]);
                }

                ServiceSign svr = PdmServices.SvrPartPeriodTarget.searchPart.callLocal(this, headIn);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                UIForm form = new UIForm(jspPage.getContent());
                form.setId("form2");
                // The footer buttons post form2 here with '1' for new products and '0' for
                // slow-moving ones, and append passes that value on as Status_.
                form.setAction(FrmPartPeriodTarget.class.getSimpleName() + ".append");
                DataGrid grid = jspPage.createGrid(form, dataOut);
                AbstractField select = new StringField(grid, Lang.as("选择"), "checkbox", 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    // In this data set the product code field is Code_, not PartCode_ as on the
                    // main grid.
                    html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("Code_"));
                });
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, Lang.as("品牌"), "Brand_", 4);
                AbstractField col2 = new StringField(grid, Lang.as("商品类别"), "Class1_", 6);
                // Joins the category levels with "-" and skips empty ones, so levels A, B and an
                // empty third show as "A-B".
                col2.createText((record, html) -> {
                    String partClass1 = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_"))) {
                        partClass1 = partClass1 + "-" + record.getString("Class2_");
                    }
                    if (!"".equals(record.getString("Class3_"))) {
                        partClass1 = partClass1 + "-" + record.getString("Class3_");
                    }
                    html.print(partClass1);
                });
                DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "Code_");
                col3.setShortName("");
                StringField col5 = new StringField(grid, Lang.as("单位"), "Unit_", 4);
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col5).setTable(true);
                    grid.addLine().addItem(col2);
                }
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
            return jspPage;
        }
    }

    /**
     * Adds the checked products as targets for the main page's year, with the status chosen by the
     * button that posted the form.
     */
    public IPage append() {
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        String status = getRequest().getParameter("opera");
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPartPeriodTarget.class.getSimpleName() + "." + "appendStep1");
             MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPartPeriodTarget.class.getSimpleName())) {
            // With nothing checked, a message is left in the appendStep1 buffer and the user is
            // sent back there without calling the service.
            if (checkBox == null || checkBox.length == 0) {
                buff1.setValue("msg", Lang.as("您未勾选任何内容，无法执行此操作！"));
                return new RedirectPage(this, FrmPartPeriodTarget.class.getSimpleName() + ".appendStep1");
            }
            String year = buff2.getString("Year_");

            LocalService svr = new LocalService(this, PdmServices.SvrPartPeriodTarget.append.id());
            svr.dataIn().head().setValue("Year_", year);
            // Status_ is the raw opera value, '1' or '0' from the appendStep1 footer buttons.
            svr.dataIn().head().setValue("Status_", status);
            DataSet dataIn = svr.dataIn();
            // One service row per checked code; repeated codes are passed on as they are.
            for (String item : checkBox) {
                dataIn.append();
                dataIn.setValue("PartCode_", item);
            }
            if (!svr.exec()) {
                buff1.setValue("msg", svr.message());
            } else {
                buff1.setValue("msg", Lang.as("添加成功！"));
            }
        }
        // Both success and failure redirect back to appendStep1, which shows the stored message so
        // more products can be added.
        return new RedirectPage(this, FrmPartPeriodTarget.class.getSimpleName() + ".appendStep1");
    }

    /**
     * Deletes the checked targets for the year in the main buffer and redirects to the main page,
     * which shows the result message once.
     */
    public IPage delete() {
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPartPeriodTarget.class.getSimpleName())) {
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", Lang.as("您未勾选任何内容，无法执行此操作！"));
                return new RedirectPage(this, FrmPartPeriodTarget.class.getSimpleName());
            }
            String year = buff.getString("Year_");

            LocalService svr = new LocalService(this, PdmServices.SvrPartPeriodTarget.delete.id());
            svr.dataIn().head().setValue("Year_", year);
            DataSet dataIn = svr.dataIn();
            for (String item : checkBox) {
                dataIn.append();
                dataIn.setValue("PartCode_", item);
            }
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
        }
        return new RedirectPage(this, FrmPartPeriodTarget.class.getSimpleName());
    }

    /**
     * Sets or clears the audit flag on the checked targets for the year in the main buffer; Final_
     * is sent as the raw opera string.
     */
    public IPage updateFnl() {
        String[] checkBox = getRequest().getParameterValues("checkBoxName");
        String fnl = getRequest().getParameter("opera");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), FrmPartPeriodTarget.class.getSimpleName())) {
            if (checkBox == null || checkBox.length == 0) {
                buff.setValue("msg", Lang.as("您未勾选任何内容，无法执行此操作！"));
                return new RedirectPage(this, FrmPartPeriodTarget.class.getSimpleName());
            }
            String year = buff.getString("Year_");

            LocalService svr = new LocalService(this, PdmServices.SvrPartPeriodTarget.updateFnl.id());
            svr.dataIn().head().setValue("Year_", year);
            svr.dataIn().head().setValue("Final_", fnl);
            DataSet dataIn = svr.dataIn();
            for (String item : checkBox) {
                dataIn.append();
                dataIn.setValue("PartCode_", item);
            }
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                // Any opera value other than "1" is reported as a reverse audit.
                buff.setValue("msg", "1".equals(fnl) ? Lang.as("审核完成！") : Lang.as("反审核完成！"));
            }
        }
        return new RedirectPage(this, FrmPartPeriodTarget.class.getSimpleName());
    }

    /**
     * Serves the Excel upload page and also handles its two actions, downloading the template and
     * importing one or more uploaded files.
     */
    public IPage importBatchExcel() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPartPeriodTarget", Lang.as("商品期间目标维护"));
        header.setPageTitle(Lang.as("导入Excel"));

        // The year arrives as the query parameter from the main page's import link and is kept in
        // a hidden input with id year.
        String year = getRequest().getParameter("year");
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");

        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");

        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        new UIText(form).setText("<p>注：若excel文件数据较多，建议您分多次进行导入！</p>");

        UIInput groupInput = new UIInput(form);
        groupInput.setHidden(true);
        groupInput.setId("year");
        groupInput.setValue(year);

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("下载excel模板填写商品目标相关栏位后导入"));
        section.addLine(Lang.as("商品类别列，请填写数字，0为呆滞1为新品"));

        UITextBox input1 = new UITextBox(form);
        input1.setType("file");
        input1.setId("file1");
        input1.setName("file1");

        // The buttons are not tied to a grid; their ids exportTemplate and importFile, with data
        // "true", are the keys checked in ImportExcel's head below to choose the branch.
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        btn1.setData("true").setName(Lang.as("下载模版")).setId("exportTemplate");

        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName(Lang.as("导入")).setId("importFile");

        // Clicking the import button fills the spanMsg element added below with an in-progress
        // notice while the upload runs.
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        UIGroupBox box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        try {
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            imp.setTemplateId("FrmPartPeriodTarget.importBatchExcel");
            imp.init(this);
            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                // The template download returns null instead of the page.
                imp.exportTemplate();
                return null;
            } else if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dataSet = imp.dataSet();
                // An empty import data set means no file was chosen, so only a prompt is shown.
                if (dataSet.eof()) {
                    jspPage.setMessage(Lang.as("请先选择需要导入的文件！"));
                } else {
                    // Each uploaded file is read and imported separately; an exception from one
                    // stops the loop, while files already imported stay imported.
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        excelAppend(year, data, form);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing year or a rejected import, is shown as a paragraph
            // inside the upload form.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }

        return jspPage;
    }

    /**
     * Sends one file's rows to the batch import service for the given year and adds a success line
     * to the form; with several files, one line appears per file.
     */
    private void excelAppend(String year, DataSet data, UIForm form) throws WorkingException, DataValidateException {
        // An empty year is rejected before any rows are copied.
        if (Utils.isEmpty(year)) {
            throw new DataValidateException(Lang.as("年份不能为空"));
        }

        DataSet dataIn = new DataSet();
        dataIn.head().setValue("Year_", year);
        data.first();
        while (data.fetch()) {
            // Rows are copied whole, so every column in the file reaches the service, with Year_
            // carried in the head.
            dataIn.append().copyRecord(data.current());
        }
        ServiceSign svr = PdmServices.SvrPartPeriodTarget.importBatchExcel.callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        new UIText(form).setText("<p>导入成功！</p>");
    }

    /**
     * Routes function ids to this form's page methods through the default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
