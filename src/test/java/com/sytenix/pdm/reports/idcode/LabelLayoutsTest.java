/*
 * Renders each label template through ExportPdf into memory, then reads the text back with iText
 * to check what each label prints. pdfText picks the template by id, hands it the data set,
 * exports, and joins the text of every page. response fakes just enough of a servlet response for
 * the export to write into a byte buffer.
 */
package com.sytenix.pdm.reports.idcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.print.ExportPdf;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;

// The label layouts chosen by template id (idcode PrintPDF_IB*TM, oldcode PB*): each gives the parts' barcodes and texts
class LabelLayoutsTest {
    static final String[] IDS = { "PrintPDF_IB03TM", "PrintPDF_IB06TM", "PrintPDF_IB07TM", "PrintPDF_IB08TM",
            "PrintPDF_IB09TM", "PrintPDF_IB10TM", "PrintPDF_IB11TM", "PrintPDF_IB12TM", "PrintPDF_IB13TM",
            "PrintPDF_IB18TM", "PrintPDF_IB25TM", "PrintPDF_IB50TM", "PrintPDF_IB51TM", "PrintPDF_IB66TM",
            "PrintPDF_IB67TM", "PrintPDF_IB71TM", "PrintPDF_IB72TM", "PrintPDF_IB73TM", "PrintPDF_IB74TM",
            "PrintPDF_IB76TM", "PrintPDF_IB80TM", "PrintPDF_PB01TM", "Print_PB02TM_Template", "PrintPDF_PB04TM", "PrintPDF_PB13TM" };

    @Test
    void everyLayoutHoldsThePartsTexts() throws Exception {
        for (String id : IDS) {
            DataSet ds = new DataSet();
            // ReportNum_ 2 sets the copies in the head. Two parts follow, each carrying its
            // barcode as both Code_ and OldBarcode_.
            ds.head().setValue("ReportNum_", 2).setValue("Ad_", "J15广告").setValue("CorpName_", "示范公司");
            for (String[] part : new String[][] { { "圆珠笔", "6901234567892" }, { "铅笔", "6901234567809" } })
                ds.append().setValue("Code_", part[1]).setValue("OldBarcode_", part[1]).setValue("Desc_", part[0])
                        .setValue("Spec_", "J15").setValue("ListUP_", 3.5).setValue("Unit_", "支").setValue("Remark_", "");
            String text = pdfText(id, ds);
            // Spaces are removed because text extraction may put them between characters.
            String all = text.replace(" ", "");
            // For PrintPDF_IB07TM only the barcodes are checked, not the description.
            assertTrue(all.contains("6901234567892") && all.contains("6901234567809")
                    && (all.contains("圆珠笔") || id.equals("PrintPDF_IB07TM")), id + ": " + text);
        }
    }

    @Test
    void aRowWithoutItsOwnCountTakesTheCopies() throws Exception {
        DataSet ds = new DataSet();
        ds.head().setValue("ReportNum_", 2);
        // The first row sets IDCodeNum to 1; the second has none, so it falls back to ReportNum_
        // 2.
        ds.append().setValue("Code_", "6901234567892").setValue("Desc_", "圆珠笔").setValue("IDCodeNum", 1);
        ds.append().setValue("Code_", "6901234567809").setValue("Desc_", "铅笔");
        String text = pdfText("PrintPDF_IB71TM", ds);
        // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of times 铅笔 appears, which must be 2.
        assertEquals(2, text.split("铅笔", -1).length - 1, text);
    }

    private static String pdfText(String templateId, DataSet ds) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExportPdf export = new ExportPdf(null, response(out));
        export.setTemplateId(templateId);
        export.getTemplate().setDataSet(ds);
        export.export();
        // iText numbers pages from 1.
        PdfReader reader = new PdfReader(out.toByteArray());
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= reader.getNumberOfPages(); i++)
            text.append(PdfTextExtractor.getTextFromPage(reader, i));
        return text.toString();
    }

    private static HttpServletResponse response(ByteArrayOutputStream out) {
        ServletOutputStream stream = new ServletOutputStream() {
            // Every byte the export writes lands in the caller's buffer.
            public void write(int b) { out.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        };
        // A dynamic proxy answers getOutputStream with the buffer stream and returns null for
        // every other call.
        return (HttpServletResponse) Proxy.newProxyInstance(LabelLayoutsTest.class.getClassLoader(),
                new Class<?>[] { HttpServletResponse.class },
                (proxy, method, args) -> "getOutputStream".equals(method.getName()) ? stream : null);
    }
}
