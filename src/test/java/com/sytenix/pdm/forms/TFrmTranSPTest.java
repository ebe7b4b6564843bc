/*
 * Tests the promotion package pages: creating, filling, pricing, making effective, searching,
 * printing and Excel import, plus the checks made by the save and download services. Setup clears
 * J12 rows and packages with an empty subject, then adds part J12SP1 at OutUP_ 100. As on the
 * other document pages, calls made after appendHead or saveData name no package and work on the
 * one the session holds, so their order matters.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class TFrmTranSPTest extends WebTestCase {

    @BeforeEach
    void data() throws Exception {
        sql("delete from salespromotionb where PartCode_ like 'J12%'");
        sql("delete from salespromotionh where Subject_ like 'J12%' or Subject_=''");
        sql("delete from partinfo where Code_='J12SP1'");
        sql("insert into partinfo(CorpNo_,Code_,PYCode_,Desc_,Spec_,Unit_,Brand_,Class1_,Class2_,Class3_,Used_,OutUP_) "
                + "values('000000','J12SP1','','J12促销品','','PCS','','','','',0,100)");
        signIn("000000", "admin");
    }

    // a new package, its subject and a line saved, made effective, then found in the part search and printed as barcode
    @Test
    void packageToEffective() throws Exception {
        String page = get("forms/TFrmTranSP.appendHead");
        Matcher m = Pattern.compile("name=\"TBNo_\" value=\"(SP\\d+)\"").matcher(page);
        assertTrue(m.find(), page);
        String tbNo = m.group(1);
        // Adding a part is refused while the head has no subject yet.
        String out = post("forms/FrmShoppingAppend", "tb", "SP", "chkPartCode", "J12SP1", "num", "1");
        assertTrue(out.contains("促销说明不允许为空"), out);
        post("forms/TFrmTranSP.saveData", "data", "{\"head\":{\"Subject_\":\"J12促销\",\"PriceType_\":0}}");
        assertTrue(get("forms/TFrmTranSP.selectProduct?tbNo=" + tbNo).contains("添加"));
        out = post("forms/FrmShoppingAppend", "tb", "SP", "chkPartCode", "J12SP1", "num", "1");
        assertTrue(out.contains("\"result\":true"), out);
        // 出厂价, the package's price type
        assertEquals("100 1", one("select concat(GoodUP_, ' ', Discount_) from salespromotionb where TBNo_=?", tbNo));
        out = post("forms/TFrmTranSP.saveData", "data", "{\"head\":{\"ManageNo_\":\"J12MS\"},\"body\":[[\"It_\",\"Num_\","
                + "\"Discount_\",\"OriUP_\"],[1,2,0.8,80]]}");
        assertTrue(out.contains("保存成功"), out);
        page = get("forms/TFrmTranSP.modify?status=1");
        assertTrue(page.contains("单据状态已更新") && page.contains("J12促销品"), page);
        page = post("forms/TFrmTranSP", "submit", "search", "TBNo_", tbNo, "ManageNo_", "");
        assertTrue(page.contains(tbNo) && page.contains("J12促销"), page);
        page = post("forms/TFrmTranSP.searchPart", "submit", "search", "SearchText_", "J12SP1");
        // The part search lists the line as the package number followed by -1, at its price of 80.
        assertTrue(page.contains(tbNo + "-1") && page.contains("80"), page);
        assertTrue(get("forms/TFrmTranSP.printBarcode?tbNo=" + tbNo).startsWith("%PDF"));
    }

    // an imported package takes each part's price of its price type; a part that isn't there is named
    @Test
    void importTakesThePriceType() throws Exception {
        sql("delete from salespromotionb where PartCode_ like 'W23A%'");
        sql("delete from salespromotionh where ManageNo_ like 'W23A%'");
        sql("delete from partinfo where Code_='W23ASP1'");
        // OutUP_ 30, OutUP2_ 40 and ListUP_ 50 all differ, so the stored GoodUP_ shows which price
        // type the import used.
        sql("insert into partinfo(CorpNo_,Code_,Desc_,Unit_,Used_,OutUP_,OutUP2_,ListUP_) values('000000','W23ASP1',"
                + "'W23A促销品','PCS',0,30,40,50)");
        // These are the column headings the import reads; each row after them is one package line.
        String[] titles = { "管理编号", "促销主题", "促销类型", "价格类型", "商品编号", "数量", "折扣" };
        // The workbook goes up as a multipart form, together with an importFile field set to true.
        String page = new MultipartBody().field("importFile", "true").file("file", "w23a.xls", xls(titles,
                new String[] { "W23A1", "W23A导入", "0", "1", "W23ASP1", "2", "0.5" },
                new String[] { "W23A2", "W23A导入", "0", "1", "W23ANONE", "1", "" }))
                .post(client, app.getUrl() + "forms/TFrmTranSP.importExcel");
        // Both rows have price type 1. The second row names a missing part; the reply names that
        // part and still reports success.
        assertTrue(page.contains("导入成功") && page.contains("未查询到商品W23ANONE"), page);
        // Trace: price type 1 takes OutUP2_ 40, and the discount 0.5 gives OriUP_ 20.
        assertEquals("40 0.5 20", one("select concat(GoodUP_, ' ', Discount_, ' ', OriUP_) from salespromotionb "
                + "where PartCode_='W23ASP1'")); // 批发价 × 折扣
    }

    // the subject the service asks for, and a line the package doesn't have
    @Test
    void packageChecks() throws Exception {
        get("forms/TFrmTranSP.appendHead");
        String out = post("forms/TFrmTranSP.saveData", "data", "{\"head\":{\"Subject_\":\"\"}}");
        assertTrue(out.contains("促销说明不允许为空"), out);
        // The body names It_ 5, which this package does not have.
        out = post("forms/TFrmTranSP.saveData", "data", "{\"head\":{\"Subject_\":\"J12\"},\"body\":[[\"It_\"],[5]]}");
        assertTrue(out.contains("找不到序号为 5 的记录"), out);
        // another corp's package shows none of the lines of a brand it doesn't share with this one
        sql("insert into partinfo(CorpNo_,Code_,Desc_,Brand_) values('J12SC','J12SP1','J12他品','J12BR')");
        sql("insert into salespromotionh(CorpNo_,TBNo_,Subject_) values('J12SC','SPJ12X','J12他家')");
        sql("insert into salespromotionb(CorpNo_,TBNo_,It_,PartCode_) values('J12SC','SPJ12X',1,'J12SP1')");
        // The service is called directly, with the package number and its corp in the head.
        out = post("services/TAppTranSP.Download", "dataIn", "{\"head\":{\"TBNo_\":\"SPJ12X\",\"CorpNo_\":\"J12SC\"}}");
        assertTrue(out.contains("J12他家") && !out.contains("J12SP1"), out);
    }
}
