/*
 * Covers TFrmSupInfo actions that reach beyond the supplier record: making an upstream corp and
 * link card, and creating a supplier from a customer application. It also covers the map data,
 * pushing suppliers to a cloud-warehouse corp, per-supplier options and a set of extra view pages.
 * Tests assert page text and the rows written into other corps.
 */
package com.sytenix.sup.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Upstream corp and link card, the map, the cloud-warehouse push, finance options and the VUI pages. */
class TFrmSupInfoLinkTest extends SupTestCase {

    @Test
    void createUpstreamCorp() throws Exception {
        // Clears rows of any corp whose short name starts with J17. The child tables go first
        // because they find those corps through s_ourinfo.
        sql("delete from cusinfo where CorpNo_ in (select CorpNo_ from s_ourinfo where ShortName_ like 'J17%')");
        sql("delete from csp_link_card where UpSupCode_ like 'J17%'");
        sql("delete from s_userinfo where CorpNo_ in (select CorpNo_ from s_ourinfo where ShortName_ like 'J17%')");
        sql("delete from s_ourinfo where ShortName_ like 'J17%'");
        supplier("J17V1", "J17互联厂", "13917170021", "");
        // Both suppliers share one mobile number, which the second createCorpNo call must refuse.
        supplier("J17V2", "J17同号厂", "13917170021", "");
        String page = get("forms/TFrmSupInfo.createCorpNo?code=J17V1");
        // createCorpNo stores the new corp number in the supplier's VineCorp_, and every later
        // check here reads it from there.
        String corpNo = one("select VineCorp_ from supinfo where CorpNo_='000000' and Code_='J17V1'");
        // lands on the new link card: the upstream corp made from the seeded industry 制造业普及版
        assertTrue(page.contains("<th>上游帐套</th><td>" + corpNo + " J17互联厂</td>"), page);
        assertEquals("ZZ003", one("select IndustryCode_ from s_ourinfo where CorpNo_=?", corpNo));
        assertEquals("J17互联厂", one("select ShortName_ from s_ourinfo where CorpNo_=?", corpNo));
        // the link customer has a price level, 0 出厂价
        assertEquals("000000 0", one("select concat(VineCorp_,' ',OutUPLevel_) from cusinfo where CorpNo_=?", corpNo));
        // The card links the new corp as supplier to 000000 as customer, with Final_ set to 1.
        assertEquals(corpNo + ",000000,1", one("select concat(SupCorpNo_,',',CusCorpNo_,',',Final_) from csp_link_card "
                + "where UpSupCode_='J17V1'"));
        assertTrue(get("forms/TFrmSupInfo.createCorpNo?code=J17V1").contains("协力供应商的帐套已存在!"));
        // the new book has its manager phone, so another supplier of that mobile gets no second book
        assertTrue(get("forms/TFrmSupInfo.createCorpNo?code=J17V2").contains("已经有帐套的手机号码"));
        // and its administrator signs in to it
        page = post("forms/SignIn", "corpNo", corpNo, "userCode", corpNo + "01");
        assertFalse(page.contains("帐套或用户代码不存在"), page);
    }

    @Test
    void supplierFromCustomerApplication() throws Exception {
        sql("delete from s_ourinfo where CorpNo_='J17AP'");
        // Seeds upstream corp J17AP directly. AppendByCusApply then makes a supplier in 000000
        // whose VineCorp_ is J17AP, and its code must appear in the reply.
        sql("insert into s_ourinfo (CorpNo_,Status_,Name_,ShortName_,Currency_) values ('J17AP',1,'J17申请厂','J17申请厂','CNY')");
        String out = post("services/TAppSupInfo.AppendByCusApply", "dataIn", "{\"head\":{\"SupCorpNo_\":\"J17AP\",\"CusCode_\":\"C1\"}}");
        String code = one("select Code_ from supinfo where CorpNo_='000000' and VineCorp_='J17AP'");
        assertTrue(out.contains("\"" + code + "\""), out);
        // a 普通供应商 (0), whose page opens
        assertEquals("0", one("select SupType_ from supinfo where CorpNo_='000000' and Code_=?", code));
        assertTrue(get("forms/TFrmSupInfo.modify?code=" + code).contains("name=\"ShortName_\" value=\"J17申请厂\""));
    }

    @Test
    void supplierMap() throws Exception {
        supplier("J17M1", "J17地图厂", "13917170022", "");
        assertTrue(get("forms/TFrmSupInfo.hotmap").contains("使用中供应商数量"));
        // The position list is JSON naming a supplier by code and full name. The full name is the
        // Name_ that supplier() builds as the short name plus 公司.
        assertTrue(get("forms/TFrmSupInfo.getPositionList").contains("\"code\":\"J17M1\",\"name\":\"J17地图厂公司\""));
    }

    @Test
    void cloudPushOptionsAndVuiPages() throws Exception {
        // Clears the target corp's csm_sup rows so the push below inserts afresh. asyncCorpNo in
        // the query names the target corp, and checkBoxName names the supplier.
        sql("delete from csm_sup where corp_no_='J17CSM'");
        supplier("J17Y1", "J17云仓厂", "13917170023", "");
        assertTrue(post("forms/TFrmSupInfo.syncSupToCsm?asyncCorpNo=J17CSM", "checkBoxName", "J17Y1").contains("操作成功！"));
        assertEquals("J17云仓厂", one("select short_name_ from csm_sup where corp_no_='J17CSM' and sup_code_='J17Y1'"));
        assertTrue(get("forms/TFrmSupInfo.ownerDetail?objCode=J17Y1").contains("供应商参数设置"));
        // An unknown option code gives the not-found message.
        assertTrue(get("forms/TFrmSupInfo.ownerModify?obj_code_=J17Y1&code_=J17X").contains("参数 J17X 不存在"));
        // Each extra page must render the maintenance title; the page name is the failure message.
        for (String page : new String[] { "test", "test_append", "test_modify", "xls" })
            assertTrue(get("forms/TFrmSupInfo." + page).contains("供应商资料维护"), page);
    }
}
