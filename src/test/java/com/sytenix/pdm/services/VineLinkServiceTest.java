/*
 * Seeds a supply chain around corp 000000 and checks the TAppVineLink link and sell-through
 * queries. setUp clears and reseeds part J18V1 of brand J18V牌, customer J18VC, supplier J18VS, two
 * red link cards and the brand share. The tests then add customer part codes, purchase orders and,
 * for sell-through, the downstream book's own sales documents, and each expected sum is traced
 * from those documents.
 */
package com.sytenix.pdm.services;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** Link and sell-through analyses between corps through POST /services/TAppVineLink.<method>. */
public class VineLinkServiceTest extends WebTestCase {

    /**
     * Posts the JSON as dataIn to TAppVineLink.<method> and returns the raw reply.
     */
    String call(String method, String json) throws Exception {
        return post("services/TAppVineLink." + method, "dataIn", json);
    }

    // this corp supplies book J18VCC (customer J18VC) through card J18VL1 and buys from book J18VSU (supplier J18VS) through card J18VL2
    @BeforeEach
    void setUp() throws Exception {
        for (String t : new String[] { "partinfo", "cusinfo", "supinfo" })
            sql("delete from " + t + " where CorpNo_='000000' and Code_ like 'J18V%'");
        // Cards are cleared by number alone, because J18VL2 belongs to another supplier corp.
        sql("delete from csp_link_card where CardNo_ like 'J18V%'");
        sql("delete from scmsupbrand where CorpNo_='000000' and Brand_='J18V牌'");
        sql("delete from cussharebrand where CorpNo_='000000' and Brand_='J18V牌'");
        sql("delete from part_cus where CorpNo_='000000' and CusCorpNo_='J18VCC'");
        sql("delete from purh where CorpNo_='000000' and TBNo_ like 'J18V%'");
        sql("delete from purb where CorpNo_='000000' and TBNo_ like 'J18V%'");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Brand_,Class1_,Class2_,Class3_,Used_,Classify_) values "
                + "('000000','J18V1','J18V甲','s1','PCS','J18V牌','J18V一','J18V二','J18V三',0,0)");
        sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,VineCorp_) values ('000000','J18VC','J18V客户','J18Vc','J18VCC')");
        sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_,VineCorp_) values ('000000','J18VS','J18V供应商','J18Vs','J18VSU')");
        // J18VL1 makes this corp the supplier of J18VCC, and J18VL2 makes J18VSU the supplier of
        // this corp.
        sql("insert into csp_link_card (CardNo_,SupCorpNo_,SupCode_,CusCorpNo_,CusCode_,Red_,Final_) values "
                + "('J18VL1','000000','000000','J18VCC','J18VCC',1,1),('J18VL2','J18VSU','J18VSU','000000','000000',1,1)");
        sql("insert into scmsupbrand (CorpNo_,Brand_,ShareMode_,StockShare_,Disable_) values ('000000','J18V牌',2,1,0)");
        // The share ties the brand to J18VCC through card J18VL1.
        sql("insert into cussharebrand (CorpNo_,Brand_,CusCode_,LinkCard_) values ('000000','J18V牌','J18VCC','J18VL1')");
        signIn("000000", "admin");
    }

    @Test
    void linksAndShares() throws Exception {
        // J18VL2 names this corp as the customer, so it is listed with its supplier book J18VSU.
        assertTrue(call("GetAllSupCodeAndName", "{}").contains("\"J18VL2\",\"J18VSU\""));
        assertTrue(call("Search_CusDetail", "{\"head\":{\"SearchText_\":\"J18V\"}}").contains("[\"J18VC\",\"J18Vc\""));
        assertTrue(call("search_cusBrandShare", "{\"head\":{\"CusCode_\":\"J18VC\"}}").contains("[\"J18V牌\"]"));
        assertTrue(call("Search_MgrLink", "{\"head\":{\"CusCode_\":\"J18VCC\",\"SupCode_\":\"J18VS\"}}").contains("\"Open_\":false"));
        // An unknown supplier code is echoed back in the reply.
        assertTrue(call("Search_MgrLink", "{\"head\":{\"CusCode_\":\"J18VCC\",\"SupCode_\":\"J18V9\"}}").contains("J18V9"));
        assertTrue(call("search_cusBrandShare", "{}").contains("错误的调用方式，下游商家不允许为空！"));
        assertTrue(call("Search_MgrLink", "{}").contains("错误调用方式：客户代码不允许为空！"));
    }

    @Test
    void sellThroughAndOrderCompleteness() throws Exception {
        sql("insert into part_cus (CorpNo_,CusCorpNo_,CusCode_,PartCode_,CusPart_) values ('000000','J18VCC','J18VC','J18V1','J18VCP1')");
        // Description and spec are joined with ", " and the three classes with "-".
        assertTrue(call("SearchCusProductSale", "{\"head\":{\"Brand_\":\"J18V牌\"}}").contains("[\"J18V1\",\"J18V牌\",\"J18V甲, s1\",\"J18V一-J18V二-J18V三\"]"));
        // J18VCP1 is the customer's own code for J18V1, taken from part_cus.
        assertTrue(call("search_cusSellDetail", "{\"head\":{\"CusCode_\":\"J18VC\",\"Brand_\":\"J18V牌\"}}").contains("\"J18V1\",\"J18VCP1\""));
        sql("insert into purh (CorpNo_,TBNo_,TB_,TBDate_,SupCode_,Final_,Status_,TOriAmount_) values ('000000','J18VDA1','DA','2026-12-01','J18VS',1,1,50)");
        sql("insert into purb (CorpNo_,TBNo_,It_,PartCode_,Num_) values ('000000','J18VDA1',1,'J18V1',5)");
        // The final, confirmed order J18VDA1 of type DA is listed for supplier J18VS.
        assertTrue(call("Search_MyDACompleteDetail", "{\"head\":{\"SupCode_\":\"J18VS\"}}").contains("[1,\"J18VDA1\""));
        assertTrue(call("SearchCusProductSale", "{}").contains("错误的调用方式：品牌不允许为空！"));
        assertTrue(call("Search_MyDACompleteDetail", "{}").contains("错误的调用方式：供应商代码不允许为空！"));
    }

    // book J18VCC (red card J18VL1) sells J18VCP1, its code for our J18V1: BC 10x3 on 12-01, return AG 2x3 on 12-02, retail BE 5x4 on 12-03
    @Test
    void sellThroughOfTheDownstreamBook() throws Exception {
        // J18VCC's own part and sales rows are cleared here, because setUp clears only this corp's
        // rows.
        sql("delete from partinfo where CorpNo_='J18VCC'");
        for (String t : new String[] { "tranb1h", "tranb1b", "tranb2h", "tranb2b" })
            sql("delete from " + t + " where CorpNo_='J18VCC'");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Brand_,Class1_,Class2_,Class3_,Used_,Classify_) values "
                + "('J18VCC','J18VCP1','J18V甲','s1','PCS','J18V牌','J18V一','J18V二','',0,0)");
        sql("insert into tranb1h (CorpNo_,TBNo_,TB_,TBDate_,Final_,Status_) values ('J18VCC','J18VBC1','BC','2026-12-01',1,1),('J18VCC','J18VAG1','AG','2026-12-02',1,1)");
        sql("insert into tranb1b (CorpNo_,TBNo_,It_,PartCode_,Num_,SpareNum_,OriUP_,Final_) values "
                + "('J18VCC','J18VBC1',1,'J18VCP1',10,0,3,1),('J18VCC','J18VAG1',1,'J18VCP1',2,0,3,1)");
        sql("insert into tranb2h (CorpNo_,TBNo_,TB_,TBDate_,Final_,Status_) values ('J18VCC','J18VBE1','BE','2026-12-03',1,1)");
        sql("insert into tranb2b (CorpNo_,TBNo_,It_,PartCode_,Num_,SpareNum_,OriUP_,Final_) values ('J18VCC','J18VBE1',1,'J18VCP1',5,0,4,1)");
        // The body lists the downstream books to sum, by CusCorpNo_.
        String part = "{\"head\":{\"Brand_\":\"J18V牌\",\"PartCode_\":\"J18VCP1\"},\"body\":[[\"CusCorpNo_\"],[\"J18VCC\"]]}";
        // Quantity is 10 - 2 + 5 = 13 and amount is 10x3 - 2x3 + 5x4 = 30 - 6 + 20 = 44, with the
        // return AG counted as negative.
        assertTrue(call("Search_CusSaleDetail", part).contains("[\"J18VCC\",\"J18Vc\",13.0,44.0]"));
        // The empty string is J18VCC's blank Class3_.
        assertTrue(call("Search_MgrProductSale", part).contains("\"J18VCP1\",\"J18V甲\",\"s1\",\"J18V牌\",\"J18V一\",\"J18V二\",\"\",13.0,44.0"));
        assertTrue(call("Search_MgrProductSaleDetail", part).contains("[\"J18VCC\",13.0,44.0"));
        // the supplier's red cards with its downstream books
        String out = call("GetSaleDetailByBrand", "{\"head\":{\"Brand_\":\"J18V牌\"}}");
        // (?s) lets . match across line breaks, and the card's row must end in the 44.0 total.
        assertTrue(out.matches("(?s).*\"J18VL1\".*,44\\.0].*"), out);
        // 24.0 is the wholesale net 30 - 6 and 20.0 is the retail 5x4, given as two rows for
        // J18VCC.
        assertTrue(call("Search_BrandSaleDetail", "{\"head\":{\"Brand_\":\"J18V牌\"}}").matches("(?s).*\"J18VCC\",24\\.0],\\[\"[^\"]*\",\"J18VCC\",20\\.0].*"));
        // Starting from 12-02 leaves out the BC sale of 12-01, so quantity is 5 - 2 = 3 and amount
        // is 20 - 6 = 14.
        assertTrue(call("Search_MgrSaleRankDetail", "{\"head\":{\"CorpNo_\":\"J18VCC\",\"Brand_\":\"J18V牌\",\"Date_From\":\"2026-12-02\",\"Date_To\":\"2026-12-03\"}}")
                .contains("\"J18VCP1\",\"J18V甲\",\"s1\",\"J18V牌\",\"J18V一\",\"J18V二\",\"\",3.0,14.0]"));
    }
}
