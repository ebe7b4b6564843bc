/*
 * Tests comparing local parts with a linked supplier's parts, summarising differences, pulling
 * upstream prices and choosing brands. linkSupplier deletes every row it later inserts on both
 * corps, then rebuilds them. This keeps reruns free of duplicates. setUp adds the part_sup row
 * that pairs local J10SP9 with upstream J10SU9 and signs in. Two tests call generalizePart, which
 * returns before its summary is written, and then poll until the result appears or the retries run
 * out.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** The supplier is another corp of this program (J10SUP), linked both ways and sharing brand J10SB. */
class TFrmSynchronizPartCodeTest extends WebTestCase {

    /**
     * Deletes run before inserts, and part_gre and PriceChange are cleared too, because the tests
     * leave rows there.
     */
    static void linkSupplier() throws Exception {
        sql("delete from supinfo where CorpNo_='000000' and Code_='J10S9'");
        sql("delete from cusinfo where CorpNo_='J10SUP'");
        sql("delete from CusShareBrand where CorpNo_='J10SUP'");
        for (String table : new String[] { "part_sup", "part_gre", "PriceChange" })
            sql("delete from " + table + " where CorpNo_='000000' and PartCode_='J10SP9'");
        sql("delete from PartInfo where CorpNo_ in ('000000','J10SUP') and Code_ in ('J10SP9','J10SU9')");
        sql("delete from PartStock where CorpNo_ in ('000000','J10SUP') and Code_ in ('J10SP9','J10SU9')");
        sql("delete from part_cus where CorpNo_='J10SUP'");
        sql("delete from s_ourinfo where CorpNo_='J10SUP'");
        sql("insert into s_ourinfo(CorpNo_,Status_,Name_,ShortName_) values('J10SUP',1,'J10上游','J10上游')");
        // Among the inserted prices, 30 appears only as the upstream part's OutUP2_, which is the
        // value the sync test later looks for.
        sql("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Brand_,Class1_,Unit_,Used_,InUP_,OutUP_,OutUP2_,ListUP_,VipUP_) values"
                + "('000000','J10SP9','J10本件','b9','J10SB','C1','PCS',0,5,6,7,8,9),"
                + "('J10SUP','J10SU9','J10上游件','u9','J10SB','UC1','PCS',0,10,20,30,40,35)");
        sql("insert into PartStock(CorpNo_,Code_,Stock_) values('000000','J10SP9',1),('J10SUP','J10SU9',9)");
        sql("insert into supinfo(CorpNo_,Code_,Name_,ShortName_,VineCorp_) values('000000','J10S9','J10上游公司','J10上游','J10SUP')");
        // This customer row lives in the supplier's corp and points back to 000000, with
        // OutUPLevel_ 1 and Discount_ 1.
        sql("insert into cusinfo(CorpNo_,Code_,Name_,ShortName_,VineCorp_,OutUPLevel_,Discount_) values('J10SUP','J10C9','示范','示范','000000',1,1)");
        // Brand J10SB is shared with customer J10C9, which is what makes it a brand of supplier
        // J10S9.
        sql("insert into CusShareBrand(CorpNo_,Brand_,CusCode_) values('J10SUP','J10SB','J10C9')");
    }

    @BeforeEach
    void setUp() throws Exception {
        linkSupplier();
        sql("insert into part_sup(CorpNo_,SupCode_,SupCorpNo_,PartCode_,SupPart_) values('000000','J10S9','J10SUP','J10SP9','J10SU9')");
        signIn("000000", "admin");
    }

    @Test
    void compareGeneralizeAndSyncPrices() throws Exception {
        String page = get("forms/TFrmSynchronizPartCode?submit=search&supCode=J10S9&brand=J10SB");
        assertTrue(page.contains("J10上游件") && page.contains("J10本件"), page);
        // "differences only" reads the summary that generalizePart queues
        page = get("forms/TFrmSynchronizPartCode.generalizePart");
        assertTrue(page.contains("汇总申请已发送"), page);
        for (int i = 0; i < 50 && !page.contains("J10上游件"); i++) {
            Thread.sleep(100);
            page = get("forms/TFrmSynchronizPartCode?submit=search&supCode=J10S9&brand=J10SB&existsStock=1");
        }
        assertTrue(page.contains("J10上游件"), page);

        // Syncing sends the chosen local part code with the supplier. The result is checked on the
        // price change history page, where the new price must appear.
        page = post("forms/TFrmSynchronizPartCode.synByCode", "products", "J10SP9", "supCode", "J10S9", "pageno", "1");
        assertTrue(page.contains("完成上游价格同步"), page);
        page = get("forms/TFrmPriceChange?submit=search&searchText=J10SP9");
        assertTrue(page.contains("J10本件") && page.contains(">30<"), page);
    }

    // a part whose price no longer differs leaves the differences-only summary when it is made again
    @Test
    void generalizeDropsSettledPart() throws Exception {
        // A part_gre row is seeded as if an earlier summary had listed the part.
        sql("insert into part_gre(CorpNo_,SupCode_,SupCorpNo_,PartCode_,SupPart_) values('000000','J10S9','J10SUP','J10SP9','J10SU9')");
        // Local InUP_ 20 equals the upstream OutUP_ 20, so the pair should drop out when the
        // summary is made again.
        sql("update PartInfo set InUP_=20 where CorpNo_='000000' and Code_='J10SP9'");
        get("forms/TFrmSynchronizPartCode?submit=search&supCode=J10S9&brand=J10SB");
        assertTrue(get("forms/TFrmSynchronizPartCode.generalizePart").contains("汇总申请已发送"));
        String left = "select count(*) from part_gre where CorpNo_='000000' and PartCode_='J10SP9'";
        // The summary is written later, so the count is polled up to 50 times, 100 ms apart, until
        // it reaches 0.
        for (int i = 0; i < 50 && !"0".equals(one(left)); i++)
            Thread.sleep(100);
        assertEquals("0", one(left));
    }

    // the chosen supplier, not the first of the list, gives the brands to choose from
    @Test
    void brandsOfChosenSupplier() throws Exception {
        // A second supplier, J10SA, is linked to corp J10SU2, which shares only brand J10SB2,
        // while J10S9 shares only J10SB.
        sql("delete from supinfo where CorpNo_='000000' and Code_='J10SA'");
        for (String table : new String[] { "cusinfo", "CusShareBrand" })
            sql("delete from " + table + " where CorpNo_='J10SU2'");
        sql("insert into supinfo(CorpNo_,Code_,Name_,ShortName_,VineCorp_) values('000000','J10SA','J10乙上游','J10乙','J10SU2')");
        sql("insert into cusinfo(CorpNo_,Code_,Name_,ShortName_,VineCorp_,OutUPLevel_,Discount_) values('J10SU2','J10C9','示范','示范','000000',1,1)");
        sql("insert into CusShareBrand(CorpNo_,Brand_,CusCode_) values('J10SU2','J10SB2','J10C9')");
        // The brand is left empty because only the option list is checked, not the results.
        String page = get("forms/TFrmSynchronizPartCode?submit=search&supCode=J10SA&brand=");
        assertTrue(page.contains("<option value=\"J10SB2\">") && !page.contains("<option value=\"J10SB\">"), page);
    }

    @Test
    void missingChoices() throws Exception {
        // Only the page number is sent, so no products are chosen.
        String page = post("forms/TFrmSynchronizPartCode.synByCode", "pageno", "1");
        assertTrue(page.contains("您未选中需同步的商品明细"), page);
        page = get("forms/TFrmSynchronizPartCode?submit=search&supCode=J10S9&brand=");
        assertTrue(page.contains("品牌不允许为空,请确认！"), page);
    }
}
