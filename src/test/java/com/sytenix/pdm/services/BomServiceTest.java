/*
 * Calls the BOM services directly, posting JSON as the dataIn form field, and checks their replies
 * and the BOM tables. Setup rebuilds a confirmed BOM for product J18MP. It clears earlier J18M
 * rows, adds four parts and three processes, creates the BOM through the BOM page and fills its
 * material lines through ModifyBOMH_L1. It then marks head, body and lines final by SQL and adds a
 * process line. Every test starts from that BOM, whose number is kept in tbNo.
 */
package com.sytenix.pdm.services;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** BOM reads, expansion, copies, imports and readiness through POST /services/<Service>.<method>. */
public class BomServiceTest extends WebTestCase {
    private String tbNo;

    String call(String service, String json) throws Exception {
        // The JSON goes as a single form field named dataIn. head holds single values; body is a
        // table whose first row names the columns.
        return post("services/" + service, "dataIn", json);
    }

    // a confirmed BOM of J18MP: J18M1 x2 and J18M2 x3 on process J18MC1, made as the BOM page does
    @BeforeEach
    void setUp() throws Exception {
        // Child tables go first, because the subquery finds their documents through bomb, which is
        // cleared next. The t_ table names its column tb_no_.
        for (String t : new String[] { "bomh", "boml1", "boml2", "t_process_detail" })
            sql("delete from " + t + " where " + (t.startsWith("t_") ? "tb_no_" : "TBNo_")
                    + " in (select TBNo_ from bomb where PartCode_ like 'J18M%')");
        sql("delete from bomb where PartCode_ like 'J18M%'");
        sql("delete from partinfo where CorpNo_='000000' and Code_ like 'J18M%'");
        sql("delete from partstock where CorpNo_='000000' and Code_ like 'J18M%'");
        // Any other process named 包装 is removed too, leaving J18MPK as the only process with that
        // name.
        sql("delete from bomprocess where CorpNo_='000000' and (Code_ like 'J18M%' or Name_='包装')");
        sql("delete from procdeputeb where CorpNo_='000000' and TBNo_='J18PD1'");
        sql("delete from procdeputeh where CorpNo_='000000' and TBNo_='J18PD1'");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('000000','J18MP','J18产品','p','PCS'),"
                + "('000000','J18MQ','J18产品二','q','PCS'),('000000','J18M1','J18料一','m1','PCS'),('000000','J18M2','J18料二','m2','KG')");
        // J18MC1 is active with ProcUP_ 1.5 and MakeUP_ 2; J18MC2 has Disable_ 1.
        sql("insert into bomprocess (CorpNo_,It_,Code_,Name_,ProcUP_,MakeUP_,Disable_) values "
                + "('000000',1,'J18MC1','J18组装',1.5,2,0),('000000',2,'J18MC2','J18停用',1,1,1),('000000',3,'J18MPK','包装',0,0,0)");
        signIn("000000", "admin");
        get("forms/TFrmBOM.createBom?partCode=J18MP");
        // The BOM page created the document, and its number is read back by product code.
        tbNo = one("select TBNo_ from bomb where CorpNo_='000000' and PartCode_='J18MP'");
        // Two lines, both on J18MC1: J18M1 ×2 in PCS and J18M2 ×3 in KG, each with base 1 and no
        // loss.
        call("TAppBOM.ModifyBOMH_L1", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"},\"body\":["
                + "[\"It_\",\"PartCode_\",\"ProcCode_\",\"AssNum_\",\"BaseNum_\",\"LoseRate_\",\"FixedLoss_\",\"BomType_\",\"Unit_\"],"
                + "[1,\"J18M1\",\"J18MC1\",2,1,0,0,\"\",\"PCS\"],[2,\"J18M2\",\"J18MC1\",3,1,0,0,\"\",\"KG\"]]}");
        // Status and Final_ are set directly, so the BOM is confirmed without going through the
        // page.
        sql("update bomh set Status_=1,Final_=1 where TBNo_=?", tbNo);
        sql("update bomb set Final_=1 where TBNo_=?", tbNo);
        sql("update boml1 set Final_=1 where TBNo_=?", tbNo);
        sql("insert into boml2 (CorpNo_,TBNo_,It_,ProcCode_,ProcUP_,MakeUP_,Final_,BomType_,AppDate_,UpdateDate_) "
                + "values ('000000',?,1,'J18MC1',1.5,2,1,'',now(),now())", tbNo);
    }

    @Test
    void bomReads() throws Exception {
        // CusCorpNo_ is sent because getBOMB refuses a head without it, as bomErrors shows.
        String head = "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"CusCorpNo_\":\"J18X\"}}";
        assertTrue(call("TAppBOM.SearchBOMB", head).contains("\"J18MP\""));
        assertTrue(call("TAppBOM.SearchBOML1", head).contains("\"J18组装\",\"J18料二\""));
        assertTrue(call("TAppBOM.SearchBOML2", head).contains("\"J18MC1\""));
        assertTrue(call("TAppBOM.getBOMH", head).contains(tbNo));
        assertTrue(call("TAppBOM.getBOMB", head).contains("\"J18MP\""));
        assertTrue(call("TAppBOM.getBOML1", head).contains("\"J18M2\""));
        assertTrue(call("TAppBOM.getBOML2", head).contains("\"J18MC1\""));
        assertTrue(call("TAppBOM.ExpandBOM", "{\"head\":{\"PartCode_\":\"J18MP\"}}").contains("\"J18料二,m2\""));
        assertTrue(call("TAppBOM.getBomByPartCode", "{\"head\":{\"part_code_\":\"J18MP\"}}").contains("\"J18M1\",\"J18料一\""));
        assertTrue(call("TAppBOM.getBatchData", "{\"body\":[[\"TBNo_\"],[\"" + tbNo + "\"]]}").contains("\"J18M2\",\"J18料二\""));
        assertTrue(call("TAppBOM.GetProcName", "{\"head\":{\"ProcCode_\":\"J18MC1\"}}").contains("\"Name_\":\"J18组装\""));
        // The head asks for disabled processes, so J18MC2's name appears.
        assertTrue(call("TAppBOM.DownloadDisableProc", "{\"head\":{\"Disable_\":true}}").contains("\"J18停用\""));
        // the labour cost of a process comes from its latest outsourcing price
        sql("insert into procdeputeh (CorpNo_,TBNo_,TBDate_,ProcCode_,Final_) values ('000000','J18PD1','2026-12-01','J18MC1',1)");
        sql("insert into procdeputeb (CorpNo_,TBNo_,It_,PartCode_,OriUP_) values ('000000','J18PD1',1,'J18MP',3.5)");
        // The expected row holds the process code, its name, the outsourcing price 3.5 and MakeUP_
        // 2.
        assertTrue(call("TAppBOM.LaborCost", "{\"head\":{\"PartCode_\":\"J18MP\"}}").contains("[\"J18MC1\",\"J18组装\",3.5,2.0]"));
        // For makeNum 10, J18M2 at 3 per product totals 30.0, the last value in its row.
        assertTrue(call("SvrExportBOM.execute", "{\"head\":{\"cusCode\":\"J18C1\",\"product\":\"J18MP\",\"makeNum\":10}}")
                .contains("\"J18M2\",\"J18MC1\",\"J18料二\",\"m2\",\"KG\",0.0,\"\",30.0"));
        sql("insert into partstock (CorpNo_,Code_,Stock_,AvaiStock_) values ('000000','J18M1',10,10)");
        // Ten products need 20 of J18M1 at 2 each, against the 10 in stock inserted above.
        assertTrue(call("TAppBOMDetec.detecEnough", "{\"head\":{\"TBNo_\":\"J18OD1\",\"PartCode_\":\"J18MP\",\"MakeNum_\":10}}")
                .contains("10.0,20.0,10.0,0.5,0.5"));
        sql("insert into t_process_detail (corp_no_,tb_no_,proc_code_,it_,name_,create_time_,update_time_) values ('000000',?,'J18MC1',1,'J18电费',now(),now())", tbNo);
        assertTrue(call("SvrProcessDetail.getBOMCostItem", "{\"head\":{\"tb_no_\":\"" + tbNo + "\"}}").contains("\"J18电费\""));
    }

    @Test
    void bomWrites() throws Exception {
        // The MBOM line uses the disabled process J18MC2, and syncCreate files it in boml1 and
        // boml2 marked MBOM.
        call("SvrMBOM.syncCreate", "{\"head\":{\"PartCode_\":\"J18MP\"},\"body\":[[\"PartCode_\",\"ProcCode_\",\"AssNum_\",\"BaseNum_\",\"Unit_\"],"
                + "[\"J18M2\",\"J18MC2\",1,1,\"KG\"]]}");
        assertTrue(one("select count(*) from boml1 where TBNo_=? and BomType_='MBOM'", tbNo).equals("1"));
        assertTrue(one("select count(*) from boml2 where TBNo_=? and BomType_='MBOM' and ProcCode_='J18MC2'", tbNo).equals("1"));
        call("SvrMBOM.syncDelete", "{\"head\":{\"PartCode_\":\"J18MP\"}}");
        // syncDelete keeps the two original lines and removes the MBOM process line.
        assertTrue(one("select count(*) from boml1 where TBNo_=?", tbNo).equals("2"));
        assertTrue(one("select count(*) from boml2 where TBNo_=? and BomType_='MBOM'", tbNo).equals("0"));
        // a copy for J18MQ with the materials the caller sends
        String out = call("TAppBOM.EasyAppendBOM", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"PartCode_\":\"J18MQ\"},"
                + "\"body\":[[\"It_\",\"PartCode_\",\"ProcCode_\",\"AssNum_\",\"BaseNum_\"],[1,\"J18M1\",\"J18MC1\",4,1]]}");
        // The copy's number is taken from the reply's TBNo_ field: OM followed by digits.
        String copy = out.replaceAll("(?s).*\"TBNo_\":\"(OM\\d+)\".*", "$1");
        assertTrue(one("select PartCode_ from bomb where TBNo_=?", copy).equals("J18MQ"));
        // The copy takes the caller's AssNum_ of 4, not the original 2.
        assertTrue(one("select AssNum_ from boml1 where TBNo_=? and PartCode_='J18M1'", copy).startsWith("4"));
        // Lines are looked up by description; each reply row pairs the parent code and spec with
        // the material that was found.
        assertTrue(call("TAppBOM.ReplaceBOML1", "{\"head\":{\"Desc_\":\"J18料一\"},\"body\":[[\"ParentCode_\",\"ParentSpec\"],[\"J18MP\",\"m1\"]]}")
                .contains("[\"J18MP\",\"m1\",\"J18M1\",\"J18料一\",\"m1\",\"PCS\"]"));
        // the 204017 import files the components under the process 包装
        sql("delete from bomh where TBNo_=?", copy);
        sql("delete from boml1 where TBNo_=?", copy);
        sql("delete from boml2 where TBNo_=?", copy);
        sql("delete from bomb where TBNo_=?", copy);
        // LPartOrder_ is empty, and the line lands on J18MPK, the process named 包装.
        out = call("TAppBOM.batchImportBom_204017", "{\"body\":[[\"PartCode_\",\"LPartOrder_\",\"LPartCode_\",\"LAssNum_\",\"Unit_\"],"
                + "[\"J18MQ\",\"\",\"J18M2\",2,\"KG\"]]}");
        String imported = out.replaceAll("(?s).*\"TBNos\":\"(OM\\d+)\".*", "$1");
        assertTrue(one("select ProcCode_ from boml1 where TBNo_=? and PartCode_='J18M2'", imported).equals("J18MPK"));
        // Importing J18MP is refused, and the reply names its existing BOM.
        assertTrue(call("TAppBOM.batchImportBom_204017", "{\"body\":[[\"PartCode_\",\"LPartOrder_\",\"LPartCode_\"],[\"J18MP\",\"\",\"J18M2\"]]}")
                .contains("料号 J18MP 已存在BOM表 " + tbNo));
    }

    @Test
    void bomErrors() throws Exception {
        assertTrue(call("SvrMBOM.syncCreate", "{\"head\":{\"PartCode_\":\"J18M9\"}}").contains("料品 J18M9 对应的BOM表不存在！"));
        assertTrue(call("TAppBOM.EasyAppendBOM", "{\"head\":{\"TBNo_\":\"J18NONE\"}}").contains("不存在单据编号为 J18NONE 的历史BOM"));
        assertTrue(call("TAppBOMDetec.detecEnough", "{\"head\":{\"TBNo_\":\"J18OD1\",\"PartCode_\":\"J18M2\"}}").contains("料号J18M2没有相应的BOM表"));
        assertTrue(call("TAppBOMDetec.detecEnough", "{}").contains("订单单号不允许为空"));
        assertTrue(call("TAppBOM.getBatchData", "{}").contains("导出记录不允许为空！"));
        assertTrue(call("TAppBOM.GetProcName", "{}").contains("ProcCode_ 不允许为空"));
        assertTrue(call("SvrProcessDetail.getBOMCostItem", "{}").contains("单据编号 不允许为空"));
        assertTrue(call("SvrExportBOM.execute", "{\"head\":{\"product\":\"J18MP\",\"makeNum\":1}}").contains("cusCode 不允许为空"));
        // A head without CusCorpNo_ is refused even when it has a document number.
        assertTrue(call("TAppBOM.getBOMB", "{\"head\":{\"TBNo_\":\"x\"}}").contains("CusCorpNo_ 不允许为空"));
    }
}
