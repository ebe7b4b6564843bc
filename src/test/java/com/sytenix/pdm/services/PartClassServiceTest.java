/*
 * Exercises part-class lists, order-based sales summaries, the product picker and the category
 * picker against data rebuilt before each test. setUp wipes J18Q rows from parts, stock,
 * customers, order and retail headers and lines, the brand list and Q-prefixed categories. It then
 * inserts two parts that share a brand and Class1_, their stock and one customer, and signs in.
 * Tests add orders, a retail sale, a brand and categories themselves and rely on the next setUp to
 * remove them.
 */
package com.sytenix.pdm.services;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** Part classes, sales summaries, the picker's data and the category picker through POST /services/<Service>.<method>. */
public class PartClassServiceTest extends WebTestCase {

    /**
     * Prefixes the service path with services/ and posts the JSON as dataIn.
     */
    String call(String service, String json) throws Exception {
        return post("services/" + service, "dataIn", json);
    }

    // parts J18Q1 (J18Q一/J18Q二/J18Q三) and J18Q2 (J18Q一/J18Q二b), customer J18QC, orders J18QBC1/2, retail sale J18QBE1
    @BeforeEach
    void setUp() throws Exception {
        // Parts, stock and customers all key on Code_, so one loop clears all three; the document
        // tables key on TBNo_ and need their own loop.
        for (String t : new String[] { "partinfo", "partstock", "cusinfo" })
            sql("delete from " + t + " where CorpNo_='000000' and Code_ like 'J18Q%'");
        for (String t : new String[] { "tranb1h", "tranb1b", "tranb2h", "tranb2b" })
            sql("delete from " + t + " where CorpNo_='000000' and TBNo_ like 'J18Q%'");
        sql("delete from scmsupbrand where CorpNo_='000000' and Brand_='J18Q牌'");
        // Categories are cleared by the Q prefix rather than J18Q because the picker test inserts
        // codes Q1 and Q101.
        sql("delete from t_part_category where corp_no_='000000' and code_ like 'Q%'");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Brand_,Class1_,Class2_,Class3_,Used_,Classify_,ListUP_,InUP_) values "
                + "('000000','J18Q1','J18Q甲','s1','PCS','J18Q牌','J18Q一','J18Q二','J18Q三',0,0,9,4),"
                + "('000000','J18Q2','J18Q乙','s2','PCS','J18Q牌','J18Q一','J18Q二b','',0,0,9,4)");
        sql("insert into partstock (CorpNo_,Code_,Stock_) values ('000000','J18Q1',7),('000000','J18Q2',0)");
        sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_,OutUPLevel_) values ('000000','J18QC','J18Q客户','J18Qc',0)");
        signIn("000000", "admin");
    }

    @Test
    void classesAndSalesSummaries() throws Exception {
        // Both parts share Class1_ J18Q一, so Class2_ lists their two distinct values. Class3_
        // under J18Q二 yields only J18Q三, because the second part has an empty Class3_ under a
        // different Class2_.
        assertTrue(call("TAppPartClass.GetClass2List", "{\"head\":{\"Brand_\":\"J18Q牌\",\"Class1_\":\"J18Q一\"}}")
                .contains("[\"Class2_\"],[\"J18Q二\"],[\"J18Q二b\"]"));
        // Brand_ is empty here and the class is still found, so an empty brand does not narrow the
        // list.
        assertTrue(call("TAppPartClass.GetClass3List", "{\"head\":{\"Brand_\":\"\",\"Class1_\":\"J18Q一\",\"Class2_\":\"J18Q二\"}}")
                .contains("[\"Class3_\"],[\"J18Q三\"]"));
        sql("insert into tranb1h (CorpNo_,TBNo_,Status_,TB_,TBDate_,CusCode_,AppUser_,AppDate_,UpdateDate_) values "
                + "('000000','J18QBC1',1,'BC','2026-12-01','J18QC','admin',now(),now()),('000000','J18QBC2',1,'BC','2026-12-02','J18QC','admin',now(),now())");
        sql("insert into tranb1b (CorpNo_,TBNo_,It_,PartCode_,Num_) values ('000000','J18QBC1',1,'J18Q1',1),"
                + "('000000','J18QBC2',1,'J18Q1',2),('000000','J18QBC2',2,'J18Q2',3)");
        assertTrue(call("TAppPartClass.GetFindList", "{\"head\":{\"TB_\":\"BC\"}}").contains("\"J18QBC2\""));
        // the chosen orders' lines merge into one row per part
        assertTrue(call("TAppPartClass.Download", "{\"body\":[[\"TBNo_\"],[\"J18QBC1\"],[\"J18QBC2\"]]}")
                .contains("[\"J18Q一\",\"J18Q1\",\"\",\"\",\"\",\"\",3.0]"));
        sql("insert into tranb2h (CorpNo_,TBNo_,TB_,TBDate_,CusCode_,Status_,AppUser_) values ('000000','J18QBE1','BE','2026-12-01','J18QC',1,'admin')");
        sql("insert into tranb2b (CorpNo_,TBNo_,It_,PartCode_,Desc_,Num_) values ('000000','J18QBE1',1,'J18Q2','J18Q乙',4)");
        assertTrue(call("TAppPartClass.GetFindBEList", "{}").contains("\"J18QBE1\",\"BE\""));
        assertTrue(call("TAppPartClass.BEDownload", "{\"body\":[[\"TBNo_\"],[\"J18QBE1\"]]}").contains("\"J18Q2\",\"J18Q乙\""));
    }

    @Test
    void pickerData() throws Exception {
        // The DA picker row for J18Q1 joins description and spec with a comma, then joins the
        // three classes the same way, followed by unit, InUP_ 4 and stock 7 from partstock.
        assertTrue(call("TAppGatherProducts.download", "{\"head\":{\"TB_\":\"DA\",\"Brand_\":\"J18Q牌\",\"MaxRecord\":100}}")
                .contains("[\"J18Q1\",\"J18Q牌\",\"J18Q甲,s1\",\"J18Q一,J18Q二,J18Q三\",\"PCS\",4.0,7.0]"));
        String out = call("TAppGatherProducts.download", "{\"head\":{\"TB_\":\"BC\",\"ObjCode_\":\"J18QC\",\"SearchText\":\"J18Q甲\",\"MaxRecord\":100}}");
        // With a customer and SearchText matching J18Q甲, only J18Q1 is returned; an unknown
        // customer code gets the not-exists message instead.
        assertTrue(out.contains("\"J18Q1\"") && !out.contains("\"J18Q2\""), out);
        assertTrue(call("TAppGatherProducts.download", "{\"head\":{\"TB_\":\"BC\",\"ObjCode_\":\"J18QX\"}}").contains("客户不存在：J18QX"));
        sql("insert into scmsupbrand (CorpNo_,Brand_,Disable_) values ('000000','J18Q牌',0)");
        assertTrue(call("TAppGatherProducts.getInitData", "{}").contains("[\"brand\",\"J18Q牌\"]"));
        sql("insert into t_part_category (corp_no_,code_,parent_code_,name_,create_time_,update_time_) values "
                + "('000000','Q1','','J18Q类',now(),now()),('000000','Q101','Q1','J18Q子类',now(),now())");
        // Querying by code_ Q1 returns its child Q101 but not Q1 itself; with no code_, the
        // top-level category with an empty parent is listed.
        out = call("SvrPartCategoryDialog", "{\"head\":{\"code_\":\"Q1\"}}");
        assertTrue(out.contains("\"Q101\",\"Q1\",\"J18Q子类\"") && !out.contains("\"J18Q类\""), out);
        assertTrue(call("SvrPartCategoryDialog", "{}").contains("\"Q1\",\"\",\"J18Q类\""));
    }
}
