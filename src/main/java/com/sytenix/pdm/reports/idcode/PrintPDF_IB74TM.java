/*
 * Builds small 32 by 19 tags, each with a price line, an EAN barcode and a description stacked in
 * one column. Every record in the data set yields a fresh set of three cells. They are appended
 * ReportNum_ times to a single table that goes into the document after the last record. One font
 * built from fontSize serves both text lines, and barHeight sets the bar length. Both come from
 * the constructor unless the setters are called before output.
 */
package com.sytenix.pdm.reports.idcode;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

/**
 * 内部条码：
 * 单价、条形码、描述，吊牌尺寸(32*19)
 */
public class PrintPDF_IB74TM extends PrintTemplate {
    private float fontSize;
    private float barHeight;

    public PrintPDF_IB74TM() {
        super();
        setPageWidth(32);
        setPageHeight(19);
        setMarginTop(0);
        setMarginBottom(0);
        setMarginLeft(-10);
        setMarginRight(-10);
        setFileName(Lang.as("打印内部条码"));
        this.fontSize = 6;
        this.barHeight = 10;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);

        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);//设置单元格高度
        table.setWidths(new int[] { 120 });

        // The only font here, so setFontSize resizes both the price and the description lines.
        Font f6 = new Font(bfChinese, fontSize, Font.NORMAL);
        
        
        // Copies per record from the head of the inherited dataSet, read before the local of the
        // same name shadows it; zero or less prints nothing for any record.
        int ReportNum_ = dataSet.head().getInt("ReportNum_");

        DataSet dataSet = dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            //规格、描述
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // A non-empty Spec_ is joined after a comma, e.g. "Tag" and "Red" give "Tag,Red".
            if(!"".equals(spec)){
                desc = String.format("%s,%s",desc,spec);
            }
            //售价
            String listUP = dataSet.getString("ListUP_");
            //卖价行
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(Rectangle.UNDEFINED);
            cellListUp.setPhrase(new Paragraph(String.format(Lang.as("统一售价：%s元"), listUP), f6));
            cellListUp.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            // Fixed heights of 12, 20 and 20 for the three rows make every label 52 units tall
            // whatever its text.
            cellListUp.setFixedHeight(12);
            // 一维码
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX(0.98f); // 条形码粗度，含空隙 
            // 0 is Element.ALIGN_LEFT, so the digits under the bars sit at the left rather than
            // centred.
            codeEAN.setTextAlignment(0);
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(Rectangle.UNDEFINED);
            cellImage.setImage(barcode);
            cellImage.setFixedHeight(20);//图片行高
            //描述行
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(Rectangle.UNDEFINED);
            cellDesc.setPhrase(new Paragraph(desc, f6));
            cellDesc.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            cellDesc.setFixedHeight(20);//描述行高
            // Each copy adds price, barcode and description in that order; with one column, each
            // cell is its own row.
            for (int i = 0; i < ReportNum_; i++) {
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
