/*
 * Requests label PDFs and print-client label data for the two seeded parts J15L1 and J15L2, and
 * checks their texts, page counts and page widths. pdfText downloads a PDF, asserts its content
 * type, page count and first-page width, and joins the text of every page with spaces removed.
 * Each sendPrint GET is followed by a FrmSendPrint.print post, which answers that label data as
 * JSON, so the two calls go in pairs. The corp-option test restores its options in a finally block
 * so later tests print prices normally.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.BarcodeEAN;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sytenix.WebTestCase;

// Product labels: label PDFs (one page a label) or the label data for the print client
class TFrmPartInfoLabelTest extends WebTestCase {
    /**
     * The part codes as a URL-encoded JSON array. printBarCodePDF and sendPrint take it in the
     * code parameter, and the box reports take it in codes.
     */
    static final String CODES = URLEncoder.encode("[\"J15L1\",\"J15L2\"]", StandardCharsets.UTF_8);

    @BeforeEach
    void setUp() throws Exception {
        sql("delete from partinfo where CorpNo_ = '000000' and Code_ like 'J15L%'");
        // Each part has the same value in IDCode_, Barcode_ and BoxCode_, but its own old barcode
        // and box quantity, 12 and 24. Each label type is therefore told apart by which field
        // shows on it.
        sql("insert into partinfo (CorpNo_, Code_, Desc_, Spec_, Unit_, ListUP_, IDCode_, Barcode_, BoxCode_, OldBarcode_, "
                + "BoxNum_, Used_) values ('000000', 'J15L1', '圆珠笔', '蓝色', '支', 3.5, '6901234567892', '6901234567892', "
                + "'6901234567892', 'OLD-J15L1', 12, 0), ('000000', 'J15L2', '铅笔', 'HB', '支', 1, '6901234567809', "
                + "'6901234567809', '6901234567809', 'OLD-J15L2', 24, 0)");
        signIn("000000", "admin");
    }

    /**
     * Product labels all share this width, while the outer-box layouts pass their own.
     */
    private String pdfText(String path, int pages) throws Exception {
        return pdfText(path, pages, 142); // 50 mm
    }

    private String pdfText(String path, int pages, int width) throws Exception {
        HttpResponse<byte[]> resp = client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // On an error the server answers a page instead of a PDF, so the body is decoded as text
        // to serve as the failure message.
        assertTrue(resp.headers().firstValue("Content-Type").orElse("").startsWith("application/pdf"),
                new String(resp.body(), StandardCharsets.UTF_8));
        PdfReader reader = new PdfReader(resp.body());
        assertEquals(pages, reader.getNumberOfPages());
        // The width is rounded to whole PDF points, and only page 1 is measured.
        assertEquals(width, Math.round(reader.getPageSize(1).getWidth()));
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= pages; i++)
            text.append(PdfTextExtractor.getTextFromPage(reader, i)).append('\n');
        // All spaces are dropped, so expected strings are written without spaces, for example
        // 圆珠笔,蓝色.
        return text.toString().replace(" ", "");
    }

    @Test
    void internalCodeLabels() throws Exception {
        // idCode1 prints one page per part, two here. The pages show the unified price, the ID
        // code, and the name joined to the spec by a comma.
        String text = pdfText("forms/TFrmPartInfo.printBarCodePDF?type=idCode1&code=" + CODES, 2);
        assertTrue(text.contains("统一价：3.5元") && text.contains("6901234567892") && text.contains("圆珠笔,蓝色")
                && text.contains("铅笔,HB"), text);
    }

    @Test
    void typeChoosesTheLabel() throws Exception {
        // idCode3 shows the box quantity per unit, 12/支 and 24/支, and oldCode shows each part's
        // old barcode.
        String text = pdfText("forms/TFrmPartInfo.printBarCodePDF?type=idCode3&code=" + CODES, 2);
        assertTrue(text.contains("单位包装量：12/支") && text.contains("单位包装量：24/支"), text);
        text = pdfText("forms/TFrmPartInfo.printBarCodePDF?type=oldCode&code=" + CODES, 2);
        assertTrue(text.contains("OLD-J15L1") && text.contains("OLD-J15L2"), text); // Code128 of the old barcode
        // an unknown part: back to the product page with the service's message
        String page = get("forms/TFrmPartInfo.printBarCodePDF?type=idCode1&code="
                + URLEncoder.encode("[\"J15NONE\"]", StandardCharsets.UTF_8));
        assertTrue(page.contains("J15NONE") && page.contains("不存在"), page);
    }

    @Test
    void outerBoxLabels() throws Exception {
        // every outer-box layout of FrmBoxCodeReport: a page a box with the part's texts and box barcode
        String[][] layouts = { { "01", "283" }, { "03", "227" }, { "04", "283" }, { "05", "198" }, { "06", "283" },
                { "07", "170" }, { "08", "283" }, { "09", "227" }, { "10", "283" }, { "11", "340" } };
        for (String[] ob : layouts) {
            // With two codes and reportNum=2 every layout yields 4 pages, and the joined text must
            // hold both parts' ID codes.
            String text = pdfText("forms/FrmBoxCodeReport.printPDF_OB" + ob[0] + "TM?type=idCode3&reportNum=2&codes="
                    + CODES, 4, Integer.parseInt(ob[1]));
            assertTrue(text.contains("商品编号：J15L1") && text.contains("装箱量：24支/箱") && text.contains("铅笔")
                    && text.contains("6901234567892") && text.contains("6901234567809"), ob[0] + ": " + text);
        }
        // OB02: price and number of boxes per part
        String codeAndNum = URLEncoder.encode("{\"body\":[[\"PartCode_\",\"ListUP_\",\"IDCodeNum\",\"BoxNum\"],"
                + "[\"J15L1\",9.9,1,3]]}", StandardCharsets.UTF_8);
        // codeAndNum is a JSON table: a title row, then one row per part. J15L1 at price 9.9 with
        // BoxNum 3 yields 3 pages. J15L2 is not listed, so its name 铅笔 must not appear.
        String text = pdfText("forms/FrmBoxCodeReport.printPDF_OB02TM?type=idCode3&codeAndNum=" + codeAndNum, 3, 283);
        assertTrue(text.contains("统一价：9.9元") && !text.contains("铅笔"), text);
    }

    @Test
    void newPartPrintsItsInnerBarcode() throws Exception {
        // Leftovers of earlier runs are cleared by description, because the new part's code is
        // assigned by the server. The stock rows go first, through a join on the partinfo rows
        // that are deleted next.
        sql("delete from scmsupbrand where CorpNo_ = '000000' and Brand_ = 'W23A牌'");
        sql("delete ps from partstock ps join partinfo pi on pi.CorpNo_ = ps.CorpNo_ and pi.Code_ = ps.Code_ "
                + "where pi.CorpNo_ = '000000' and pi.Desc_ like 'W23A%'");
        sql("delete from partinfo where CorpNo_ = '000000' and Desc_ like 'W23A%'");
        sql("insert into scmsupbrand (CorpNo_, BrandCorpNo_, Brand_) values ('000000', '000000', 'W23A牌')");
        String page = post("forms/TFrmPartInfo.appendBySelf", "opera", "true", "classify", "0", "brand", "W23A牌",
                "class1", "文具", "desc", "W23A钢笔", "spec", "黑色", "unit", "支", "oldBarCode", "OLD-W23A");
        assertTrue(page.contains("商品添加成功！"), page);
        String part = "select %s from partinfo where CorpNo_ = '000000' and Desc_ = 'W23A钢笔'";
        // PYCode_ is derived by the server from the posted text and is compared with a fixed
        // value. OldBarcode_ must hold the oldBarCode that was posted.
        assertEquals("W23AGBHS OLD-W23A", one(String.format(part, "concat(PYCode_, ' ', OldBarcode_)")));
        String idCode = one(String.format(part, "IDCode_")); // an EAN-13 with its check digit
        // The generated ID code must be 13 digits whose last digit equals the EAN parity computed
        // from the first 12, which makes it a valid EAN-13.
        assertTrue(idCode.matches("\\d{13}")
                && idCode.endsWith("" + BarcodeEAN.calculateEANParity(idCode.substring(0, 12))), idCode);
        // The label is requested by the server-assigned code read back from the table.
        String code = URLEncoder.encode("[\"" + one(String.format(part, "Code_")) + "\"]", StandardCharsets.UTF_8);
        assertTrue(pdfText("forms/TFrmPartInfo.printBarCodePDF?type=idCode1&code=" + code, 1).contains(idCode));
    }

    @Test
    void eachLabelTakesItsOwnCode() throws Exception {
        sql("delete from partinfo where CorpNo_ = '000000' and Code_ like 'W23A%'");
        // W23AL1 has a barcode that differs from its box code. W23AL2 has a barcode, an empty box
        // code and a box quantity of 0.
        sql("insert into partinfo (CorpNo_, Code_, Desc_, Unit_, Barcode_, BoxCode_, BoxNum_) values ('000000', 'W23AL1', "
                + "'尺子', '把', '6901234567892', '6901234567809', 10), "
                + "('000000', 'W23AL2', '胶水', '瓶', '6920000000019', '', 0)");
        String one = URLEncoder.encode("[\"W23AL1\"]", StandardCharsets.UTF_8);
        // idCode2 prints Barcode_ alone, so W23AL1's box code must not show. The print-client data
        // then carries the same Barcode_.
        String text = pdfText("forms/TFrmPartInfo.printBarCodePDF?type=idCode2&code=" + one, 1);
        assertTrue(text.contains("6901234567892") && !text.contains("6901234567809"), text);
        get("forms/TFrmPartInfo.sendPrint?type=idCode2&code=" + one);
        // RptNum_ is echoed in the JSON; labelDataForPrintClient checks it with 3.
        String json = post("forms/FrmSendPrint.print", "RptNum_", "1");
        assertTrue(json.contains("\"Barcode_\":\"6901234567892\""), json);
        // no box code: the box label takes the barcode
        text = pdfText("forms/TFrmPartInfo.printBarCodePDF?type=idCode3&code="
                + URLEncoder.encode("[\"W23AL2\"]", StandardCharsets.UTF_8), 1);
        assertTrue(text.contains("6920000000019"), text);
    }

    @Test
    void labelDataForPrintClient() throws Exception {
        // The report class in the JSON follows the type. idCode1 gives TRptInBoxBarcode, idCode3
        // gives TRptOutBoxBarcode, and oldCode gives TRptPrintBarcodeSize.
        String page = get("forms/TFrmPartInfo.sendPrint?type=idCode1&code=" + CODES);
        assertTrue(page.contains("<h4>商品(内部)条码</h4>"), page);
        String json = post("forms/FrmSendPrint.print", "RptNum_", "3");
        assertTrue(json.contains("\"rptClass\":\"TRptInBoxBarcode\"") && json.contains("\"Name_\":\"圆珠笔,蓝色\"")
                && json.contains("\"RptNum_\":3"), json);
        get("forms/TFrmPartInfo.sendPrint?type=idCode3&code=" + CODES);
        json = post("forms/FrmSendPrint.print", "RptNum_", "1");
        // BoxNum_ arrives as the decimal 12.0, not as the integer 12.
        assertTrue(json.contains("\"rptClass\":\"TRptOutBoxBarcode\"") && json.contains("\"BoxNum_\":12.0"), json);
        get("forms/TFrmPartInfo.sendPrint?type=oldCode&code=" + CODES);
        json = post("forms/FrmSendPrint.print", "RptNum_", "1");
        // the size label prints the part code as its barcode
        assertTrue(json.contains("\"rptClass\":\"TRptPrintBarcodeSize\"") && json.contains("\"Barcode_\":\"J15L2\""), json);
    }

    @Test
    void corpOptionsHidePriceAndAddAdvert() throws Exception {
        // Both option rows are deleted before the insert and again in finally, so a failed
        // assertion cannot leave prices hidden or the advert set for other tests.
        sql("delete from s_corp_option where CorpNo_ = '000000' and Code_ in ('NotPrintListUP', 'ReportBarcode')");
        sql("insert into s_corp_option (CorpNo_, Code_, Value_) values ('000000', 'NotPrintListUP', 'on'), "
                + "('000000', 'ReportBarcode', 'J15广告')");
        try {
            get("forms/TFrmPartInfo.sendPrint?type=idCode2&code=" + CODES);
            String json = post("forms/FrmSendPrint.print", "RptNum_", "1");
            // With NotPrintListUP on, ListUP_ goes out as 0 and J15L1's 3.5 appears nowhere. The
            // ReportBarcode value is sent as Advertisement.
            assertTrue(json.contains("\"Advertisement\":\"J15广告\"") && json.contains("\"ListUP_\":0")
                    && !json.contains("3.5"), json);
        } finally {
            sql("delete from s_corp_option where CorpNo_ = '000000' and Code_ in ('NotPrintListUP', 'ReportBarcode')");
        }
    }
}
