/*
 * Lays out old-barcode price labels three across in one PDF table. The constructor sets page size,
 * margins, file name and the default font size and bar height. output reads ReportNum_ from the
 * dataset head and, for each record, builds a price cell, an EAN barcode image cell, a name cell
 * and blank fillers. It adds them in blocks of nine cells, so each block forms a price row, a
 * barcode row and a name row for three labels side by side. fontSize and barHeight are read only
 * inside output, so their setters take effect only when called before it.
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
 * 老条码
 */
public class PrintPDF_PB01TM extends PrintTemplate {
    // 字号
    private float fontSize;
    // 条码高度
    private float barHeight;

    public PrintPDF_PB01TM() {
        // 纸张宽度
        setPageWidth(101);
        // 纸张高度
        setPageHeight(18);
        // 页边距
        setMarginTop(5);
        setMarginBottom(0);
        setMarginLeft(-30);
        setMarginRight(-30);
        // 打印名称
        setFileName(Lang.as("打印旧商品条码"));
        // 默认值
        this.fontSize = 7;
        this.barHeight = 12;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // 默认字体
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);

        // ReportNum_ is the number of labels per record, split into full rows of three plus a
        // remainder. For example, 7 gives num 2 and cycleIndex 1: two full blocks, then one label
        // beside two blanks. Zero or a negative count adds no cells, since the loop never runs and
        // no remainder branch matches.
        int reportNum = this.dataSet.head().getInt("ReportNum_");
        int num = reportNum / 3;
        int cycleIndex = reportNum % 3;

        // Three equal relative widths; with no column spans, every three addCell calls complete
        // one table row.
        PdfPTable table = new PdfPTable(3);
        table.getDefaultCell().setMinimumHeight(5);
        table.setWidths(new int[]{40, 40, 40});

        Font f10 = new Font(bfChinese, fontSize, 0);
        DataSet dataSet = dataSet();
        dataSet.first();
        // Every fetched record uses the same label count taken from the head.
        while (dataSet.fetch()) {
            // 品名
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // A non-empty Spec_ is appended after a comma, e.g. Desc_ "Cup" with Spec_ "300ml"
            // becomes "Cup,300ml".
            if (!"".equals(spec))
                desc = String.format("%s,%s", desc, spec);
            // 零售价
            String listUP = dataSet.getString("ListUP_");

            /*第一行，统一价*/
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(-1);
            cellListUp.setPhrase(new Paragraph(String.format(Lang.as("统一价：%s元"), listUP), f10));
            cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);
            // Negative top padding lifts the price text within its fixed 5-unit row.
            cellListUp.setPaddingTop(-4);
            cellListUp.setFixedHeight(5);
            // Blank fillers complete a partial row to three cells, so the next record's cells
            // still start in the left column.
            PdfPCell listUpNull = new PdfPCell();
            listUpNull.setBorder(-1);
            listUpNull.setPhrase(new Paragraph("", f10));
            listUpNull.setHorizontalAlignment(Element.ALIGN_CENTER);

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
            cellImage.setFixedHeight(20);
            cellImage.setPaddingLeft(8);
            PdfPCell imageNull = new PdfPCell();
            imageNull.setBorder(-1);
            imageNull.setPhrase(new Paragraph("", f10));

            /*第三行，品名*/
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);
            cellDesc.setPhrase(new Paragraph(desc, f10));
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellDesc.setFixedHeight(20);
            PdfPCell descNull = new PdfPCell();
            descNull.setBorder(-1);
            descNull.setPhrase(new Paragraph("", f10));
            descNull.setHorizontalAlignment(Element.ALIGN_CENTER);
            descNull.setPaddingTop(-2);

            // Each pass adds nine cells, three each of price, barcode and name, which make three
            // rows.
            for (int i = 0; i < num; i++) {
                // 统一价
                table.addCell(cellListUp);
                table.addCell(cellListUp);
                table.addCell(cellListUp);
                // 条码
                table.addCell(cellImage);
                table.addCell(cellImage);
                table.addCell(cellImage);
                // 品名
                table.addCell(cellDesc);
                table.addCell(cellDesc);
                table.addCell(cellDesc);
            }
            // 最后不够三张
            if (cycleIndex == 1) {
                table.addCell(cellListUp);
                table.addCell(listUpNull);
                table.addCell(listUpNull);
                table.addCell(cellImage);
                table.addCell(imageNull);
                table.addCell(imageNull);
                table.addCell(cellDesc);
                table.addCell(descNull);
                table.addCell(descNull);
            } else if (cycleIndex == 2) {
                table.addCell(cellListUp);
                table.addCell(cellListUp);
                table.addCell(listUpNull);
                table.addCell(cellImage);
                table.addCell(cellImage);
                table.addCell(imageNull);
                table.addCell(cellDesc);
                table.addCell(cellDesc);
                table.addCell(descNull);
            }
        }
        // All records share one table, which is added to the document once after the loop.
        document.add(table);
    }

    public float getBarHeight() {
        return barHeight;
    }

    /**
     * Read when each record's barcode is built in output, so a change affects only later output
     * calls.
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
