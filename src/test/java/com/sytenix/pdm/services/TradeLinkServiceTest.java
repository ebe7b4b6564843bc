/*
 * Calls the brand-share, contract, quotation-export and promotion services as the admin of 000000
 * and checks both replies and rows. Before each test, setUp removes the J18T-prefixed rows that it
 * and the tests write, then reseeds part J18T1 with stock 7 and customer J18TC, whose VineCorp_
 * links it to book J18TCC. The tests reach that book through this customer, and each test adds its
 * own documents on top.
 */
package com.sytenix.pdm.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** Brand sharing, contract quotations, quotation export and promotion packs through POST /services/<Service>.<method>. */
public class TradeLinkServiceTest extends WebTestCase {

    /**
     * Sends the JSON as the dataIn form field and returns the raw reply.
     */
    String call(String service, String json) throws Exception {
        return post("services/" + service, "dataIn", json);
    }

    // part J18T1 (brand J18T牌, stock 7), customer J18TC (linked book J18TCC)
    @BeforeEach
    void setUp() throws Exception {
        // Parts and customers are cleared by Code_, documents by TBNo_ and brand rows by the brand
        // name.
        for (String t : new String[] { "partinfo", "partstock", "cusinfo" })
            sql("delete from " + t + " where CorpNo_='000000' and Code_ like 'J18T%'");
        for (String t : new String[] { "ordsupplyh", "ordsupplyb", "partsupplyh", "salespromotionh", "salespromotionb" })
            sql("delete from " + t + " where CorpNo_='000000' and TBNo_ like 'J18T%'");
        sql("delete from scmsupbrand where CorpNo_='000000' and Brand_='J18T牌'");
        sql("delete from cussharebrand where CorpNo_='000000' and Brand_='J18T牌'");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Brand_,Used_,Classify_,UPControl_) values ('000000','J18T1','J18T甲','s1','PCS','J18T牌',0,0,0)");
        sql("insert into partstock (CorpNo_,Code_,Stock_) values ('000000','J18T1',7)");
        sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,OutUPLevel_,VineCorp_,Address_) values ('000000','J18TC','J18T客户','J18Tc',0,'J18TCC','J18T路1号')");
        signIn("000000", "admin");
    }

    @Test
    void brandSharing() throws Exception {
        // The brand is shared with stock sharing on (StockShare_ 1), which checkBrand reports
        // below.
        sql("insert into scmsupbrand (CorpNo_,Brand_,ShareMode_,StockShare_,Disable_) values ('000000','J18T牌',1,1,0)");
        // The share row starts out on customer J18TOLD with card J18TCARD.
        sql("insert into cussharebrand (CorpNo_,Brand_,CusCode_,LinkCard_) values ('000000','J18T牌','J18TOLD','J18TCARD')");
        // the link card now points at book J18TCC: its shares follow
        call("TAppBrandInfo.updateBrandBySup", "{\"head\":{\"CusCorpNo_\":\"J18TCC\",\"CardNo_\":\"J18TCARD\"}}");
        assertTrue(call("TAppBrandInfo.checkBrand", "{\"head\":{\"CusCorpNo_\":\"J18TCC\",\"Brand_\":\"J18T牌\"}}").contains("\"StockShare_\":true"));
        // a book the brand is not shared with is refused (a refusal without a message)
        assertTrue(call("TAppBrandInfo.checkBrand", "{\"head\":{\"CusCorpNo_\":\"J18TXX\",\"Brand_\":\"J18T牌\"}}").startsWith("{\"state\":0"));
        call("TAppBrandInfo.delBrandShareByCardNo", "{\"head\":{\"LinkCard_\":\"J18TCARD\"}}");
        // one() gives null here because no row is left for the card.
        assertEquals(null, one("select CusCode_ from cussharebrand where CorpNo_='000000' and LinkCard_='J18TCARD'"));
        assertTrue(call("TAppBrandInfo.delBrandShareByCardNo", "{}").contains("互联卡号不允许为空"));
    }

    @Test
    void quotationsForContractsAndExport() throws Exception {
        // J18TCC2 has Status_ 0, and the contract search below must leave it out.
        sql("insert into ordsupplyh (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,IsContract_,ContractAmount_,AppUser_,Remark_) values "
                + "('000000','CC','J18TCC1','2026-12-01','J18TC',1,1,500,'admin','rm'),('000000','CC','J18TCC2','2026-12-01','J18TC',0,1,9,'admin','')");
        sql("insert into ordsupplyb (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,ExUP_,OriUP_,MaxNum_) values "
                + "('000000','J18TCC1',1,'J18T1','J18T甲','s1','PCS',8,9,100)");
        sql("insert into partsupplyh (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Status_,IsContract_,ContractAmount_) values ('000000','CD','J18TCD1','2026-12-01','J18TS',1,1,300)");
        // The row holds the number, the date, ContractAmount_ 300 shown as 300.0 and an empty
        // remark.
        assertTrue(call("TAppPartSupply.searchContract", "{\"head\":{\"SupCode_\":\"J18TS\"}}").contains("[\"J18TCD1\",\"2026-12-01\",300.0,\"\"]"));
        String out = call("TAppTranCC.searchContract", "{\"head\":{\"CusCode_\":\"J18TC\"}}");
        assertTrue(out.contains("[\"J18TCC1\",\"2026-12-01\",500.0,\"rm\"]") && !out.contains("J18TCC2"), out);
        // 9.0 and 8.0 are the line's OriUP_ and ExUP_, 100.0 is its MaxNum_, and J18Tc is the
        // customer's short name.
        assertTrue(call("TAppTranCC.getExportDetail", "{\"body\":[[\"TBNo_\"],[\"J18TCC1\"]]}")
                .contains("\"J18T1\",9.0,8.0,\"J18T甲\",\"s1\",\"PCS\",0.0,100.0,null,\"J18Tc\""));
        out = call("TAppTranCC.GetDetailData", "{\"head\":{\"TBNo_\":\"J18TCC1\"}}");
        // AppUser_ 'admin' comes back as a user name rather than the code, together with the
        // customer's address from cusinfo.
        assertTrue(out.contains("\"Address_\":\"J18T路1号\"") && out.contains("\"AppUser_\":\"管理员\"") && out.contains("[\"J18TCC1\",1,\"J18T1\""), out);
        assertTrue(call("TAppTranCC.getExportDetail", "{}").contains("单号不允许为空！"));
    }

    @Test
    void promotionPacks() throws Exception {
        // SP1 is confirmed and final, while SP2 is a draft (Status_ 0, Final_ 0).
        sql("insert into salespromotionh (CorpNo_,TB_,TBNo_,Subject_,BeginDate_,EndDate_,SPType_,PriceType_,Status_,Final_,AppUser_) values "
                + "('000000','SP','J18TSP1','J18T促销','2026-01-01','2099-01-01',0,0,1,1,'admin'),"
                + "('000000','SP','J18TSP2','J18T草稿','2026-01-01','2099-01-01',0,0,0,0,'admin')");
        sql("insert into salespromotionb (CorpNo_,TBNo_,It_,PartCode_,GoodUP_,Discount_,OriUP_,Num_,IsSpare_,Final_) values "
                + "('000000','J18TSP1',1,'J18T1',10,0.9,9,1,0,1),('000000','J18TSP2',1,'J18T1',10,1,10,2,0,0)");
        // When the linked book J18TCC asks, only the final pack is offered.
        String out = call("TAppTranSP.GetSupSPPart", "{\"head\":{\"CusCorpNo_\":\"J18TCC\",\"PartCode_\":\"J18T1\"}}");
        assertTrue(out.contains("\"J18TSP1\"") && !out.contains("J18TSP2"), out);
        // The values start with SP1's GoodUP_ 10, Discount_ 0.9 and OriUP_ 9, and the closing 7.0
        // matches J18T1's stock of 7.
        assertTrue(call("TAppTranSP.GetSupSPDetail", "{\"head\":{\"CusCorpNo_\":\"J18TCC\",\"TBNo_\":\"J18TSP1\"}}")
                .contains("\"J18T1\",10.0,0.9,9.0,1.0,1.0,false,true,\"\",0,7.0"));
        assertTrue(call("TAppTranSP.GetSPPartScanBarcode", "{\"head\":{\"CusCode_\":\"J18TC\",\"PartCode_\":\"J18T1\"}}").contains("\"J18TSP1\",1,\"J18T1\""));
        assertTrue(call("TAppTranSP.searchSP", "{\"head\":{\"CusCode_\":\"J18TC\"}}").contains("[\"J18T促销\",\"J18TSP1\",1,\"J18T1\""));
        // one-click confirm of the draft pack
        call("TAppTranSP.Update_All_Status", "{\"head\":{\"TBNo_\":\"J18TSP2\"}}");
        // Status_ 1 shows the draft pack was confirmed.
        assertEquals("1", one("select Status_ from salespromotionh where CorpNo_='000000' and TBNo_='J18TSP2'"));
        // Unknown and empty inputs are checked for their error text only.
        assertTrue(call("TAppTranSP.Update_All_Status", "{\"head\":{\"TBNo_\":\"J18T99\"}}").contains("单据编号不存在：J18T99"));
        assertTrue(call("TAppTranSP.searchSP", "{}").contains("客户代码不允许为空！"));
    }
}
