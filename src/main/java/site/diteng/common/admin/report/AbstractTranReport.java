/*
 * Builds a document PDF through a PrintTemplate. export hands the template the data set and the
 * response stream. The template's output then registers this object as the page event, creates the
 * 30x12 total-page placeholder, lets the subclass define columns, and writes the body table and an
 * optional foot table. Subclasses supply initColumns and may override outputTableSum and
 * outputReportFoot. When the document closes, onCloseDocument fills the placeholder, so every page
 * that drew it shows the final total.
 */
package site.diteng.common.admin.report;

import java.io.IOException;
import java.util.List;

import com.itextpdf.text.*;
import com.itextpdf.text.pdf.*;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.print.PrintTemplate;
import jakarta.servlet.http.HttpServletResponse;

// 单据 PDF 报表：表身按 PrintTemplate 的栏位输出，子类加上表头、合计与页尾；页尾可用 getTotalPage() 显示总页数
public abstract class AbstractTranReport extends PdfPageEventHelper {
    private final HttpServletResponse response;
    private PdfTemplate total;
    private BaseFont font;
    private final PrintTemplate template = new PrintTemplate() {
        @Override
        public void output(Document document, PdfWriter writer) throws DocumentException, IOException {
            writer.setPageEvent(AbstractTranReport.this);
            // getTotalPage returns null until this line runs, so it is only usable while output is
            // running.
            total = writer.getDirectContent().createTemplate(30, 12);
            initColumns(this);
            outputBody(document, dataSet());
            PdfPTable foot = outputReportFoot(dataSet());
            if (foot != null)
                document.add(foot);
        }
    };

    public AbstractTranReport(HttpServletResponse response) { this.response = response; }
    public PrintTemplate getTemplate() { return template; }
    public abstract void initColumns(PrintTemplate template);
    public void outputTableSum(PdfPTable table) { }
    public PdfPTable outputReportFoot(DataSet dataSet) { return null; }

    public void outputBody(Document document, DataSet dataSet) throws DocumentException, IOException {
        PdfPTable table = createBodyTable(template.getColumns(), dataSet);
        // The sum hook runs after all data rows are added, so any rows it adds come last in the
        // table.
        outputTableSum(table);
        document.add(table);
    }

    public PdfPTable createBodyTable(List<Column> columns, DataSet dataSet) throws DocumentException, IOException {
        PdfPTable table = new PdfPTable(columns.size());
        table.setWidthPercentage(100);
        // The first row holds the column names and repeats on each page that the table spans.
        table.setHeaderRows(1);
        // Widths are relative weights: widths 2, 1 and 1 give 50%, 25% and 25% of the page width.
        table.setWidths(columns.stream().mapToInt(Column::getWidth).toArray());
        for (Column c : columns) { PdfPCell cell = createDataCell(); cell.setPhrase(new Phrase(c.getName(), getFont10())); table.addCell(cell); }
        dataSet.first();
        while (dataSet.fetch())
            for (Column c : columns) {
                PdfPCell cell = createDataCell();
                cell.setPhrase(new Phrase(c.getString(dataSet.current()), getFont10()));
                // Any align value other than left or right, including null, centers the cell.
                cell.setHorizontalAlignment("left".equals(c.getAlign()) ? Element.ALIGN_LEFT : "right".equals(c.getAlign()) ? Element.ALIGN_RIGHT : Element.ALIGN_CENTER);
                table.addCell(cell);
            }
        return table;
    }

    public PdfPCell createDataCell() { PdfPCell cell = new PdfPCell(); cell.setHorizontalAlignment(Element.ALIGN_CENTER); cell.setMinimumHeight(15); return cell; }
    /**
     * The font is fetched from the template once and then reused by every getFont10 call.
     */
    public BaseFont getChineseFont() throws DocumentException, IOException { if (font == null) font = template.getChineseFont(); return font; }
    /**
     * Checked font errors are wrapped in iText's unchecked ExceptionConverter, so this can be
     * called where exceptions aren't declared.
     */
    public Font getFont10() { try { return new Font(getChineseFont(), 10, Font.NORMAL); } catch (Exception e) { throw new ExceptionConverter(e); } }
    public PdfTemplate getTotalPage() { return total; }

    @Override
    public void onCloseDocument(PdfWriter writer, Document document) {
        // The text is written once the document closes, so it appears on every page that placed
        // the shared template.
        ColumnText.showTextAligned(total, Element.ALIGN_LEFT, new Phrase("共" + (writer.getPageNumber()) + "页", getFont10()), 0, 2, 0);
    }

    public void export(DataSet dataSet) throws IOException, DocumentException {
        // The data set must be set before export, because output reads it back through dataSet().
        template.setDataSet(dataSet);
        response.setContentType("application/pdf");
        template.export(response.getOutputStream());
    }
}
