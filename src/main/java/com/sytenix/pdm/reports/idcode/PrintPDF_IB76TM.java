/*
 * Prints 40 by 22 barcode stickers in a single-column table. For each record it composes price
 * text, an EAN barcode image and a description, then appends those three cells ReportNum_ times.
 * fontSize (default 8) sizes only the price line, the description uses a fixed size-7 font, and
 * barHeight (default 18) sets the bars. All cells of all records go into one table added to the
 * document at the end, so the setters must run before output to take effect.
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

//条码标签纸 内部用（40*22）
public class PrintPDF_IB76TM extends PrintTemplate {
    private float fontSize;
    private float barHeight;

    public PrintPDF_IB76TM() {
        super();
        setPageWidth(40);
        setPageHeight(22);
        setMarginTop(2);
        setMarginBottom(0);
        setMarginLeft(-5);
        setMarginRight(-5);
        setFileName(Lang.as("打印内部条码"));
        this.fontSize = 8;//售价
        this.barHeight = 18;//条码
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);

        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);//设置单元格高度
        table.setWidths(new int[] { 120 });

        // Built from the fontSize field and used only for the price line.
        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);
        // The description font is fixed at 7; setFontSize does not change it.
        Font f7 = new Font(bfChinese, 7, Font.NORMAL);

        // Copies per record from the head of the inherited dataSet; every record prints that many
        // times, or not at all if the value is zero or less.
        int ReportNum_ = dataSet.head().getInt("ReportNum_");

        DataSet dataSet = dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            //规格、描述
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            if(!"".equals(spec)){
                // A non-empty Spec_ follows the description after a comma, e.g. "Box" and "Large"
                // give "Box,Large".
                desc = String.format("%s,%s",desc,spec);
            }
            //售价
            String listUP = dataSet.getString("ListUP_");
            //卖价行
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(Rectangle.UNDEFINED);
            cellListUp.setPhrase(new Paragraph(String.format(Lang.as("统一价：%s元"), listUP), f8));
            cellListUp.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            cellListUp.setFixedHeight(12);
            // 一维码
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX(0.98f); // 条形码粗度，含空隙
            // 0 is Element.ALIGN_LEFT, which puts the digits under the bars at the left.
            codeEAN.setTextAlignment(0);
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(Rectangle.UNDEFINED);
            cellImage.setImage(barcode);
            // Fixed rows of 12, 30 and 15 make each label 57 units tall.
            cellImage.setFixedHeight(30);//图片行高
            //描述行
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(Rectangle.UNDEFINED);
            cellDesc.setPhrase(new Paragraph(desc, f7));
            cellDesc.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            cellDesc.setFixedHeight(15);//描述行高
            cellDesc.setPaddingTop(-2);
            // Example: ReportNum_ 4 adds twelve cells per record, four price-barcode-description
            // triples in order.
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
