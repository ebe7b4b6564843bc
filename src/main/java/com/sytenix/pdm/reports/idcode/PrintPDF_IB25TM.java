/*
 * Builds a PDF sheet of barcode labels three to a row from the template's data set. Each record is
 * printed ReportNum_ times. The constructor sets a wide 99 by 25 page with margins, the font size
 * and the bar height. For each record, output builds a description cell, a barcode cell and two
 * blank fillers. It writes full rows of three, then one padded row for the remainder, into a
 * three-column table. That table is added to the document after the last record, and the setters
 * only matter before output runs.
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
import com.itextpdf.text.pdf.Barcode;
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
public class PrintPDF_IB25TM extends PrintTemplate {
  /**
   * Size of the description font, default 8.
   */
  private float fontSize;
  /**
   * Bar height of every barcode built in output, default 25.
   */
  private float barHeight;

  public PrintPDF_IB25TM() {
    // 页面大小及边距
    setPageWidth(99);
    setPageHeight(25);
    setMarginTop(5);
    setMarginBottom(-5);
    setMarginLeft(-30);
    setMarginRight(-30);
    setFileName(Lang.as("打印内部条码"));
    // 设置字体大小、条码高度
    this.fontSize = 8f;
    this.barHeight = 25f;
  }



  @Override
  public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
    PdfContentByte cb = writer.getDirectContent();
    BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
    // 创建含3列的表格，用来存放条码
    PdfPTable table = new PdfPTable(3);
    table.getDefaultCell().setMinimumHeight(10);
    // Relative widths 80, 83 and 83 make the first column slightly narrower than the other two.
    table.setWidths(new int[] {80, 83, 83});// 打印三列

    // 设置打印份数相关
    int reportNum = this.dataSet.head().getInt("ReportNum_"); // 打印份数
    // For example, ReportNum_ 7 gives 2 full rows (num) and a remainder of 1 (cycleIndex). Java
    // truncates toward zero, so a negative count gives a non-positive num and a remainder that
    // matches neither 1 nor 2, and nothing is printed.
    int num = reportNum / 3; // 每行输出3个，算出完整的行数
    int cycleIndex = reportNum % 3; // 余数：余1则该行后两列空，余2则该行最后一列空


    Font f8 = new Font(bfChinese, this.fontSize, Font.NORMAL);
    DataSet dataSet = this.dataSet();
    // 批量放入条码图片
    dataSet.first();
    while (dataSet.fetch()) {
      String desc = dataSet.getString("Desc_");
      String spec = dataSet.getString("Spec_");
      // Spec_ joins the description after a comma only when it is not empty.
      if (!"".equals(spec)) {
        desc = String.format("%s,%s", desc, spec);
      }
      PdfPCell cellDesc = new PdfPCell();
      cellDesc.setBorder(-1);
      cellDesc.setPhrase(new Paragraph(desc, f8));
      cellDesc.setVerticalAlignment(Element.ALIGN_MIDDLE);
      cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
      // Each printed row of labels is really two table rows: a description row 20 high over a
      // barcode row 35 high, 55 per row of three. The fixed heights mean long text is cut off, not
      // wrapped.
      cellDesc.setFixedHeight(20);

      Barcode codeEAN = new BarcodeEAN();
      codeEAN.setBarHeight(barHeight);
      codeEAN.setCode(dataSet.getString("Code_"));
      // X is the narrowest bar width, so it sets how wide each barcode is within its column.
      codeEAN.setX(0.98f);
      codeEAN.setTextAlignment(Element.ALIGN_CENTER);
      Image image = codeEAN.createImageWithBarcode(cb, null, null);
      PdfPCell cellImage = new PdfPCell();
      cellImage.setBorder(-1);
      cellImage.setImage(image);// 设置条形码
      cellImage.setFixedHeight(35);

      PdfPCell descNull = new PdfPCell();
      descNull.setPaddingLeft(10);
      descNull.setBorder(-1);
      // The filler cells hold empty text but keep the same 20 and 35 heights, so a short last row
      // lines up with the full rows.
      descNull.setPhrase(new Paragraph("", f8));
      descNull.setVerticalAlignment(Element.ALIGN_CENTER);
      descNull.setHorizontalAlignment(Element.ALIGN_CENTER);
      descNull.setFixedHeight(20);

      PdfPCell imageNull = new PdfPCell();
      imageNull.setPaddingLeft(5);
      imageNull.setBorder(-1);
      imageNull.setPhrase(new Paragraph("", f8));
      imageNull.setFixedHeight(35);

      for (int i = 0; i < num; i++) {// 一行三个
        // All three description cells must be added before the three barcode cells, because the
        // table fills each row of three columns in turn. Mixing the order would put text and
        // barcodes in the wrong rows.
        table.addCell(cellDesc);
        table.addCell(cellDesc);
        table.addCell(cellDesc);
        table.addCell(cellImage);
        table.addCell(cellImage);
        table.addCell(cellImage);
      }
      // The remainder pads the last row so that every table row is complete. A remainder of 1
      // prints one label and two blanks, a remainder of 2 prints two labels and one blank, and 0
      // adds no extra row.
      if (cycleIndex == 1) {
        table.addCell(cellDesc);
        table.addCell(descNull);
        table.addCell(descNull);
        table.addCell(cellImage);
        table.addCell(imageNull);
        table.addCell(imageNull);
      } else if (cycleIndex == 2) {
        table.addCell(cellDesc);
        table.addCell(cellDesc);
        table.addCell(descNull);
        table.addCell(cellImage);
        table.addCell(cellImage);
        table.addCell(imageNull);
      }
    }
    // Added once, after every record. Each record starts on a new row because the padding above
    // always completes its last row.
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
