/*
 * Renders the receipt change-order PDF without a servlet container. A DataSet with head fields and
 * two lines is exported into a fake HttpServletResponse that captures the bytes. The first page's
 * text is then extracted with iText and checked for the title, number, supplier, remark, one item,
 * the total and the creator.
 */
package com.sytenix.pur.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import cn.cerc.db.core.DataSet;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;

// Purchase-receipt change order PDF (no page calls it yet): header, lines, sums and sign-off on A4
class TranSTD_UA24_A4_01_ReportTest {

    @Test
    void changeOrderPdf() throws Exception {
        DataSet ds = new DataSet();
        ds.head().setValue("tb_no_", "J15UA1").setValue("corp_name_", "示范公司").setValue("sup_name_", "J15厂")
                .setValue("tb_date_", "2026-12-01").setValue("remark_", "改价").setValue("create_name_", "管理员");
        // The two lines carry amounts 4 and 3.6; their sum, 7.6, is checked in the page text.
        ds.append().setValue("it_", 1).setValue("Desc_", "圆珠笔").setValue("Unit_", "支").setValue("num_", 2)
                .setValue("src_price_", 1.5).setValue("price_", 2).setValue("OriAmount_", 4);
        ds.append().setValue("it_", 2).setValue("Desc_", "铅笔").setValue("Unit_", "支").setValue("num_", 3)
                .setValue("src_price_", 1).setValue("price_", 1.2).setValue("OriAmount_", 3.6);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Collects the PDF bytes in memory; isReady returns true and the listener is ignored
        // because all writes are synchronous.
        ServletOutputStream stream = new ServletOutputStream() {
            public void write(int b) { out.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        };
        // The dynamic proxy answers only getOutputStream and returns null for every other method.
        // A response method with a primitive return type would therefore fail with a
        // NullPointerException when unboxed, so the report may only use methods that return
        // objects or void.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class },
                (proxy, method, args) -> "getOutputStream".equals(method.getName()) ? stream : null);
        new TranSTD_UA24_A4_01_Report(response).export(ds);
        // Only page 1 is read, so every checked text must land on the first page.
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(out.toByteArray()), 1);
        assertTrue(text.contains("示范公司进货变更单") && text.contains("J15UA1") && text.contains("供应商：J15厂")
                && text.contains("备注说明：改价") && text.contains("圆珠笔") && text.contains("7.6")
                && text.contains("制单：管理员"), text);
    }
}
