/*
 * Exercises three purchase services. SvrCheckDraftTB counts and lists a user's drafts by document
 * type, DaStore opens, edits and saves a purchase order, and WorkFlowUA with SvrMyWorkFlow carries
 * receipt change orders through sign-off. setUp signs in as admin of corp 000000 and removes the
 * ABJ16D receipts that draftCounts and receiptChangeSignOff both insert, so either test can run
 * after the other.
 */
package com.sytenix.pur.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;
import com.sytenix.pur.queue.QueueAsyncTranTest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.AppSession;
import cn.cerc.mis.core.Application;
import site.diteng.common.pur.services.DaStore;

/** Draft counts per user, the purchase-order store, and the sign-off of receipt change orders. */
class PurDraftStoreSignOffTest extends WebTestCase {

    @BeforeEach
    void setUp() throws Exception {
        signIn("000000", "admin");
        sql("delete from TranA2B where CorpNo_='000000' and TBNo_ like 'ABJ16D%'");
        sql("delete from TranA2H where CorpNo_='000000' and TBNo_ like 'ABJ16D%'");
    }

    /**
     * Posts the JSON as dataIn and parses the reply, so callers can read head, records, state() or
     * message().
     */
    private DataSet svc(String service, String json) throws Exception {
        return new DataSet().setJson(post("services/" + service, "dataIn", json));
    }

    @Test
    void draftCounts() throws Exception {
        // Gives the AB, IS and VP types their TBOptions rows, then seeds one admin draft of each,
        // with status 0.
        sql("delete from TBOptions where CorpNo_='000000' and TB_ in ('AB','IS','VP')");
        sql("insert into TBOptions (CorpNo_,TB_,Name_) values ('000000','AB','进货单'),('000000','IS','云仓入库'),('000000','VP','进项发票')");
        sql("delete from t_invoice_h where CorpNo_='000000' and TBNo_='VPJ16D1'");
        sql("insert into t_invoice_h (CorpNo_,TB_,TBNo_,TBDate_,Status_,AppUser_) values ('000000','VP','VPJ16D1',now(),0,'admin')");
        sql("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,Status_,AppUser_) values ('000000','AB','ABJ16D1',now(),0,'admin')");
        sql("delete from inbound_h where corp_no_='000000' and tb_no_='J16IS9'");
        sql("insert into inbound_h (corp_no_,tb_,tb_no_,tb_date_,status_,create_user_) values ('000000','IS','J16IS9',now(),0,'admin')");
        DataSet ds = svc("SvrCheckDraftTB.search", "{\"head\":{\"UserCode_\":\"admin\"}}");
        // Sums the counts over every type row the search returns, so it can be compared with
        // getDraftNum's single total.
        int sum = ds.records().stream().mapToInt(r -> r.getInt("Num_")).sum();
        // Only IS and VP are checked for exactly 1; AB is checked through detail by looking for
        // its document number.
        for (String tb : new String[] { "IS", "VP" }) {
            ds.locate("TB_", tb);
            assertEquals(1, ds.getInt("Num_"), tb);
        }
        assertTrue(svc("SvrCheckDraftTB.detail", "{\"head\":{\"TB_\":\"AB\",\"UserCode_\":\"admin\"}}").records().stream()
                .anyMatch(r -> r.getString("TBNo_").equals("ABJ16D1")));
        // Deletes the cached draft count for admin so that getDraftNum computes it anew instead of
        // serving an older value.
        try (var redis = JedisFactory.getJedis()) {
            redis.del("obj.com.sytenix.pur.services.SvrCheckDraftTB.admin.10");
        }
        int total = svc("SvrCheckDraftTB.getDraftNum", "{\"head\":{}}").head().getInt("draftNum");
        assertEquals(sum, total);
        // kept for 3 minutes: a new draft is not counted yet
        sql("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,Status_,AppUser_) values ('000000','AB','ABJ16D2',now(),0,'admin')");
        assertEquals(total, svc("SvrCheckDraftTB.getDraftNum", "{\"head\":{}}").head().getInt("draftNum"));
        // A type without draft support is refused by name.
        assertEquals("不支持的单别：DE", svc("SvrCheckDraftTB.detail", "{\"head\":{\"TB_\":\"DE\"}}").message());
    }

    @Test
    void purchaseOrderStore() throws Exception {
        sql("delete from PurB where CorpNo_='000000' and TBNo_='DAJ16S1'");
        sql("delete from PurH where CorpNo_='000000' and TBNo_='DAJ16S1'");
        sql("insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,Status_) values ('000000','DA','DAJ16S1',now(),0)");
        // Three lines with amounts 5, 7 and 11, which total 23 before the edit.
        sql("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Num_,OriAmount_) values ('000000','DAJ16S1',1,'J16P1',1,5),"
                + "('000000','DAJ16S1',2,'J16P1',2,7),('000000','DAJ16S1',3,'J16P1',3,11)");
        // The session is closed by try-with-resources once the store has saved.
        try (AppSession session = new AppSession("000000", "admin", "admin")) {
            DaStore store = Application.getBean(DaStore.class);
            ((cn.cerc.db.core.IHandle) store).setSession(session);
            // open returns 1 when the order is found.
            assertEquals(1, store.open("DAJ16S1"));
            store.getTranB().first();
            store.getTranB().delete(); // the first line goes, the others are renumbered
            store.save();
        }
        assertEquals("18|18.0000|1,2", one("select concat(h.TOriAmount_,'|',h.Amount_,'|',group_concat(b.It_ order by b.It_))"
                + " from PurH h join PurB b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.TBNo_='DAJ16S1'"));
    }

    @Test
    void receiptChangeSignOff() throws Exception {
        // Clears the UA rows and makes admin the only signer at step 1 for type UA.
        sql("delete from t_trana2_change_h where corp_no_='000000' and tb_no_ like 'UAJ16%'");
        sql("delete from t_trana2_change_b where corp_no_='000000' and tb_no_ like 'UAJ16%'");
        sql("delete from s_workflow where CorpNo_='000000' and TBNo_ like 'UAJ16%'");
        sql("delete from s_workflow_user where CorpNo_='000000' and TB_='UA'");
        sql("delete from s_message where CorpNo_='000000' and (Content_ like '%J16价格不对%' or Content_ like '%UAJ16001已经%')");
        sql("insert into s_workflow_user (CorpNo_,TB_,It_,UserCode_) values ('000000','UA',1,'admin')");
        sql("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,Status_,AppUser_) values ('000000','AB','ABJ16D1',now(),0,'admin')");
        sql("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Num_,OriUP_) values ('000000','ABJ16D1',1,'J16P1',5,2)");
        // Two change orders, both sent with status_ 2; UAJ16001 will be passed and UAJ16002
        // rejected.
        sql("insert into t_trana2_change_h (corp_no_,tb_no_,tb_date_,status_,create_user_,create_time_,update_time_) values "
                + "('000000','UAJ16001',now(),2,'admin',now(),now()),('000000','UAJ16002',now(),2,'admin',now(),now())");
        sql("insert into t_trana2_change_b (corp_no_,tb_no_,it_,src_no_,src_it_,num_,price_,src_num_,src_price_,create_time_,update_time_)"
                + " values ('000000','UAJ16001',1,'ABJ16D1',1,6,4,5,2,now(),now())");
        // sent for sign-off: the flow waits for the signer, who gets a mail
        try (AppSession session = new AppSession("000000", "admin", "admin")) {
            WorkFlowUA flow = Application.getBean(WorkFlowUA.class);
            flow.setSession(session);
            // check returns false because the flow stops at the signer, leaving an s_workflow row
            // for admin.
            assertFalse(flow.check(DataRow.of("tb_no_", "UAJ16001", "status_", 2, "remark_", "")));
        }
        // The subject lists each changed line with its new and old quantity and price, prices
        // shown to two decimals.
        assertEquals("admin|单号 ABJ16D1， 序 1， 数量 6， 价格 4.00， 原数量 5， 原价格 2.00<br>",
                one("select concat(CheckUser_,'|',Subject_) from s_workflow where TBNo_='UAJ16001'"));
        // passed: the change takes effect on the receipt line
        assertEquals(1, svc("SvrMyWorkFlow.check", "{\"head\":{\"IsAgree_\":true,\"CheckRemark_\":\"ok\",\"TB_\":\"UA\"},"
                + "\"body\":[[\"TBNo_\",\"It_\"],[\"UAJ16001\",1]]}").state());
        assertEquals("1|6|4", one("select concat(h.status_,'|',b.Num_,'|',b.OriUP_) from t_trana2_change_h h,"
                + " TranA2B b where h.tb_no_='UAJ16001' and b.TBNo_='ABJ16D1'"));
        assertEquals("进货单变更单审核结果通知", QueueAsyncTranTest.waitOne("select Subject_ from s_message where Content_ like '%进货单变更单UAJ16001已经审核通过%'"));
        // rejected: back to 未生效, the creator is told why
        assertEquals(1, svc("SvrMyWorkFlow.check", "{\"head\":{\"IsAgree_\":false,\"CheckRemark_\":\"J16价格不对\",\"TB_\":\"UA\"},"
                + "\"body\":[[\"TBNo_\",\"It_\"],[\"UAJ16002\",1]]}").state());
        assertEquals("0", one("select status_ from t_trana2_change_h where tb_no_='UAJ16002'"));
        assertEquals("进货单变更单 UAJ16002 已被 管理员 拒签", QueueAsyncTranTest.waitOne("select Subject_ from s_message where Content_ like '%J16价格不对%'"));
    }
}
