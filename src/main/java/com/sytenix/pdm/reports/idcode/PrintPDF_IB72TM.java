/*
 * Lays out product labels two per row in a PDF. For every record in the data set it builds a price
 * cell, an EAN barcode image cell and a description cell. It then adds them to one two-column
 * table as many times as the header's ReportNum_ asks. Each label fills one column across three
 * consecutive table rows, so cells go in as pairs: two prices, two barcodes, two descriptions. The
 * constructor fixes page size, margins, font size and bar height, and the setters change the last
 * two only if called before output builds the cells.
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
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.Barcode;
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

public class PrintPDF_IB72TM extends PrintTemplate {
    /**
     * Sizes the description font and the empty cells of the blank label; the price line ignores it
     * and uses a fixed size of 9.
     */
    private float fontSize;
    private float barHeight;
    public PrintPDF_IB72TM() {
        super();
        setPageWidth(100);
        setPageHeight(25);
        setMarginTop(0);
        setMarginBottom(-5);
        setMarginLeft(-30);
        setMarginRight(-30);
        setFileName(Lang.as("打印内部条码"));
        this.fontSize = 9;
        this.barHeight = 12;
    }


    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);

        PdfPTable table = new PdfPTable(2);
        table.getDefaultCell().setMinimumHeight(10);	//设置单元格高度
        table.setWidths(new int[]{50,50});
        // Labels per record, read once from the head of the inherited dataSet before the local
        // variable of the same name below shadows it; every record gets the same count.
        int ReportNum_ = dataSet.head().getInt("ReportNum_");
        // 每行两个标签，余数为1时补一个空白标签
        int num = ReportNum_/2;
        // Example: ReportNum_ 5 gives num 2 and cycleIndex 1, so two full rows of paired labels
        // plus one row with a label and a blank, five labels in all. Zero adds nothing, and so
        // does a negative count: -5 gives num -2 and cycleIndex -1.
        int cycleIndex = ReportNum_ % 2;

        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);
        // The price font stays at size 9 whatever setFontSize was given.
        Font f9_b = new Font(bfChinese, 9, Font.NORMAL);
        
        DataSet dataSet = dataSet();
        dataSet.first();
        
        // Cells are rebuilt for each record, so each record's labels carry its own code, price and
        // text.
        while (dataSet.fetch()) {
            // 规格、描述
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // Spec_ is appended after a comma only when it is non-empty, e.g. Desc_ "Cup" with
            // Spec_ "500ml" gives "Cup,500ml".
            if(!"".equals(spec)) {
                desc = String.format("%s,%s",desc,spec);
            }
            // 售价
            String listUP = dataSet.getString("ListUP_");
            //卖价行
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(Rectangle.UNDEFINED);
            // The text returned by Lang.as receives ListUP_ through its single %s, printed as the
            // raw string from the data set.
            cellListUp.setPhrase(new Paragraph(String.format(Lang.as("统一售价：%s元"), listUP), f9_b));
            cellListUp.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            cellListUp.setFixedHeight(15);
            // 一维码
            Barcode codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);// 待调
            // BarcodeEAN encodes EAN-13 by default, and Code_ is passed to it unchanged.
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX(0.98f); // 条形码粗度，含空隙
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            Image image = codeEAN.createImageWithBarcode(cb, null, null);
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(Rectangle.UNDEFINED);
            cellImage.setImage(image);
            cellImage.setFixedHeight(30);//图片行高
            cellImage.setPaddingLeft(5);
            cellImage.setPaddingRight(10);

            //描述行
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(Rectangle.UNDEFINED);
            cellDesc.setPhrase(new Paragraph(desc, f8));
            cellDesc.setVerticalAlignment(Element.ALIGN_MIDDLE);
            cellDesc.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            cellDesc.setFixedHeight(20);//描述行高
            cellDesc.setPaddingTop(-2);

            //空白标签，数量为奇数时使用
            PdfPCell listUpNull = new PdfPCell();
            listUpNull.setBorder(Rectangle.UNDEFINED);
            listUpNull.setPhrase(new Paragraph("", f8));
            listUpNull.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            listUpNull.setFixedHeight(15);
            //图片行
            PdfPCell imageNull = new PdfPCell();
            imageNull.setPaddingLeft(5);
            imageNull.setBorder(Rectangle.UNDEFINED);
            imageNull.setPhrase(new Paragraph("", f8));
            imageNull.setFixedHeight(35);
            //描述行
            PdfPCell descNull = new PdfPCell();
            descNull.setPaddingLeft(10);
            descNull.setBorder(Rectangle.UNDEFINED);
            descNull.setPhrase(new Paragraph("", f8));
            descNull.setVerticalAlignment(Element.ALIGN_CENTER);
            descNull.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            descNull.setFixedHeight(20);

            // Each pass adds six cells, which the two-column table fills as three rows: two price
            // cells, then two barcodes, then two descriptions.
            for (int i = 0; i < num; i++) {
                table.addCell(cellListUp);
                table.addCell(cellListUp);
                table.addCell(cellImage);
                table.addCell(cellImage);
                table.addCell(cellDesc);
                table.addCell(cellDesc);
            }
            // cycleIndex is 1 only for a positive odd count; the real label goes in the left
            // column and the blank one on the right.
            if (cycleIndex == 1) {
                table.addCell(cellListUp);
                table.addCell(listUpNull);
                table.addCell(cellImage);
                table.addCell(imageNull);
                table.addCell(cellDesc);
                table.addCell(descNull);
            }
        }
        // The table is added once, after the last record, so the labels of every record share one
        // table.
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
