/*
 * Drives the batch part-sales form over HTTP against two seeded parts whose codes start with
 * J10SP. setUp clears both tables for that prefix, inserts the parts and signs in as admin of corp
 * 000000, so each test starts from the same rows and session. The first test follows one part
 * through setting the sales type, delisting, the sort listing, saving an order on the detail page
 * and importing an order from an xls sheet. The second test leaves out one required input per
 * request and checks the message the form returns.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class TFrmBatchPartSalesTest extends WebTestCase {

    @BeforeEach
    void setUp() throws Exception {
        // Both tables are cleared for the prefix so that rows left by an earlier run cannot change
        // what the search and sort pages show.
        sql("delete from PartInfo where CorpNo_='000000' and Code_ like 'J10SP%'");
        sql("delete from partsalessort where CorpNo_='000000' and PartCode_ like 'J10SP%'");
        // The two parts differ only in code, name and spec, so any filter that later separates
        // them must come from the form's own updates.
        sql("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Brand_,Class1_,Unit_,Used_,ObjType_,AppDate_) values"
                + "('000000','J10SP1','J10售一','s1','J10B','C1','PCS',0,'1003',now()),('000000','J10SP2','J10售二','s2','J10B','C1','PCS',0,'1003',now())");
        // Signing in comes after seeding, and every later get, post and upload goes through this
        // session.
        signIn("000000", "admin");
    }

    /** Posts one xls file (rows of cells) with the given form fields, as the import form does. */
    private String upload(String path, String[][] rows, String... fields) throws Exception {
        // Fields come as name/value pairs, so ("importBatchPartFile", "true") adds one field; an
        // odd count throws ArrayIndexOutOfBoundsException at fields[i + 1].
        MultipartBody body = new MultipartBody();
        for (int i = 0; i < fields.length; i += 2)
            body.field(fields[i], fields[i + 1]);
        // The sheet is sent under the part name "file", built from rows by the inherited xls
        // helper, with the first row as the header.
        return body.file("file", "j10.xls", xls(rows)).post(client, app.getUrl() + path);
    }

    @Test
    void salesTypeDelistAndOrder() throws Exception {
        String page = get("forms/TFrmBatchPartSales?submit=search&searchText=J10SP");
        assertTrue(page.contains("J10售一") && page.contains("J10售二"), page);
        // Both codes go under the same checkBoxName, so the form receives a list and sets sales
        // type 2 on both parts.
        page = post("forms/TFrmBatchPartSales.updatePartSales", "checkBoxName", "J10SP1", "checkBoxName", "J10SP2",
                "salesStatus", "2", "submit", "search");
        assertTrue(page.contains("批次设置商品销售类型成功！"), page);
        // Only J10SP1 is delisted; J10SP2 stays listed.
        page = post("forms/TFrmBatchPartSales.updateLowerShelf", "checkBoxName", "J10SP1", "lowerShelf", "true");
        assertTrue(page.contains("批次维护商品下架成功！"), page);
        // The lowerShelf=1 filter must return the delisted part and leave out the other one.
        page = get("forms/TFrmBatchPartSales?submit=search&searchText=J10SP&lowerShelf=1");
        assertTrue(page.contains("J10售一") && !page.contains("J10售二"), page);

        // Filtering the sort page by sales status 2 finds J10SP1 with that status's label, which
        // shows the earlier batch update was stored.
        page = get("forms/TFrmBatchPartSales.setSort?submit=search&SalesStatus_=2&SearchText_=J10SP");
        assertTrue(page.contains("J10售一") && page.contains("热销"), page);
        get("forms/TFrmBatchPartSales.detail?partCode=J10SP2");
        // This post carries no part code, so it depends on the part chosen by the GET of the
        // detail page just before it.
        page = post("forms/TFrmBatchPartSales.detail", "opera", "submit", "It_", "9");
        assertTrue(page.contains("保存成功！") && page.contains("value=\"9\""), page);

        // One header row and one data row set J10SP1's order to 8; the detail page read afterwards
        // must show that value.
        page = upload("forms/TFrmBatchPartSales.importPartSalesExcel", new String[][] { { "商品编号", "次序" },
                { "J10SP1", "8" } }, "importBatchPartFile", "true");
        assertTrue(page.contains("商品次序批次维护完成！"), page);
        page = get("forms/TFrmBatchPartSales.detail?partCode=J10SP1");
        assertTrue(page.contains("value=\"8\""), page);
    }

    @Test
    void mistakesGiveTheCodesMessages() throws Exception {
        // Each request leaves out one input: here the sales type, then the checked parts, then the
        // delist selection.
        String page = post("forms/TFrmBatchPartSales.updatePartSales", "checkBoxName", "J10SP1");
        assertTrue(page.contains("销售类型不允许为空！"), page);
        page = post("forms/TFrmBatchPartSales.updatePartSales", "salesStatus", "1");
        assertTrue(page.contains("请选择要修改销售类别的商品！"), page);
        page = post("forms/TFrmBatchPartSales.updateLowerShelf");
        assertTrue(page.contains("请选择要维护下架的商品！"), page);
        // An unknown code only has to appear on the returned page.
        page = post("forms/TFrmBatchPartSales.updatePartSales", "checkBoxName", "J10SPX", "salesStatus", "1", "submit", "search");
        assertTrue(page.contains("J10SPX"), page);
        // The import flag without a file part triggers the missing-file message.
        page = post("forms/TFrmBatchPartSales.importPartSalesExcel", "importBatchPartFile", "true");
        assertTrue(page.contains("请先选择需要导入的文件！"), page);
        // a row without a part code is reported even when a later row is saved
        page = upload("forms/TFrmBatchPartSales.importPartSalesExcel", new String[][] { { "商品编号", "次序" },
                { "", "8" }, { "J10SP1", "7" } }, "importBatchPartFile", "true");
        assertTrue(page.contains("商品编号不允许为空！"), page);
    }
}
