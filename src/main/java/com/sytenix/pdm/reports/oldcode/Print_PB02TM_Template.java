/*
 * Prints old-barcode labels two across, each showing the unified price, an EAN barcode with
 * left-aligned digits and the product name. output reads ReportNum_ from the dataset head and
 * emits six cells per pair of labels. For an odd count, it adds one label in the left column with
 * blanks on the right. The left and right cells of a pair are separate objects with different
 * padding, so both columns show the same content at different offsets. fontSize drives only the
 * name font; the price font is fixed at 14.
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
 * 打印默认条码以及对应的品名、零售价
 */
public class Print_PB02TM_Template extends PrintTemplate {
    // 字号
    private float fontSize;
    // 条码高度
    private float barHeight;

    public Print_PB02TM_Template() {
        // 纸张宽度
        setPageWidth(108);
        // 纸张高度
        setPageHeight(40);
        // 页边距
        setMarginTop(8);
        setMarginBottom(0);
        setMarginLeft(-10);
        setMarginRight(-12);
        // 打印名称
        setFileName(Lang.as("旧条码（50mm*40mm）"));
        // 默认值
        this.fontSize = 10;
        this.barHeight = 22;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // 默认字体
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        Font f8 = new Font(bfChinese, fontSize, 0);
        // Price font, fixed at 14 and not tied to fontSize.
        Font f9 = new Font(bfChinese, 14, 0);

        PdfPTable table = new PdfPTable(2);
        table.getDefaultCell().setMinimumHeight(8);
        table.setWidths(new int[]{41, 41});

        DataSet dataSet = dataSet();
        int reportNum = dataSet.head().getInt("ReportNum_");
        // For example, ReportNum_ 3 gives num 1 and cycleIndex 1: one full pair, then a single
        // label. Zero or a negative value adds nothing.
        int num = reportNum / 2;
        int cycleIndex = reportNum % 2;
        dataSet.first();
        while (dataSet.fetch()) {
            // 品名
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // A non-empty Spec_ is appended after a comma, e.g. "Cup,300ml".
            if (!"".equals(spec)) desc = String.format("%s,%s", desc, spec);

            /*打印统一价的两个格子*/
            PdfPCell cell7 = new PdfPCell();
            cell7.setHorizontalAlignment(Element.ALIGN_CENTER); //对齐方式
            cell7.setBorder(-1);
            cell7.setPhrase(new Paragraph(String.format(Lang.as("统一价：%s元"), dataSet.getString("ListUP_")), f9));
            PdfPCell cell8 = new PdfPCell();
            cell8.setHorizontalAlignment(Element.ALIGN_CENTER); //对齐方式
            cell8.setBorder(-1);
            // The right-hand price cell gets 10 units of left padding; cell7 on the left has none.
            cell8.setPaddingLeft(10);
            cell8.setPhrase(new Paragraph(String.format(Lang.as("统一价：%s元"), dataSet.getString("ListUP_")), f9));

            /*打印商品品名的两个格子*/
            PdfPCell cell1 = new PdfPCell();
            cell1.setPaddingLeft(3);
            // Only cell1 fixes a height of 43; its right-hand partner cell2 sets no height of its
            // own.
            cell1.setFixedHeight(43);
            cell1.setPaddingRight(6); //单元格右边距
            cell1.setBorder(-1); //是否显示单元格边框
            cell1.setPhrase(new Paragraph(desc, f8));
            cell1.setHorizontalAlignment(Element.ALIGN_CENTER); //对齐方式
            cell1.setVerticalAlignment(Element.ALIGN_TOP); //垂直线对齐方式
            PdfPCell cell2 = new PdfPCell();
            cell2.setPaddingLeft(9);
            cell2.setBorder(-1); //是否显示单元格边框
            cell2.setPhrase(new Paragraph(desc, f8));
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER); //对齐方式
            cell2.setVerticalAlignment(Element.ALIGN_TOP); //垂直线对齐方式

            /*打印条码的两个格子*/
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(dataSet.getString("OldBarcode_"));
            codeEAN.setX(0.98f);
            // Digits under the bars are left-aligned here, unlike the centred text in the other
            // layouts of this package.
            codeEAN.setTextAlignment(Element.ALIGN_LEFT);//对齐方式
            // One image per record, shared by cell3 and cell4.
            Image image = codeEAN.createImageWithBarcode(cb, null, null);
            PdfPCell cell3 = new PdfPCell();
            cell3.setPaddingRight(12);
            cell3.setBorder(-1); //是否显示单元格边框
            cell3.setImage(image);
            PdfPCell cell4 = new PdfPCell();
            cell4.setPaddingLeft(10);
            cell4.setBorder(-1); //是否显示单元格边框
            cell4.setImage(image);

            /*留白*/
            PdfPCell cell5 = new PdfPCell();
            cell5.setBorder(-1); //是否显示单元格边框
            cell5.setPhrase(new Paragraph("", f8));

            // Each pass adds three rows of two cells: price, barcode, name.
            for (int i = 0; i < num; i++) {
                table.addCell(cell7); //统一价
                table.addCell(cell8);
                table.addCell(cell3); //条码
                table.addCell(cell4);
                table.addCell(cell1); //品名
                table.addCell(cell2);
            }
            /*最后不够两张*/
            if (cycleIndex == 1) {
                table.addCell(cell7);
                table.addCell(cell5);
                table.addCell(cell3);
                table.addCell(cell5);
                table.addCell(cell1);
                table.addCell(cell5);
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
