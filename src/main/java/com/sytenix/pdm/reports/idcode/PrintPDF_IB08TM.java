/*
 * Produces product labels of four rows in a one-column table: a uniform-price line, an EAN
 * barcode, a description and the header's Ad_ text set right-aligned and pulled upward. The
 * constructor fixes page size, margins, title and defaults for fontSize and barHeight, which
 * output reads, so setters must be called first. Each record is repeated ReportNum_ times, and the
 * filled table is added to the document after the last record.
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
public class PrintPDF_IB08TM extends PrintTemplate {
    /**
     * Size used by both fonts built in output.
     */
    private float fontSize;
    /**
     * Bar height for each barcode built in output.
     */
    private float barHeight;

    public PrintPDF_IB08TM() {
        super();
        this.setPageWidth(50);
        this.setPageHeight(30);
        this.setMarginTop(1);
        this.setMarginBottom(0);
        this.setMarginLeft(-10);
        this.setMarginRight(-10);
        this.setFileName(Lang.as("打印商品条码"));
        fontSize = 9;
        barHeight = 20;

    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // false is the same flag as BaseFont.NOT_EMBEDDED for this CJK font.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);
        // The single relative width of 50 only needs to be positive; the column still spans the
        // table.
        int cellWidth[] = {50,};
        table.setWidths(cellWidth);

        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);
        // Built with the same base font, size and style as f8, so price and description text look
        // the same.
        Font f8_b = new Font(bfChinese, fontSize, Font.NORMAL);
        // Copy count per record from the header; 0 or less leaves the table without cells.
        int reportNum = this.dataSet.head().getInt("ReportNum_");
        DataSet dataSet = this.dataSet();
        for (dataSet.first(); dataSet.fetch();) {
            String desc = dataSet.getString("Desc_");
            // Spec_ is added after a comma only when it is non-empty, e.g. "Bag" and "L" give
            // "Bag,L".
            if (!"".equals(dataSet.getString("Spec_")))
                desc = String.format("%s,%s", desc, dataSet.getString("Spec_"));

            String listUp = dataSet.getString("ListUP_");
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(-1);
            // The translated pattern receives ListUP_ for %s, e.g. 15 shows as 15 inside the
            // pattern.
            cellListUp.setPhrase(new Paragraph(String.format(Lang.as("统一价：%s元"), listUp), f8_b));
            cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellListUp.setFixedHeight(15f);

            // 条形码
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            // Null colours keep the default colour; the image renders through the writer's direct
            // content.
            Image codeEANImge = codeEAN.createImageWithBarcode(cb, null, null);


            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            // No fixed height is set here, so this row takes its height from the image and
            // barHeight.
            cellImage.setImage(codeEANImge);

            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);

            Paragraph pDesc = new Paragraph(desc, f8);

            cellDesc.setPhrase(pDesc);
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellDesc.setFixedHeight(20f);
            // Top padding of -5 raises the description toward the barcode.
            cellDesc.setPaddingTop(-5f);

            PdfPCell cellAD = new PdfPCell();
            cellAD.setBorder(-1);

            // Ad_ is a header value, so every label shows the same text.
            Paragraph pAD = new Paragraph(dataSet.head().getString("Ad_"), f8);

            cellAD.setPhrase(pAD);
            cellAD.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cellAD.setFixedHeight(5f);
            // With a 5-unit cell and -8 top padding the text starts above its own cell, over the
            // bottom of the description row.
            cellAD.setPaddingTop(-8f);

            // Each copy appends four cells, which in one column form four rows: price, barcode,
            // description, Ad_.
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
