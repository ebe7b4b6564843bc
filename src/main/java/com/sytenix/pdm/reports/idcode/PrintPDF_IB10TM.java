/*
 * Builds price labels in a one-column table, each label being a uniform-price row, an EAN barcode
 * row and a tall description row. The constructor sets page size, margins, title and defaults for
 * fontSize and barHeight, and output reads those fields, so setters must run first. Records are
 * read in order and each one is repeated ReportNum_ times before the table is added to the
 * document.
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

// 统一价+条码+描述
public class PrintPDF_IB10TM extends PrintTemplate {
    /**
     * Size of the font shared by price and description.
     */
    private float fontSize;
    /**
     * Bar height for each barcode built in output.
     */
    private float barHeight;

    public PrintPDF_IB10TM() {
        super();
        this.setPageWidth(50);
        this.setPageHeight(40);
        this.setMarginTop(5);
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
        // Passing false is the same as BaseFont.NOT_EMBEDDED for this CJK font.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        // Copy count per record from the header; 0 or less adds nothing.
        int reportNum = this.dataSet.head().getInt("ReportNum_");

        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);
        // A single positive relative width gives the column the full table width.
        int cellWidth[] = {120,};

        table.setWidths(cellWidth);

        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);
        DataSet dataSet = this.dataSet();

        for (dataSet.first(); dataSet.fetch();) {
            String desc = dataSet.getString("Desc_");
            // Spec_ follows a comma only when non-empty, e.g. "Tea" and "250g" give "Tea,250g".
            if (!"".equals(dataSet.getString("Spec_")))
                desc = String.format("%s,%s", desc, dataSet.getString("Spec_"));

            String listUp = dataSet.getString("ListUP_");

            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(-1);

            // ListUP_ replaces %s in the translated pattern, e.g. 30 shows as 30 inside the
            // pattern.
            Paragraph pListUp = new Paragraph(String.format(Lang.as("统一价：%s元"), listUp), f8);
            cellListUp.setPhrase(pListUp);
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
            cellImage.setImage(codeEANImge);
            // Left padding of 5 nudges the barcode right inside its cell.
            cellImage.setPaddingLeft(5f);
            cellImage.setFixedHeight(50f);

            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);

            Paragraph pDesc = new Paragraph(desc, f8);

            cellDesc.setPhrase(pDesc);
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Fixed heights per label total 15 + 50 + 40 = 105, with the description row the
            // tallest text row.
            cellDesc.setFixedHeight(40f);

            // Each copy adds three cells, so the labels repeat as price, barcode, description
            // rows.
            for (int i = 0; i < reportNum; i++) {
                table.addCell(cellListUp);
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
