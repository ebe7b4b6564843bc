/*
 * Prints old-barcode labels in a single-column table. For each record it adds an EAN barcode
 * image, the product name and the remark, repeated ReportNum_ times. Each label fills the whole
 * width, so unlike the multi-column layouts there is no remainder handling. Font size and bar
 * height are read from the fields inside output, so their setters must run before it.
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
 * 条码-老条码
 */
public class PrintPDF_PB13TM extends PrintTemplate {
    // 字号
    private float fontSize;
    // 条码高度
    private float barHeight;

    public PrintPDF_PB13TM() {
        // 纸张宽度
        setPageWidth(70);
        // 纸张高度
        setPageHeight(40);
        // 页边距
        setMarginTop(5);
        setMarginBottom(0);
        setMarginLeft(-20);
        setMarginRight(-20);
        // 打印名称
        setFileName(Lang.as("打印旧商品条码"));
        // 默认值
        this.fontSize = 10;
        this.barHeight = 20;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // 默认字体
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);

        // Copies per record; zero or a negative value adds no rows.
        int reportNum = this.dataSet.head().getInt("ReportNum_");

        // One column, so each addCell is a full row, and the single relative width of 120 spans
        // the whole table.
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);
        table.setWidths(new int[]{120});

        Font f10 = new Font(bfChinese, fontSize, 0);
        DataSet dataSet = dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            // 品名
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // A non-empty Spec_ is joined to the name after a comma.
            if (!"".equals(spec))
                desc = String.format("%s,%s", desc, spec);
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
            // The fixed heights 60, 30 and 15 make each label a 105-unit block of three rows.
            cellImage.setFixedHeight(60);
            // 品名
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);
            cellDesc.setPhrase(new Paragraph(desc, f10));
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellDesc.setFixedHeight(30);
            // 备注
            PdfPCell remark = new PdfPCell();
            remark.setBorder(-1);
            remark.setPhrase(new Paragraph(dataSet.getString("Remark_"), f10));
            remark.setHorizontalAlignment(Element.ALIGN_CENTER);
            remark.setFixedHeight(15);

            // Cells go in barcode, name, remark order, so each copy reads top to bottom that way;
            // e.g. ReportNum_ 2 adds six rows per record.
            for (int i = 0; i < reportNum; i++) {
                // 添加新一个商品的相关信息
                table.addCell(cellImage); //条码
                table.addCell(cellDesc); // 品名
                table.addCell(remark); // 备注
            }
        }
        document.add(table);
    }

    public float getBarHeight() {
        return barHeight;
    }

    /**
     * Read when each record's barcode is built in output.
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
