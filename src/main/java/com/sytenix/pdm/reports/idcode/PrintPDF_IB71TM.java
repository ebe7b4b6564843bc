/*
 * Renders 100 by 50 label sheets with two labels per row in a two-column table, each label being a
 * price line, an EAN barcode and a description. The copy count is worked out per data row: a
 * non-zero IDCodeNum on the row overrides the head's ReportNum_. That count is split into pairs of
 * columns and an odd leftover, and the leftover is placed beside empty filler cells. The
 * constructor sets the page, the margins, the file name and the defaults of font 12 and bar height
 * 40. Setters take effect only if they are called before output. The finished table is added to
 * the document after the last row.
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
 * 支持打印模板code：IB71TM
 * 条码尺寸100（宽）×50（高）mm
 */
@SuppressWarnings("serial")
public class PrintPDF_IB71TM extends PrintTemplate {
    //条码标签字号
    private float fontSize;
    /**
     * Bar height in points for each barcode; the default is 40.
     */
    private float barHeight;

    public PrintPDF_IB71TM() {
        //设置纸张尺寸
        setPageWidth(100);
        setPageHeight(50);
        //设置以毫米为单位的边距
        setMarginTop(5);
        setMarginBottom(-5);
        setMarginLeft(-30);
        setMarginRight(-30);
        //设置文件名
        setFileName(Lang.as("\u6253\u5370\u5185\u90e8\u6761\u7801"));
        //条码标签字号
        fontSize = 12.0f;
        barHeight = 40.0f;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {

        PdfContentByte cb = writer.getDirectContent();

        // An unembedded CJK font from iText, so the Chinese price and description text can be
        // drawn.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        //一个小格默认行高
        PdfPTable table = new PdfPTable(2);
        // The default cell only applies to text added directly; every cell below is built
        // explicitly.
        table.getDefaultCell().setMinimumHeight(10);
        //每个标签的宽度
        table.setWidths(new int[]{50, 50});
        DataSet dataSet = dataSet();
        //返回打印的标签数量
        int reportNum = dataSet.head().getInt("ReportNum_");
        int num = reportNum / 2;
        // 奇数标签余数
        int cycleIndex = reportNum % 2;
        // 条码标签字号
        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);

        dataSet.first();
        while (dataSet.fetch()) {
            // 单行指定了条码数量时按其打印
            if (dataSet.getInt("IDCodeNum") != 0) {
                // Rows with IDCodeNum 0 fall back to ReportNum_. An IDCodeNum of 3 gives num 1 and
                // cycleIndex 1; -3 gives num -1 and cycleIndex -1, so nothing prints.
                reportNum = dataSet.getInt("IDCodeNum");
                num = reportNum / 2;
                cycleIndex = reportNum % 2;
            } else {
                // Reloading the head value is needed, or a previous row's IDCodeNum would carry
                // over to a row whose IDCodeNum is 0.
                reportNum = dataSet.head().getInt("ReportNum_");
                num = reportNum / 2;
                cycleIndex = reportNum % 2;
            }

            //产品描述，型号或其它参数拼接
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // The spec is appended after a comma only when not empty, for example Tape and 10m
            // give Tape,10m.
            if (!"".equals(spec))
                desc = String.format("%s,%s", desc, spec);
            //单价
            String listUP = dataSet.getString("ListUP_");

            //1.0统一售价
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(-1);
            // ListUP_ is inserted into the localized price pattern as stored text.
            cellListUp.setPhrase(new Paragraph(String.format(Lang.as("\u7edf\u4e00\u552e\u4ef7\uff1a%s\u5143"), listUP), f8));
            cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);
            // The label cells are 20, 70 and 40 points high, 130 points per label, whatever the
            // text.
            cellListUp.setFixedHeight(20);
            //条码
            Barcode codeEAN = new BarcodeEAN();
            //设置条码高度
            codeEAN.setBarHeight(barHeight);
            // 设置条码内容
            codeEAN.setCode(dataSet.getString("Code_"));
            //条码模块宽度
            codeEAN.setX(0.98f);
            //条码文本位置
            codeEAN.setTextAlignment(Element.ALIGN_CENTER);
            //生成条形码
            Image image = codeEAN.createImageWithBarcode(cb, null, null);
            //2.0表格条码
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            cellImage.setImage(image);
            //条码行高
            cellImage.setFixedHeight(70);
            cellImage.setPaddingLeft(5);
            cellImage.setPaddingRight(10);
            //3.0说明: 商品描述 规格
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);
            cellDesc.setPhrase(new Paragraph(desc, f8));
            cellDesc.setVerticalAlignment(Element.ALIGN_MIDDLE);
            //字居中显示
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellDesc.setFixedHeight(40);
            cellDesc.setPaddingTop(-2); // 调字距

            //4.0空标签
            PdfPCell listUpNull = new PdfPCell();
            // The fillers are 15, 35 and 20 points high, shorter than the real cells beside them
            // in the same table rows.
            listUpNull.setBorder(-1);
            listUpNull.setPhrase(new Paragraph("", f8));
            listUpNull.setHorizontalAlignment(Element.ALIGN_CENTER);
            listUpNull.setFixedHeight(15);
            PdfPCell imageNull = new PdfPCell();
            //向右增加5个点(调整条码位置)
            imageNull.setPaddingLeft(5);
            imageNull.setBorder(-1);
            imageNull.setPhrase(new Paragraph("", f8));
            imageNull.setFixedHeight(35);
            PdfPCell descNull = new PdfPCell();
            //向右增加10个点(调整说明字边距)
            descNull.setPaddingLeft(10);
            descNull.setBorder(-1);
            descNull.setPhrase(new Paragraph("", f8));
            descNull.setVerticalAlignment(Element.ALIGN_CENTER);
            descNull.setHorizontalAlignment(Element.ALIGN_CENTER);
            descNull.setFixedHeight(20);
            //出多行的打印项
            for (int i = 0; i < num; i++) {
                // Each part is added twice so both columns show the same label; IDCodeNum 4 gives
                // two paired rows of labels.
                table.addCell(cellListUp);
                table.addCell(cellListUp);

                table.addCell(cellImage);
                table.addCell(cellImage);

                table.addCell(cellDesc);
                table.addCell(cellDesc);
            }
            //存在1个剩余的打印项
            if (cycleIndex == 1) {
                // The real cell goes in the left column and the empty filler fills the right one,
                // so the last table row still gets both of its cells.
                table.addCell(cellListUp);
                table.addCell(listUpNull);

                table.addCell(cellImage);
                table.addCell(imageNull);

                table.addCell(cellDesc);
                table.addCell(descNull);
            }
        }

        // Adding the table only after the loop means no labels are written if any row fails.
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
