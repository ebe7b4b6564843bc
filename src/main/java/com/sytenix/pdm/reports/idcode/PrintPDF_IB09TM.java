/*
 * Prints product labels with no price: each is an EAN barcode row above a description row in a
 * one-column table. The constructor sets page size, margins, title and defaults for fontSize and
 * barHeight, which output reads, so setters must run before output. Every record is repeated
 * ReportNum_ times, and the table goes into the document after all records are read.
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

// 条码+描述
public class PrintPDF_IB09TM extends PrintTemplate {
    /**
     * Size of the description font.
     */
    private float fontSize;
    /**
     * Bar height for each barcode built in output.
     */
    private float barHeight;

    public PrintPDF_IB09TM() {
        super();
        this.setPageWidth(50);
        this.setPageHeight(36);
        this.setMarginTop(10);
        this.setMarginBottom(0);
        this.setMarginLeft(-10);
        this.setMarginRight(-10);
        this.setFileName(Lang.as("打印内部条码"));
        fontSize = 10;
        barHeight = 30;

    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // false equals BaseFont.NOT_EMBEDDED, so the CJK font is referenced, not embedded.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        // Copies per record from the header; 0 or a negative value means no rows for any record.
        int reportNum = this.dataSet.head().getInt("ReportNum_");

        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);
        // One positive relative width makes the single column as wide as the table.
        int cellWidth[] = {120,};

        table.setWidths(cellWidth);

        Font f10 = new Font(bfChinese, fontSize, Font.NORMAL);
        DataSet dataSet = this.dataSet();

        for (dataSet.first(); dataSet.fetch();) {
            String desc = dataSet.getString("Desc_");
            // Spec_ is added after a comma only when non-empty: "Mug" and "300ml" give
            // "Mug,300ml".
            if (!"".equals(dataSet.getString("Spec_")))
                desc = String.format("%s,%s", desc, dataSet.getString("Spec_"));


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
            cellImage.setImage(codeEANImge);
            // Each label's fixed heights total 60 + 30 = 90.
            cellImage.setFixedHeight(60f);

            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);

            Paragraph pDesc = new Paragraph(desc, f10);

            cellDesc.setPhrase(pDesc);
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Negative top padding lifts the description toward the barcode.
            cellDesc.setPaddingTop(-3f);
            cellDesc.setFixedHeight(30f);

            // Adds the same two cells per copy, so labels repeat as barcode row then description
            // row.
            for (int i = 0; i < reportNum; i++) {
                table.addCell(cellImage);
                table.addCell(cellDesc);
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
