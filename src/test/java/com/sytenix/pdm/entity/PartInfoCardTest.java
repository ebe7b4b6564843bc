/*
 * Checks the monthly figures on the product card. It replaces a product and a today-dated retail
 * document holding one line of 2 pieces at 15 each, amount 30. After signing in, it expects the
 * card to show retail 2.0 with amount 30.0, and purchases 0.0 since no purchase lines are added.
 */
package com.sytenix.pdm.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** The product card (/forms/PartInfo) with this month's retail sale of the product. */
class PartInfoCardTest extends WebTestCase {

    @Test
    void cardShowsTheMonthsSales() throws Exception {
        // Deleting first lets the test rerun; rows left by an earlier run would otherwise add to
        // this month's totals.
        sql("delete from partinfo where CorpNo_='000000' and Code_='W22PI1'");
        sql("delete from tranb2h where CorpNo_='000000' and TBNo_='W22BE1'");
        sql("delete from tranb2b where CorpNo_='000000' and TBNo_='W22BE1'");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('000000','W22PI1','W22卡片品','c','PCS')");
        sql("insert into tranb2h (CorpNo_,TBNo_,TB_,TBDate_,Status_,Final_) values ('000000','W22BE1','BE',curdate(),1,1)");
        sql("insert into tranb2b (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_,OriAmount_,Final_) values ('000000','W22BE1',1,'W22PI1',2,15,30,1)");
        signIn("000000", "admin");
        String page = get("forms/PartInfo?code=W22PI1");
        assertTrue(page.contains("本月零售量：2.0，金额：30.0") && page.contains("本月进货量：0.0"), page);
    }
}
