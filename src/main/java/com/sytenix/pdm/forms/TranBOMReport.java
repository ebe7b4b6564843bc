/*
 * Builds a PDF bill-of-materials printout with a material table and, below it, a process table.
 * initColumns must run first: it splits the template's first two records into material data (Out1)
 * and process data (Out2), swaps the material set in as the template data, and fills both column
 * sets from plugins or from defaults. outputBody and outputTableSum print the process part only
 * when process columns exist. outputReportFoot adds the signature rows and an optional part image,
 * and onEndPage draws the page header into the band kept free by the 170-point top margin.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;
import site.diteng.common.custom.plugin.Plugin_TranBOMReport_initColumns;
import site.diteng.common.custom.plugin.Plugin_TranBOMReport_onEndPage;

public class TranBOMReport extends AbstractTranReport {

    private static final Logger log = LoggerFactory.getLogger(TranBOMReport.class);

    /**
     * Material data (Out1), which replaces the template data set, and process data (Out2); both
     * are filled in initColumns.
     */
    private final DataSet ProcDataout1, ProcDataout2;
    /**
     * Columns of the process table; while this list is empty, the process label row and the
     * process table are both left out.
     */
    private final List<Column> ProcColumns;
    /**
     * Passed to the plugin lookups in initColumns and onEndPage.
     */
    private final IHandle handle;

    public TranBOMReport(IHandle handle, HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("BOM清单"));
        // The large top margin keeps free the band that onEndPage fills with the header table,
        // written from 20 points below the page top.
        this.getTemplate().setMarginTop(170f);
        this.getTemplate().setMarginBottom(10f);
        this.handle = handle;
        ProcDataout1 = new DataSet();
        ProcDataout2 = new DataSet();
        ProcColumns = new ArrayList<>();
    }

    /**
     * Expects the template data set to hold at least two records, the first carrying Out1 as JSON
     * and the second Out2; with fewer records, get(1) throws. It has to run before the body is
     * written, because outputBody and outputTableSum depend on ProcColumns being filled here.
     */
    @Override
    public void initColumns(PrintTemplate template) {
        // Record 包含 Out1 与 Out2 的数据
        ProcDataout1.setJson(template.dataSet().records().get(0).getString("Out1"));
        // Copy the original head onto the material set, because that set becomes the template data
        // and the CorpNo_ check below reads its head.
        ProcDataout1.head().copyValues(template.dataSet().head());
        // The process set only gets its rows; no head is copied onto it.
        ProcDataout2.setJson(template.dataSet().records().get(1).getString("Out2"));

        template.setDataSet(ProcDataout1);
        // 调用插件 initColumns
        List<Plugin_TranBOMReport_initColumns> plugins = PluginFactory.getPlugins(handle,
                Plugin_TranBOMReport_initColumns.class);
        // Each plugin may add material columns to the template and process columns to ProcColumns;
        // the default columns below apply only when no plugin is found.
        plugins.forEach(item -> item.customer_initColumns(template, ProcColumns));
        // 默认样式
        if (plugins.isEmpty()) {
            template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
            template.addColumn(new StringColumn("PartCode_", Lang.as("商品编号"), 6));
            template.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 8)
                    .setAlign("center"));
            template.addColumn(new NumberColumn("BaseNum_", Lang.as("底数"), 3));
            template.addColumn(new NumberColumn("AssNum_", Lang.as("组成用量"), 4));
            template.addColumn(new NumberColumn("LoseRate_", Lang.as("损耗率"), 3));
            template.addColumn(new NumberColumn("FixedLoss_", Lang.as("固定损耗"), 4));
            // The axle count column is added only for corporations whose CorpNo_ is in
            // CustomerJiangShanList, read from the head copied above.
            if (CustomerList.CustomerJiangShanList().contains(template.dataSet().head().getString("CorpNo_"))) {
                template.addColumn(new NumberColumn("AxleNum_", Lang.as("轴数"), 4));
            }
            template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 5));

            // Default process table columns; filling this list is what turns the process section
            // on.
            ProcColumns.add(new StringColumn("It_", Lang.as("序"), 2));
            ProcColumns.add(new StringColumn("ProcName_", Lang.as("制程名称"), 6));
            ProcColumns.add(new NumberColumn("ProcUP_", Lang.as("加工单价"), 6));
            ProcColumns.add(new NumberColumn("MakeUP_", Lang.as("制费单价"), 8));
            ProcColumns.add(new StringColumn("Remark_", Lang.as("备注"), 15));
        }
    }

    @Override
    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        // The material table comes first; the 18-point empty paragraph then puts space between it
        // and the process table.
        super.outputBody(document, dataSet);
        document.add(new Paragraph(18, "", this.getFont10()));
        if (!ProcColumns.isEmpty())
            document.add(this.createBodyTable(ProcColumns, this.ProcDataout2));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // Without process columns there is no process section, so no label row is added.
        if (ProcColumns.isEmpty())
            return;
        // One borderless cell is reused: first as the label spanning 8 columns, then, with colspan
        // reset to 1 and an empty phrase, for six blank single-column cells.
        PdfPCell cell = this.createDataCell();
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph(Lang.as("制程清单："), this.getFont10()));
        cell.setMinimumHeight(15f);
        cell.setColspan(8);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        tableBody.addCell(cell);
        cell.setColspan(1);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
        cell.setPhrase(new Paragraph("", this.getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {
        // Footer of three equal-width columns, kept together on one page: a remark row across all
        // three, a row with the audit label, printing user and print time, then the part image
        // when one is set.
        PdfPTable table = new PdfPTable(3);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        DataRow head = dataSet.head();
        cell.setPhrase(new Paragraph(head.getString("FootRemark"), this.getFont10()));
        cell.setPaddingTop(10f);
        cell.setColspan(3);
        table.addCell(cell);
        cell.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        cell.setColspan(1);
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印人员：%s"), head.getString("PrintUser")), this.getFont10()));
        cell.setColspan(1);
        // Alignment stays on the reused cell, so it is changed just before each cell that needs a
        // different one: the user cell centered, the time cell right.
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        cell.setPhrase(new Paragraph(String.format(Lang.as("打印时间：%s"), head.getFastDate("PrintDate")), this.getFont10()));
        cell.setColspan(1);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.addCell(cell);
        // 配置 bom 生成时的品号图片
        String imageUrl = head.getString("PartImgUrl_");
        if (!Utils.isEmpty(imageUrl)) {
            try {
                var img = Image.getInstance(imageUrl);
                // The image is forced to 200 x 198 points, whatever its own size.
                img.scaleAbsolute(200, 198);
                cell = new PdfPCell(img, false);
                cell.setHorizontalAlignment(Element.ALIGN_TOP);
                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cell.setBorder(Rectangle.UNDEFINED);
                cell.setColspan(3);
                cell.setPaddingTop(10f);
                table.addCell(cell);
            } catch (BadElementException | IOException e) {
                log.error("{} -> error {}", imageUrl, e.getMessage(), e);
            }
        }

        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // When a plugin is present, it draws the whole header and the default layout below is
        // skipped.
        var pluginsOne = PluginFactory.getPlugin(handle, Plugin_TranBOMReport_onEndPage.class);
        try {
            if (pluginsOne.isPresent()) {
                pluginsOne.get().customer_onEndPage(this, writer, document);
                return;
            }
            // 默认样式
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f18 = new Font(this.getChineseFont(), 16, Font.NORMAL);
            DataRow head = this.getTemplate().dataSet().head();
            // 设置标题,5列，单元格占比为5, 10, 15, 14, 2
            PdfPTable table = new PdfPTable(5);
            table.getDefaultCell().setMinimumHeight(12f);
            // The header spans the printable width. For example, a 595-point page with 20-point
            // side margins gives 555 points, split in the ratios 5:10:15:14:2 (total 46), so the
            // first column gets about 60 points.
            float width = document.getPageSize().getWidth() - this.getTemplate().getMarginLeft()
                    - this.getTemplate().getMarginRight();
            table.setTotalWidth(width);
            table.setWidths(new int[] { 5, 10, 15, 14, 2 });
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.UNDEFINED);
            // First row: system name text, right-aligned across all five columns.
            cell1.setPhrase(new Paragraph(MyConfig.product().pdfSysName() + " 000-00000000", f8));
            cell1.setMinimumHeight(18f);
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(5);
            table.addCell(cell1);
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.UNDEFINED);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(3);
            cell2.setRowspan(2);
            cell2.setMinimumHeight(25f);
            // Title made of the corporation name and the report file name, spanning three columns
            // and two rows and held on one line.
            cell2.setPhrase(new Paragraph(head.getString("CorpName") + this.getTemplate().getFileName(), f18));
            cell2.setNoWrap(true);
            table.addCell(cell2);
            // 表头第一行
            PdfPCell cell4 = new PdfPCell();
            cell4.setBorder(Rectangle.UNDEFINED);
            cell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell4.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell4.setColspan(1);
            cell4.setPadding(1f);
            cell4.setMinimumHeight(15f);
            table.addCell(cell4);
            // Page-count cell built as an image from getTotalPage().
            PdfPCell cell5 = new PdfPCell(Image.getInstance(this.getTotalPage()));
            cell5.setMinimumHeight(15f);
            cell5.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell5.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cell5.setBorder(Rectangle.UNDEFINED);
            cell5.setColspan(1);
            cell5.setPadding(1f);
            table.addCell(cell5);
            // 表头第二行
            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(Rectangle.UNDEFINED);
            cell6.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell6.setColspan(3);
            cell6.setPhrase(new Paragraph("", this.getFont10()));
            table.addCell(cell6);
            PdfPCell cell7 = new PdfPCell();
            cell7.setBorder(Rectangle.UNDEFINED);
            cell7.setColspan(2);
            cell7.setMinimumHeight(15f);
            cell7.setPadding(1f);
            cell7.setPhrase(new Paragraph(String.format(Lang.as("适用对象：%s"), head.getString("CusName_")), f10));
            table.addCell(cell7);
            // 表头第三行
            PdfPCell cell8 = new PdfPCell();
            cell8.setBorder(Rectangle.UNDEFINED);
            cell8.setColspan(1);
            cell8.setPadding(1f);
            cell8.setPhrase(new Paragraph(String.format(Lang.as("单据日期：%s"), head.getFastDate("TBDate_")), f10));
            table.addCell(cell8);
            PdfPCell cell9 = new PdfPCell();
            cell9.setBorder(Rectangle.UNDEFINED);
            cell9.setColspan(2);
            cell9.setPadding(1f);
            cell9.setPhrase(new Paragraph(String.format(Lang.as("单号：%s"), head.getString("TBNo_")), f10));
            table.addCell(cell9);
            PdfPCell cell10 = new PdfPCell();
            cell10.setBorder(Rectangle.UNDEFINED);
            cell10.setColspan(2);
            cell10.setPadding(1f);
            cell10.setMinimumHeight(15f);
            cell10.setPhrase(new Paragraph(String.format(Lang.as("管理编号：%s"), head.getString("ManageNo_")), f10));
            table.addCell(cell10);
            // 表头第四行
            PdfPCell cell11 = new PdfPCell();
            cell11.setBorder(Rectangle.UNDEFINED);
            cell11.setColspan(3);
            cell11.setPadding(1f);
            cell11.setPhrase(new Paragraph(String.format(Lang.as("版本编号：%s"), head.getString("Ver_")), f10));
            table.addCell(cell11);
            // 表头第五行
            PdfPCell cell12 = new PdfPCell();
            cell12.setBorder(Rectangle.UNDEFINED);
            cell12.setColspan(5);
            cell12.setPadding(1f);
            cell12.setMinimumHeight(15f);
            cell12.setPhrase(new Paragraph(String.format(Lang.as("备注：%s"), head.getString("Remark_")), f10));
            table.addCell(cell12);
            // 表头第六行
            PdfPCell cell13 = new PdfPCell();
            cell13.setBorder(Rectangle.UNDEFINED);
            cell13.setColspan(1);
            cell13.setPadding(1f);
            cell13.setPhrase(new Paragraph(Lang.as("适用产品："), this.getFont10()));
            table.addCell(cell13);
            PdfPCell cell14 = new PdfPCell();
            cell14.setBorder(Rectangle.UNDEFINED);
            cell14.setColspan(4);
            cell14.setPadding(1f);
            // A fixed 45-point height stops a long part code from growing this row.
            cell14.setFixedHeight(45f);
            cell14.setPhrase(new Paragraph(head.getString("PartCode_"), f10));
            table.addCell(cell14);
            // 表头第七行
            PdfPCell cell15 = new PdfPCell();
            cell15.setColspan(5);
            cell15.setPadding(1f);
            cell15.setBorder(Rectangle.UNDEFINED);
            cell15.setPhrase(new Paragraph(Lang.as("用料清单："), this.getFont10()));
            table.addCell(cell15);
            // Rows 0 to 8 (the end index 9 is exclusive) are drawn straight onto the page at the
            // left margin, 20 points below the top edge, inside the band left free by the top
            // margin.
            table.writeSelectedRows(0, 9, this.getTemplate().getMarginLeft(), document.getPageSize().getHeight() - 20,
                    writer.getDirectContent());
        } catch (Exception e) {
            // onEndPage cannot throw checked exceptions, so any failure is wrapped in iText's
            // unchecked ExceptionConverter.
            throw new ExceptionConverter(e);
        }
    }

}
