package com.sytenix.pdm.services;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** Customer area and type, log-ins and brand shares of a downstream book (W22CC). */
public class VineLinkAreaLoginTest extends WebTestCase {
    // a link card number as the platform makes them: 32 characters
    static final String CARD = "W22L0000000000000000000000000001";

    String call(String method, String json) throws Exception {
        return post("services/TAppVineLink." + method, "dataIn", json);
    }

    // W22CC buys from this corp (red card, customer W22C of 华南/五金) and from W22SC (supplier W22SU here)
    @BeforeEach
    void setUp() throws Exception {
        // Search_CusDAComplete reads every red card of this corp (the supplier) as its own customer
        sql("delete from csp_link_card where SupCorpNo_='000000' and Red_=1");
        for (String t : new String[] { "cusinfo", "supinfo" })
            sql("delete from " + t + " where CorpNo_ in ('000000','W22CC','W22SC') and Code_ like 'W22%'");
        sql("delete from purh where CorpNo_='W22CC'");
        sql("delete from s_userinfo where CorpNo_='W22CC'");
        sql("delete from s_currentuser where ParamValue_='W22CC'");
        sql("delete from cussharebrand where CorpNo_='000000' and Brand_='W22牌'");
        sql("delete from partinfo where CorpNo_='000000' and Code_='W22V1'");
        sql("delete from part_cus where CorpNo_='000000' and CusCorpNo_='W22CC'");
        sql("insert into csp_link_card (CardNo_,SupCorpNo_,SupCode_,CusCorpNo_,CusCode_,Red_,Final_) values (?,'000000','000000','W22CC','W22CC',1,1)", CARD);
        sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,VineCorp_,SalesArea_,CusType_) values "
                + "('000000','W22C','W22客户','W22c','W22CC','华南','五金'),('W22SC','W22C2','W22下游','W22c2','W22CC','华东','电子')");
        sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_,VineCorp_) values ('W22CC','W22S','W22供应商','W22s','000000'),"
                + "('000000','W22SU','W22上游','W22su','W22SC'),('W22CC','W22S3','W22上游','W22s3','W22SC')");
        sql("insert into purh (CorpNo_,TBNo_,TB_,TBDate_,SupCode_,Final_,Status_,Achieve_) values ('W22CC','W22DA1','DA','2026-12-01','W22S',1,1,1)");
        sql("insert into s_userinfo (CorpNo_,Code_,Name_,Enabled_,Permissions_) values ('W22CC','w22u','W22下游用户',1,'*')");
        sql("insert into cussharebrand (CorpNo_,Brand_,CusCode_,LinkCard_) values ('000000','W22牌','W22CC',?)", CARD);
        signIn("000000", "admin");
    }

    @Test
    void deliveryByAreaAndType() throws Exception {
        assertTrue(call("Search_CusDAComplete", "{}").contains("[\"W22CC\",\"W22c\",1,\"华南\",\"五金\",1.0"));
        assertTrue(call("Search_MgrDAComplete", "{\"head\":{\"SupCode_\":\"000000\"}}").contains("\"W22CC\",1,\"华南\",\"五金\",1.0"));
        assertTrue(call("Search_MgrDAComplete", "{}").contains("错误的调用方式，供应商不允许为空！"));
    }

    @Test
    void logInsAndBrandShares() throws Exception {
        String link = "{\"head\":{\"CusCode_\":\"W22CC\",\"SupCode_\":\"W22SU\"}}";
        assertTrue(call("Search_MgrLink", link).contains("\"LoginTimes_\":0"));
        signIn("W22CC", "w22u");
        signIn("W22CC", "w22x"); // no such user: no log-in
        signIn("000000", "admin");
        assertTrue(call("Search_MgrLink", link).contains("\"LoginTimes_\":1"));
        // the share row holds the card, so the brand's products sold to W22CC are found through it
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Brand_,Class1_) values ('000000','W22V1','W22甲','s1','PCS','W22牌','W22一')");
        sql("insert into part_cus (CorpNo_,CusCorpNo_,CusCode_,PartCode_,CusPart_) values ('000000','W22CC','W22C','W22V1','W22CP1')");
        assertTrue(call("SearchCusProductSale", "{\"head\":{\"Brand_\":\"W22牌\"}}").contains("[\"W22V1\",\"W22牌\",\"W22甲, s1\",\"W22一\"]"));
    }
}
