/*
 * Drives the assembly change form over HTTP against a live database. Before each test, setUp
 * clears rows left by earlier runs, all keyed by the J11 prefix, signs in as admin of corp 000000,
 * and builds an assembly of parts J11A1 and J11A2 through the SvrPartAssembly service. newChange
 * then opens a change document for that assembly and returns its number, which later calls take as
 * tbNo. The tests make a change effective at once, send one through sign-off when workflow is on
 * for document type UP, and check that an empty change is refused and can be voided.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class FrmAssemblyChangeTest extends WebTestCase {
    /**
     * Code of the assembly built in setUp, read from the service reply; every test changes this
     * assembly.
     */
    private String code;

    @BeforeEach
    void setUp() throws Exception {
        // Body rows are deleted before their heads because the subquery needs the J11 heads to
        // still exist to find their numbers.
        sql("delete from t_assembly_change_b where tb_no_ in (select tb_no_ from t_assembly_change_h where remark_ like 'J11%')");
        sql("delete from t_assembly_change_h where remark_ like 'J11%'");
        sql("delete from part_assembly_b where code_ in (select code_ from part_assembly_h where name_ like 'J11%')");
        sql("delete from part_assembly_h where name_ like 'J11%'");
        sql("delete from partinfo where CorpNo_='000000' and Code_ like 'J11A%'");
        // Workflow settings for UP are cleared so that only signOff, which inserts them, runs with
        // sign-off on; the other tests expect status 1 to apply a change at once.
        sql("delete from tboptions where CorpNo_='000000' and TB_='UP'");
        sql("delete from s_workflow_user where CorpNo_='000000' and TB_='UP'");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('000000','J11A1','J11甲','a','PCS'),"
                + "('000000','J11A2','J11乙','b','PCS'),('000000','J11A3','J11丙','c','PCS')");
        signIn("000000", "admin");
        String out = post("services/SvrPartAssembly.appendHead", "dataIn", "{\"head\":{\"name_\":\"J11组件\"}}");
        // The regex reduces the reply to the value after "code_":, so a reply such as
        // {"code_":"AB12",...} gives AB12; a reply without that field is left whole.
        code = out.replaceAll(".*\"code_\":\"(\\w+)\".*", "$1");
        // The body is a table whose first row names the columns and whose later rows are records;
        // J11A3 is left out of the assembly so a test can add it.
        post("services/SvrPartAssembly.appendBody", "dataIn",
                "{\"head\":{\"code_\":\"" + code + "\"},\"body\":[[\"part_code_\"],[\"J11A1\"],[\"J11A2\"]]}");
    }

    private String newChange() throws Exception {
        String page = get("forms/FrmAssemblyChange.appendHead?code=" + code);
        // (?s) lets .* cross the page's line breaks, so the whole page reduces to the hidden
        // tb_no_ value.
        String tbNo = page.replaceAll("(?s).*id=\"tb_no_\" name=\"tb_no_\" value=\"(\\w+)\".*", "$1");
        // The J11 remark is what setUp's deletes match, so this change document is cleared on the
        // next run.
        post("forms/FrmAssemblyChange.saveData", "data", "{\"head\":{\"remark_\":\"J11\"}}");
        return tbNo;
    }

    @Test
    void changeAndMakeEffective() throws Exception {
        String tbNo = newChange();
        assertTrue(get("forms/FrmAssemblyChange.appendStep1").contains("J11组件"));
        // add a new material, change the quantity of one, delete another
        post("forms/FrmAssemblyChange.appendBody", "tbNo", tbNo, "operaType", "2", "checkBoxName", "J11A3");
        post("forms/FrmAssemblyChange.appendMeterial", "tbNo", tbNo, "code", code, "operaType", "1", "checkBoxName", "J11A1");
        String page = post("forms/FrmAssemblyChange.appendMeterial", "tbNo", tbNo, "code", code, "operaType", "3",
                "checkBoxName", "J11A2");
        assertTrue(page.contains("添加成功") && page.contains("数据变更") && page.contains("删除材料"), page);
        // ass_num_ is set by line number it_; the checks after the change takes effect expect 2 on
        // J11A3 and 5 on J11A1.
        String json = post("forms/FrmAssemblyChange.saveData", "data",
                "{\"body\":[[\"it_\",\"ass_num_\"],[1,2],[3,5]]}");
        assertTrue(json.contains("保存成功"), json);
        // Status 1 makes the document effective; with no UP workflow rows the changes reach
        // part_assembly_b at once.
        page = post("forms/FrmAssemblyChange.modify?tbNo=" + tbNo, "status", "1");
        assertTrue(page.contains("单据生效成功"), page);
        assertEquals("5.0000", one("select ass_num_ from part_assembly_b where code_=? and part_code_='J11A1'", code));
        assertEquals("2.0000", one("select ass_num_ from part_assembly_b where code_=? and part_code_='J11A3'", code));
        // The deleted part must be gone from the assembly, so the query finds no row.
        assertEquals(null, one("select ass_num_ from part_assembly_b where code_=? and part_code_='J11A2'", code));
        assertTrue(get("forms/FrmAssemblyChange").contains(tbNo));
    }

    @Test
    void signOff() throws Exception {
        // Workflow on for UP, with admin as the only signer at step 1, makes status 1 send the
        // change for sign-off instead of applying it.
        sql("insert into tboptions (CorpNo_,TB_,WorkFlowEnabled_) values ('000000','UP',1)");
        sql("insert into s_workflow_user (CorpNo_,TB_,It_,UserCode_) values ('000000','UP',1,'admin')");
        String tbNo = newChange();
        post("forms/FrmAssemblyChange.appendMeterial", "tbNo", tbNo, "code", code, "operaType", "3", "checkBoxName", "J11A2");
        assertTrue(post("forms/FrmAssemblyChange.modify?tbNo=" + tbNo, "status", "1").contains("单据送签成功"));
        // a refusal needs a remark
        String page = post("forms/FrmAssemblyChange.check", "isAgree", "0", "flowTBNo", tbNo, "flowIt", "1", "flowRemark", "");
        assertTrue(page.contains("请输入拒签备注"), page);
        // Consent at step 1, the only step, ends the flow: the head status becomes 1 and the
        // deletion of J11A2 is applied.
        post("forms/FrmAssemblyChange.check", "isAgree", "1", "flowTBNo", tbNo, "flowIt", "1", "flowRemark", "J11同意 <按图纸>");
        assertEquals("1", one("select status_ from t_assembly_change_h where tb_no_=?", tbNo));
        assertEquals(null, one("select ass_num_ from part_assembly_b where code_=? and part_code_='J11A2'", code));
        page = get("forms/FrmAssemblyChange.showFlowRecord?TBNo=" + tbNo);
        assertTrue(page.contains("J11同意") && page.contains("&lt;按图纸&gt;"), page); // the remark shows as written
    }

    @Test
    void refusedWithoutLinesAndVoid() throws Exception {
        String tbNo = newChange();
        // A change with no lines cannot take effect.
        assertTrue(post("forms/FrmAssemblyChange.modify?tbNo=" + tbNo, "status", "1").contains("单身不允许为空"));
        // No checkBoxName is posted, so the material step asks for a material to be ticked first.
        assertTrue(post("forms/FrmAssemblyChange.appendMeterial", "tbNo", tbNo, "code", code, "operaType", "1")
                .contains("请先勾选需要变更的材料"));
        // Status 3 voids the document.
        assertTrue(post("forms/FrmAssemblyChange.modify?tbNo=" + tbNo, "status", "3").contains("单据作废成功"));
        // Without a TBNo parameter the flow record page refuses.
        assertTrue(get("forms/FrmAssemblyChange.showFlowRecord").contains("必须传入单据编号"));
    }
}
