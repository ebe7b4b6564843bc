/*
 * Draws outer-box labels into a PDF. Each data row becomes a borderless one-column table of
 * centered text lines ending in a barcode cell. That table is added once per copy, with each copy
 * on its own page. Subclasses fix only the page size in millimetres, the font size and the extras
 * bit mask; all drawing lives in output, barcode and cell.
 */
package com.sytenix.pdm.reports.boxcode;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.print.PrintTemplate;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Utilities;
import com.itextpdf.text.pdf.Barcode;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

// 外箱条码标签：一箱一页，印品名、规格、商品编号、装箱量与外箱条码（Barcode_），各版式只差纸张大小与加印的栏位
public abstract class OuterBoxLabel extends PrintTemplate {
    /**
     * Flags are combined with | and tested with &; PRICE | ID_CODE, value 3, prints both lines.
     */
    public static final int PRICE = 1; // 加印统一价
    public static final int ID_CODE = 2; // 加印内部条码
    private final float width;
    private final float height;
    private final float fontSize;
    private final int extras;

    protected OuterBoxLabel(float width, float height, float fontSize, int extras) {
        this.width = width;
        this.height = height;
        this.fontSize = fontSize;
        this.extras = extras;
        setPageWidth(width);
        setPageHeight(height);
        setMarginTop(6);
        setMarginBottom(2);
        setMarginLeft(6);
        setMarginRight(6);
        setFileName(Lang.as("打印外箱条码"));
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        PdfContentByte cb = writer.getDirectContent();
        Font font = new Font(getChineseFont(), fontSize, Font.NORMAL);
        Font title = new Font(getChineseFont(), fontSize + 2, Font.BOLD);
        DataSet ds = dataSet();
        // 份数：单头 ReportNum_；printPDF_OB02TM 给了各商品的箱数 BoxNum 时按它
        int reportNum = Math.max(1, ds.head().getInt("ReportNum_"));
        // first stops newPage before the very first label, so the PDF does not begin with a blank
        // page.
        boolean first = true;
        for (ds.first(); ds.fetch();) {
            PdfPTable label = new PdfPTable(1);
            label.setWidthPercentage(100);
            label.addCell(cell(new Phrase(ds.getString("Desc_"), title)));
            label.addCell(cell(new Phrase(String.format(Lang.as("规格：%s"), ds.getString("Spec_")), font)));
            label.addCell(cell(new Phrase(String.format(Lang.as("商品编号：%s"), ds.getString("PartCode_")), font)));
            label.addCell(cell(new Phrase(String.format(Lang.as("装箱量：%s%s/箱"), ds.getString("BoxNum_"),
                    ds.getString("Unit_")), font)));
            if ((extras & PRICE) != 0)
                label.addCell(cell(new Phrase(String.format(Lang.as("统一价：%s元"), ds.getString("ListUP_")), font)));
            if ((extras & ID_CODE) != 0)
                label.addCell(cell(new Phrase(String.format(Lang.as("内部条码：%s"), ds.getString("IDCode_")), font)));
            // An empty Barcode_ falls back to the part code.
            String code = ds.hasValue("Barcode_") ? ds.getString("Barcode_") : ds.getString("PartCode_");
            PdfPCell bar = cell(new Phrase(""));
            bar.setImage(barcode(cb, code));
            // The barcode cell is 40% of the page height: a 70 mm page is about 198 points, giving
            // roughly 79 points.
            bar.setFixedHeight(Utilities.millimetersToPoints(height) * 0.4f);
            label.addCell(bar);
            // BoxNum, a separate field from the printed BoxNum_, wins when it is above 0.
            int copies = ds.getInt("BoxNum") > 0 ? ds.getInt("BoxNum") : reportNum;
            for (int i = 0; i < copies; i++) {
                if (!first)
                    document.newPage();
                document.add(label);
                first = false;
            }
        }
    }

    // 13 位数字印 EAN-13，其它印 Code 128
    private Image barcode(PdfContentByte cb, String code) {
        Barcode barcode = code.matches("\\d{13}") ? new BarcodeEAN() : new Barcode128();
        barcode.setCode(code);
        // Bars are 25% of the page height. Module width is the page width in points divided by
        // 200, capped at 1.2: 100 mm gives about 1.42 and is capped, while 60 mm gives about 0.85.
        barcode.setBarHeight(Utilities.millimetersToPoints(height) * 0.25f);
        barcode.setX(Math.min(1.2f, Utilities.millimetersToPoints(width) / 200));
        return barcode.createImageWithBarcode(cb, null, null);
    }

    private PdfPCell cell(Phrase phrase) {
        // Every text and barcode cell shares this style: no border, centered, padding 1.
        PdfPCell cell = new PdfPCell(phrase);
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setPadding(1);
        return cell;
    }
}
