/*
 * Tests the product-sync pages between corp 000000 and two linked corps: J14D02, its customer
 * J14SC2, and J14U02, its supplier J14SS1, each tied to 000000 by VineCorp_. data clears
 * everything tagged J14 and rebuilds both sides: customer and supplier rows, contact fields the
 * list pages must show, one enabled brand per linked corp, and their parts. Each test opens a list
 * page, then one corp's brand page, then posts checked brand names to a job; outcomes are read
 * back from partinfo, part_sup and s_message. Later calls that send no corp code rely on the one
 * opened earlier in the session.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Products of linked corps of this program: a downstream customer's (FrmSynchronizCusPartInfo), an upstream supplier's (FrmSynchronizPartInfo). */
class FrmSynchronizPartInfoTest extends UploadTestCase {

    @BeforeEach
    void data() throws Exception {
        // Cleanup goes by code prefix and by the two linked corps, so a failed earlier run leaves
        // nothing that changes the counts below.
        sql("delete from partinfo where Code_ like 'J14SY%' or CorpNo_ in ('J14D02','J14U02')");
        sql("delete from part_sup where (CorpNo_='000000' and SupCorpNo_='J14U02') or CorpNo_='J14D02'");
        sql("delete from s_message where Content_ like '%J14UB%'");
        sql("delete from scmsupbrand where CorpNo_ in ('J14D02','J14U02')");
        sql("delete from cusinfo where (CorpNo_='000000' and Code_='J14SC2') or CorpNo_='J14U02'");
        sql("delete from supinfo where CorpNo_='000000' and Code_='J14SS1'");
        // Sale lines go before their headers, matching importFromPastPurchases, which inserts
        // both.
        sql("delete from tranb1b where CorpNo_='J14U02'");
        sql("delete from tranb1h where CorpNo_='J14U02'");
        // The links run both ways: 000000 lists J14D02 as customer J14SC2, and J14U02 lists 000000
        // as customer J14UC; syncUpstreamProducts deletes the second to make the upstream job
        // fail.
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,VineCorp_,Contact_,Mobile_,Tel1_) values "
                + "('000000','J14SC2','J14下游','J14下游客户','J14D02','J14客联','J14C手机','J14C电话'),('J14U02','J14UC','示范','示范公司','000000','','','')");
        sql("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,VineCorp_,Contact_,Mobile_,Tel1_) values "
                + "('000000','J14SS1','J14上游','J14上游供应商','J14U02','J14供联','J14S手机','J14S电话')");
        // Both brands are enabled with share mode 2; J14SYU2 carries brand J14UX, which has no row
        // here, so brand J14UB holds only J14SYU1.
        sql("insert into scmsupbrand (CorpNo_,Brand_,ShareMode_,Disable_) values ('J14D02','J14SB',2,0),('J14U02','J14UB',2,0)");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Brand_,Classify_,Used_) values "
                + "('J14D02','J14SYD1','下游品','D',  'J14SB',0,0),('J14U02','J14SYU1','上游品','U','J14UB',0,0),"
                + "('J14U02','J14SYU2','上游品2','U2','J14UX',0,0)");
        signIn("000000", "admin");
    }

    @Test
    void syncDownstreamProducts() throws Exception {
        String page = get("forms/FrmSynchronizCusPartInfo");
        // The link is HTML-escaped in the page, hence &amp; between the two parameters.
        assertTrue(page.contains("FrmSynchronizCusPartInfo.syncCusPart?cusCode=J14SC2&amp;cusCorpNo=J14D02")
                && page.contains("<td role=\"Contact_\">J14客联</td><td role=\"Mobile_\">J14C手机</td><td role=\"Tel1_\">J14C电话</td>"), page);
        page = get("forms/FrmSynchronizCusPartInfo.syncCusPart?cusCode=J14SC2&cusCorpNo=J14D02");
        // Before any sync, brand J14SB shows 0 parts downloaded and 1 not yet, its one part
        // J14SYD1.
        assertTrue(page.contains("value=\"J14SB\"/></td><td role=\"_it_\" align=\"center\">1</td><td role=\"Brand_\">J14SB"
                + "</td><td role=\"DownloadCount\" align=\"right\">0</td><td role=\"UnDownloadCount\" align=\"right\">1</td>"),
                page);
        page = post("forms/FrmSynchronizCusPartInfo.appendMyStock", "checkBoxName", "J14SB");
        assertTrue(page.contains("您的同步申请已发送成功"), page);
        // The downstream part now exists in 000000's own partinfo under the same code.
        assertEquals("下游品", value("下游品", "select Desc_ from partinfo where CorpNo_='000000' and Code_='J14SYD1'"));
        // the customer's book pairs the part with ours, which its counters read
        value("J14SYD1", "select SupPart_ from part_sup where CorpNo_='J14D02' and SupCorpNo_='000000'");
        // Without parameters the page still shows brand J14SB, now with counts 1 and 0.
        page = get("forms/FrmSynchronizCusPartInfo.syncCusPart");
        assertTrue(page.contains("J14SB</td><td role=\"DownloadCount\" align=\"right\">1</td>"
                + "<td role=\"UnDownloadCount\" align=\"right\">0</td>"), page);
        // Posting no checkBoxName is refused before any job starts.
        assertTrue(post("forms/FrmSynchronizCusPartInfo.appendMyStock").contains("请先选择需要同步的品牌！"));
    }

    @Test
    void syncUpstreamProducts() throws Exception {
        String page = get("forms/FrmSynchronizPartInfo");
        assertTrue(page.contains("FrmSynchronizPartInfo.syncSupPart?supCode=J14SS1")
                && page.contains("<td role=\"Contact_\">J14供联</td><td role=\"Mobile_\">J14S手机</td><td role=\"Tel1_\">J14S电话</td>"), page);
        page = get("forms/FrmSynchronizPartInfo.syncSupPart?supCode=J14SS1");
        assertTrue(page.contains("value=\"J14UB\""), page);
        // an upstream book that has not registered us: nothing is added and the user is told why
        sql("delete from cusinfo where CorpNo_='J14U02'");
        // The response is not checked; the failure reaches admin as an s_message naming the brand
        // and the supplier code.
        post("forms/FrmSynchronizPartInfo.appendMyStock", "checkBoxName", "J14UB");
        String msg = "品牌 J14UB 加入我的库存失败：上游供应商 J14SS1 没有找到，或没有登记您的企业资料！";
        assertEquals(msg, value(msg, "select Content_ from s_message where UserCode_='admin' and Content_ like '%J14UB%'"));
        // Restores the upstream corp's record of 000000 so the next attempt can succeed.
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,VineCorp_) values ('J14U02','J14UC','示范','示范公司','000000')");
        // the job runs in the queue; its progress page shows meanwhile
        post("forms/FrmSynchronizPartInfo.appendMyStock", "checkBoxName", "J14UB");
        // J14SYU1 is now paired with supplier corp J14U02 in 000000's part_sup.
        assertEquals("J14SYU1", value("J14SYU1", "select PartCode_ from part_sup where CorpNo_='000000' and SupCorpNo_='J14U02'"));
        page = get("forms/FrmSynchronizPartInfo.syncSupPart?supCode=J14SS1");
        assertTrue(page.contains("J14UB</td><td role=\"DownloadCount\" align=\"right\">1</td>"
                + "<td role=\"UnDownloadCount\" align=\"right\">0</td>"), page);
        sql("update partinfo set Classify_=1 where CorpNo_='J14U02' and Code_='J14SYU1'"); // the supplier made it a model
        // Each of the three jobs takes the same checked brand and answers with the same sent
        // message.
        for (String job : new String[] { "syncSupImage", "syncMarque", "updateProperty" })
            assertTrue(post("forms/FrmSynchronizPartInfo." + job, "checkBoxName", "J14UB").contains("您的同步申请已发送成功"));
        // a model is its own Marque_
        assertEquals("1|J14SYU1", value("1|J14SYU1", "select concat(Classify_,'|',Marque_) from partinfo where CorpNo_='000000' and Code_='J14SYU1'"));
        assertTrue(post("forms/FrmSynchronizPartInfo.syncSupImage").contains("请先选择需要同步的品牌！"));
        // The storage-location request takes no brand and only confirms that it was sent.
        assertTrue(get("forms/FrmSynchronizPartInfo.syncCWCode").contains("您的同步上游储位请求已经发出"));
    }

    @Test
    void importFromPastPurchases() throws Exception {
        // A final sale from J14U02 to its customer J14UC, which stands for 000000, selling
        // J14SYU2, a part whose brand J14UX no sync job above covers.
        sql("insert into tranb1h (CorpNo_,TBNo_,TB_,TBDate_,CusCode_,Status_,Final_) values ('J14U02','J14UBC1','BC',curdate(),'J14UC',1,1)");
        sql("insert into tranb1b (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Num_,Final_) values "
                + "('J14U02','J14UBC1',1,'J14SYU2','上游品2','U2',3,1)");
        String page = get("forms/FrmSynchronizPartInfo.syncHistoryShop?supCode=J14SS1");
        // Each candidate's checkbox value joins the part code, an empty field, the sale number and
        // the item with backticks; not yet paired, it shows in red as 未对照.
        assertTrue(page.contains("value=\"J14SYU2``J14UBC1`1\"") && page.contains("color=\"red\">未对照"), page);
        // pushToCW copies the checked part into 000000's partinfo and the row then reads 已对照.
        page = post("forms/FrmSynchronizPartInfo.syncHistoryShop", "opera", "pushToCW", "supPart", "J14SYU2``J14UBC1`1");
        assertTrue(page.contains("上游商品资料已成功导入！") && page.contains("已对照"), page);
        assertEquals("上游品2", value(null, "select Desc_ from partinfo where CorpNo_='000000' and Code_='J14SYU2'"));
        // pushToCW with nothing checked is refused.
        page = post("forms/FrmSynchronizPartInfo.syncHistoryShop", "opera", "pushToCW");
        assertTrue(page.contains("请选择要处理的上游商品！"), page);
        // A supplier code with no link is refused by name.
        assertTrue(get("forms/FrmSynchronizPartInfo.syncHistoryShop?supCode=J14NONE").contains("供应商 J14NONE 没有与系统联接"));
    }
}
