package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class TFrmBOMProcessTest extends WebTestCase {

    @BeforeEach
    void setUp() throws Exception {
        sql("delete from bomprocess where CorpNo_='000000' and Code_ like 'J11%'");
        sql("delete from bomprocessencode where CorpNo_='000000' and Code_ like 'J11%'");
        sql("delete from workstep where CorpNo_='000000' and ProcCode_ like 'J11%'");
        sql("delete from partinfo where CorpNo_='000000' and Code_='J11E1'");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('000000','J11E1','J11编码件','e','PCS')");
        signIn("000000", "admin");
    }

    @Test
    void processAppendModifyStop() throws Exception {
        assertTrue(post("forms/TFrmBOMProcess.append", "opera", "1", "Code_", "J11C1", "Name_", "")
                .contains("制程名称不允许为空"));
        String page = post("forms/TFrmBOMProcess.append", "opera", "1", "Code_", "J11C1", "Name_", "J11装配",
                "ProcUP_", "1.5", "MakeUP_", "2");
        assertTrue(page.contains("新增制程【J11装配】成功"), page);
        post("forms/TFrmBOMProcess.modify?code=J11C1", "opera", "modify", "Name_", "J11总装", "ProcUP_", "3");
        assertTrue(get("forms/TFrmBOMProcess").contains("J11总装"));
        assertTrue(get("forms/TFrmBOMProcess.delete").contains("不在停用状态，不允许删除"));
        assertTrue(get("forms/TFrmBOMProcess.stop").contains("制程停用成功"));
        assertTrue(get("forms/TFrmBOMProcess.modify").contains("启用制程"));
        assertTrue(get("forms/TFrmBOMProcess.delete").contains("制程代码【J11C1】删除成功"));
    }

    @Test
    void oneItemOneCode() throws Exception {
        post("forms/TFrmBOMProcess.append", "opera", "1", "Code_", "J11C2", "Name_", "J11喷涂");
        String page = post("forms/TFrmBOMProcess.appendEncode?code=J11C2", "opera", "1", "PartCode_", "J11E1",
                "Remark_", "J11首版");
        assertTrue(page.contains("新增成功") && page.contains("J11首版"), page);
        String id = page.replaceAll("(?s).*encodeModify\\?[^\"']*id=(\\d+).*", "$1");
        page = post("forms/TFrmBOMProcess.encodeModify?code=J11C2&id=" + id, "opera", "1", "PartCode_", "J11E1",
                "Remark_", "J11二版");
        assertTrue(page.contains("保存成功"), page);
        assertTrue(get("forms/TFrmBOMProcess.encode?code=J11C2").contains("J11二版"));
        assertTrue(get("forms/TFrmBOMProcess.appendEncode").contains("制程代码不能为空"));
    }

    @Test
    void workStepThroughProcessPicker() throws Exception {
        post("forms/TFrmBOMProcess.append", "opera", "1", "Code_", "J11C3", "Name_", "J11焊接");
        String page = get("forms/FrmWorkStep.appendStep1");
        assertTrue(page.contains("FrmWorkStep.append?procCode=J11C3"), page);
        get("forms/FrmWorkStep.append?procCode=J11C3");
        assertTrue(post("forms/FrmWorkStep.append", "opera", "append", "StepName_", "").contains("工序名称不允许为空"));
        page = post("forms/FrmWorkStep.append", "opera", "append", "StepName_", "J11点焊", "StepWage_", "1.2",
                "DataUpdate_", "1", "QualityInspection_", "0", "AutoEquipment_", "0", "StdHour_", "30");
        assertTrue(page.contains("添加成功"), page);
        page = get("forms/FrmWorkStep");
        String code = page.replaceAll("(?s).*?FrmWorkStep.modify\\?code=(\\w+).*", "$1");
        assertTrue(page.contains("J11点焊"), page);
        page = post("forms/FrmWorkStep.modify?code=" + code, "opera", "modify", "StepName_", "J11满焊", "StepWage_", "2",
                "DataUpdate_", "1", "QualityInspection_", "0", "AutoEquipment_", "0");
        assertTrue(page.contains("修改成功"), page);
        assertTrue(get("forms/FrmWorkStep.modifyIt?stepCode=" + code + "&it=15").contains("保存成功"));
        assertTrue(get("forms/FrmWorkStep?opera=resetIt").contains("<option value=\"J11C3\">J11焊接</option>"));
        assertEquals("10", one("select It_ from workstep where StepCode_=?", code));
        assertTrue(get("forms/SelectWorkStep").contains("J11满焊"));
        assertTrue(get("forms/FrmWorkStep.stop").contains("停用成功"));
        assertFalse(get("forms/SelectWorkStep").contains("J11满焊"));
    }
}
