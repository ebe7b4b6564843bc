/*
 * Before each test, imports a two-line BOM from a spreadsheet, makes it effective and keeps its
 * document number. The setup first clears earlier rows, then seeds four parts, a process and a
 * cost row for the semi-finished part. One test reads and expands the BOM through the services and
 * checks material detection. The other adds a material by an engineering change against an order,
 * then polls until the plan shows the quantity to take.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** A BOM imported on TFrmBOM (no BOM type given) is read, expanded and changed by an ECN. */
class BomImportTypeTest extends WebTestCase {
    /**
     * Set by importBom before every test to the BOM document found for W22BP.
     */
    private String tbNo;

    // W22BP = W22B1 x2 + W22BS x3 (semi-finished, its material cost 4 this month in ProductCost), imported and made effective
    @BeforeEach
    void importBom() throws Exception {
        // The ECN child tables are emptied before t_ecn_change_h because their subquery finds
        // documents through that header; in the other order the child rows would be left behind.
        for (String t : new String[] { "t_ecn_change_b", "t_ecn_change_ord", "t_ecn_change_mrp", "t_ecn_change_mrp_detail" })
            sql("delete from " + t + " where tb_no_ in (select tb_no_ from t_ecn_change_h where part_code_='W22BP')");
        sql("delete from t_ecn_change_h where part_code_='W22BP'");
        // Same order here: header and line rows go before bomb, whose rows the subquery reads.
        for (String t : new String[] { "bomh", "boml1", "boml2" })
            sql("delete from " + t + " where TBNo_ in (select TBNo_ from bomb where PartCode_='W22BP')");
        sql("delete from bomb where PartCode_='W22BP'");
        sql("delete from partinfo where CorpNo_='000000' and Code_ like 'W22B%'");
        sql("delete from bomprocess where CorpNo_='000000' and Code_='W22BC1'");
        sql("delete from productcost where PartCode_='W22BS'");
        for (String t : new String[] { "ordh", "ordb" })
            sql("delete from " + t + " where TBNo_='W22OD1'");
        sql("delete from makelistb where OrdNo_='W22OD1'");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,BomLevel_) values ('000000','W22BP','W22成品','p','PCS',0),"
                + "('000000','W22BS','W22半成品','s','PCS',1),('000000','W22B1','W22料一','m1','PCS',0),('000000','W22B2','W22料二','m2','PCS',0)");
        sql("insert into bomprocess (CorpNo_,It_,Code_,Name_,ProcUP_,MakeUP_,Disable_) values ('000000',1,'W22BC1','W22组装',1.5,2,0)");
        // YM_ is the current month as year and month digits. This makes the material cost 4 apply
        // to the expansion, where 4 × usage 3 = 12.0.
        sql("insert into productcost (CorpNo_,YM_,PartCode_,MaterialUP_) values ('000000',date_format(curdate(),'%Y%m'),'W22BS',4)");
        signIn("000000", "admin");
        // The sheet's first row holds the titles. Both lines use process W22组装 and base 1, with
        // usage 2 for W22B1 and 3 for W22BS.
        new MultipartBody().field("importFile", "true").file("file1", "w22.xls", xls(
                new String[] { "管理编号", "产品编号", "产品制程", "商品编号", "制程", "底数", "组成用量" },
                new String[] { "W22MN", "W22BP", "W22组装", "W22B1", "W22组装", "1", "2" },
                new String[] { "W22MN", "W22BP", "W22组装", "W22BS", "W22组装", "1", "3" })).post(client, app.getUrl() + "forms/TFrmBOM.batchImportBom");
        tbNo = one("select TBNo_ from bomb where PartCode_='W22BP'");
        // Makes the imported document effective through the batch action and checks its completion
        // message.
        assertTrue(post("forms/TFrmBOM.batchStatus1", "checkBoxName", tbNo).contains("批次生效完成"));
    }

    private String call(String service, String head) throws Exception {
        // Wraps the head object as {"head": ...} in the dataIn form field of a services/ request.
        return post("services/" + service, "dataIn", "{\"head\":" + head + "}");
    }

    @Test
    void importedBomIsReadAndExpanded() throws Exception {
        assertTrue(call("TAppBOM.SearchBOML2", "{\"TBNo_\":\"" + tbNo + "\"}").contains("\"W22BC1\""));
        // LaborCost must list the process code directly followed by its name.
        assertTrue(call("TAppBOM.LaborCost", "{\"PartCode_\":\"W22BP\"}").contains("\"W22BC1\",\"W22组装\""));
        // the semi-finished line costs 4 x 3
        String out = call("TAppBOM.ExpandBOM", "{\"PartCode_\":\"W22BP\"}");
        assertTrue(out.contains("\"W22料一,m1\"") && out.contains("\"W22半成品,s\",12.0]"), out);
        // Asks for 10 pieces of W22BP; the reply must list the material W22B1 with its name.
        out = call("TAppBOMDetec.detecEnough", "{\"TBNo_\":\"W22OD1\",\"PartCode_\":\"W22BP\",\"MakeNum_\":10}");
        assertTrue(out.contains("\"W22B1\",\"W22料一\""), out);
        // W22B2 has no BOM of its own, so the check answers with the no-BOM message for that code.
        assertTrue(call("TAppBOMDetec.detecEnough", "{\"TBNo_\":\"W22OD1\",\"PartCode_\":\"W22B2\"}").contains("料号W22B2没有相应的BOM表"));
    }

    // an ECN adds W22B2 x4 to the BOM and to the plan of order W22OD1 (10 pieces): 40 to be taken
    @Test
    void ecnAddsMaterialToImportedBom() throws Exception {
        // The order line asks for MakeNum_ 10 of W22BP, the count the ECN usage is multiplied by.
        sql("insert into ordh(CorpNo_,TBNo_,CusCode_,ManageNo_,Status_,TB_,Final_) values('000000','W22OD1','','W22MAN',1,'OD',1)");
        sql("insert into ordb(CorpNo_,TBNo_,It_,PartCode_,Num_,MakeNum_,InNum_,OutNum_,Final_,ToMK_,MKFinish_)"
                + " values('000000','W22OD1',1,'W22BP',10,10,0,0,1,1,0)");
        // The new ECN number is read from the tb_no_ input on the header page.
        Matcher m = Pattern.compile("name=\"tb_no_\" value=\"(CN\\d+)\"").matcher(get("forms/FrmECNChange.appendHead?partCode=W22BP&objCode="));
        assertTrue(m.find());
        String cn = m.group(1);
        get("forms/FrmECNChange.selectProduct?tbNo=" + cn + "&operaType=2");
        assertTrue(post("forms/FrmECNChange.appendBody", "tbNo", cn, "operaType", "2", "checkBoxName", "W22B2").contains("新增材料"));
        post("forms/FrmECNChange.saveData", "data", "{\"head\":{\"subject_\":\"W22\",\"change_need_\":1,\"change_bom_\":1},"
                + "\"body\":[[\"it_\",\"ass_num_\",\"base_num_\"],[1,4,1]]}");
        post("forms/FrmECNChange.selectOrder?tbNo=" + cn + "&partCode=W22BP", "opera", "append", "checkBoxName", "W22OD1`1");
        String page = post("forms/FrmECNChange.modify?tbNo=" + cn, "status", "1");
        assertTrue(page.contains("单据生效成功"), page);
        // Polls up to 50 times, 100 ms apart (about 5 seconds), until the quantity label appears.
        // page keeps the last fetched page for the assertion.
        for (int i = 0; i < 50 && !(page = get("forms/FrmECNChange.partAnalysis?tbNo=" + cn)).contains("待领料量："); i++)
            Thread.sleep(100);
        // 10 pieces × 4 per base 1 = 40.
        assertTrue(page.contains("待领料量：40"), page);
    }
}
