/*
 * Renders one internal-code label per row of the template's data set, on a page set to 50 by 40
 * with fixed margins. Each label is a centred price line, an EAN barcode built from IDCode_, then
 * the description with any spec appended. add() creates the data set on first use and fills
 * IDCode_ and Desc_. fontSize and barHeight take effect only if set before output runs.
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

// 打印内部条码模板
public class PrintIDCodeTemplate extends PrintTemplate {
    private float fontSize;
    private float barHeight;

    public PrintIDCodeTemplate() {
        super();
        setPageWidth(50);
        setPageHeight(40);
        setMarginTop(13);
        setMarginBottom(16);
        setMarginLeft(20);
        setMarginRight(10);
        setFileName(Lang.as("打印内部条码"));
        fontSize = 9f;
        barHeight = 28f;
    }

    // 打印条码
    @Override
    public void output(Document document, PdfWriter writer)
            throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // STSong-Light with UniGB-UCS2-H supplies Chinese glyphs for the paragraphs; false means
        // the font is not embedded.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);

        DataSet dataSet = this.dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // Spec_ is appended after a comma only when non-empty, e.g. "Pen" and "0.5mm" give
            // "Pen,0.5mm".
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }

            // 显示统一价
            String listUP = dataSet.getString("ListUP_");
            {
                // ListUP_ is shown as its raw string inside the localized price label.
                Paragraph paragraph = new Paragraph(
                        String.format(Lang.as("统一价：%s元"), listUP), f8);
                paragraph.setAlignment(Element.ALIGN_CENTER);
                document.add(paragraph);
            }

            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            // The EAN code is read directly from IDCode_, the field add() writes; the bar width is
            // 0.98 and the digits are left-aligned.
            codeEAN.setCode(dataSet.getString("IDCode_"));
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_LEFT);

            // The barcode image, drawn in the default colours, goes between the price line and the
            // description.
            document.add(codeEAN.createImageWithBarcode(cb, null, null));

            // 打印规格
            Paragraph paragraph2 = new Paragraph(desc, f8);
            // Leading 13 and 4 units of spacing after separate consecutive labels.
            paragraph2.setLeading(13);
            paragraph2.setSpacingAfter(4);
            paragraph2.setAlignment(Element.ALIGN_CENTER);
            document.add(paragraph2);
        }
    }

    // 加入打印内容
    public PrintIDCodeTemplate add(String barcode, String descspec) {
        // The data set is created only when none exists; each call appends a row and returns this
        // for chaining.
        DataSet ds = this.dataSet();
        if (ds == null) {
            ds = new DataSet();
            this.setDataSet(ds);
        }
        ds.append();
        ds.setValue("IDCode_", barcode);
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
