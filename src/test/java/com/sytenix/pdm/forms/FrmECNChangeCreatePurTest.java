/*
 * Checks that FrmECNChange.createPur raises the requested quantity on the production need line
 * before it opens a purchase order. Setup clears FW6-keyed rows, seeds part FW6P1 with an ECN line
 * and an MRP row for document FW6ECN, and signs in as a user of its own. The first post finds no
 * need line and must leave no order. After a makelistb row is inserted, the same post makes a DA
 * order whose Remark_ is the ECN number.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** Make and trade families (TAppMakePlan.updateReqNum, TAppTranDA.AppendShopingCar) through FrmECNChange.createPur. */
class FrmECNChangeCreatePurTest extends WebTestCase {

    @Test
    void createPurRaisesRequestAndOpensOrder() throws Exception {
        // Order lines are deleted before their heads while the heads can still be found by
        // ManageNo_.
        sql("delete from purb where TBNo_ in (select TBNo_ from purh where CorpNo_='000000' and ManageNo_='FW6MK1')");
        sql("delete from purh where CorpNo_='000000' and ManageNo_='FW6MK1'");
        sql("delete from makelistb where CorpNo_='000000' and OrdNo_='FW6MK1'");
        sql("delete from PartInfo where CorpNo_='000000' and Code_='FW6P1'");
        sql("delete from t_ecn_change_b where corp_no_='000000' and tb_no_='FW6ECN'");
        sql("delete from t_ecn_change_mrp where corp_no_='000000' and tb_no_='FW6ECN'");
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Class1_) values ('000000','FW6P1','FW6料','s','PCS','FW6K')");
        sql("insert into t_ecn_change_b (corp_no_,tb_no_,it_,part_code_,opera_type_) values ('000000','FW6ECN',1,'FW6P1',1)");
        sql("insert into t_ecn_change_mrp (corp_no_,tb_no_,part_code_,update_date_) values ('000000','FW6ECN','FW6P1',now())");
        sql("delete from s_userinfo where CorpNo_='000000' and Code_='FW6U'"); // own user: search filters are kept per user
        sql("insert into s_userinfo (CorpNo_,Code_,Name_,Enabled_,Permissions_) values ('000000','FW6U','FW6员',1,'*')");
        signIn("000000", "FW6U");
        get("forms/FrmECNChange.partAnalysis?tbNo=FW6ECN"); // the page keeps the ECN number; shows any old message once

        // no production need: the make service fails and the page shows its message, no order is made
        String page = post("forms/FrmECNChange.createPur", "ordNo", "FW6MK1", "ordIt", "1", "partCode", "FW6P1", "needNum", "2", "deptCode", "");
        assertTrue(page.contains("找不到 FW6MK1-1 的材料 FW6P1"), page);
        // A failed make step leaves no purchase order behind.
        assertEquals(null, one("select TBNo_ from purh where CorpNo_='000000' and ManageNo_='FW6MK1'"));

        // The need line has NeedNum_ 5 and already carries ReqNum_ 1.
        sql("insert into makelistb (CorpNo_,OrdNo_,OrdIt_,PartCode_,NeedNum_,ReqNum_) values ('000000','FW6MK1',1,'FW6P1',5,1)");
        page = post("forms/FrmECNChange.createPur", "ordNo", "FW6MK1", "ordIt", "1", "partCode", "FW6P1", "needNum", "2", "deptCode", "");
        // The order is found by the production order number in ManageNo_ and by the ECN number in
        // Remark_, which the page kept from partAnalysis.
        String tbNo = one("select TBNo_ from purh where CorpNo_='000000' and ManageNo_='FW6MK1' and Remark_='FW6ECN'");
        // The page shows the success message and links to the new order's modify page.
        assertTrue(tbNo != null && tbNo.startsWith("DA") && page.contains("生成订单成功") && page.contains("TFrmTranDA.modify?tbNo=" + tbNo), page);
        assertEquals("FW6P1", one("select PartCode_ from purb where TBNo_='" + tbNo + "'"));
        // ReqNum_ 1 plus needNum 2 gives 3.
        assertEquals(3.0, Double.parseDouble(one("select ReqNum_ from makelistb where CorpNo_='000000' and OrdNo_='FW6MK1'")));
    }
}
