/*
 * Covers online purchase orders (DE) that customer corp J16C places with supplier 000000 through
 * TAppTranDE, plus the repricing task and RFQ pushes. setUp links the two corps through
 * csp_link_card and cusinfo and gives part J16P1 a price of 3. newOrder builds a draft with two
 * lines that most tests start from. Each test then drives the service calls in the order a user
 * would and checks the state, replies and rows.
 */
package com.sytenix.pur.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;
import com.sytenix.pur.queue.QueueAsyncTranTest;

import cn.cerc.db.core.DataSet;

/** Online purchase orders (DE) from a linked customer corp J16C, their repricing, and RFQs pushed to suppliers. */
class TAppTranDETest extends WebTestCase {

    /**
     * The link card and the cusinfo VineCorp_ join customer code J16C1 to corp J16C; append
     * refuses a corp without this link.
     */
    @BeforeEach
    void setUp() throws Exception {
        signIn("000000", "admin");
        // Body rows go first because their subquery needs the J16C headers to still exist.
        sql("delete from trandeb where CorpNo_='000000' and TBNo_ in (select TBNo_ from trandeh where CorpNo_='000000' and CusCorpNo_='J16C')");
        sql("delete from trandeh where CorpNo_='000000' and CusCorpNo_='J16C'");
        sql("delete from csp_link_card where SupCorpNo_='000000' and CusCorpNo_='J16C'");
        sql("insert into csp_link_card (SupCorpNo_,CusCorpNo_,CusCode_,CusUPLevel_,Final_) values ('000000','J16C','J16C1',1,1)");
        sql("delete from cusinfo where CorpNo_='000000' and Code_='J16C1'");
        sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,VineCorp_) values ('000000','J16C1','J16客户','J16客','J16C')");
        sql("delete from partinfo where CorpNo_='000000' and Code_='J16P1'");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,OutUP_,ListUP_,InUP_) values ('000000','J16P1','J16件一','s','PCS',3,3,3)");
    }

    private DataSet svc(String service, String json) throws Exception {
        return new DataSet().setJson(post("services/" + service, "dataIn", json));
    }

    /**
     * Creates a draft for J16C, then writes two lines, 4 at 2.5 and 1 at 2, for a total of 12, and
     * returns the assigned number.
     */
    private String newOrder() throws Exception {
        String tbNo = svc("TAppTranDE.append", "{\"head\":{\"CusCorpNo_\":\"J16C\"}}").head().getString("TBNo_");
        assertEquals(1, svc("TAppTranDE.modify", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"Remark_\":\"J16单\"},"
                + "\"body\":[[\"It_\",\"PartCode_\",\"Num_\",\"OriUP_\",\"GoodUP_\",\"Discount_\"],[1,\"J16P1\",4,2.5,2.5,1],[2,\"J16P1\",1,2,2,1]]}").state());
        return tbNo;
    }

    @Test
    void onlineOrderLifecycle() throws Exception {
        String tbNo = newOrder();
        assertEquals(1, svc("TAppTranDE.deleteBody", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"It_\":2}}").state());
        DataSet ds = svc("TAppTranDE.download", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}");
        assertEquals("J16客|10.0|1|4.0", ds.head().getString("CusName_") + "|" + ds.head().getDouble("TOriAmount_") + "|"
                + ds.size() + "|" + ds.records().get(0).getDouble("Num_"));
        assertEquals(1, svc("TAppTranDE.search", "{\"head\":{\"CusCorpNo_\":\"J16C\"}}").size());
        assertEquals(1, svc("TAppTranDE.searchPhone", "{\"head\":{\"CusCorpNo_\":\"J16C\",\"PageNo\":0}}").size());
        // Process_ 0 counts the J16C orders in that process state; the one draft gives "1".
        assertEquals("1", svc("TAppTranDE.getCount", "{\"head\":{\"CorpNo_\":\"000000\",\"CusCorpNo_\":\"J16C\",\"Process_\":0}}").head().getString("sum"));
        // submit to the supplier's sales person (prices refresh to 3), cancel, copy into a new draft and void the old one
        assertEquals(1, svc("TAppTranDE.updateStatus1", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").state());
        assertEquals("新的在线采购单，客户J16客，单号" + tbNo, QueueAsyncTranTest.waitOne("select Subject_ from s_message where Content_ like '%" + tbNo + "%' order by UID_ desc"));
        // NotInNum is still the full 4 because nothing has been received yet.
        assertEquals(4.0, svc("TAppTranDE.searchProcess", "{\"head\":{\"SupCorpNo_\":\"000000\",\"TBNo_\":\"" + tbNo + "\"}}")
                .records().get(0).getDouble("NotInNum"));
        // An effective order cannot be voided directly; it has to be cancelled first.
        assertEquals("您不可以直接作废已生效的单据！", svc("TAppTranDE.updateStatus3", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").message());
        assertEquals(1, svc("TAppTranDE.updateStatus0", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").state());
        // A second cancel on the same order is refused.
        assertEquals("不可以重复撤销单据！", svc("TAppTranDE.updateStatus0", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").message());
        String copy = svc("TAppTranDE.append", "{\"head\":{\"CusCorpNo_\":\"J16C\"}}").head().getString("TBNo_");
        // Copies the cancelled order into the new draft before the original is voided.
        assertEquals(1, svc("TAppTranDE.copyTicket", "{\"head\":{\"srcTB\":\"DE\",\"targetTB\":\"DE\",\"srcTBNo\":\"" + tbNo
                + "\",\"targetTBNo\":\"" + copy + "\"}}").state());
        assertEquals(1, svc("TAppTranDE.updateStatus3", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").state());
        // The original ends at -1. The copy's 12 is 4 × 3, because submitting refreshed the
        // remaining line's price from 2.5 to the part's 3.
        assertEquals("-1|12.0000", one("select concat((select Status_ from trandeh where TBNo_='" + tbNo
                + "'),'|',TOriAmount_) from trandeh where TBNo_='" + copy + "'"));
    }

    @Test
    void stockAndReceiveDate() throws Exception {
        String tbNo = newOrder();
        sql("delete from partstock where CorpNo_='000000' and Code_='J16P1'");
        sql("insert into partstock (CorpNo_,Code_,Stock_) values ('000000','J16P1',0)");
        assertEquals("序1的商品库存为0，不允许生效！", svc("TAppTranDE.checkStock", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").message());
        sql("update partstock set Stock_=5 where CorpNo_='000000' and Code_='J16P1'");
        assertEquals(1, svc("TAppTranDE.checkStock", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"}}").state());
        sql("delete from PurB where CorpNo_='000000' and TBNo_='DAJ16R1'");
        sql("delete from PurH where CorpNo_='000000' and TBNo_='DAJ16R1'");
        // An open, effective purchase order for the part; the expected reply is three days after
        // this order's ReceiveDate_, shown as month-day.
        sql("insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,ReceiveDate_,Status_) values ('000000','DA','DAJ16R1',now(),'2026-03-01',1)");
        sql("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Final_,Finish_) values ('000000','DAJ16R1',1,'J16P1',1,0)");
        assertEquals("约 03-04 到货", svc("TAppTranDE.getReceiveDate", "{\"head\":{\"PartCode_\":\"J16P1\"}}").head().getString("ReceiveDate_"));
    }

    @Test
    void orderMistakes() throws Exception {
        // Each call lacks or misnames one input, and each reply's message names what is wrong.
        assertEquals("客户帐套不允许为空！", svc("TAppTranDE.append", "{\"head\":{}}").message());
        assertEquals("您的帐套 J16X 尚未与上游供应商 000000 建立互联关系，无法访问在线商城，请联系客服协助处理",
                svc("TAppTranDE.append", "{\"head\":{\"CusCorpNo_\":\"J16X\"}}").message());
        assertEquals("上游帐号不能为空！", svc("TAppTranDE.getCount", "{\"head\":{}}").message());
        assertEquals("调用错误，传入的在线采购单号不允许为空！", svc("TAppTranDE.deleteBody", "{\"head\":{\"TBNo_\":\"\"}}").message());
        assertEquals("商品料号不存在：J16NO", svc("TAppTranDE.getReceiveDate", "{\"head\":{\"PartCode_\":\"J16NO\"}}").message());
        assertEquals("调用错误，上游 J16W 帐套信息尚未加入供应商资料", svc("TAppTranDE.getSupCode", "{\"head\":{\"VineCorp_\":\"J16W\"}}").message());
    }

    @Test
    void repriceDraftOrders() throws Exception {
        String tbNo = newOrder(); // 2.5 x 4 + 2 x 1, the part's price is now 3
        // The task reprices draft lines to the part's current price: (4 + 1) × 3 = 15.
        assertEquals(1, svc("SvrTaskUpdateDEOriup.execute", "{\"head\":{}}").state());
        assertEquals("15.0000", one("select TOriAmount_ from trandeh where TBNo_='" + tbNo + "'"));
    }

    @Test
    void pushRequestForQuotation() throws Exception {
        sql("delete from tranxjh where CorpNo_='000000' and TBNo_='XJJ16001'");
        sql("delete from tranxjb where CorpNo_='000000' and TBNo_='XJJ16001'");
        sql("delete from s_message where CorpNo_='J16V'");
        sql("delete from s_userinfo where CorpNo_='J16V'");
        sql("delete from supinfo where CorpNo_='000000' and Code_='J16S1'");
        // Only J16S1 exists, linked to upstream corp J16V; the RFQ below also names J16S2, which
        // has no supinfo row.
        sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_,VineCorp_) values ('000000','J16S1','J16供应商','J16供','J16V')");
        sql("insert into s_userinfo (CorpNo_,Code_,Name_,Enabled_) values ('J16V','J16VU','J16上游',1)");
        // SupCode_ holds a comma-separated supplier list.
        sql("insert into tranxjh (CorpNo_,TBNo_,SupCode_) values ('000000','XJJ16001','J16S1,J16S2')");
        sql("insert into tranxjb (CorpNo_,TBNo_,It_,PartCode_,Num_) values ('000000','XJJ16001',1,'J16P1',5)");
        assertEquals(1, svc("SvrTaskTranXJ.append", "{\"head\":{\"TBNo_\":\"XJJ16001\"}}").state());
        // Only J16S1 gets a supxjinfo row, carrying the line quantity 5.
        assertEquals("J16S1|5.0000", one("select concat(SupCode_,'|',Num_) from supxjinfo where TBNo_='XJJ16001'"));
        // The push reaches the enabled user of the upstream corp J16V.
        assertEquals("J16VU", QueueAsyncTranTest.waitOne("select UserCode_ from s_message where CorpNo_='J16V'"));
        assertEquals(1, svc("SvrTaskTranXJ.delete", "{\"head\":{\"TBNo_\":\"XJJ16001\"}}").state());
        // delete removes the pushed row, so the query returns null.
        assertEquals(null, one("select TBNo_ from supxjinfo where TBNo_='XJJ16001'"));
        assertEquals("询价单号不存在：XJJ16009", svc("SvrTaskTranXJ.append", "{\"head\":{\"TBNo_\":\"XJJ16009\"}}").message());
        assertEquals("询价单号不允许为空！", svc("SvrTaskTranXJ.delete", "{\"head\":{}}").message());
    }
}
