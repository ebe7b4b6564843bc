/*
 * Builds a PDF of product labels, each eight lines tall, from the template's data set, repeated
 * per record as many times as ReportNum_ in the head asks. The constructor sets the page size,
 * margins, file name and the defaults for font size and bar height. Before the loop, output reads
 * the company name once from the head. For each record it builds borderless cells: company name, a
 * divider, name, spec, unit, price, barcode image and an empty remark line. It adds them in that
 * order to one single-column table, which is added to the document after the last record. The
 * setters must be called before output to affect it.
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
public class PrintPDF_IB12TM extends PrintTemplate {
    /**
     * Used for the single font shared by every text line of the label.
     */
    private float fontSize;
    /**
     * Read in output whenever a barcode is built, so it sets the bar height of every label in a
     * run.
     */
    private float barHeight;

    public PrintPDF_IB12TM() {
        // 页面大小及边距
        setPageWidth(50);
        setPageHeight(80);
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
        // A base font that can show Chinese text is created once per output call; false means it
        // is not embedded.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        // 打印份数
        int reportNum = this.dataSet.head().getInt("ReportNum_");
        // 创建单列的表格，用来存放条码
        PdfPTable table = new PdfPTable(1);
        table.getDefaultCell().setMinimumHeight(5);
        // With one column, the relative width 120 simply fills the table width.
        table.setWidths(new int[] { 120 });
        Font f10 = new Font(bfChinese, this.fontSize, Font.NORMAL);

        DataSet dataSet = this.dataSet();
        // CorpName_ comes from the head, not from each record, so every label in the run shows the
        // same company name.
        String corpName = dataSet.head().getString("CorpName_");
        // 批量放入条码图片
        dataSet.first();
        while (dataSet.fetch()) {
            //第一行，供应商名称
            PdfPCell cellCorpName = new PdfPCell();
            cellCorpName.setBorder(-1);
            cellCorpName.setPhrase(new Paragraph(corpName, f10));
            cellCorpName.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellCorpName.setFixedHeight(15);
            // 第二行，分割线
            PdfPCell divideLine = new PdfPCell();
            divideLine.setBorder(-1);
            // The divider is a row of dash characters in the normal font, not a cell border. Its
            // length is set by the character count, so a different font size changes how wide it
            // is.
            divideLine.setPhrase(new Paragraph("————————————", f10));
            divideLine.setHorizontalAlignment(Element.ALIGN_CENTER);
            divideLine.setFixedHeight(15);
            //第三行，品名
            PdfPCell desc = new PdfPCell();
            desc.setBorder(-1);
            // Each label text passes through Lang.as before the field is formatted in, so
            // translations must keep the %s placeholder. Unlike the other label layouts, Desc_ and
            // Spec_ get separate lines here instead of being joined with a comma.
            desc.setPhrase(new Paragraph(String.format(Lang.as("品名：%s"), dataSet.getString("Desc_")), f10));
            desc.setHorizontalAlignment(Element.ALIGN_LEFT);
            desc.setFixedHeight(15);
            //第四行，规格
            PdfPCell spec = new PdfPCell();
            spec.setBorder(-1);
            spec.setPhrase(new Paragraph(String.format(Lang.as("规格：%s"), dataSet.getString("Spec_")), f10));
            spec.setHorizontalAlignment(Element.ALIGN_LEFT);
            // Six 15-high text lines, the 60-high barcode and the 40-high remark give 190 per
            // label. Fixed heights do not grow, so a long name or spec is cut off rather than
            // wrapped onto another line.
            spec.setFixedHeight(15);
            //第五行，单位
            PdfPCell unit = new PdfPCell();
            unit.setBorder(-1);
            unit.setPhrase(new Paragraph(String.format(Lang.as("单位：%s"), dataSet.getString("Unit_")), f10));
            unit.setHorizontalAlignment(Element.ALIGN_LEFT);
            unit.setFixedHeight(15);
            //第六行，统一价
            PdfPCell listUp = new PdfPCell();
            listUp.setBorder(-1);
            listUp.setPhrase(new Paragraph(String.format(Lang.as("统一价：%s元"), dataSet.getString("ListUP_")), f10));
            listUp.setHorizontalAlignment(Element.ALIGN_CENTER);
            listUp.setFixedHeight(15);
            //第七行，条形码
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            // Code_ is drawn as an EAN barcode, so it must be a value that BarcodeEAN accepts.
            codeEAN.setCode(dataSet.getString("Code_"));
            // X is the narrowest bar width, which sets how wide the whole barcode is.
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            // The nulls pass no explicit bar or text colour; the readable digits are drawn under
            // the bars.
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);//设置条形码
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            cellImage.setImage(barcode);//设置条形码
            cellImage.setPaddingLeft(1); //左侧留一点空间
            cellImage.setFixedHeight(60);
            //第八行，备注
            PdfPCell remark = new PdfPCell();
            remark.setBorder(-1);
            // Only the "备注：" caption is printed, leaving blank space for writing by hand; no data
            // field fills it.
            remark.setPhrase(new Paragraph(Lang.as("备注："), f10));
            remark.setHorizontalAlignment(Element.ALIGN_LEFT);
            // The top padding keeps the remark caption from touching the barcode digits above it.
            remark.setPaddingTop(5);//与上面留点空间
            remark.setFixedHeight(40);

            //按份数，打印数个标签
            for (int i = 0; i < reportNum; i++) {
                // All eight cells are added in a fixed order for each copy, so every label keeps
                // its lines together. For example, ReportNum_ 3 and two records give 48 cells. A
                // ReportNum_ of 0 or less adds nothing.
                table.addCell(cellCorpName);
                table.addCell(divideLine);
                table.addCell(desc);
                table.addCell(spec);
                table.addCell(unit);
                table.addCell(listUp);
                table.addCell(cellImage);
                table.addCell(remark);
            }
        }
        // The table is added only once, after every record has been processed.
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
