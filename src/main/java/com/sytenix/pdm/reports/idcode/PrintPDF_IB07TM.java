/*
 * Prints each product record as a centred uniform-price paragraph followed by an EAN barcode
 * image, both added straight to the document with no table. The constructor sets a small page with
 * a positive left margin, the title and defaults for fontSize and barHeight, which output reads,
 * so setters must run before output. The pair is added ReportNum_ times per record, in record
 * order.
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
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

// 统一价+条码
public class PrintPDF_IB07TM extends PrintTemplate {
    /**
     * Size of the price font.
     */
    private float fontSize;
    /**
     * Bar height for each barcode built in output.
     */
    private float barHeight;

    public PrintPDF_IB07TM() {
        super();
        this.setPageWidth(50);
        this.setPageHeight(25);
        this.setMarginTop(0);
        this.setMarginBottom(0);
        this.setMarginLeft(18);
        this.setMarginRight(0);
        this.setFileName(Lang.as("打印内部条码"));
        fontSize = 9;
        barHeight = 30;

    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        // The false flag matches BaseFont.NOT_EMBEDDED, so the CJK font is not embedded.
        BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);

        Font f8 = new Font(bfChinese, fontSize, Font.NORMAL);
        // Copies per record from the header; zero or negative adds nothing.
        int reportNum = this.dataSet.head().getInt("ReportNum_");

        DataSet dataSet = this.dataSet();
        for (dataSet.first(); dataSet.fetch();) {
            // 带规格时描述最长22个字
            String desc = dataSet.getString("Desc_");
            if (!"".equals(dataSet.getString("Spec_"))) {
                desc = String.format("%s,%s", desc, dataSet.getString("Spec_"));
                if (desc.length() > 22) {
                    desc = desc.substring(0, 22);
                }
            }

            String listUp = dataSet.getString("ListUP_");
            Paragraph paraListUp = new Paragraph(String.format(Lang.as("统一价：%s元"), listUp), f8);
            // The -20 indent moves the paragraph's left edge back past the 18-unit left margin
            // before the text is centred.
            paraListUp.setIndentationLeft(-20);
            paraListUp.setAlignment(Element.ALIGN_CENTER);

            // 条形码
            BarcodeEAN codeEAN = new BarcodeEAN();
            codeEAN.setBarHeight(barHeight);
            codeEAN.setCode(dataSet.getString("Code_"));
            codeEAN.setX(0.98f);
            // Left alignment places the digits under the bars starting at the left edge instead of
            // centring them.
            codeEAN.setTextAlignment(Element.ALIGN_LEFT);
            // Null colours keep the default colour; the image renders through the writer's direct
            // content.
            Image codeEANImge = codeEAN.createImageWithBarcode(cb, null, null);

            // The same paragraph and image objects are added reportNum times, each copy as a price
            // line then a barcode.
            for (int i = 0; i < reportNum; i++) {
                document.add(paraListUp);
                document.add(codeEANImge);
            }
        }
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
