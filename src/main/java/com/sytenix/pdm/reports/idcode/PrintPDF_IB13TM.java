/*
 * Builds a PDF of small price labels from the template's data set: a large price line, an EAN
 * barcode and a description, repeated per record ReportNum_ times. The constructor sets a 50 by 40
 * page with no top margin, plus the default font size and bar height. For each record, output
 * builds three borderless cells and appends them to one single-column table, which is added to the
 * document after the last record. The setters only affect labels built by a later output call.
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
public class PrintPDF_IB13TM extends PrintTemplate {
  /**
   * Size of the description font; the price line ignores it and always uses 14.
   */
  private float fontSize;
  /**
   * Read for each barcode built in output; the default of 30 is lower than the 35 used by the
   * taller layouts.
   */
  private float barHeight;

  public PrintPDF_IB13TM() {
    // 页面大小及边距
    setPageWidth(50);
    setPageHeight(40);
    setMarginTop(0);
    setMarginBottom(0);
    setMarginLeft(-10);
    setMarginRight(-10);
    setFileName(Lang.as("打印内部条码"));
    // 设置字体大小、条码高度
    this.fontSize = 10f;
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
    Font f10 = new Font(bfChinese, this.fontSize, Font.NORMAL);
    // The fixed 14 makes the price the largest text on the label, whatever fontSize is set to.
    Font f14_B = new Font(bfChinese, 14f, Font.NORMAL);//价格专用
    DataSet dataSet = this.dataSet();
    // 批量放入条码图片
    dataSet.first();
    while (dataSet.fetch()) {
      String desc = dataSet.getString("Desc_");
      String spec = dataSet.getString("Spec_");
      // Spec_ is joined after a comma only when it is not empty, so "Cup" with "350ml" prints
      // "Cup,350ml".
      if (!"".equals(spec)) {
        desc = String.format("%s,%s", desc, spec);
      }

      String listUP = dataSet.getString("ListUP_");
      // 第一行，打印价格
      PdfPCell cellListUp = new PdfPCell();
      cellListUp.setBorder(-1);
      cellListUp.setPhrase(
          new Paragraph(String.format(Lang.as("￥：%s元"), listUP), f14_B));
      cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);
      cellListUp.setFixedHeight(20);
      // 第二行，打印条形码
      BarcodeEAN codeEAN = new BarcodeEAN();
      codeEAN.setBarHeight(barHeight);
      codeEAN.setCode(dataSet.getString("Code_"));
      // X is the narrowest bar width, which scales the barcode sideways.
      codeEAN.setX(0.98f);
      codeEAN.setTextAlignment(Element.ALIGN_CENTER);
      Image barcode = codeEAN.createImageWithBarcode(cb, null, null);// 设置条形码
      PdfPCell cellImage = new PdfPCell();
      cellImage.setBorder(-1);
      cellImage.setImage(barcode);// 设置条形码
      // There is no left padding, unlike the taller price label, so the barcode sits at the cell's
      // default inset.
      cellImage.setFixedHeight(60);
      // 第三行，打印描述
      PdfPCell cellDesc = new PdfPCell();
      cellDesc.setBorder(-1);
      cellDesc.setPhrase(new Paragraph(desc, f10));
      cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
      // Negative top padding pulls the description up toward the barcode digits. Together with the
      // fixed heights 20, 60 and 30, this gives 110 per label.
      cellDesc.setPaddingTop(-3);// 设置让下面的描述靠近条形码
      // The fixed height does not grow, so a joined description longer than the cell is cut off
      // rather than wrapped.
      cellDesc.setFixedHeight(30);

      // 按份数，打印数个标签
      for (int i = 0; i < reportNum; i++) {
        // Adds the three cells as a group once per copy, in order; ReportNum_ 0 or less prints
        // nothing for the record.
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
