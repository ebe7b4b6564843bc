/*
 * Builds a PDF of tiny labels, each holding only an EAN barcode and a description, from the
 * template's data set. Each record is repeated as many times as ReportNum_ in the head asks. The
 * constructor sets a 30 by 20 page with a 7 font size and 30 bar height. For each record, output
 * builds two borderless cells and appends them to one single-column table, which is added to the
 * document after the last record. The setters must be called before output to change the labels.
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
public class PrintPDF_IB18TM extends PrintTemplate {
  /**
   * Default 7, set in the constructor; the smallest of these label layouts.
   */
  private float fontSize;
  /**
   * Used as the bar height of every barcode built in output.
   */
  private float barHeight;

  public PrintPDF_IB18TM() {
    // 页面大小及边距
    setPageWidth(30);
    setPageHeight(20);
    setMarginTop(0);
    setMarginBottom(0);
    setMarginLeft(-10);
    setMarginRight(-10);
    setFileName(Lang.as("打印内部条码"));
    // 设置字体大小、条码高度
    this.fontSize = 7f;
    this.barHeight = 30f;
  }

  @Override
  public void output(Document document, PdfWriter writer)
      throws DocumentException, IOException {
    PdfContentByte cb = writer.getDirectContent();
    BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
    // 打印份数
    int reportNum = this.dataSet.head().getInt("ReportNum_");
    // 创建单列的表格，用来存放条码
    PdfPTable table = new PdfPTable(1);
    table.getDefaultCell().setMinimumHeight(5);
    table.setWidths(new int[] { 120 });
    // Despite the variable name, this font is built from fontSize, which is 7 unless the setter
    // changes it.
    Font f8 = new Font(bfChinese, this.fontSize, Font.NORMAL);
    DataSet dataSet = this.dataSet();
    // 批量放入条码图片
    dataSet.first();
    while (dataSet.fetch()) {
      String desc = dataSet.getString("Desc_");
      String spec = dataSet.getString("Spec_");
      // Spec_ is added after a comma only when it is non-empty, so "Box" and "A4" give "Box,A4".
      if (!"".equals(spec)) {
        desc = String.format("%s,%s", desc, spec);
      }
      // 第一行，打印条形码
      BarcodeEAN codeEAN = new BarcodeEAN();
      codeEAN.setBarHeight(barHeight);
      // Code_ must be something BarcodeEAN can encode, since it is drawn as an EAN barcode.
      codeEAN.setCode(dataSet.getString("Code_"));
      // X is the narrowest bar width, which sets how wide the barcode is.
      codeEAN.setX(0.98f);
      codeEAN.setTextAlignment(Element.ALIGN_CENTER);
      Image barcode = codeEAN.createImageWithBarcode(cb, null, null);// 设置条形码
      PdfPCell cellImage = new PdfPCell();
      cellImage.setBorder(-1);
      cellImage.setImage(barcode);// 设置条形码
      // The 35-high image cell and the 15-high text cell give 50 per label. This is much smaller
      // than the price labels because there is no price line.
      cellImage.setFixedHeight(35);
      // 第二行，打印描述
      PdfPCell cellDesc = new PdfPCell();
      cellDesc.setBorder(-1);
      cellDesc.setPhrase(new Paragraph(desc, f8));
      cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
      // Negative top padding pulls the text up against the barcode digits.
      cellDesc.setPaddingTop(-3);// 设置让下面的描述靠近条形码
      // The fixed height does not grow, so a long description is cut off instead of wrapping.
      cellDesc.setFixedHeight(15);

      // 按份数，打印数个标签
      for (int i = 0; i < reportNum; i++) {
        // The image and text cells are added as a pair for each copy, keeping them together.
        // ReportNum_ 0 or less skips the record.
        table.addCell(cellImage);
        table.addCell(cellDesc);
      }
    }
    // Added once, after all records, as a single table.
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
