/*
 * Prints hanging-tag labels one per row group. Every record becomes a price line, an EAN barcode
 * and a description line stacked in a single-column table. The header's ReportNum_ decides how
 * many copies of each record's label are appended one after another, and the table is added to the
 * document once at the end. The constructor fixes a 50 by 30 page, margins, a description font
 * size of 10 and a bar height of 19. The setters change the last two and matter only before output
 * runs.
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
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

// 吊卡（30*50） 内部条形码
public class PrintPDF_IB73TM extends PrintTemplate {
    private float fontSize;
    private float barHeight;

    public PrintPDF_IB73TM() {
        super();
        setPageWidth(50);
        setPageHeight(30);
        setMarginTop(5);
        setMarginBottom(0);
        setMarginLeft(-10);
        setMarginRight(-10);
        setFileName(Lang.as("打印内部条码"));
        this.fontSize = 10;
        this.barHeight = 19;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        // Copies per record, taken from the head of the inherited dataSet; zero or a negative
        // value makes the loop below add no cells for any record.
        int ReportNum_ = dataSet.head().getInt("ReportNum_");
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);//设置单元格高度
        // With a single column, the relative width 120 simply spans the full table width.
        table.setWidths(new int[] { 120 });

        Font f10 = new Font(bfChinese, fontSize, Font.NORMAL);
        // The price font is fixed at 11; setFontSize only resizes the description.
        Font f11_b = new Font(bfChinese, 11, Font.NORMAL);

        DataSet dataSet = dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            //规格、描述
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // The description gains ",spec" only when Spec_ is non-empty, e.g. "Cup" and "500ml"
            // give "Cup,500ml".
            if(!"".equals(spec)){
                desc = String.format("%s,%s",desc,spec);
            }
            //售价
            String listUP = dataSet.getString("ListUP_");
            //卖价行
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(Rectangle.UNDEFINED);
            // ListUP_ fills the one %s in the text from Lang.as as the raw string from the data
            // set, with no number formatting here.
            cellListUp.setPhrase(new Paragraph(String.format(Lang.as("统一价：%s元"), listUP), f11_b));
            cellListUp.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            cellListUp.setFixedHeight(15);
            // 一维码
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX(0.98f); // 条形码粗度，含空隙
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            // The bars are drawn through the writer's direct content, and the centred text
            // alignment set above applies to the digits printed with them.
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(Rectangle.UNDEFINED);
            cellImage.setImage(barcode);
            cellImage.setFixedHeight(40);//图片行高
            //描述行
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(Rectangle.UNDEFINED);
            cellDesc.setPhrase(new Paragraph(desc, f10));
            cellDesc.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
            cellDesc.setFixedHeight(25);//描述行高
            cellDesc.setPaddingTop(-2);
            // Three cells per label. With ReportNum_ 3 and two records the table gets 18 cells:
            // three labels of the first record, then three of the second.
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
