/*
 * Lays out old-barcode labels two across, each with a name row, an EAN barcode row and a national
 * retail price row. output splits ReportNum_ from the dataset head into pairs plus one leftover
 * label. It adds six cells per pair so the two columns stay aligned, and pads a leftover label
 * with blank cells. Font size and bar height are taken from the fields at output time, so set them
 * first; the price row uses a fixed size-11 font whatever fontSize holds.
 */
package com.sytenix.pdm.reports.oldcode;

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

/**
 * 两张一页
 */
public class PrintPDF_PB04TM extends PrintTemplate {
    // 字号
    private float fontSize;
    // 条码高度
    private float barHeight;

    public PrintPDF_PB04TM() {
        // 纸张宽度
        setPageWidth(94);
        // 纸张高度
        setPageHeight(35);
        // 页边距
        setMarginTop(5);
        setMarginBottom(0);
        setMarginLeft(-30);
        setMarginRight(-30);
        // 打印名称
        setFileName(Lang.as("打印旧商品条码"));
        // 默认值
        this.fontSize = 9;
        this.barHeight = 20;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // 默认字体
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);

        // For example, ReportNum_ 5 gives num 2 and cycleIndex 1: two pairs, then one label beside
        // blanks. Zero or a negative value adds nothing for any record.
        int reportNum = this.dataSet.head().getInt("ReportNum_");
        int num = reportNum / 2;
        int cycleIndex = reportNum % 2;

        // Two equal columns, so every two addCell calls complete one row.
        PdfPTable table = new PdfPTable(2);
        table.getDefaultCell().setMinimumHeight(5);
        table.setWidths(new int[]{40, 40});

        Font f9 = new Font(bfChinese, fontSize, 0);
        // Fixed at size 11 with style 0, independent of the fontSize field.
        Font f11_b = new Font(bfChinese, 11, 0);
        DataSet dataSet = dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            // 品名
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // A non-empty Spec_ is joined after a comma, e.g. "Cup" and "300ml" become
            // "Cup,300ml".
            if (!"".equals(spec))
                desc = String.format("%s,%s", desc, spec);
            // 零售价
            String listUP = dataSet.getString("ListUP_");

            /*第一行，品名*/
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);
            cellDesc.setPhrase(new Paragraph(desc, f9));
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            // The fixed heights 25, 45 and 20 of the three rows make each label a 90-unit block.
            cellDesc.setFixedHeight(25);
            cellDesc.setPaddingRight(6);
            cellDesc.setPaddingLeft(6);
            PdfPCell descNull = new PdfPCell();
            descNull.setBorder(-1);
            descNull.setPhrase(new Paragraph("", f9));
            descNull.setHorizontalAlignment(Element.ALIGN_CENTER);

            /*第二行，条码*/
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(dataSet.getString("OldBarcode_"));
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);
            // 条码图片
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            cellImage.setImage(barcode);
            cellImage.setFixedHeight(45);
            cellImage.setPaddingRight(6);
            cellImage.setPaddingLeft(6);
            PdfPCell imageNull = new PdfPCell();
            imageNull.setBorder(-1);
            imageNull.setPhrase(new Paragraph("", f9));
            
            /*第三行，统一价*/
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(-1);
            cellListUp.setPhrase(new Paragraph(String.format(Lang.as("全国统一零售价%s元"), listUP), f11_b));
            cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellListUp.setFixedHeight(20);
            // Blank partners stop an odd count from shifting the next record's cells into the
            // wrong column.
            PdfPCell listUpNull = new PdfPCell();
            listUpNull.setBorder(-1);
            listUpNull.setPhrase(new Paragraph("", f11_b));
            listUpNull.setHorizontalAlignment(Element.ALIGN_CENTER);
            

            // Each pass adds three rows of two cells: names, then barcodes, then prices.
            for (int i = 0; i < num; i++) {
            	table.addCell(cellDesc);
            	table.addCell(cellDesc);
                table.addCell(cellImage);
                table.addCell(cellImage);
                table.addCell(cellListUp);
                table.addCell(cellListUp);
            }
            // 最后不够两张
            if (cycleIndex == 1) {
                table.addCell(cellDesc);
                table.addCell(descNull);
                table.addCell(cellImage);
                table.addCell(imageNull);
                table.addCell(cellListUp);
                table.addCell(listUpNull);
            }
        }
        document.add(table);
    }

    public float getBarHeight() {
        return barHeight;
    }

    /**
     * Read when each record's barcode is built, so it must be set before output runs.
     */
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
