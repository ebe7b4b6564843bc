/*
 * Renders each product record as a label of four table rows: a uniform-price line, an EAN barcode,
 * a description and the header's Ad_ text. Page size, margins, title and the fontSize and
 * barHeight defaults are set in the constructor and read by output, so setters only take effect if
 * called before output. Records are read in order and each one is repeated ReportNum_ times in a
 * single one-column table that goes into the document at the end.
 */
package com.sytenix.pdm.reports.idcode;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

// 统一价+条码+描述+表头Ad_
public class PrintPDF_IB06TM extends PrintTemplate {
    /**
     * Size of the one font used by all four rows.
     */
    private float fontSize;
    /**
     * Bar height for each barcode built in output.
     */
    private float barHeight;

    public PrintPDF_IB06TM() {
        super();
        this.setPageWidth(40);
        this.setPageHeight(30);
        this.setMarginTop(0);
        this.setMarginBottom(0);
        this.setMarginLeft(-15);
        this.setMarginRight(-15);
        this.setFileName(Lang.as("打印内部条码"));
        fontSize = 9;
        barHeight = 30;
    }


    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // Passing false is the same as BaseFont.NOT_EMBEDDED, so the CJK font is referenced rather
        // than embedded.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);
        // A single positive relative width gives the only column the full table width.
        int cellWidth[] = {120,};
        table.setWidths(cellWidth);

        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);
        // Copy count from the header; 0 or less means the inner loop never adds cells.
        int reportNum = this.dataSet.head().getInt("ReportNum_");

        DataSet dataSet = this.dataSet();
        for (dataSet.first(); dataSet.fetch();) {
            String desc = dataSet.getString("Desc_");
            // Spec_ is joined after a comma only when non-empty: Desc_ "Pen" with Spec_ "Blue"
            // gives "Pen,Blue"; an empty Spec_ leaves "Pen".
            if (!"".equals(dataSet.getString("Spec_")))
                desc = String.format("%s,%s", desc, dataSet.getString("Spec_"));

            String listUp = dataSet.getString("ListUP_");
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(-1);
            // The translated pattern gets ListUP_ in place of %s, e.g. 9.9 is printed inside the
            // pattern as given.
            cellListUp.setPhrase(new Paragraph(String.format(Lang.as("统一价：%s元"), listUp), f8));
            cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellListUp.setFixedHeight(15f);

            // 条形码
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            // Null colours keep the default colour; the image is rendered through the writer's
            // direct content.
            Image codeEANImge = codeEAN.createImageWithBarcode(cb, null, null);


            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            cellImage.setImage(codeEANImge);
            cellImage.setFixedHeight(40f);
            // Left padding of 10 shifts the barcode right within the full-width cell.
            cellImage.setPaddingLeft(10f);

            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);

            Paragraph pDesc = new Paragraph(desc, f8);

            cellDesc.setPhrase(pDesc);
            // Negative top padding pulls the description up toward the barcode.
            cellDesc.setPaddingTop(-2f);
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellDesc.setFixedHeight(20f);

            PdfPCell cellAD = new PdfPCell();
            cellAD.setBorder(-1);

            // Ad_ comes from the header, so every label carries the same text even though a new
            // cell is built per record.
            Paragraph pAD = new Paragraph(dataSet.head().getString("Ad_"), f8);

            cellAD.setPhrase(pAD);
            cellAD.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Fixed heights per label add up to 15 + 40 + 20 + 10 = 85.
            cellAD.setFixedHeight(10f);
            cellAD.setPaddingTop(-2f);
            // Each copy adds four cells, which in one column means four rows in this order.
            for (int i = 0; i < reportNum; i++) {
                table.addCell(cellListUp);
                table.addCell(cellImage);
                table.addCell(cellDesc);
                table.addCell(cellAD);
            }
        }

        document.add(table);
    }

    public float getBarHeight() {
        return barHeight;
    }

    public void setBarHeight(float barHeight) {
        this.barHeight = barHeight;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

}
