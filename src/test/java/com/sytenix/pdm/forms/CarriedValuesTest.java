/*
 * End-to-end checks of values that one page stores and a later step uses: a category picked in the
 * bundle search, the category an import goes into, a quotation line in an export, and the flow
 * number a coding rule hands out. Each test starts from cleared W25 rows and a freshly recreated
 * user, signed in. Results are read from page text, a downloaded spreadsheet or the database.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jxl.Workbook;

/** Values one part sets and another reads: bundle search by category, import into a category, quotation lines, flow numbers. */
class CarriedValuesTest extends UploadTestCase {

    @BeforeEach
    void clean() throws Exception {
        sql("delete from partbind where CorpNo_='000000' and MainCode_ like 'W25%'");
        sql("delete from partinfo where CorpNo_='000000' and Code_ like 'W25%'");
        sql("delete from objtype where CorpNo_='000000' and Name_ like 'W25%'");
        sql("delete from ordsupplyh where CorpNo_='000000' and TBNo_ like 'W25%'");
        sql("delete from ordsupplyb where CorpNo_='000000' and TBNo_ like 'W25%'");
        // Child rows go before their headers, since the subquery finds them through the header
        // rows.
        sql("delete from codeprincipleb where CorpNo_='000000' and Code_ in (select Code_ from codeprincipleh where Class1_ like 'W25%')");
        sql("delete from codeprincipleh where CorpNo_='000000' and Class1_ like 'W25%'");
        sql("delete from partspecb where CorpNo_='000000' and Code_ in (select Code_ from partspech where Name_ like 'W25%')");
        sql("delete from partspech where CorpNo_='000000' and Name_ like 'W25%'");
        // a user of its own: page buffers (the bundle search's category) are kept per user code
        sql("delete from s_userinfo where CorpNo_='000000' and Code_='w25u'");
        sql("insert into s_userinfo (CorpNo_,Code_,Name_,Enabled_,Permissions_) values ('000000','w25u','W25',1,'*')");
        signIn("000000", "w25u");
    }

    @Test
    void bindCandidatesOfChosenCategory() throws Exception {
        // W25A and W25B share category W25甲 > W25子, while W25C sits in W25乙, so only W25B may be
        // offered.
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Unit_,Used_,Class1_,Class2_) values ('000000','W25A','W25主','PCS',1,'W25甲','W25子'),"
                + "('000000','W25B','W25同类','PCS',1,'W25甲','W25子'),('000000','W25C','W25别类','PCS',1,'W25乙','')");
        get("forms/FrmSetPartBind?partCode=W25A");
        // The category path joins its levels with ->, and enc URL-encodes it for the query string.
        String page = get("forms/FrmSetPartBind.append?partCode=W25A&submit=search&partClass=" + enc("W25甲->W25子"));
        assertTrue(page.contains("value=\"W25B\"") && !page.contains("value=\"W25C\""), page);
    }

    @Test
    void importIntoCategory() throws Exception {
        // Adds a category under parent 1003, then reads back the code it was given.
        post("forms/TFrmPartInfo.appendCusObject", "PCode_", "1003", "Name_", "W25饮料");
        String objType = value(null, "select Code_ from objtype where CorpNo_='000000' and Name_='W25饮料'");
        get("forms/TFrmPartInfo.importExcel?objType=" + objType); // the list's 导入商品资料 link of that category
        // Two rows carry the same code W25I1: the first is saved and the second refused, so 2 are
        // read and 1 succeeds.
        String page = upload("forms/TFrmPartInfo.importExcel", "w25.xls", xls("商品编号,品名,规格;W25I1,W25导入,S1;W25I1,W25重复,S2"));
        assertTrue(page.contains("共 2 笔，成功 1 笔") && page.contains("商品料号已存在：W25I1"), page);
        // The saved product must carry the category chosen on the earlier import page.
        assertEquals(objType, value(null, "select ObjType_ from partinfo where CorpNo_='000000' and Code_='W25I1'"));
    }

    @Test
    void exportQuotationLines() throws Exception {
        // A quotation header with one line, W25Q1 at 12.5.
        sql("insert into ordsupplyh (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_) values ('000000','CC','W25CC1',curdate(),'W25C',0)");
        sql("insert into ordsupplyb (CorpNo_,TBNo_,It_,PartCode_,Desc_,ExUP_) values ('000000','W25CC1',1,'W25Q1','W25报价品',12.5)");
        String page = post("forms/TFrmTranCC", "submit", "search", "TBNo_", "W25CC1");
        Matcher m = Pattern.compile("TFrmTranCC\\.exportDetail\\?[^\"]*").matcher(page);
        assertTrue(m.find(), page);
        // The link comes from HTML, where & is written &amp;, so it is decoded before the request.
        byte[] file = client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + "forms/" + m.group().replace("&amp;", "&"))).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        var sheet = Workbook.getWorkbook(new ByteArrayInputStream(file)).getSheet(0);
        // Only one quotation line was inserted, so the exported sheet must have exactly two rows.
        assertTrue(sheet.findCell("W25Q1") != null && sheet.findCell("W25报价品") != null && sheet.getRows() == 2);
    }

    /** rule W25五金 > W25螺丝: class W25, separator, 3-digit flow no., colour spec (DA); each product takes the next number */
    @Test
    void materialCodeTakesNextFlowNumber() throws Exception {
        // code reads the Code_ input of the returned page, here the new spec's code, with code
        // length 2.
        String spec = code(post("forms/FrmPartSpec.append", "opera", "1", "Name_", "W25颜色", "CodeLen_", "2"));
        post("forms/FrmPartSpec.saveBody", "description", "灰色", "customCode", "DA");
        post("forms/FrmPartPrinciple.append", "opera", "1", "Parent_", "1000", "Class1_", "W25五金", "Unit_", "PCS");
        String rule = code(post("forms/FrmPartPrinciple.appendName", "name", "W25螺丝", "customCode", "W25"));
        // Segments in order: class code W25 (3), separator - (1), flow number (3), spec value (2).
        // That is 9 characters, the CodeLen_ posted below; W25 + - + 001 + DA gives W25-001DA.
        post("forms/FrmPartPrinciple.appendBody", "Type_", "1", "specCode", "W25", "specName", "W25螺丝", "specSize", "3");
        post("forms/FrmPartPrinciple.appendBody", "Type_", "2", "specCode", "-", "specName", "分隔符", "specSize", "1");
        post("forms/FrmPartPrinciple.appendBody", "Type_", "3", "specSize", "3");
        post("forms/FrmPartPrinciple.appendBody", "Type_", "0", "specCode", spec, "specName", "W25颜色", "specSize", "2");
        // Each pass builds and saves one product with spec value DA (child 01, 灰色); the expected
        // codes rise by one flow number.
        for (String expected : new String[] { "W25-001DA", "W25-002DA" }) {
            // the material-code view asks for the code of the chosen items, then posts the form with it
            String json = client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + "services/SvrPartPrinciple.buildPartInfo"))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"head\":{\"Code_\":\""
                            + rule + "\"},\"body\":[[\"currentCode\",\"customCode\",\"childCode\",\"childName\"],[\"" + spec
                            + "\",\"DA\",\"01\",\"灰色\"]]}")).build(), HttpResponse.BodyHandlers.ofString()).body();
            // The reply's FlowNo_ is captured and posted back, so the saved product uses the
            // number its code was built with.
            Matcher m = Pattern.compile("\"FlowNo_\":(\\d+)").matcher(json);
            assertTrue(json.contains("\"PartCode_\":\"" + expected + "\"") && m.find(), json);
            String page = post("forms/FrmPrincipleCreatePart.createPart?code=" + rule, "submit", "search", "PartCode_", expected,
                    "LongPartCode_", "W25L", "CodeLen_", "9", "Desc_", "W25螺丝", "Class1_", "W25五金", "Unit_", "PCS",
                    "Brand_", "W25牌", "FlowNo_", m.group(1));
            assertTrue(page.contains("已存入商品资料！料号：") && page.contains(expected), page);
        }
        // Two products were saved, so the rule's counter stands at 2.
        assertEquals("2", value(null, "select FlowNo_ from codeprincipleh where CorpNo_='000000' and Code_=?", rule));
        // A third save with an empty brand is refused with the brand-required message.
        assertTrue(post("forms/FrmPrincipleCreatePart.createPart?code=" + rule, "submit", "search", "PartCode_", "W25-003DA",
                "CodeLen_", "9", "Class1_", "W25五金", "Brand_", "", "FlowNo_", "3").contains("品牌不允许为空！"));
        // The refused save leaves the counter at 2.
        assertEquals("2", value(null, "select FlowNo_ from codeprincipleh where CorpNo_='000000' and Code_=?", rule));
    }

    /**
     * Returns the digits of the first Code_ input, and fails the test when there is none.
     */
    private static String code(String page) {
        Matcher m = Pattern.compile("name=\"Code_\" value=\"(\\d+)\"").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }

    /**
     * UTF-8 URL encoding for query values that hold Chinese text or ->.
     */
    private static String enc(String text) {
        return java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8);
    }
}
