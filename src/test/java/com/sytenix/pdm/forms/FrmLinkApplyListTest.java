/*
 * Drives, over HTTP as admin of corp 000000, the pages that approve interconnection applications
 * and that show the members of linked downstream corps. data() rebuilds the J14 fixtures before
 * each test, deleting before inserting so that reruns start from the same rows. agreeApplications
 * approves one application of each kind and reads back the link cards and customers that approval
 * writes. allianceMembers seeds a linked corp with two member cards and checks the list and detail
 * pages.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Interconnection applications (FrmLinkApplyList) and the members of linked downstream corps (FrmAllianceVipManage). */
class FrmLinkApplyListTest extends UploadTestCase {

    /**
     * The deletes cover every table either test writes to, including rows that allianceMembers
     * inserts itself, so a failed earlier run cannot leave duplicates behind.
     */
    @BeforeEach
    void data() throws Exception {
        sql("delete from csp_apply_link where CardNo_ like 'J14%'");
        sql("delete from csp_link_card where CusCorpNo_ like 'J14%' or CardNo_ like 'J14%'");
        sql("delete from cusinfo where CorpNo_='000000' and (Code_='J14LC1' or VineCorp_ like 'J14L%')");
        sql("delete from s_ourinfo where CorpNo_='J14L01'");
        sql("delete from vipcard where CorpNo_='J14L01'");
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Contact_,Mobile_) values "
                + "('000000','J14LC1','J14门店','J14门店全称','王五','138')");
        // All three applications name 000000 as SupCorpNo_, so all of them list for the signed-in
        // corp. Judging by the links asserted below, IsSup 0 (J14CARD2) gets a direct agreeApply
        // link and IsSup 1 (J14CARD1) goes through selectCusCode.
        sql("insert into csp_apply_link (CardNo_,SupCorpNo_,CusCorpNo_,CorpNo_,ShortName_,IsSup,Contact_,Tel_) values "
                + "('J14CARD1','000000','J14L01','J14L01','J14下游',1,'张三','123'),"
                + "('J14CARD2','000000','J14L02','J14L02','J14上游',0,'李四','456'),"
                + "('J14CARD3','000000','J14L03','J14L03','J14新店',1,'赵六','789')");
        signIn("000000", "admin");
    }

    @Test
    void agreeApplications() throws Exception {
        String page = get("forms/FrmLinkApplyList");
        assertTrue(page.contains("张三/123") && page.contains("FrmLinkApplyList.agreeApply?cardNo=J14CARD2")
                && page.contains("FrmLinkApplyList.selectCusCode?cardNo=J14CARD1"), page);
        page = get("forms/FrmLinkApplyList.agreeApply?cardNo=J14CARD2");
        // Once approved, the card vanishes from the returned list, so approval takes the
        // application out of the pending rows.
        assertTrue(page.contains("您已同意【J14上游】的互联申请！") && !page.contains("J14CARD2"), page);

        // a downstream application first picks the customer it becomes
        page = get("forms/FrmLinkApplyList.selectCusCode?cardNo=J14CARD1");
        assertTrue(page.contains("<title>选择客户</title>") && page.contains("FrmLinkApplyList.agreeApplySup?code=J14LC1"), page);
        // This request carries no cardNo, so it must follow the selectCusCode call for J14CARD1
        // above. Its message names J14下游, which is that application.
        page = get("forms/FrmLinkApplyList.agreeApplySup?code=J14LC1");
        assertTrue(page.contains("您已同意【J14下游】的互联申请！"), page);
        // a card as TAppSupInfo.createLink writes it, and the picked customer is the applicant corp
        assertEquals("000000 J14L01 J14LC1 1 J14L01", value(null, "select concat(k.SupCode_,' ',k.CusCode_,' ',k.DownCusCode_,' ',"
                + "k.Final_,' ',c.VineCorp_) from csp_link_card k inner join cusinfo c on c.CorpNo_=k.SupCorpNo_ and c.Code_=k.DownCusCode_ "
                + "where k.CusCorpNo_='J14L01'"));
        // 同意并生成客户资料: the customer is made from the application, not the earlier pick
        assertTrue(get("forms/FrmLinkApplyList.agreeApplySup?cardNo=J14CARD3").contains("您已同意【J14新店】的互联申请！"));
        // The expected text traces J14CARD3's own values: VineCorp_ J14L03, contact 赵六, mobile
        // 789, and OutUPLevel_ 0 on the customer created for it.
        assertEquals("J14L03 赵六 789 0", value(null, "select concat(c.VineCorp_,' ',c.Contact_,' ',c.Mobile_,' ',c.OutUPLevel_) from csp_link_card k "
                + "inner join cusinfo c on c.CorpNo_=k.SupCorpNo_ and c.Code_=k.DownCusCode_ where k.CusCorpNo_='J14L03'"));
        // J14CARD2 was already consumed by the first approval, so a second approval finds no
        // application.
        assertTrue(get("forms/FrmLinkApplyList.agreeApply?cardNo=J14CARD2").contains("找不到该互联申请：J14CARD2"));
    }

    @Test
    void allianceMembers() throws Exception {
        // The s_ourinfo name J14联盟 and the contact 王五 of customer J14LC1, reached through link
        // card J14RC1, are what the list page shows for the linked corp.
        sql("insert into s_ourinfo (CorpNo_,Status_,Name_,ShortName_) values ('J14L01',1,'J14联盟','J14联盟')");
        sql("insert into csp_link_card (CardNo_,SupCorpNo_,SupCode_,CusCorpNo_,CusCode_,DownCusCode_,Red_,Final_) values "
                + "('J14RC1','000000','000000','J14L01','J14L01','J14LC1',1,1)");
        sql("insert into vipcard (CorpNo_,Code_,Name_,Phone_,BirthDay_,Status_) values "
                + "('J14L01','J14V1','J14会员','137','1990-01-01',0),('J14L01','J14V2','J14作废','136','1990-01-01',2)");
        String page = get("forms/FrmAllianceVipManage");
        assertTrue(page.contains("J14联盟") && page.contains("王五") && page.contains("FrmAllianceVipManage.vipDetail?cusCorpNo=J14L01"), page);
        page = get("forms/FrmAllianceVipManage.vipDetail?cusCorpNo=J14L01");
        // J14V2 has Status_ 2, and both the shown count and the total are 1, so that card is left
        // out of both.
        assertTrue(page.contains("已为您查询出 1 笔会员资料，共有 1 笔会员资料") && page.contains("1990-01-01")
                && !page.contains("J14作废"), page);
        assertTrue(get("forms/FrmAllianceVipManage.vipDetail?cusCorpNo=").contains("下游客户代码不允许为空！"));
    }
}
