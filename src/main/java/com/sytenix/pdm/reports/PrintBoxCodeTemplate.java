/*
 * Renders one outer-box barcode label per row of the template's data set, on a page set to 50 by
 * 40 with fixed margins. Each label is a centred, underlined pack-quantity line, an EAN barcode
 * from BoxCode_, then the description with any spec appended. add() creates the data set on first
 * use and fills BoxCode_ and Desc_ only. fontSize and barHeight are read when output runs, so set
 * them first.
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

// 打印外箱条码模板
public class PrintBoxCodeTemplate extends PrintTemplate {
    private float fontSize;
    private float barHeight;

    public PrintBoxCodeTemplate() {
        super();
        setPageWidth(50);
        setPageHeight(40);
        setMarginTop(13);
        setMarginBottom(16);
        setMarginLeft(20);
        setMarginRight(10);
        setFileName(Lang.as("打印外箱条码"));
        fontSize = 9f;
        barHeight = 28f;
    }

    // 打印条码
    @Override
    public void output(Document document, PdfWriter writer)
            throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        BaseFont bfChinese = BaseFont.createFont("STSong-Light",
                "UniGB-UCS2-H", false);
        // fontSize drives only the description font; the pack-quantity line below always uses a
        // fixed size-9 underlined font, so setFontSize does not change it.
        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);
        Font f9 = new Font(bfChinese, 9, Font.UNDERLINE);

        DataSet dataSet = this.dataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            String desc = dataSet.getString("Desc_");
            String spec = dataSet.getString("Spec_");
            // A non-empty Spec_ is appended after a comma, e.g. "Box,40x30" from Desc_ "Box" and
            // Spec_ "40x30".
            if (!"".equals(spec)) {
                desc = String.format("%s,%s", desc, spec);
            }

            String boxCode = dataSet.getString("BoxCode_");
            // 显示单位包装量
            String boxNum = dataSet.getString("BoxNum_");
            String unit = dataSet.getString("Unit_");
            {
                // The quantity text reads BoxNum_ over Unit_, e.g. 12 and "pcs" give "…12/pcs";
                // unlike the price label in the other templates, this string is not passed through
                // Lang.as.
                Paragraph paragraph = new Paragraph(
                        String.format("单位包装量：%s/%s", boxNum ,unit ), f9);
                paragraph.setAlignment(Element.ALIGN_CENTER);
                document.add(paragraph);
            }

            // The EAN symbol is rebuilt per row with barHeight, a 0.98 narrowest bar width and
            // left-aligned digits.
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(boxCode);
            codeEAN.setX(0.98f);
            codeEAN.setTextAlignment(Element.ALIGN_LEFT);
            // Null colours draw the barcode in the default colour; it is added as an image between
            // the two paragraphs.
            document.add(codeEAN.createImageWithBarcode(cb, null, null));

            // 打印规格
            Paragraph paragraph2 = new Paragraph(desc, f8);
            // Leading 13 and 4 units of spacing after keep the description compact and spaced from
            // the next label.
            paragraph2.setLeading(13);
            paragraph2.setSpacingAfter(4);
            paragraph2.setAlignment(Element.ALIGN_CENTER);
            document.add(paragraph2);
        }
    }

    // 加入打印内容
    public PrintBoxCodeTemplate add(String barcode, String descspec) {
        // Despite the parameter name, the code is stored in BoxCode_, the field output reads; the
        // data set is created only when absent and this is returned for chaining.
        DataSet ds = this.dataSet();
        if (ds == null) {
            ds = new DataSet();
            this.setDataSet(ds);
        }
        ds.append();
        ds.setValue("BoxCode_", barcode);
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
