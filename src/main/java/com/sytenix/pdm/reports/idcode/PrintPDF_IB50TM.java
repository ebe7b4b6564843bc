/*
 * Renders barcode labels as a PDF on a 40 by 25 page, one label per copy, in a single-column
 * table. Each data row becomes three stacked cells: a price line, an EAN barcode image and a
 * description line. These cells are added ReportNum_ times, a value read once from the dataset
 * head. The constructor sets the page, the margins, the file name and the default font size and
 * bar height. The setters change those two sizes only if they are called before output, because
 * output reads them when it builds the fonts and barcodes.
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
 * 支持打印模板code：IB50TM
 */
@SuppressWarnings("serial")
public class PrintPDF_IB50TM extends PrintTemplate {
    //条码标签字号
    private float fontSize;
    /**
     * Bar height in points, passed to setBarHeight for every barcode; the constructor sets it to
     * 18.
     */
    private float barHeight;

    public PrintPDF_IB50TM() {
        //设置纸张尺寸
        setPageWidth(40);
        setPageHeight(25);
        //设置以毫米为单位的边距
        setMarginTop(5);
        setMarginBottom(0);
        setMarginLeft(-5);
        setMarginRight(-5);
        //设置文件名
        setFileName(Lang.as("\u6253\u5370\u5185\u90e8\u6761\u7801"));
        //条码标签字号
        fontSize = 8.0f;
        barHeight = 18.0f;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();

        // STSong-Light with UniGB-UCS2-H is a CJK font known to iText, so Chinese text can print;
        // NOT_EMBEDDED leaves the glyphs to the PDF viewer.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
        //一个小格默认行高
        PdfPTable table = new PdfPTable(1);
        // The default cell only applies to cells added as plain text; every cell here is an
        // explicit PdfPCell with its own fixed height.
        table.getDefaultCell().setMinimumHeight(5);

        //表格只有一列且只列宽
        table.setWidths(new int[]{120});

        // 条码标签字号
        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);
        // The description uses a fixed 7-point font, so setFontSize changes only the price line.
        Font f7 = new Font(bfChinese, 7, Font.NORMAL);
        //返回打印的标签数量
        int reportNum = this.dataSet.head().getInt("ReportNum_");

        // ReportNum_ applies to every row; zero or a negative value skips the copy loop, so the
        // table stays empty.
        DataSet dataSet = dataSet();
        dataSet.first();

        while (dataSet.fetch()) {
            //产品描述，型号或其它参数拼接
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // Spec_ is appended after a comma only when it is not empty; for example Desc_ Bolt
            // and Spec_ M6 give Bolt,M6.
            if (!"".equals(spec))
                desc = String.format("%s,%s", desc, spec);
            //单价
            String listUP = dataSet.getString("ListUP_");

            //统一售价
            PdfPCell cellListUp = new PdfPCell();
            cellListUp.setBorder(-1);
            // ListUP_ is put into the localized pattern as text, so the price prints exactly as
            // stored.
            cellListUp.setPhrase(new Paragraph(String.format(Lang.as("\u7edf\u4e00\u552e\u4ef7\uff1a%s\u5143"), listUP), f8));
            cellListUp.setHorizontalAlignment(Element.ALIGN_CENTER);
            // The fixed heights 12, 30 and 18 make each label 60 points tall, whatever the length
            // of the text.
            cellListUp.setFixedHeight(12);

            // A new barcode per row carries that row's Code_; BarcodeEAN defaults to the EAN-13
            // type.
            BarcodeEAN codeEAN = new BarcodeEAN();
            //设置条码高度
            codeEAN.setBarHeight(barHeight);
            // 设置条码内容
            codeEAN.setCode(dataSet.getString("Code_"));
            //条码模块宽度
            codeEAN.setX(0.98f);
            //条码文本位置
            codeEAN.setTextAlignment(Element.ALIGN_LEFT);
            //生成条形码
            Image barcode = codeEAN.createImageWithBarcode(cb, null, null);

            //表格中只放条码
            PdfPCell cellImage = new PdfPCell();
            cellImage.setBorder(-1);
            cellImage.setImage(barcode);
            //条码行高
            cellImage.setFixedHeight(30);

            //说明: 商品描述 规格
            PdfPCell cellDesc = new PdfPCell();
            cellDesc.setBorder(-1);
            cellDesc.setPhrase(new Paragraph(desc, f7));
            cellDesc.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellDesc.setFixedHeight(18);

            //有多份拷贝则逐个增加
            for (int i = 0; i < reportNum; i++) {
                // The same three cells are added once per copy, so ReportNum_ 3 gives nine cells,
                // three labels stacked per data row.
                table.addCell(cellListUp);
                table.addCell(cellImage);
                table.addCell(cellDesc);
            }
        }

        // The table is added only after every row is built, so an exception on any row means
        // nothing reaches the document.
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
