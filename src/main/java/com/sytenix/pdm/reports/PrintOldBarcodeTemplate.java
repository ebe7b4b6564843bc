/*
 * Renders one label per row carrying the item's old barcode, on a page set to 50 by 40 with fixed
 * margins. Each label is a centred price line, a Code 128 barcode from OldBarcode_, then the
 * description with any spec appended. add() creates the data set on first use and fills
 * OldBarcode_ and Desc_. fontSize and barHeight are read during output, so set them before
 * rendering.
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
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

// 打印旧条码模板
public class PrintOldBarcodeTemplate extends PrintTemplate {
    private float fontSize;
    private float barHeight;

    public PrintOldBarcodeTemplate() {
        super();
        setPageWidth(50);
        setPageHeight(40);
        setMarginTop(13);
        setMarginBottom(16);
        setMarginLeft(20);
        setMarginRight(10);
        setFileName(Lang.as("打印旧条码"));
        fontSize = 9f;
        barHeight = 28f;
    }

    // 打印条码
    @Override
    public void output(Document document, PdfWriter writer)
            throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // STSong-Light with UniGB-UCS2-H lets the paragraphs show Chinese text; the font is not
        // embedded.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light",
                "UniGB-UCS2-H", false);
        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);

        DataSet dataSet = this.dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // A non-empty Spec_ is appended after a comma, e.g. "Cup" plus "500ml" gives
            // "Cup,500ml".
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }

            // 显示统一价
            String listUP = dataSet.getString("ListUP_");
            String oldBarcode = dataSet.getString("OldBarcode_");
            {
                // ListUP_ is inserted as its raw string into the localized price label.
                Paragraph paragraph = new Paragraph(
                        String.format(Lang.as("统一价：%s元"), listUP), f8);
                paragraph.setAlignment(Element.ALIGN_CENTER);
                document.add(paragraph);
            }

            // Code 128 is used here instead of EAN, so the old code may hold letters and any
            // length, not only EAN digits.
            Barcode128 code128 = new Barcode128();
            code128.setBarHeight(barHeight);
            code128.setCode(oldBarcode);
            // A 0.8 narrowest bar width, thinner than the EAN templates, with the human-readable
            // text centred under the bars.
            code128.setX(0.8f);
            code128.setTextAlignment(Element.ALIGN_CENTER);

            // Null colours draw the default colour; the image sits between the price line and the
            // description.
            document.add(code128.createImageWithBarcode(cb, null, null));

            // 打印规格
            Paragraph paragraph2 = new Paragraph(desc, f8);
            // Leading 13 and 4 units of spacing after keep labels apart.
            paragraph2.setLeading(13);
            paragraph2.setSpacingAfter(4);
            paragraph2.setAlignment(Element.ALIGN_CENTER);
            document.add(paragraph2);
        }
    }

    // 加入打印内容
    public PrintOldBarcodeTemplate add(String barcode, String descspec) {
        // Stores the given code in OldBarcode_, which output reads; creates the data set only when
        // absent and returns this.
        DataSet ds = this.dataSet();
        if (ds == null) {
            ds = new DataSet();
            this.setDataSet(ds);
        }
        ds.append();
        ds.setValue("OldBarcode_", barcode);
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
