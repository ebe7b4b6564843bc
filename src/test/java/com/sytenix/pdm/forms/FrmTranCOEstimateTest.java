/*
 * Covers cost estimates: created for a part and a customer, filled from the part's BOM, priced,
 * made effective or sent for sign-off, turned once into a purchase quotation, and printed. data
 * clears the J12 rows and builds supplier J12S3, used as the estimate's customer, parts J12COP,
 * J12COM and J12CON, process J12PR, and BOM J12CB1, where J12COP uses 2 of J12COM per 1.
 * signOffOff runs both inside data and after each test, so sign-off stays off unless signOffSteps
 * turns it on. Calls after newEstimate send no number and act on the estimate it opened.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class FrmTranCOEstimateTest extends WebTestCase {
    /**
     * Column names first, then one row: item 1 with price 5, usage 2 per base 1, no loss, not main
     * material, empty remark, process and genre.
     */
    private static final String LINES = "{\"head\":{},\"body\":[[\"it_\",\"price_\",\"proc_code_\",\"ass_num_\",\"base_num_\","
            + "\"lose_rate_\",\"fixed_loss_\",\"main_material_\",\"remark_\",\"genre_code_\"],[1,5,\"\",2,1,0,0,false,\"\",\"\"]]}";

    @BeforeEach
    void data() throws Exception {
        // Workflow rows and lines go before headers because their deletes find estimate numbers
        // through p_cost_estimate_h.
        sql("delete from s_workflow where TBNo_ in (select tb_no_ from p_cost_estimate_h where part_code_ like 'J12%')");
        sql("delete from p_cost_estimate_b where tb_no_ in (select tb_no_ from p_cost_estimate_h where part_code_ like 'J12%')");
        sql("delete from p_cost_estimate_h where part_code_ like 'J12%'");
        sql("delete from partsupplyb where TBNo_ in (select TBNo_ from partsupplyh where SupCode_ like 'J12%')");
        sql("delete from partsupplyh where SupCode_ like 'J12%'");
        // Clearing sign-off here too keeps this test from inheriting settings from a run that
        // stopped before its cleanup.
        signOffOff();
        sql("delete from supinfo where Code_ like 'J12%'");
        sql("delete from partinfo where Code_ like 'J12CO%'");
        sql("delete from bomh where TBNo_ like 'J12CB%'");
        sql("delete from bomb where TBNo_ like 'J12CB%'");
        sql("delete from bomprocess where Code_='J12PR'"); // the import needs a process of the book
        sql("insert into bomprocess (CorpNo_,Code_,Name_) values ('000000','J12PR','J12制程')");
        sql("delete from boml1 where TBNo_ like 'J12CB%'");
        sql("insert into supinfo(CorpNo_,Code_,PYCode_,Name_,ShortName_,Currency_,TaxRate_,TaxType_,Depute_,Disable_,Final_)"
                + " values('000000','J12S3','','J12估价商','J12估','CNY',0.13,1,0,0,1)");
        for (String p : new String[] { "J12COP", "J12COM", "J12CON" })
            sql("insert into partinfo(CorpNo_,Code_,PYCode_,Desc_,Spec_,Unit_,Brand_,Class1_,Class2_,Class3_,InUP_)"
                    + " values('000000',?,'',?,'','PCS','','','','',0)", p, p + "名");
        // J12CB1 is final and of status 1, with J12COP as product and one line of J12COM, 2 per
        // base 1.
        sql("insert into bomh(CorpNo_,TBNo_,Status_,CusCode_,Final_) values('000000','J12CB1',1,'',1)");
        sql("insert into bomb(CorpNo_,TBNo_,It_,PartCode_,Final_) values('000000','J12CB1',1,'J12COP',1)");
        sql("insert into boml1(CorpNo_,TBNo_,It_,AssNum_,BaseNum_,BomType_,PartCode_,ProcCode_,Remark_,FixedLoss_,LoseRate_,"
                + "Select_,Final_,MainMaterial_,Unit_,Genre_) values('000000','J12CB1',1,2,1,'','J12COM','','',0,0,0,1,0,'PCS','')");
        signIn("000000", "admin");
    }

    @AfterEach
    void signOffOff() throws Exception {
        sql("delete from tboptions where TB_='CO'");
        sql("delete from s_workflow_user where TB_='CO'");
    }

    // sign-off on for CO, with admin signing each of the steps
    private void signOffSteps(int steps) throws Exception {
        // WorkFlowEnabled_ 1 turns sign-off on for CO; one signer row per step, It_ 1 up to steps,
        // all admin, so this session can sign every step.
        sql("insert into tboptions(CorpNo_,TB_,Name_,WorkFlowEnabled_) values('000000','CO','J12',1)");
        for (int it = 1; it <= steps; it++)
            sql("insert into s_workflow_user(CorpNo_,TB_,It_,UserCode_) values('000000','CO',?,'admin')", it);
    }

    private String newEstimate(String part) throws Exception {
        // The estimate number, CO followed by digits, is read from the tb_no_ input; manage_no_
        // J12MG is checked against the stored header.
        String page = post("forms/FrmTranCO.appendHead", "opera", "append", "part_code_", part, "cus_code_", "J12S3",
                "manage_no_", "J12MG");
        Matcher m = Pattern.compile("name=\"tb_no_\" value=\"(CO\\d+)\"").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }

    // an estimate from the product's BOM, priced, made effective, then a purchase quotation made from it once
    @Test
    void estimateToPurchaseQuotation() throws Exception {
        String tbNo = newEstimate("J12COP");
        assertEquals("J12MG", one("select manage_no_ from p_cost_estimate_h where tb_no_=?", tbNo));
        // Importing the BOM of J12COP must list its material J12COM.
        String page = get("forms/FrmTranCO.importBOM");
        assertTrue(page.contains("导入成功") && page.contains("J12COM"), page);
        String out = post("forms/FrmTranCO.saveData", "data", LINES);
        assertTrue(out.contains("保存成功"), out);
        // The effective page must contain 10 as well as the success message.
        page = post("forms/FrmTranCO.modify", "status", "1");
        assertTrue(page.contains("单据生效成功") && page.contains("10"), page);
        // The first call makes a quotation from the estimate; the second, below, is refused
        // because every line has already been used.
        page = get("forms/FrmTranCO.createCD");
        assertTrue(page.contains("已生成采购报价单"), page);
        // print: the page hands the estimate to the print page, which gives the print client its data
        assertTrue(get("forms/FrmTranCO.sendPrint?tbNo=" + tbNo + "&status=1&printClassName=TRptTranCO").contains("成本估价单"));
        // RptNum_ 1 asks for the data of the estimate the print page was handed.
        out = post("forms/FrmSendPrint.print", "RptNum_", "1");
        assertTrue(out.contains("\"result\":true") && out.contains("J12COM"), out);
        assertTrue(get("forms/FrmTranCO.createCD").contains("该成本估价单已全部生成采购报价单"));
    }

    // a subassembly used twice brings in its own material twice over
    @Test
    void importCountsSubassemblies() throws Exception {
        // J12CB2 turns J12COM into a subassembly using 3 J12CON per 1, so J12CON appears in the
        // import through J12COM.
        sql("insert into bomh(CorpNo_,TBNo_,Status_,CusCode_,Final_) values('000000','J12CB2',1,'',1)");
        sql("insert into bomb(CorpNo_,TBNo_,It_,PartCode_,Final_) values('000000','J12CB2',1,'J12COM',1)");
        sql("insert into boml1(CorpNo_,TBNo_,It_,AssNum_,BaseNum_,BomType_,PartCode_,ProcCode_,Remark_,FixedLoss_,LoseRate_,"
                + "Select_,Final_,MainMaterial_,Unit_,Genre_) values('000000','J12CB2',1,3,1,'','J12CON','','',0,0,0,1,0,'PCS','')");
        String tbNo = newEstimate("J12COP");
        assertTrue(get("forms/FrmTranCO.importBOM").contains("导入成功"));
        // 2 J12COM per J12COP times 3 J12CON per J12COM gives usage 6, stored with four decimals.
        assertEquals("6.0000", one("select ass_num_ from p_cost_estimate_b where tb_no_=? and part_code_='J12CON'", tbNo));
    }

    // with sign-off on for CO the estimate goes to the signer, whose consent makes it effective (WorkFlowCO)
    @Test
    void estimateSignOff() throws Exception {
        signOffSteps(1);
        String tbNo = newEstimate("J12COP");
        get("forms/FrmTranCO.importBOM");
        post("forms/FrmTranCO.saveData", "data", LINES);
        String page = post("forms/FrmTranCO.modify", "status", "1");
        // With sign-off on, status 1 sends the estimate to its signer instead of making it
        // effective, so createCD is refused until the signer agrees.
        assertTrue(page.contains("单据送签成功"), page);
        assertTrue(get("forms/FrmTranCO.createCD").contains("该单据未生效"));
        // isAgree 1 signs step flowIt 1 of estimate flowTBNo; with a single step that agreement
        // makes it effective.
        page = post("forms/FrmTranCO.check", "isAgree", "1", "flowTBNo", tbNo, "flowIt", "1", "flowRemark", "");
        assertTrue(page.contains("签核结果：同意"), page);
        assertTrue(get("forms/FrmTranCO.createCD").contains("已生成采购报价单"));
    }

    // two steps: step 2 refuses after step 1 agreed; sent again, both steps are signed anew and the estimate takes effect
    @Test
    void signOffAgainAfterRefusal() throws Exception {
        signOffSteps(2);
        String tbNo = newEstimate("J12COP");
        post("forms/FrmTranCO.modify", "status", "1");
        post("forms/FrmTranCO.check", "isAgree", "1", "flowTBNo", tbNo, "flowIt", "1", "flowRemark", "");
        // isAgree 0 refuses step 2 with a remark, after step 1 agreed.
        post("forms/FrmTranCO.check", "isAgree", "0", "flowTBNo", tbNo, "flowIt", "2", "flowRemark", "J12拒签");
        // Sending it again needs both steps signed anew before status_ becomes 1.
        post("forms/FrmTranCO.modify", "status", "1");
        for (String it : new String[] { "1", "2" })
            post("forms/FrmTranCO.check", "isAgree", "1", "flowTBNo", tbNo, "flowIt", it, "flowRemark", "");
        assertEquals("1", one("select status_ from p_cost_estimate_h where tb_no_=?", tbNo));
    }

    // no part, a second estimate of the same part and customer, a part without BOM, a line the estimate doesn't have
    @Test
    void estimateChecks() throws Exception {
        // An empty part is refused before any estimate is created.
        assertTrue(post("forms/FrmTranCO.appendHead", "opera", "append", "part_code_", "").contains("估价料品不允许为空"));
        // J12CON heads no BOM in this test, so the import is refused and the estimate has no
        // lines.
        newEstimate("J12CON");
        assertTrue(get("forms/FrmTranCO.importBOM").contains("该料品没有BOM表"));
        // Item 9 is not among the estimate's lines, so the save is refused by item number.
        String out = post("forms/FrmTranCO.saveData", "data", "{\"head\":{},\"body\":[[\"it_\"],[9]]}");
        assertTrue(out.contains("找不到序号为 9 的记录"), out);
        // Same part and customer as the open estimate: refused, naming the part.
        String page = post("forms/FrmTranCO.appendHead", "opera", "append", "part_code_", "J12CON", "cus_code_", "J12S3");
        assertTrue(page.contains("已存在料品 J12CON 的估价单"), page);
        // a voided estimate stays void
        post("forms/FrmTranCO.modify", "status", "-1");
        page = post("forms/FrmTranCO.modify", "status", "1");
        assertTrue(page.contains("已作废的单据不允许确认"), page);
    }
}
