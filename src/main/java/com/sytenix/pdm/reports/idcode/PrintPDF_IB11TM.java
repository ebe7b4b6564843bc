/*
 * Builds a PDF of price labels from the template's data set, one label per record, repeated as
 * many times as the head field ReportNum_ asks. The constructor sets the page size, margins, file
 * name, font size and bar height. For each record, output builds three borderless cells: a price
 * line, an EAN barcode image and a description. It appends them to one single-column table and
 * adds that table to the document once, after the last record. The setters only change the result
 * if they are called before output, which reads fontSize and barHeight while it builds the fonts
 * and barcodes.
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

/**
 * 用于打印商品标签，但不能按自动识别的长度进行换行
 *
 */
public class PrintPDF_IB11TM extends PrintTemplate {
    /**
     * Size of the description font only; the price line below uses its own fixed size of 10, so
     * changing this does not resize the price.
     */
    private float fontSize;
    /**
     * Read in output for every barcode built, so it sets the bar height of all labels in one run.
     */
    private float barHeight;

    public PrintPDF_IB11TM() {
        // 页面大小及边距
        setPageWidth(50);
        setPageHeight(50);
        setMarginTop(10);
        setMarginBottom(0);
        setMarginLeft(-10);
        setMarginRight(-10);
        setFileName(Lang.as("打印商品条码"));
        // 设置字体大小、条码高度
        this.fontSize = 10f;
        this.barHeight = 35f;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // One base font that can show Chinese text is shared by both fonts below; the false
        // argument means the font is not embedded in the PDF.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        // 打印份数
        int reportNum = this.dataSet.head().getInt("ReportNum_");
        // 创建单列的表格，用来存放条码
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);
        // With a single column, the relative width 120 just gives that column the whole table
        // width.
        table.setWidths(new int[] { 120 });
        Font f10 = new Font(bfChinese, this.fontSize, Font.NORMAL);
        Font fontListUp = new Font(bfChinese, 10, Font.NORMAL);//价格专用
        
        DataSet dataSet = this.dataSet();
        // 批量放入条码图片
        dataSet.first();
        while (dataSet.fetch()) {
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // Spec_ is added after a comma only when it is not empty. For example, Desc_ "Pen"
            // with Spec_ "0.5mm" gives "Pen,0.5mm", and an empty Spec_ leaves "Pen".
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }

            String listUP = dataSet.getString("ListUP_");
            //第一行，统一价
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(-1);
            // The template text goes through Lang.as before ListUP_ is formatted into it, so any
            // translation must keep the %s placeholder.
            cellListUp.setPhrase(new Paragraph(String.format(Lang.as("统一价：%s元"), listUP), fontListUp));
            cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);
            // The fixed heights 20, 60 and 40 add up to 120 per label. A fixed-height cell does
            // not grow to fit its text, so a long description is cut off instead of making the
            // label taller.
            cellListUp.setFixedHeight(20);

            //第二行，条形码
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            // Code_ is drawn as an EAN barcode, so the value must be a code that BarcodeEAN
            // accepts.
            codeEAN.setCode(dataSet.getString("Code_"));
            // X is the width of the narrowest bar and scales the whole barcode sideways.
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            // Draws the bars and the readable digits into one image; the two nulls pass no
            // explicit bar or text colour.
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);//设置条形码

            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            cellImage.setImage(barcode);//设置条形码
            // The left padding nudges the barcode image inside its cell.
            cellImage.setPaddingLeft(1); //左侧留一点空间
            cellImage.setFixedHeight(60);

            //第三行，描述
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);
            cellDesc.setPhrase(new Paragraph(desc, f10));
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellDesc.setPaddingTop(5);//与上面留点空间
            cellDesc.setFixedHeight(40);

            //按份数，打印数个标签
            for (int i = 0; i < reportNum; i++) {
                // The same three cells are added reportNum times in this order, so each copy stays
                // a full label. With ReportNum_ 2 and three records, the table gets 18 cells; a
                // ReportNum_ of 0 or less adds nothing.
                table.addCell(cellListUp);
                table.addCell(cellImage);
                table.addCell(cellDesc);
            }
        }
        // Added once, after every record, so all labels flow through a single table.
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
