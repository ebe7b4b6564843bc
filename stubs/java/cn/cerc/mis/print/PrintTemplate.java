// Stand-in for the outside framework cn.cerc.*: a PDF template (iText 5): page size, margins, data and columns.
package cn.cerc.mis.print;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.Utilities;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.Column;

public class PrintTemplate {
    protected DataSet dataSet;
    private String fileName = "report";
    private float pageWidth = 210; // mm
    private float pageHeight = 297; // mm
    private float marginTop = 20; // points
    private float marginBottom = 20;
    private float marginLeft = 20;
    private float marginRight = 20;
    private final List<Column> columns = new ArrayList<>();

    // writes the content; by default a table of the columns over the records
    public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
        if (columns.isEmpty())
            return;
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100);
        table.setHeaderRows(1);
        int[] widths = new int[columns.size()];
        for (int i = 0; i < widths.length; i++)
            widths[i] = Math.max(1, columns.get(i).getWidth());
        table.setWidths(widths);
        Font font = new Font(getChineseFont(), 9, Font.NORMAL);
        for (Column column : columns)
            table.addCell(cell(column.getName(), "center", font));
        if (dataSet != null) {
            dataSet.first();
            while (dataSet.fetch()) {
                for (Column column : columns)
                    table.addCell(cell(column.getString(dataSet.current()), column.getAlign(), font));
            }
        }
        document.add(table);
    }

    private PdfPCell cell(String text, String align, Font font) {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setHorizontalAlignment("left".equals(align) ? Element.ALIGN_LEFT
                : "right".equals(align) ? Element.ALIGN_RIGHT : Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        return cell;
    }

    // builds the document and writes the PDF to out
    public void export(OutputStream out) throws DocumentException, IOException {
        Rectangle size = new Rectangle(Utilities.millimetersToPoints(pageWidth),
                Utilities.millimetersToPoints(pageHeight));
        Document document = new Document(size, marginLeft, marginRight, marginTop, marginBottom);
        PdfWriter writer = PdfWriter.getInstance(document, out);
        document.open();
        output(document, writer);
        if (writer.getPageNumber() == 1)
            writer.setPageEmpty(false); // an empty result still gives one page
        document.close();
    }

    public BaseFont getChineseFont() throws DocumentException, IOException {
        return BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", BaseFont.NOT_EMBEDDED);
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    public List<Column> getColumns() {
        return columns;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPageWidth(float pageWidth) {
        this.pageWidth = pageWidth;
    }

    public void setPageHeight(float pageHeight) {
        this.pageHeight = pageHeight;
    }

    public void setMarginTop(float marginTop) {
        this.marginTop = marginTop;
    }

    public void setMarginBottom(float marginBottom) {
        this.marginBottom = marginBottom;
    }

    public float getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
    }

    public float getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(float marginRight) {
        this.marginRight = marginRight;
    }
}
