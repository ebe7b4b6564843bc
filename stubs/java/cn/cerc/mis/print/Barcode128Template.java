// Stand-in for the outside framework cn.cerc.*: Code 128 labels, one page per code with its name below.
package cn.cerc.mis.print;

import java.io.IOException;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.Barcode128;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;

public class Barcode128Template extends PrintTemplate {

    public Barcode128Template() {
        setPageWidth(70);
        setPageHeight(35);
        setMarginTop(8);
        setMarginBottom(4);
        setMarginLeft(8);
        setMarginRight(8);
        setFileName(Lang.as("打印条码"));
    }

    // adds one label
    public Barcode128Template add(String code, String name) {
        if (dataSet == null)
            dataSet = new DataSet();
        dataSet.append();
        dataSet.setValue("Code_", code);
        dataSet.setValue("Name_", name);
        return this;
    }

    @Override
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        if (dataSet == null)
            return;
        Font font = new Font(getChineseFont(), 8, Font.NORMAL);
        float width = document.getPageSize().getWidth() - getMarginLeft() - getMarginRight();
        dataSet.first();
        while (dataSet.fetch()) {
            if (dataSet.recNo() > 1)
                document.newPage();
            Barcode128 code = new Barcode128();
            code.setCode(dataSet.getString("Code_"));
            code.setBarHeight(30f);
            Image image = code.createImageWithBarcode(writer.getDirectContent(), null, null);
            if (image.getWidth() > width)
                image.scaleToFit(width, image.getHeight());
            image.setAlignment(Element.ALIGN_CENTER);
            document.add(image);
            Paragraph name = new Paragraph(dataSet.getString("Name_"), font);
            name.setAlignment(Element.ALIGN_CENTER);
            document.add(name);
        }
    }
}
