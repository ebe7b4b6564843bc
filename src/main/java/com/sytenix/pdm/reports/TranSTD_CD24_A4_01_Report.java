/*
 * Lays out an A4 purchase quotation PDF from a DataSet whose head row holds the document fields
 * and whose rows fill an eight-column item table. The constructor sets the file name, the page
 * size and a large top margin. initColumns defines the body columns, and outputTableSum is left
 * empty. outputReportFoot appends a remark and sign-off table after the body, and onEndPage draws
 * a header on every page. Header and footer read the same head row, one through
 * getTemplate().dataSet() and the other through the passed DataSet, so every page repeats the same
 * header text apart from the page number.
 */
package com.sytenix.pdm.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

public class TranSTD_CD24_A4_01_Report extends AbstractTranReport {

    public TranSTD_CD24_A4_01_Report(HttpServletResponse response) {
        super(response);
        this.getTemplate().setFileName(Lang.as("采购报价单"));
        // The 120 top margin keeps body rows clear of the header that onEndPage draws from 20
        // below the top edge downwards.
        this.getTemplate().setMarginTop(120F);
        // 210 by 297 are the A4 dimensions in millimetres.
        this.getTemplate().setPageWidth(210);
        this.getTemplate().setPageHeight(297);
    }

    @Override
    public void initColumns(PrintTemplate template) {
        // Eight columns with widths 2, 14, 4, 4, 4, 4, 4 and 8, which total 44. The name-and-spec
        // column draws on both Desc_ and Spec_ and, like Remark_, is left-aligned.
        template.addColumn(new StringColumn("It_", Lang.as("序"), 2));
        template.addColumn(new ComplexColumn(new String[]{"Desc_", "Spec_"},
                Lang.as("品名规格"), 14).setAlign("left"));
        template.addColumn(new StringColumn("Unit_", Lang.as("单位"), 4));
        template.addColumn(new NumberColumn("ExUP_", Lang.as("原币报价"), 4));
        template.addColumn(new NumberColumn("BoxNum_", Lang.as("包装量"), 4));
        template.addColumn(new StringColumn("BoxUnit_", Lang.as("包装单位"), 4));
        template.addColumn(new NumberColumn("BoxExUP_", Lang.as("包装报价"), 4));
        template.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left"));
    }

    // 不输出合计行
    @Override
    public void outputTableSum(PdfPTable tableBody) {
    }

    /**
     * Builds a five-column, borderless table with a full-width FootRemark row, then one row of
     * five sign-off cells. setKeepTogether asks iText not to split this table across pages.
     */
    @Override
    public PdfPTable outputReportFoot(DataSet dataSet) {

        PdfPTable table = new PdfPTable(5);
        table.setWidthPercentage(100);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        table.setKeepTogether(true);

        DataRow head = dataSet.head();
        PdfPCell cell = new PdfPCell();
        cell.setHorizontalAlignment(Element.ALIGN_TOP);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(-1);
        cell.setPhrase(new Paragraph(String.format("%s", head.getString("FootRemark")), this.getFont10()));
        cell.setPaddingTop(6);
        // Spanning all five columns puts the remark on its own row above the sign-off cells.
        cell.setColspan(5);
        table.addCell(cell);

        //签核区

        PdfPCell layout = new PdfPCell();
        layout.setHorizontalAlignment(Element.ALIGN_TOP);
        layout.setVerticalAlignment(Element.ALIGN_LEFT);
        layout.setBorder(-1);
        layout.setPaddingTop(15);

        // One layout cell is reused for all five sign-off entries, and only its phrase changes
        // before each addCell, which relies on addCell storing a copy. The five cells fill exactly
        // one row, and the last two append the head's AppName_ and PrintName_.
        layout.setPhrase(new Paragraph(Lang.as("审核："), this.getFont10()));
        table.addCell(layout);
        layout.setPhrase(new Paragraph(Lang.as("财务："), this.getFont10()));
        table.addCell(layout);
        layout.setPhrase(new Paragraph(Lang.as("仓管："), this.getFont10()));
        table.addCell(layout);
        layout.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppName_")),
                this.getFont10()));
        table.addCell(layout);
        layout.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintName_")),
                this.getFont10()));
        table.addCell(layout);
        return table;
    }

    /**
     * Runs at the end of each page and draws the header table at an absolute position with
     * writeSelectedRows, so it takes no space in the document flow. Fonts and table are rebuilt on
     * every call. Any failure, such as a bad barcode value or image, is rethrown unchecked as
     * ExceptionConverter because this page-event method declares no checked exceptions.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            Font f10 = new Font(this.getChineseFont(), 10, Font.NORMAL);
            Font f8 = new Font(this.getChineseFont(), 8, Font.NORMAL);
            Font f16 = new Font(this.getChineseFont(), 16, Font.NORMAL);

            DataRow head = this.getTemplate().dataSet().head();

            PdfPTable table = new PdfPTable(4);
            table.getDefaultCell().setMinimumHeight(5f);
            // The width is the page width minus the left and right margins, and setWidths splits
            // it 19:15:11:2. A 523-point width, for example, gives about 211, 167, 122 and 22
            // points.
            table.setTotalWidth(document.getPageSize().getWidth()
                    - this.getTemplate().getMarginLeft() //
                    - this.getTemplate().getMarginRight()//
            );
            table.setWidths(new int[]{19, 15, 11, 2});

            // 产品名称
            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(-1);
            // The fixed report code plus the configured product name, right-aligned across all
            // four columns.
            cell1.setPhrase(new Paragraph("STD-CD24-A4-01  " + MyConfig.product().pdfSysName(), f8));
            cell1.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell1.setColspan(4);
            table.addCell(cell1);

            // 报表名称
            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(-1);
            cell2.setHorizontalAlignment(Element.ALIGN_TOP);
            cell2.setColspan(2);
            // Spanning two columns and two rows, the corporate name followed by the file name set
            // in the constructor sits left of the page-number cells.
            cell2.setRowspan(2);
            cell2.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), f16));
            table.addCell(cell2);

            // 页码
            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(-1);
            cell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell3.setVerticalAlignment(Element.ALIGN_BOTTOM);
            // The page-number text is followed in the narrow fourth column, 2 of 47 parts, by an
            // image built from getTotalPage().
            cell3.setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), f8));
            table.addCell(cell3);

            PdfPCell cell4 = new PdfPCell(Image.getInstance(getTotalPage()));
            cell4.setBorder(-1);
            cell4.setRight(0);
            table.addCell(cell4);

            // 添加表头条形码
            // 条形码
            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(-1);
            cell5.setColspan(2);
            cell5.setRowspan(4);
            // createImageWithBarcode needs a PdfContentByte. The resulting image of the head's
            // TBNo_, with 14-high bars, is placed in cell5 rather than drawn directly.
            PdfContentByte cb = writer.getDirectContentUnder();
            Barcode128 code128 = new Barcode128();
            code128.setCode(head.getString("TBNo_"));
            code128.setBarHeight(14f);
            Image imgBarCode = code128.createImageWithBarcode(cb, null, null);
            cell5.setImage(imgBarCode);
            table.addCell(cell5);

            String remark = head.getString("HeadRemark");

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorder(-1);
            cell6.setColspan(4);
            // Minimum height 12 and bottom padding 20 keep a gap below the HeadRemark row whatever
            // its length.
            cell6.setMinimumHeight(12f);
            cell6.setPhrase(new Paragraph(remark, f8));
            cell6.setPaddingBottom(20);
            table.addCell(cell6);

            // 供应商
            PdfPCell cellSup = new PdfPCell();
            cellSup.setBorder(-1);
            cellSup.setColspan(4);
            cellSup.setPaddingTop(13.0f);
            cellSup.setPaddingBottom(1.0f);
            cellSup.setPaddingLeft(1.0f);
            cellSup.setPaddingRight(1.0f);
            // Supplier, date via getFastDate and management number share one line. The currency
            // and remark rows below use the same full-width, borderless pattern with padding 1.
            String supStr = String.format(Lang.as("供应商：%s      日期：%s      管理编号：%s"),
                    head.getString("SupName_"),
                    head.getFastDate("TBDate_"),
                    head.getString("ManageNo_"));
            cellSup.setPhrase(new Paragraph(supStr, f10));
            table.addCell(cellSup);

            // 币别汇率
            PdfPCell cellExach = new PdfPCell();
            cellExach.setBorder(-1);
            cellExach.setColspan(4);
            cellExach.setPadding(1);

            String exachStr = String.format(Lang.as("币别：%s      汇率：%s      "),
                    head.getString("CurrencyCode_"), head.getString("CurrencyRate_"));
            cellExach.setPhrase(new Paragraph(exachStr, f10));
            table.addCell(cellExach);

            // 备注说明
            PdfPCell cellextraRemark = new PdfPCell();
            cellextraRemark.setBorder(-1);
            cellextraRemark.setColspan(4);
            cellextraRemark.setPadding(1);

            String extraRemarkStr = String.format(Lang.as("备注说明：%s"), head.getString("Remark_"));
            cellextraRemark.setPhrase(new Paragraph(extraRemarkStr, f10));
            table.addCell(cellextraRemark);

            // Rows 0 through 9 are drawn with their top 20 below the page top and their left edge
            // at the left margin, onto the direct content layer.
            table.writeSelectedRows(0, 10, this.getTemplate().getMarginLeft(),
                    document.getPageSize().getHeight() - 20, writer.getDirectContent());
        } catch (Exception de) {
            throw new ExceptionConverter(de);
        }
    }

}
