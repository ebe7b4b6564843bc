/*
 * Shared setup for BOM page tests. Before each test it clears every J11B row, seeds five parts and
 * two processes, and signs in as admin. newBom and addProcesses drive the pages to create a BOM
 * for a given product and attach both processes to it.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;

import com.sytenix.WebTestCase;

/** BOM test data (codes J11B…) and the steps the BOM tests share. */
abstract class BomTestCase extends WebTestCase {

    @BeforeEach
    void setUp() throws Exception {
        clean();
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('000000','J11BP','J11产品','p','PCS'),"
                + "('000000','J11BQ','J11产品二','q','PCS'),('000000','J11B1','J11料一','b1','PCS'),"
                + "('000000','J11B2','J11料二','b2','KG'),('000000','J11B3','J11料三','b3','PCS')");
        sql("insert into bomprocess (CorpNo_,It_,Code_,Name_,ProcUP_,MakeUP_,Disable_) values "
                + "('000000',1,'J11BC1','J11组装',1.5,2,0),('000000',2,'J11BC2','J11包装',1,1,0)");
        signIn("000000", "admin");
    }

    /**
     * Detail tables are cleared before bomb because their subquery finds documents through it.
     * t_process_detail names its column tb_no_, the other tables TBNo_.
     */
    static void clean() throws Exception {
        for (String t : new String[] { "bomh", "boml1", "boml2", "t_process_detail" })
            sql("delete from " + t + " where " + (t.startsWith("t_") ? "tb_no_" : "TBNo_")
                    + " in (select TBNo_ from bomb where PartCode_ like 'J11B%')");
        sql("delete from bomb where PartCode_ like 'J11B%'");
        sql("delete from partinfo where CorpNo_='000000' and Code_ like 'J11B%'");
        sql("delete from bomprocess where CorpNo_='000000' and Code_ like 'J11B%'");
        sql("delete from part_assembly_b where code_='J11BZ'");
        sql("delete from part_assembly_h where code_='J11BZ'");
        sql("delete from tboptions where CorpNo_='000000' and TB_='OM'");
    }

    // a BOM of J11BP (made from the list row's link createBom) with two materials
    String newBom(String product) throws Exception {
        String page = get("forms/TFrmBOM.createBom?partCode=" + product);
        assertTrue(page.contains("Bom创建成功"), page);
        // (?s) lets .* span lines, so the whole page collapses to the captured OM number. If that
        // input is absent, the page comes back unchanged.
        String tbNo = page.replaceAll("(?s).*id=\"TBNo_\" name=\"TBNo_\" value=\"(OM\\d+)\".*", "$1");
        // First row holds the column names, then J11B1 × 2 in J11BC1 and J11B2 × 3 in J11BC2, each
        // per base 1.
        String out = post("services/TAppBOM.ModifyBOMH_L1", "dataIn", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"},\"body\":["
                + "[\"It_\",\"PartCode_\",\"ProcCode_\",\"AssNum_\",\"BaseNum_\",\"LoseRate_\",\"FixedLoss_\",\"BomType_\",\"Unit_\"],"
                + "[1,\"J11B1\",\"J11BC1\",2,1,0,0,\"\",\"PCS\"],[2,\"J11B2\",\"J11BC2\",3,1,0,0,\"\",\"KG\"]]}");
        assertTrue(out.contains("\"state\":1"), out);
        return tbNo;
    }

    // the processes picked on the process list page
    void addProcesses(String tbNo) throws Exception {
        get("forms/TFrmBOM.downloadBOMHL2?tbNo=" + tbNo);
        String page = get("forms/TFrmBOM.selectProcCode");
        // Captures each checkbox value that starts with the process code and "="; both values are
        // posted under the same name chkProcCode.
        String v1 = page.replaceAll("(?s).*value=\"(J11BC1=[^\"]*)\".*", "$1");
        String v2 = page.replaceAll("(?s).*value=\"(J11BC2=[^\"]*)\".*", "$1");
        page = post("forms/TFrmBOM.bomHL2AppendBody", "chkProcCode", v1, "chkProcCode", v2);
        assertTrue(page.contains("J11组装") && page.contains("J11包装"), page);
    }
}
