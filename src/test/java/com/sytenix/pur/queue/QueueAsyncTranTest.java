/*
 * Drives the warehouse sync queues end to end. Each test posts a message through SvrCsmQueue.send,
 * polls the queue's stored result by its msgId, and then checks with SQL the purchase documents
 * the queue wrote. setUp signs in as corp 000000, grants it access to warehouse corp J16CSM, and
 * clears the J16-tagged rows from the TranA2, Pur and PartSupply tables and from the
 * warehouse-side tables, so every test starts from the same rows. send and waitOne poll with 100
 * ms sleeps because the queues finish asynchronously. waitOne is public static so other test
 * classes can wait on messages the same way.
 */
package com.sytenix.pur.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.queue.AbstractQueue;

/** The cloud warehouse (CSM stand-in SvrCsmQueue.send) sends its sync messages; the queues build AB/DA/BG/CD. */
public class QueueAsyncTranTest extends WebTestCase {

    /**
     * Runs before each test and leaves one access row with status_ 2, which the AB and BG tests
     * run under; quoteBecomesPurchaseQuotation switches it to 1.
     */
    @BeforeEach
    void setUp() throws Exception {
        signIn("000000", "admin");
        sql("delete from t_csm_access where corp_no_='000000'");
        sql("insert into t_csm_access (corp_no_,csm_corp_no_,sales_code_,wh_code_,status_) values ('000000','J16CSM','admin','W1',2)");
        // Each name yields its header and body tables: Pur gives PurH/PurB, TranA2 gives
        // TranA2H/TranA2B, and PartSupply gives PartSupplyH/PartSupplyB. The body is deleted first
        // because its subquery finds the document numbers through header rows that must still
        // exist.
        for (String t : new String[] { "TranA2", "Pur", "PartSupply" }) {
            sql("delete from " + (t.equals("Pur") ? "PurB" : t.equals("TranA2") ? "TranA2B" : t + "B") + " where CorpNo_='000000' and TBNo_ in (select TBNo_ from "
                    + (t.equals("Pur") ? "PurH" : t + "H") + " where CorpNo_='000000' and (TBNo_ like '%J16%' or ManageNo_ like 'J16%'))");
            sql("delete from " + (t.equals("Pur") ? "PurH" : t + "H") + " where CorpNo_='000000' and (TBNo_ like '%J16%' or ManageNo_ like 'J16%')");
        }
        sql("delete from partinfo where CorpNo_='000000' and Code_='J16P1'");
        // The part J16P1 is the one every message body and seeded order line refers to.
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('000000','J16P1','J16件一','s','PCS')");
        sql("delete from supinfo where CorpNo_='000000' and Code_='J16S1'");
        sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_) values ('000000','J16S1','J16供应商','J16供')");
        // Warehouse-side rows are keyed by the warehouse corp J16CSM rather than by 000000.
        sql("delete from inbound_h where corp_no_='J16CSM'");
        sql("delete from return_entrust_h where corp_no_='J16CSM'");
        sql("delete from csm_quote where corp_no_='J16CSM'");
        // Old J16 messages are removed so waitOne cannot match a message left over from an earlier
        // run.
        sql("delete from s_message where CorpNo_='000000' and Content_ like '%J16%'");
    }

    // sends one message as the warehouse does and waits for the queue's outcome (1 done, 0 failed)
    private int send(String json) throws Exception {
        // The service answers with a DataSet whose head carries msgId_, the key under which the
        // queue later files its outcome.
        String msgId = new DataSet().setJson(post("services/SvrCsmQueue.send", "dataIn", json)).head().getString("msgId_");
        // Polls up to 100 times, 100 ms apart, which is about 10 s; getResult stays null until the
        // queue has handled the message.
        for (int i = 0; i < 100; i++) {
            var result = AbstractQueue.getResult(msgId);
            if (result != null)
                return result.getInt("state");
            Thread.sleep(100);
        }
        // Returns -9 on timeout, a value distinct from 1 and 0, so the caller's assertEquals fails
        // with a readable value.
        return -9;
    }

    // waits up to 3 s for a row the queues write (messages)
    public static String waitOne(String query) throws Exception {
        // Queries once more after the loop, so the caller gets null, not an exception, when the
        // row never appears.
        for (int i = 0; i < 30 && one(query) == null; i++)
            Thread.sleep(100);
        return one(query);
    }

    /**
     * This is the shared AB body: a row of field names, then one line of quantity 5 at price 2.
     * Its iw_no_/iw_it_ point to IW1/1, which is the ODNo_/ODIt_ of the PurB row seeded in
     * receiptBecomesPurchaseReceipt.
     */
    private static final String LINE = "\"body\":[[\"PartCode_\",\"it_\",\"desc_\",\"unit_\",\"num_\",\"OriUP_\",\"GoodUP_\",\"cw_code_\",\"iw_no_\",\"iw_it_\",\"tb_no_\"],"
            + "[\"J16P1\",1,\"J16件一\",\"PCS\",5,2,2,\"W1\",\"IW1\",1,\"J16IW1\"]]";

    /**
     * Reads order DAJ16P1 as InNum_|LastInDate_ date|Achieve_; ifnull turns a cleared date into an
     * empty field, which gives "0||0.0000" after the cancel.
     */
    private static final String PUR_IN = "select concat(b.InNum_,'|',ifnull(date(b.LastInDate_),''),'|',h.Achieve_) from PurB b "
            + "join PurH h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ where b.TBNo_='DAJ16P1'";

    @Test
    void receiptBecomesPurchaseReceipt() throws Exception {
        // Seeds the warehouse receipt and an effective order with one line of 8, which the
        // receipt's line will be booked against.
        sql("insert into inbound_h (corp_no_,tb_,tb_no_) values ('J16CSM','IS','J16IS1')");
        sql("insert into PurH (CorpNo_,TB_,TBNo_,Status_,Final_) values ('000000','DA','DAJ16P1',1,1)");
        sql("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Num_,ODNo_,ODIt_,Final_) values ('000000','DAJ16P1',1,'J16P1',8,'IW1',1,1)");
        // With type_ Finish, the queue builds receipt ABJ16IS1, which is AB plus the warehouse
        // number, and writes that number back into inbound_h.tra_no_.
        assertEquals(1, send("{\"head\":{\"queue_\":\"QueueAsyncTranAB\",\"type_\":\"Finish\",\"csmCorpNo\":\"J16CSM\","
                + "\"tb_no_\":\"J16IS1\",\"tb_date_\":\"2026-12-17\",\"sup_code_\":\"J16S1\",\"wh_code_\":\"W1\"}," + LINE + "}"));
        // a line's amount is its quantity times its price, the head's total the sum of its lines
        assertEquals("1|5|10|10", one("select concat(h.Status_,'|',b.Num_,'|',b.OriAmount_,'|',h.TOriAmount_) from TranA2H h join TranA2B b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.TBNo_='ABJ16IS1'"));
        assertEquals("ABJ16IS1", one("select tra_no_ from inbound_h where corp_no_='J16CSM' and tb_no_='J16IS1'"));
        // the effective receipt adds its quantity and date to the order line it names, the order's rate is 5 of 8; voided, it takes them off
        assertEquals("5|2026-12-17|0.6250", one(PUR_IN));
        assertEquals("同步云仓入库单", waitOne("select Subject_ from s_message where Content_ like '%ABJ16IS1%'"));
        // the warehouse withdraws it: the receipt is voided
        assertEquals(1, send("{\"head\":{\"queue_\":\"QueueAsyncTranAB\",\"type_\":\"Cancel\",\"csmCorpNo\":\"J16CSM\","
                + "\"srcNo\":\"ABJ16IS1\",\"ISNo\":\"J16IS1\",\"isTarNo\":true}}"));
        assertEquals("-1", one("select Status_ from TranA2H where TBNo_='ABJ16IS1'"));
        // The order line drops back to nothing received, with no date and a rate of 0.
        assertEquals("0||0.0000", one(PUR_IN));
        // a warehouse this corp has no access to: the message fails (未接入云仓！)
        assertEquals(0, send("{\"head\":{\"queue_\":\"QueueAsyncTranAB\",\"type_\":\"Cancel\",\"csmCorpNo\":\"J16NONE\",\"srcNo\":\"ABJ16IS1\"}}"));
    }

    @Test
    void receiptBecomesPurchaseRequest() throws Exception {
        // With isAsyncDA true, the same kind of message builds purchase request DAJ16IW1 instead
        // of a receipt.
        assertEquals(1, send("{\"head\":{\"queue_\":\"QueueAsyncTranAB\",\"type_\":\"Finish\",\"csmCorpNo\":\"J16CSM\",\"isAsyncDA\":true,"
                + "\"tb_no_\":\"J16IW1\",\"tb_date_\":\"2026-12-17\",\"et_date_\":\"2026-12-20\",\"sup_code_\":\"J16S1\",\"wh_code_\":\"W1\"}," + LINE + "}"));
        // The line's ODNo_ comes out as J16IW1, the number that both the head tb_no_ and the
        // body's tb_no_ carry in this message.
        assertEquals("1|J16IW1", one("select concat(h.Status_,'|',b.ODNo_) from PurH h join PurB b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.TBNo_='DAJ16IW1'"));
    }

    @Test
    void purchaseReturnBecomesBG() throws Exception {
        // This is the return entrust row whose target_no_ the queue fills in with the BG number it
        // creates.
        sql("insert into return_entrust_h (corp_no_,tb_no_) values ('J16CSM','J16IG1')");
        // The body has two lines of the same part, 3 and 1 at price 2, and the check below expects
        // a line of 4 with amount 8.
        assertEquals(1, send("{\"head\":{\"queue_\":\"QueueAsyncTranBG\",\"type_\":\"Finish\",\"CSMCorpNo_\":\"J16CSM\",\"BGNo_\":\"J16IG1\","
                + "\"SupCode_\":\"J16S1\",\"RecCode_\":\"J16S1\",\"ExRate_\":1},\"body\":[[\"PartCode_\",\"Num_\",\"OriUP_\",\"GoodUP_\"],"
                + "[\"J16P1\",3,2,2],[\"J16P1\",1,2,2]]}"));
        // The BG number is read back because the queue assigns it.
        String bgNo = one("select target_no_ from return_entrust_h where corp_no_='J16CSM' and tb_no_='J16IG1'");
        assertEquals("1|4|8", one("select concat(h.Status_,'|',b.Num_,'|',b.OriAmount_) from TranA2H h join TranA2B b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ where h.TBNo_='" + bgNo + "'"));
        assertEquals(1, send("{\"head\":{\"queue_\":\"QueueAsyncTranBG\",\"type_\":\"Cancel\",\"CSMCorpNo_\":\"J16CSM\",\"BGNo_\":\"" + bgNo
                + "\",\"CSMBGNo_\":\"J16IG1\"}}"));
        // The header and the entrust row each match exactly one row, so the comma join yields a
        // single pair, and both statuses must be -1 after the cancel.
        assertEquals("-1|-1", one("select concat(h.Status_,'|',c.target_status_) from TranA2H h, return_entrust_h c where h.TBNo_='" + bgNo + "' and c.tb_no_='J16IG1'"));
        // no return number: 进货退回单号不允许为空！
        assertEquals(0, send("{\"head\":{\"queue_\":\"QueueAsyncTranBG\",\"type_\":\"Cancel\",\"CSMCorpNo_\":\"J16CSM\"}}"));
    }

    @Test
    void quoteBecomesPurchaseQuotation() throws Exception {
        sql("update t_csm_access set status_=1 where corp_no_='000000'"); // this queue asks for 通过
        sql("delete from csm_sup where corp_no_='J16CSM'");
        // Maps the warehouse-side supplier J16CS1 to supplier J16S1 of corp 000000; the CD message
        // names only J16CS1.
        sql("insert into csm_sup (corp_no_,net_corp_no_,net_sup_code_,sup_code_) values ('J16CSM','000000','J16S1','J16CS1')");
        sql("insert into csm_quote (corp_no_,tb_,tb_no_) values ('J16CSM','CD','J16AE1')");
        assertEquals(1, send("{\"head\":{\"queue_\":\"QueueAsyncTranCD\",\"type_\":\"Finish\",\"csmCorpNo\":\"J16CSM\",\"TBNo_\":\"J16AE1\","
                + "\"SupCode_\":\"J16CS1\"},\"body\":[[\"PartCode_\",\"OriUP_\"],[\"J16P1\",3]]}"));
        // The quotation number is read from erp_tb_no_, where the queue records the PartSupplyH it
        // built.
        String cdNo = one("select erp_tb_no_ from csm_quote where corp_no_='J16CSM' and tb_no_='J16AE1'");
        assertEquals("1|J16AE1_W1", one("select concat(Status_,'|',ManageNo_) from PartSupplyH where TBNo_='" + cdNo + "'"));
        // The Cancel passes both the warehouse quote number and the CD number to undo.
        assertEquals(1, send("{\"head\":{\"queue_\":\"QueueAsyncTranCD\",\"type_\":\"Cancel\",\"csmCorpNo\":\"J16CSM\",\"TBNo_\":\"J16AE1\","
                + "\"CDNo_\":\"" + cdNo + "\",\"CorpNo_\":\"J16CSM\"}}"));
        // MySQL concat returns NULL if any argument is NULL, so "|0" shows that erp_tb_no_ was set
        // to an empty string, not NULL, and that status_ is 0.
        assertEquals("|0", one("select concat(erp_tb_no_,'|',status_) from csm_quote where corp_no_='J16CSM' and tb_no_='J16AE1'"));
    }
}
