/*
 * Renders one product barcode label per row of the template's data set, on a page set to 50 by 40
 * with fixed margins. Each label is stacked as a centred price line, an EAN barcode image, then
 * the description. Rows come from a data set given to the template or from add(), which creates
 * the data set on first use and fills Barcode_ and Desc_. fontSize and barHeight are read only
 * inside output, so their setters must run before rendering to take effect.
 */
package com.sytenix.pdm.reports;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

// 打印商品条码模板
public class PrintBarcodeTemplate extends PrintTemplate {
    private float fontSize;
    private float barHeight;

    public PrintBarcodeTemplate() {
        super();
        setPageWidth(50);
        setPageHeight(40);
        setMarginTop(13);
        setMarginBottom(16);
        setMarginLeft(20);
        setMarginRight(10);
        setFileName(Lang.as("打印商品条码"));
        fontSize = 9f;
        barHeight = 28f;
    }

    // 打印条码
    @Override
    public void output(Document document, PdfWriter writer)
            throws DocumentException, IOException {
        // The STSong-Light font with the UniGB-UCS2-H encoding lets the text paragraphs show
        // Chinese; the false argument leaves it unembedded in the PDF.
        PdfContentByte cb = writer.getDirectContent();
        BaseFont bfChinese = BaseFont.createFont("STSong-Light",
                "UniGB-UCS2-H", false);
        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);

        DataSet dataSet = this.dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // Spec_ is joined after a comma only when it is not empty, e.g. Desc_ "Cup" and Spec_
            // "500ml" print as "Cup,500ml".
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }

            String barcode = dataSet.getString("Barcode_");
            // 显示统一价
            String listUP = dataSet.getString("ListUP_");
            {
                // The price label is passed through Lang.as and ListUP_ is inserted as its raw
                // string, with no number formatting.
                Paragraph paragraph = new Paragraph(
                        String.format(Lang.as("统一价：%s元"), listUP), f8);
                paragraph.setAlignment(Element.ALIGN_CENTER);
                document.add(paragraph);
            }

            // A new EAN symbol per row: barHeight sets bar height, setX(0.98f) sets the narrowest
            // bar width, and the digits under the bars are left-aligned.
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(barcode);
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_LEFT);
            // Null bar and text colours draw in the default colour; the image flows as a document
            // element between the two paragraphs.
            document.add(codeEAN.createImageWithBarcode(cb, null, null));

            // 打印规格
            Paragraph paragraph2 = new Paragraph(desc, f8);
            // Leading 13 and 4 units of spacing after keep the description tight under the barcode
            // and separate it from the next label.
            paragraph2.setLeading(13);
            paragraph2.setSpacingAfter(4);
            paragraph2.setAlignment(Element.ALIGN_CENTER);
            document.add(paragraph2);
        }
    }

    // 加入打印内容
    public PrintBarcodeTemplate add(String barcode, String descspec) {
        // Appends one row and returns this so labels can be chained; the data set is created only
        // when none has been set yet.
        DataSet ds = this.dataSet();
        if (ds == null) {
            ds = new DataSet();
            this.setDataSet(ds);
        }
        ds.append();
        ds.setValue("Barcode_", barcode);
        ds.setValue("Desc_", descspec);
        return this;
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
