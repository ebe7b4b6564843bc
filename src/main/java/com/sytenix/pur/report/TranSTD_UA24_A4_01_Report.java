/*
 * Lays out an A4 PDF print of a purchase change document from the template's data set. The
 * constructor sets the title, a 110 top margin and a 210 by 297 page size. The framework fills the
 * body through the eight columns from initColumns, and outputTableSum appends a totals row under
 * them. outputReportFoot returns the closing remark and sign-off block. onEndPage draws the header
 * on each page straight onto the page content. Every part reads the same head row for
 * document-level values such as tb_no_, corp_name_ and sup_name_.
 */
package com.sytenix.pur.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranSTD_UA24_A4_01_Report extends AbstractTranReport {

    public TranSTD_UA24_A4_01_Report(HttpServletResponse response) {
        super(response);
        // The title set here is read back by onEndPage through getFileName() and printed after the
        // company name. The 110 top margin keeps body rows below the header that onEndPage draws
        // at each page's top.
        getTemplate().setFileName(Lang.as("进货变更单"));
        getTemplate().setMarginTop(110.0f);
        getTemplate().setPageWidth(210);
        getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate printTemplate) {
        // The widths 2, 14, 4, 4, 4, 4, 4 and 8 make eight columns, so outputTableSum must fill
        // exactly eight slots. 品名规格 shows Desc_ and Spec_ together in one cell.
        printTemplate.addColumn(new StringColumn("it_", Lang.as("序"), 2));
        printTemplate.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"}, Lang.as("品名规格"), 14).setAlign("left"));
        printTemplate.addColumn(new StringColumn("Unit_", Lang.as("单位"), 4));
        printTemplate.addColumn(new NumberColumn("num_", Lang.as("数量"), 4));
        printTemplate.addColumn(new StringColumn("src_price_", Lang.as("原单价"), 4));
        printTemplate.addColumn(new NumberColumn("price_", Lang.as("现单价"), 4));
        printTemplate.addColumn(new NumberColumn("OriAmount_", Lang.as("金额"), 4));
        printTemplate.addColumn(new StringColumn("remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    @Override
    public void outputTableSum(PdfPTable tableBody) {
        // One cell object is changed and added again for every slot, so each setting stays in
        // effect for the following cells. That is why colspan goes back to 1 after the label.
        PdfPCell cell = createDataCell();
        // 汇总
        SumRecord sum = new SumRecord(getTemplate().dataSet());
        sum.addField(new String[]{"num_", "OriAmount_"});
        sum.run();

        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPhrase(new Paragraph(Lang.as(" 汇总："), getFont10()));
        // The label spans the first three columns (序, 品名规格, 单位). Then 1 quantity, 2 empty price
        // cells, 1 amount and 1 empty remark fill the rest: 3+1+2+1+1 = 8.
        cell.setColspan(3);
        tableBody.addCell(cell);

        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // The #.## pattern prints at most two decimal places.
        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("num_")), getFont10()));
        cell.setColspan(1);
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph(Utils.formatFloat("#.##", sum.getDouble("OriAmount_")), getFont10()));
        tableBody.addCell(cell);

        cell.setPhrase(new Paragraph("", getFont10()));
        tableBody.addCell(cell);
    }

    @Override
    public PdfPTable outputReportFoot(DataSet ds) {
        // Five columns: one full-width row holds FootRemark, then one row holds five sign-off
        // cells. setKeepTogether asks iText to keep the block on one page instead of splitting it
        // across a page break.
        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100.0f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);
        DataRow head = ds.head();

        // 合并单元格
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.UNDEFINED);
        cell.setPhrase(new Paragraph(String.format("%s", head.getString("FootRemark")), getFont10()));
        cell.setPaddingTop(6);
        cell.setColspan(5);
        table.addCell(cell);

        // 第二行
        PdfPCell pc1 = new PdfPCell();
        pc1.setHorizontalAlignment(Element.ALIGN_TOP);
        pc1.setVerticalAlignment(Element.ALIGN_LEFT);
        pc1.setBorder(Rectangle.UNDEFINED);
        pc1.setPaddingTop(15);
        pc1.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
        table.addCell(pc1);
        pc1.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
        table.addCell(pc1);
        pc1.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
        table.addCell(pc1);
        pc1.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("create_name_")), getFont10()));
        table.addCell(pc1);
        pc1.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("print_name_")), getFont10()));
        table.addCell(pc1);
        return table;
    }

    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        // This is the page-end callback, so the header is rebuilt on every page from the head row.
        // Any failure, checked or not, is rethrown wrapped in iText's unchecked
        // ExceptionConverter.
        try {
            Font font = new Font(getChineseFont(), 10, 0);
            Font font1 = new Font(getChineseFont(), 8, 0);
            Font font2 = new Font(getChineseFont(), 16, 0);

            DataRow head = getTemplate().dataSet().head();

            // 绘制页眉
            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            // The table spans the printable width (page width minus both margins), shared among
            // the four columns in the ratio 19:15:11:2.
            table.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft() - getTemplate().getMarginRight());
            table.setWidths(new int[]{19, 15, 11, 2});
            PdfPCell cell = new PdfPCell();

            cell.setBorder(PdfPCell.UNDEFINED);
            // The top line holds the fixed report code plus the system name from MyConfig, right
            // aligned across all four columns.
            cell.setPhrase(new Paragraph("STD-UA24-A4-01  " + MyConfig.product().pdfSysName(), font1));
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setColspan(4);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_TOP);
            cell.setColspan(2);
            cell.setRowspan(2);
            cell.setPhrase(new Paragraph(head.getString("corp_name_") + getTemplate().getFileName(), font2));
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setVerticalAlignment(PdfPCell.ALIGN_BOTTOM);
            // The writer supplies the current page number. The next, narrow cell holds the image
            // from getTotalPage() after the comma.
            cell.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), font1));
            table.addCell(cell);

            cell = new PdfPCell(Image.getInstance(getTotalPage()));
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setRight(0);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(2);
            cell.setRowspan(4);
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            // Encodes the document number tb_no_ as a Code 128 barcode 14 units high. Passing null
            // colours leaves iText's defaults.
            code128.setCode(head.getString("tb_no_"));
            code128.setBarHeight(14f);
            Image image = code128.createImageWithBarcode(cb, null, null);

            cell.setImage(image);
            table.addCell(cell);

            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);
            cell.setMinimumHeight(12);
            cell.setPhrase(new Paragraph(head.getString("HeadRemark"), font1));
            cell.setPaddingBottom(20);
            table.addCell(cell);

            // 表头一行
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);
            cell.setPaddingTop(13);
            cell.setPaddingBottom(1);
            cell.setPaddingLeft(1);
            cell.setPaddingRight(1);
            String name = String.format(Lang.as("供应商：%s      日期：%s"), head.getString("sup_name_"),
                    head.getFastDate("tb_date_"));
            cell.setPhrase(new Paragraph(name, font));
            table.addCell(cell);

            // 表头备注一行
            cell = new PdfPCell();
            cell.setBorder(PdfPCell.UNDEFINED);
            cell.setColspan(4);
            cell.setPadding(1);
            String remark = String.format(Lang.as("备注说明：%s"), head.getString("remark_"));
            cell.setPhrase(new Paragraph(remark, font));
            table.addCell(cell);

            // Rows 0 to 10 are drawn at the left margin, 20 units below the top edge, directly
            // onto the page rather than through the document flow. This is why the constructor
            // reserves a large top margin for the body.
            table.writeSelectedRows(0, 10, getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }

    }
}
