/*
 * Builds one PDF of product labels, each a price line, an EAN barcode and a description, stacked
 * as rows of a one-column table. The constructor fixes page size, margins, title and defaults for
 * fontSize and barHeight; output reads those fields, so setters must run before output. Each
 * record becomes ReportNum_ identical labels, and the table is added to the document once every
 * record has been read.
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

// 统一售价+条码+描述
public class PrintPDF_IB03TM extends PrintTemplate {
    /**
     * Point size of the description font only; the price line always uses a fixed size of 10.
     */
    private float fontSize;
    /**
     * Bar height handed to every BarcodeEAN built in output.
     */
    private float barHeight;

    public PrintPDF_IB03TM() {
        super();
        this.setPageWidth(34);
        this.setPageHeight(25);
        this.setMarginTop(5);
        this.setMarginBottom(0);
        this.setMarginLeft(-10);
        this.setMarginRight(-10);
        this.setFileName(Lang.as("打印商品条码"));
        fontSize = 8;
        barHeight = 20;

    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // STSong-Light with UniGB-UCS2-H is an iText Asian CJK font, so the itext-asian resources
        // must be on the classpath; NOT_EMBEDDED leaves the font data out of the file.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        // Copies per record, read once from the header; it bounds the inner loop, so 0 or a
        // negative value prints no labels for any record.
        int reportNum = this.dataSet.head().getInt("ReportNum_");

        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);
        // With a single column the one relative width only has to be positive, and the column
        // takes the full table width whatever the number.
        int cellWidth[] = {120,};

        table.setWidths(cellWidth);

        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);
        Font f10 = new Font(bfChinese, 10, Font.NORMAL);
        DataSet dataSet = this.dataSet();

        for (dataSet.first(); dataSet.fetch();) {
            String desc = dataSet.getString("Desc_");
            // The spec is appended after a comma only when Spec_ is non-empty, e.g. Desc_ "Cup"
            // and Spec_ "500ml" give "Cup,500ml".
            if (!"".equals(dataSet.getString("Spec_")))
                desc = String.format("%s,%s", desc, dataSet.getString("Spec_"));

            String listUp = dataSet.getString("ListUP_");

            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(-1);

            // Lang.as supplies the translated pattern first, then ListUP_ fills %s, so a price of
            // 12.5 shows as 12.5 inside that pattern.
            Paragraph pListUp = new Paragraph(String.format(Lang.as("统一售价：%s元"), listUp), f10);
            cellListUp.setPhrase(pListUp);
            cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellListUp.setFixedHeight(15f);

            // 条形码
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(dataSet.getString("Code_"));
            // 0.98 is the width of one bar module; wider modules widen the whole barcode.
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            // The image is drawn through the writer's direct content fetched at the top; null bar
            // and text colours keep the default colour.
            Image codeEANImge = codeEAN.createImageWithBarcode(cb, null, null);

            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            cellImage.setImage(codeEANImge);
            cellImage.setFixedHeight(30f);

            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);

            Paragraph pDesc = new Paragraph(desc, f8);

            cellDesc.setPhrase(pDesc);
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Negative top padding lifts the description toward the barcode row.
            cellDesc.setPaddingTop(-2f);
            cellDesc.setFixedHeight(20f);

            // The same three cells are added reportNum times, so each copy is three consecutive
            // rows: price, barcode, description.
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
