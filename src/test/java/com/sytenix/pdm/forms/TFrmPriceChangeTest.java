/*
 * Tests the price change history page and its Excel export. Setup rebuilds part J10PC1 with one
 * recorded change, list price 10 to 12.5, and removes admin's AllowExportOther option. The export
 * helper searches the page, follows its export link and returns the raw response, so each test
 * asserts its own outcome. One test checks that saves on the product's page and the batch Excel
 * import write history rows only when the price changes, and that a bad import writes none.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class TFrmPriceChangeTest extends WebTestCase {

    @BeforeEach
    void setUp() throws Exception {
        sql("delete from PartInfo where CorpNo_='000000' and Code_='J10PC1'");
        sql("delete from PriceChange where CorpNo_='000000' and PartCode_='J10PC1'");
        // With the option removed, the default applies; exportGateStopsTheExport inserts it as
        // 'off'.
        sql("delete from s_user_option where CorpNo_='000000' and UserCode_='admin' and Code_='AllowExportOther'");
        sql("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Brand_,Class1_,Unit_,Used_) values('000000','J10PC1','J10调价件','p1','J10B','C1','PCS',0)");
        sql("insert into PriceChange(CorpNo_,PartCode_,OldInUP_,NewInUP_,OldListUP_,NewListUP_,UpdateUser_,UpdateDate_) values('000000','J10PC1',1,2,10,12.5,'admin',now())");
        signIn("000000", "admin");
    }

    /**
     * The export link is read from the search page, so the test follows whatever parameters the
     * page builds. The response is fetched as bytes because a spreadsheet isn't text, and it isn't
     * checked here.
     */
    private HttpResponse<byte[]> export() throws Exception {
        String page = get("forms/TFrmPriceChange?submit=search&searchText=J10PC1");
        assertTrue(page.contains("J10调价件") && page.contains("12.5"), page);
        Matcher m = Pattern.compile("href=\"(TFrmPriceChange.export\\?[^\"]+)\"").matcher(page);
        assertTrue(m.find(), page);
        // "&amp;" in the href is undone so the query string reaches the server as the page meant
        // it.
        return client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + "forms/" + m.group(1).replace("&amp;", "&")))
                .build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void priceHistoryAndExport() throws Exception {
        var xls = export();
        assertEquals(200, xls.statusCode());
        assertTrue(xls.headers().firstValue("Content-Type").orElse("").contains("excel"));
        String page = get("forms/TFrmPriceChange.setExecuteCustomGrid");
        assertTrue(page.contains("更新人员"), page);
    }

    // prices changed on the product's page or by the batch Excel are its price history; an unchanged save adds none
    @Test
    void manualPriceEditsAreKept() throws Exception {
        sql("delete from PartInfo where CorpNo_='000000' and Code_='W23APC1'");
        sql("delete from PriceChange where CorpNo_='000000' and PartCode_='W23APC1'");
        sql("insert into PartInfo(CorpNo_,Code_,Desc_,Unit_,Used_,InUP_,ListUP_) values('000000','W23APC1','W23A调价件',"
                + "'PCS',0,1,10)");
        // Both saves send list price 12.5. The first changes it from 10, and the second changes
        // nothing, so only the first may add a row.
        for (int i = 0; i < 2; i++) {
            String page = post("forms/TFrmPartInfo.modify?partCode=W23APC1", "opera", "submit", "desc", "W23A调价件",
                    "inUP", "1", "listUP", "12.5");
            assertTrue(page.contains("保存信息成功！"), page);
        }
        String upload = app.getUrl() + "forms/TFrmPartInfo.importBatchPartExcel";
        String[] titles = { "商品编号", "零售价" };
        String page = new MultipartBody().field("importBatchPartFile", "true")
                .file("file", "w23a.xls", xls(titles, new String[] { "W23APC1", "13.75" })).post(client, upload);
        assertTrue(page.contains("商品资料批次维护完成！"), page);
        page = new MultipartBody().field("importBatchPartFile", "true")
                .file("file", "w23a.xls", xls(titles, new String[] { "W23APC1", "贵" })).post(client, upload);
        // The bad value is reported as row 2 because row 1 holds the titles.
        assertTrue(page.contains("第2行第2列：零售价 不是有效的数字：贵"), page);
        // Rows are concatenated in UID_ order as "old new" pairs. Exactly "10 12.5,12.5 13.75"
        // proves one row for the first save, one for the import and none for the repeated save or
        // the rejected file.
        assertEquals("10 12.5,12.5 13.75", one("select group_concat(concat(OldListUP_,' ',NewListUP_) order by UID_) "
                + "from PriceChange where CorpNo_='000000' and PartCode_='W23APC1'"));
        page = get("forms/TFrmPriceChange?submit=search&searchText=W23APC1");
        assertTrue(page.contains("W23A调价件") && page.contains("13.75"), page);
    }

    @Test
    void exportGateStopsTheExport() throws Exception {
        sql("insert into s_user_option(CorpNo_,UserCode_,Code_,Value_) values('000000','admin','AllowExportOther','off')");
        var xls = export();
        // The refusal arrives in the export response body, which is decoded as UTF-8 to find it.
        assertTrue(new String(xls.body(), "UTF-8").contains("您没有导出此资料的权限"));
    }
}
