/*
 * Lays out a PDF sales quotation on a 210 by 297 page, which is A4 size, combining a head row with
 * detail rows. The constructor names the file and sets the page geometry, and initColumns declares
 * the eight detail columns. outputReportFoot returns a remark and signature table built from its
 * dataIn head row. onEndPage, the end-of-page callback, takes the head row from
 * getTemplate().dataSet() and draws a header with the title, page number, a total-page image, a
 * Code 128 barcode of TBNo_, and customer, date, currency and remark lines.
 */
package com.sytenix.pdm.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.ComplexColumn;
import cn.cerc.mis.excel.output.NumberColumn;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletResponse;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.report.AbstractTranReport;

//销售报价单
public class TranSTD_CC24_A4_01_Report extends AbstractTranReport {

   public TranSTD_CC24_A4_01_Report(HttpServletResponse resp) {
      super(resp);
      // This name is also appended to CorpName_ to build the title in onEndPage, so a change shows
      // in both places.
      getTemplate().setFileName(Lang.as("销售报价单"));
      // The header written from 20 units below the page top has to fit within this top margin or
      // it runs into the body table.
      getTemplate().setMarginTop(120);
      getTemplate().setPageWidth(210);
      getTemplate().setPageHeight(297);
   }

   @Override
   public void initColumns(PrintTemplate report) {
      // Each first argument names the detail-row field shown; the third arguments total 44 over
      // the eight columns, 14 of them going to name and spec.
      report.addColumn(new StringColumn("It_", Lang.as("序"), 2));
      // Desc_ and Spec_ from one row are shown together under one left-aligned heading.
      report.addColumn(new ComplexColumn(new String[] { "Desc_", "Spec_" }, Lang.as("品名规格"), 14).setAlign("left"));
      report.addColumn(new StringColumn("Unit_", Lang.as("单位"), 4));
      // ExUP_ holds the unit quote and BoxExUP_ the package quote, with BoxNum_ and BoxUnit_
      // describing the package.
      report.addColumn(new NumberColumn("ExUP_", Lang.as("原币报价"), 4));
      report.addColumn(new NumberColumn("BoxNum_", Lang.as("包装量"), 4));
      report.addColumn(new StringColumn("BoxUnit_", Lang.as("包装单位"), 4));
      report.addColumn(new NumberColumn("BoxExUP_", Lang.as("包装报价"), 4));
      report.addColumn(new StringColumn("Remark_", Lang.as("备注"), 8).setAlign("left"));
   }

   @Override
   public void outputTableSum(PdfPTable total) {

   }

   @Override
   public PdfPTable outputReportFoot(DataSet dataIn) {
      // The first row uses one cell spanning all five columns, and the second row holds the five
      // signature labels; setKeepTogether asks iText to keep the footer on a single page.
      PdfPTable footerTable = new PdfPTable(5);
      footerTable.setWidthPercentage(100f);
      footerTable.setHorizontalAlignment(Element.ALIGN_LEFT);
      footerTable.setKeepTogether(true);

      DataRow head = dataIn.head();
      PdfPCell footerCell = new PdfPCell();
      footerCell.setHorizontalAlignment(4);
      footerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
      footerCell.setBorder(-1);
      // FootRemark from the head row becomes the full-width remark line.
      Paragraph leftFooter = new Paragraph(String.format("%s", head.getString("FootRemark")), getFont10());
      footerCell.setPhrase(leftFooter);
      footerCell.setPaddingTop(6);
      footerCell.setColspan(5);
      footerTable.addCell(footerCell);

      // The same cell object serves for all five labels since PdfPTable.addCell adds a copy;
      // changing only the phrase keeps padding and alignment equal, and five additions fill the
      // row exactly.
      PdfPCell rightFooter = new PdfPCell();
      rightFooter.setHorizontalAlignment(4);
      rightFooter.setVerticalAlignment(0);
      rightFooter.setBorder(-1);
      rightFooter.setPaddingTop(15);
      rightFooter.setPhrase(new Paragraph(Lang.as("审核："), getFont10()));
      footerTable.addCell(rightFooter);
      rightFooter.setPhrase(new Paragraph(Lang.as("财务："), getFont10()));
      footerTable.addCell(rightFooter);
      rightFooter.setPhrase(new Paragraph(Lang.as("仓管："), getFont10()));
      footerTable.addCell(rightFooter);
      // Values appear only after the preparer and printer labels, taken from AppName_ and
      // PrintName_; the other three labels print with nothing after them.
      rightFooter.setPhrase(new Paragraph(String.format(Lang.as("制单：%s"), head.getString("AppName_")), getFont10()));
      footerTable.addCell(rightFooter);
      rightFooter.setPhrase(new Paragraph(String.format(Lang.as("打印：%s"), head.getString("PrintName_")), getFont10()));
      footerTable.addCell(rightFooter);
      return footerTable;
   }

   @Override
   public void onEndPage(PdfWriter writer, Document document) {
      try {
         // Fonts are created anew on each call; myFont18 is in fact 16 point and sets the title.
         Font myFont10 = new Font(getChineseFont(), 10, Font.NORMAL);
         Font myFont8 = new Font(getChineseFont(), 8, Font.NORMAL);
         Font myFont18 = new Font(getChineseFont(), 16, Font.NORMAL);

         // The head row is read from the template's data set, which must be populated before any
         // page ends.
         DataRow head = getTemplate().dataSet().head();
         PdfPTable headTable = new PdfPTable(4);
         headTable.getDefaultCell().setMinimumHeight(5f);
         // writeSelectedRows requires an absolute total width, so the table gets the page width
         // less both margins, shared 19:15:11:2; 470 units of usable width, for example, give
         // about 190, 150, 110 and 20.
         headTable.setTotalWidth(document.getPageSize().getWidth() - getTemplate().getMarginLeft()
                  - getTemplate().getMarginRight());
         headTable.setWidths(new int[] { 19, 15, 11, 2 });
         PdfPCell headCell = new PdfPCell();
         headCell.setBorder(-1);
         // A right-aligned first row spanning all four columns shows the form code and the
         // product's PDF system name.
         headCell.setPhrase(new Paragraph("STD-CC24-A4-01  " + MyConfig.product().pdfSysName(), myFont8));
         headCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
         headCell.setColspan(4);
         headTable.addCell(headCell);
         // 报表名称
         PdfPCell cellReportName = new PdfPCell();
         cellReportName.setBorder(-1);
         cellReportName.setHorizontalAlignment(4);
         cellReportName.setColspan(2);
         cellReportName.setRowspan(2);
         // Spanning two columns and two rows leaves the right-hand columns free for the
         // page-number cells.
         cellReportName.setPhrase(new Paragraph(head.getString("CorpName_") + getTemplate().getFileName(), myFont18));
         headTable.addCell(cellReportName);
         // 页次
         PdfPCell pageNumberCell = new PdfPCell();
         pageNumberCell.setBorder(-1);
         pageNumberCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
         pageNumberCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
         // Page 5 shows 第5页  , followed in the next cell by the getTotalPage image.
         pageNumberCell
                  .setPhrase(new Paragraph(Lang.as("第") + writer.getPageNumber() + Lang.as("页  ,"), myFont8));
         headTable.addCell(pageNumberCell);
         // 总页数
         PdfPCell totalPageCell = new PdfPCell(Image.getInstance(getTotalPage()));
         totalPageCell.setBorder(-1);
         totalPageCell.setRight(0);
         headTable.addCell(totalPageCell);
         // 条码
         PdfPCell cellPdf417Code = new PdfPCell();
         cellPdf417Code.setBorder(-1);
         cellPdf417Code.setColspan(2);
         cellPdf417Code.setRowspan(4);
         // The barcode image is produced via the under-content layer, and the null colour
         // arguments keep its defaults.
         PdfContentByte cb = writer.getDirectContentUnder();
         Barcode128 shipCode = new Barcode128();
         // Barcode128 prints the text of TBNo_ under the bars by default; the 14 set here is the
         // bar height alone.
         shipCode.setCode(head.getString("TBNo_"));
         shipCode.setBarHeight(14); // 条码高度
         Image pdfImage = shipCode.createImageWithBarcode(cb, null, null);
         cellPdf417Code.setImage(pdfImage);
         headTable.addCell(cellPdf417Code);
         // 备注标题
         PdfPCell cellInfo = new PdfPCell();
         cellInfo.setBorder(-1);
         cellInfo.setColspan(4);
         // An empty HeadRemark still gets a 12-unit row, and 20 units of bottom padding separate
         // it from the lines below.
         cellInfo.setMinimumHeight(12);
         cellInfo.setPhrase(new Paragraph(head.getString("HeadRemark"), myFont8));
         cellInfo.setPaddingBottom(20);
         headTable.addCell(cellInfo);
         PdfPCell cellInfoLine = new PdfPCell();
         cellInfoLine.setBorder(-1);
         cellInfoLine.setColspan(4);
         cellInfoLine.setPaddingTop(13);
         cellInfoLine.setPaddingBottom(1);
         cellInfoLine.setPaddingLeft(1);
         cellInfoLine.setPaddingRight(1);
         // A translated format has to keep three %s slots in the order customer, date, management
         // number.
         String info = String.format(Lang.as("客户：%s      日期：%s      管理编号：%s"), head.getString("CusName_"),
                  head.getFastDate("TBDate_"), head.getString("ManageNo_"));
         cellInfoLine.setPhrase(new Paragraph(info, myFont10));
         headTable.addCell(cellInfoLine);
         cellInfoLine = new PdfPCell();
         cellInfoLine.setBorder(-1);
         cellInfoLine.setColspan(4);
         cellInfoLine.setPadding(1);
         // CurrencyRate_ is fetched as a string, not a number.
         info = String.format(Lang.as("币别：%s      汇率：%s"), head.getString("CurrencyCode_"),
                  head.getString("CurrencyRate_"));
         cellInfoLine.setPhrase(new Paragraph(info, myFont10));
         headTable.addCell(cellInfoLine);
         cellInfoLine = new PdfPCell();
         cellInfoLine.setBorder(-1);
         cellInfoLine.setColspan(4);
         cellInfoLine.setPadding(1);
         info = String.format(Lang.as("备注说明：%s"), head.getString("Remark_"));
         cellInfoLine.setPhrase(new Paragraph(info, myFont10));
         headTable.addCell(cellInfoLine);
         // 输出
         headTable.writeSelectedRows(0, 10, getTemplate().getMarginLeft(),
                  document.getPageSize().getHeight() - 20, writer.getDirectContent());
      } catch (Exception de) {
         // Checked exceptions from setWidths and from barcode or image creation are rethrown
         // unchecked through ExceptionConverter, because onEndPage declares none.
         throw new ExceptionConverter(de);
      }
   }
}
