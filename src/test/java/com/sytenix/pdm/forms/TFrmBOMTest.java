package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TFrmBOMTest extends BomTestCase {

    @Test
    void listAndBatchStatus() throws Exception {
        String tbNo = newBom("J11BP");
        String page = post("forms/TFrmBOM.batchStatus1", "checkBoxName", tbNo);
        assertTrue(page.contains("制程清单为空，不允许生效"), page);
        addProcesses(tbNo);
        assertTrue(post("forms/TFrmBOM.batchStatus1", "checkBoxName", tbNo).contains("批次生效完成"));
        assertEquals("1", one("select Status_ from bomh where TBNo_=?", tbNo));
        assertTrue(get("forms/TFrmBOM").contains(tbNo));
        assertTrue(post("forms/TFrmBOM.batchStatus0", "checkBoxName", tbNo).contains("批次撤销完成"));
        assertTrue(post("forms/TFrmBOM.batchStatus3", "checkBoxName", tbNo).contains("批次作废完成"));
        assertEquals("-1", one("select Status_ from bomh where TBNo_=?", tbNo));
        assertTrue(post("forms/TFrmBOM.batchStatus1").contains("您未选中需生效的BOM"));
    }

    @Test
    void headerSaveAndCopy() throws Exception {
        String page = get("forms/TFrmBOM.appendHead");
        String tbNo = page.replaceAll("(?s).*id=\"TBNo_\" name=\"TBNo_\" value=\"(OM\\d+)\".*", "$1");
        // the product picker's 添加 posts to the BOM's appendBody
        get("forms/TFrmBOM.selectProduct?selectTag=BOM&tbNo=" + tbNo);
        assertTrue(get("forms/FrmShoppingAppend?tb=OM&chkPartCode=J11BQ").contains("添加成功"));
        page = post("forms/TFrmBOM.modify?tbNo=" + tbNo, "submit", "save", "TBDate_", "2026-12-17",
                "ManageNo_", "J11MN", "Remark_", "J11头");
        assertTrue(page.contains("保存成功") && page.contains("J11头"), page);
        assertTrue(post("forms/TFrmBOM.saveData", "data", "{\"head\":{\"Remark_\":\"J11改\"}}").contains("保存成功"));
        assertEquals("J11改", one("select Remark_ from bomh where TBNo_=?", tbNo));
        String src = newBom("J11BP");
        page = get("forms/TFrmBOM.copyBOM?copyTBNo=" + src + "&partCode=J11BQ");
        assertTrue(page.contains("复制完成"), page);
        String copy = page.replaceAll("(?s).*新BOM表 (OM\\d+) 复制完成.*", "$1");
        assertEquals("2", one("select count(*) from boml1 where TBNo_=?", copy));
        assertTrue(get("forms/TFrmBOM.copyBOM?copyTBNo=OMJ11&partCode=J11BQ").contains("不存在单据编号为 OMJ11 的历史BOM"));
    }

    @Test
    void materialList() throws Exception {
        String tbNo = newBom("J11BP");
        String page = get("forms/TFrmBOM.downloadBOMHL1?tbNo=" + tbNo);
        // the picture cells carry their field, where the page's viewer finds them
        assertTrue(page.contains("J11料一") && page.contains("J11料二") && page.contains("<td role=\"ImgUrl_\">"), page);
        get("forms/TFrmBOM.selectProduct?selectTag=BOMHL1");
        assertTrue(get("forms/FrmShoppingAppend?tb=OM&chkPartCode=J11BQ&num=2").contains("添加成功"));
        assertEquals("2.0000", one("select AssNum_ from boml1 where TBNo_=? and PartCode_='J11BQ'", tbNo));
        String json = post("forms/TFrmBOM.updateData_BOMHL1", "data",
                "{\"body\":[[\"It_\",\"ProcCode_\",\"AssNum_\",\"BaseNum_\",\"LoseRate_\",\"FixedLoss_\",\"MainMaterial_\"],"
                        + "[1,\"J11BC1\",5,1,0,0,\"是\"],[2,\"J11BC2\",3,1,0.1,0,\"否\"]]}");
        assertTrue(json.contains("保存成功"), json);
        assertEquals("5.0000", one("select AssNum_ from boml1 where TBNo_=? and It_=1", tbNo));
        page = post("forms/TFrmBOM.modifyBOMHL1Body?tbNo=" + tbNo + "&it=2", "opera", "save", "ProcCode_", "J11BC2",
                "AssNum_", "x", "BaseNum_", "1");
        assertTrue(page.contains("请输入正确的用量"), page);
        // a part assembly brings its lines, marked with the assembly
        post("services/SvrPartAssembly.appendHead", "dataIn", "{\"head\":{\"code_\":\"J11BZ\",\"name_\":\"J11组件B\"}}");
        post("services/SvrPartAssembly.appendBody", "dataIn", "{\"head\":{\"code_\":\"J11BZ\"},\"body\":[[\"part_code_\"],[\"J11B3\"]]}");
        assertTrue(get("forms/TFrmBOM.assemblyAppendBody?code=J11BZ").contains("J11料三"));
        assertEquals("J11BZ", one("select Genre_ from boml1 where TBNo_=? and PartCode_='J11B3'", tbNo));
        assertTrue(post("forms/TFrmBOM.batchProc", "tbNo", tbNo, "procCode", "J11BC2", "it", "1", "it", "3")
                .contains("修改成功"));
        assertEquals("J11BC2", one("select ProcCode_ from boml1 where TBNo_=? and It_=3", tbNo));
        assertTrue(post("forms/TFrmBOM.batchProc", "tbNo", tbNo, "procCode", "").contains("修改领料制程不允许为空"));
        // MBOM: a production copy of the materials and processes, then removed again
        assertTrue(get("forms/TFrmBOM.createMBOM?tbNo=" + tbNo).contains("生产BOM创建完成"));
        assertEquals("4", one("select count(*) from boml1 where TBNo_=? and BomType_='MBOM'", tbNo));
        assertTrue(get("forms/TFrmBOM.deleteMBOM?tbNo=" + tbNo).contains("生产BOM已移除"));
        assertEquals("0", one("select count(*) from boml1 where TBNo_=? and BomType_='MBOM'", tbNo));
    }

    @Test
    void processListAndCostItems() throws Exception {
        String tbNo = newBom("J11BP");
        addProcesses(tbNo);
        String json = post("forms/TFrmBOM.updateData_BOMHL2", "data",
                "{\"body\":[[\"It_\",\"ProcCode_\",\"ProcUP_\",\"MakeUP_\",\"LeadDay_\"],[1,\"J11BC1\",5,0.3,2],[2,\"J11BC2\",1,0.6,0]]}");
        assertTrue(json.contains("保存成功"), json);
        // the totals show as the number columns do, not 0.8999999999999999
        assertTrue(get("forms/TFrmBOM.downloadBOMHL2?tbNo=" + tbNo).contains("id=\"totalMakeUP\">0.9<"));
        assertEquals("2", one("select LeadDay_ from boml2 where TBNo_=? and It_=1", tbNo));
        get("forms/TFrmBOM.modifyBOMHL2Body?tbNo=" + tbNo + "&it=1");
        assertTrue(get("forms/TFrmBOM.appendProcessDetail").contains("添加成功"));
        // the item's 单价类别 select posts 1 for 加工单价: the item sums into the process's 加工单价
        json = post("forms/TFrmBOM.saveProcessData", "data", "{\"head\":{\"It_\":1,\"Remark_\":\"J11工艺\"},"
                + "\"body\":[[\"it_\",\"name_\",\"ori_up_\",\"type_\"],[1,\"J11人工\",3,\"1\"]]}");
        assertTrue(json.contains("保存成功"), json);
        assertEquals("J11人工 1", one("select concat(name_,' ',type_) from t_process_detail where tb_no_=?", tbNo));
        assertEquals("3.0000 0.0000", one("select concat(ProcUP_,' ',MakeUP_) from boml2 where TBNo_=? and It_=1", tbNo));
        assertTrue(post("forms/TFrmBOM.saveProcessData", "data", "{\"head\":{\"It_\":0}}").contains("单序不能小于等于0"));
        assertTrue(get("forms/TFrmBOM.deleteBodyProcessDetail?it=1").contains("删除成功"));
        assertEquals("0", one("select count(*) from t_process_detail where tb_no_=?", tbNo));
        // the process's department is pushed to the BOMs using it
        sql("update bomprocess set DeptCode_='J11BD' where CorpNo_='000000' and Code_='J11BC1'");
        get("forms/TFrmBOMProcess.modify?code=J11BC1");
        assertTrue(get("forms/TFrmBOMProcess.updateBOMDept?code=J11BC1").contains("更新成功"));
        assertEquals("J11BD", one("select DeptCode_ from boml2 where TBNo_=? and ProcCode_='J11BC1'", tbNo));
    }

    @Test
    void batchChangesAcrossBoms() throws Exception {
        String tbNo = newBom("J11BP");
        addProcesses(tbNo);
        // replace a material in the checked BOMs
        String page = post("forms/TFrmBOM.batchUpdateBOMPart", "submit", "search", "oldPartCode", "J11B2",
                "newPartCode", "J11B3");
        assertTrue(page.contains(tbNo), page);
        page = post("forms/TFrmBOM.updateBOMPart", "checkBoxName", tbNo);
        assertTrue(page.contains("已替换为 J11B3"), page);
        assertTrue(post("forms/TFrmBOM.batchUpdateBOMPart", "submit", "search", "oldPartCode", "",
                "newPartCode", "J11B3").contains("被替换的料号不能为空"));
        // edit, re-unit and delete checked lines
        page = post("forms/TFrmBOM.batchUpdateBOMPartList", "submit", "search", "SearchText_", "J11B1", "MaxRecord_", "100");
        assertTrue(page.contains(tbNo + "`1"), page);
        post("forms/TFrmBOM.updateBOMPartList", "checkBoxName", tbNo + "`1", "procCode", "J11BC2", "assNum", "9",
                "baseNum", "1", "loseRate", "0", "fixedLoss", "0", "axleNum", "0", "remark", "J11批改");
        assertEquals("9.0000", one("select AssNum_ from boml1 where TBNo_=? and It_=1", tbNo));
        sql("update boml1 set Unit_='BOX' where TBNo_=? and It_=2", tbNo);
        post("forms/TFrmBOM.batchUpdateUnit", "checkBoxName", tbNo + "`2");
        assertEquals("PCS", one("select Unit_ from boml1 where TBNo_=? and It_=2", tbNo));
        post("forms/TFrmBOM.deleteBOMPartList", "checkBoxName", tbNo + "`2");
        assertEquals("1", one("select count(*) from boml1 where TBNo_=?", tbNo));
        // add a material and a process to the checked BOMs
        page = post("forms/TFrmBOM.batchAppendBOMPartList", "submit", "search", "Products_", "J11BP");
        assertTrue(page.contains(tbNo), page);
        page = post("forms/TFrmBOM.batchAppend", "checkBoxName", tbNo, "partCode", "J11B2", "procCode", "J11BC1",
                "assNum", "2", "baseNum", "1", "loseRate", "0", "fixedLoss", "0", "axleNum", "0", "remark", "");
        assertTrue(page.contains("增加材料成功"), page);
        assertTrue(post("forms/TFrmBOM.batchAppend", "checkBoxName", tbNo, "partCode", "").contains("料号不能为空"));
        // line 1 (J11B1 on J11BC2) is already there, though it isn't the last line
        page = post("forms/TFrmBOM.batchAppend", "checkBoxName", tbNo, "partCode", "J11B1", "procCode", "J11BC2",
                "assNum", "2", "baseNum", "1", "loseRate", "0", "fixedLoss", "0", "axleNum", "0", "remark", "");
        assertTrue(page.contains("不用重复添加"), page);
        sql("insert into bomprocess (CorpNo_,It_,Code_,Name_,Disable_) values ('000000',3,'J11BC3','J11检验',0)");
        post("forms/TFrmBOM.batchAppendProc", "checkBoxName", tbNo, "procCode", "J11BC3");
        assertEquals("1", one("select count(*) from boml2 where TBNo_=? and ProcCode_='J11BC3'", tbNo));
        // adding a process the BOM already has keeps its last process the end process
        post("forms/TFrmBOM.batchAppendProc", "checkBoxName", tbNo, "procCode", "J11BC3");
        assertEquals("J11BC3", one("select ProcCode_ from boml2 where TBNo_=? and EndProcess_=1", tbNo));
    }

    @Test
    void signOff() throws Exception {
        sql("delete from s_workflow_user where CorpNo_='000000' and TB_='OM'");
        sql("insert into tboptions (CorpNo_,TB_,WorkFlowEnabled_) values ('000000','OM',1)");
        sql("insert into s_workflow_user (CorpNo_,TB_,It_,UserCode_) values ('000000','OM',1,'admin')");
        sql("insert into s_corp_option (CorpNo_,Code_,Value_) values ('000000','EnableWorkFlowSign','on')");
        String sign = "data:image/png;base64,iVBORw0KGgo=";
        try {
            String tbNo = newBom("J11BP");
            addProcesses(tbNo);
            sql("update boml1 set ProcCode_='' where TBNo_=? and It_=2", tbNo);
            post("forms/TFrmBOM.batchStatus1", "checkBoxName", tbNo);
            assertEquals("2", one("select Status_ from bomh where TBNo_=?", tbNo));
            assertTrue(post("forms/TFrmBOM.check", "isAgree", "0", "flowTBNo", tbNo, "flowIt", "1", "flowRemark", "")
                    .contains("请输入拒签备注"));
            // with electronic signatures on, the signer's page offers the pad and 同意 posts what the pad gives
            assertTrue(get("forms/TFrmBOM.modify?tbNo=" + tbNo).contains("<template id='workflowSign'>"));
            assertTrue(post("forms/TFrmBOM.check", "isAgree", "1", "flowTBNo", tbNo, "flowIt", "1", "flowRemark", "J11同意",
                    "Signature_", "", "isReuse", "false", "expirationTime", "", "choose", "").contains("签名不允许为空"));
            // the BOM's own check refuses the pass: the step stays undecided, and after 撤销 the BOM is signed again
            assertTrue(post("forms/TFrmBOM.check", "isAgree", "1", "flowTBNo", tbNo, "flowIt", "1", "flowRemark", "J11同意",
                    "Signature_", sign, "isReuse", "true", "expirationTime", "30", "choose", "").contains("制程为空"));
            assertEquals("0", one("select Status_ from s_workflow where TBNo_=?", tbNo));
            assertEquals("0", one("select count(*) from workflowb where TBNo_=?", tbNo));
            get("forms/TFrmBOM.modify?status=0&flow=1");
            sql("update boml1 set ProcCode_='J11BC2' where TBNo_=? and It_=2", tbNo);
            post("forms/TFrmBOM.batchStatus1", "checkBoxName", tbNo);
            assertEquals("2", one("select Status_ from bomh where TBNo_=?", tbNo));
            post("forms/TFrmBOM.check", "isAgree", "1", "flowTBNo", tbNo, "flowIt", "1", "flowRemark", "J11同意",
                    "Signature_", sign, "isReuse", "true", "expirationTime", "30", "choose", "");
            assertEquals("1", one("select Status_ from bomh where TBNo_=?", tbNo));
            assertTrue(get("forms/TFrmBOM.showFlowRecord?TBNo=" + tbNo).contains("J11同意"));
            assertEquals(sign, one("select Sign_ from workflowb where TBNo_=? and SignExpire_>now()", tbNo));
            // the kept signature is offered on the next sign-off and signs it when chosen
            String next = newBom("J11BQ");
            addProcesses(next);
            post("forms/TFrmBOM.batchStatus1", "checkBoxName", next);
            assertTrue(get("forms/TFrmBOM.modify?tbNo=" + next).contains("使用已存签名"));
            post("forms/TFrmBOM.check", "isAgree", "1", "flowTBNo", next, "flowIt", "1", "flowRemark", "J11再签",
                    "Signature_", "data:image/png;base64,J11", "isReuse", "false", "expirationTime", "", "choose", "true");
            assertEquals(sign, one("select Sign_ from workflowb where TBNo_=?", next));
            // a refusal's remark shows on the BOM list as it was written
            String refused = newBom("J11BP");
            addProcesses(refused);
            post("forms/TFrmBOM.batchStatus1", "checkBoxName", refused);
            post("forms/TFrmBOM.check", "isAgree", "0", "flowTBNo", refused, "flowIt", "1", "flowRemark", "J11按<A版>");
            assertTrue(get("forms/TFrmBOM").contains("J11按&lt;A版&gt;"));
        } finally {
            sql("delete from tboptions where CorpNo_='000000' and TB_='OM'");
            sql("delete from s_corp_option where CorpNo_='000000' and Code_='EnableWorkFlowSign'");
            sql("update workflowb set SignExpire_=null where CorpNo_='000000'");
        }
    }

    @Test
    void manyBomsFromOne() throws Exception {
        String tbNo = newBom("J11BP");
        get("forms/TFrmBOM.multipleBOM?bomNo=" + tbNo);
        assertTrue(post("forms/TFrmBOM.nextStep").contains("商品不允许为空"));
        String json = post("forms/TFrmBOM.nextStep", "products", "J11BQ");
        assertTrue(json.contains("批量生成BOM成功"), json);
        String copy = one("select TBNo_ from bomb where PartCode_='J11BQ'");
        assertTrue(get("forms/TFrmBOM.getDownloadBOMHL1").contains("J11料一"));
        assertTrue(get("forms/TFrmBOM.batchDownloadBOMHL1?it=1").contains(copy));
        json = post("forms/TFrmBOM.batchSaveData", "data", "{\"body\":[[\"TBNo_\",\"It_\",\"AssNum_\",\"BaseNum_\"],"
                + "[\"" + copy + "\",1,8,1]]}");
        assertTrue(json.contains("保存成功"), json);
        assertEquals("8.0000", one("select AssNum_ from boml1 where TBNo_=? and It_=1", copy));
        get("forms/TFrmBOM.selectStuff?replacetbNo=" + copy + "&replacePart=J11B1");
        json = post("forms/TFrmBOM.replaceStuff", "products", "J11B3");
        assertTrue(json.contains("已成功替换为商品 J11B3"), json);
        assertEquals("J11B3", one("select PartCode_ from boml1 where TBNo_=? and It_=1", copy));
    }

    @Test
    void substitutesAndFormulas() throws Exception {
        sql("delete from material_calculate where corp_no_='000000' and code_ like 'J11%'");
        String tbNo = newBom("J11BP");
        assertTrue(get("forms/TFrmBOM.appendStep1?tbNo=" + tbNo).contains("TFrmBOM.appendStep2"));
        String page = get("forms/TFrmBOM.appendStep2?tbNo=" + tbNo + "&code=J11B1");
        assertTrue(page.contains("TFrmBOM.appendMaterialReplace?partCode=J11B3"), page);
        page = get("forms/TFrmBOM.appendMaterialReplace?partCode=J11B3");
        assertTrue(page.contains("新增成功"), page);
        String uid = one("select UID_ from t_material_replace where tb_no_=?", tbNo);
        post("forms/TFrmBOM.modifyMaterialReplace?uid=" + uid, "opera", "save", "enable_", "1", "remark_", "J11替代");
        page = get("forms/TFrmBOM.materialReplace?tbNo=" + tbNo);
        assertTrue(page.contains("J11料三") && page.contains("J11替代"), page);
        // usage formulas: the expression is checked with length, width and height (L, W, H as the page tells)
        assertTrue(post("forms/TFrmBOM.appendFormula", "opera", "1", "code_", "J11F1", "name_", "J11公式", "type_", "0",
                "formula_", "长*宽").contains("不正确"));
        assertTrue(post("forms/TFrmBOM.appendFormula", "opera", "1", "code_", "J11F1", "name_", "J11公式", "type_", "0",
                "formula_", "L*W/1000").contains("计算公式【J11F1】添加成功"));
        String fid = one("select UID_ from material_calculate where code_='J11F1'");
        page = post("forms/TFrmBOM.modifyFormula?UID_=" + fid, "opera", "1", "name_", "J11公式二", "type_", "0",
                "formula_", "(L + W) * 2 / 1.2 + H");
        assertTrue(page.contains("修改成功"), page);
        assertTrue(get("forms/TFrmBOM.deleteFormula").contains("删除成功"));
        assertEquals(null, one("select UID_ from material_calculate where code_='J11F1'"));
    }

    @Test
    void usageQueryNoBomAndCompare() throws Exception {
        sql("delete from partstock where CorpNo_='000000' and Code_ like 'J11B%'");
        sql("insert into partstock (CorpNo_,Code_) values ('000000','J11BQ')");
        sql("update partinfo set PartSource_=1 where CorpNo_='000000' and Code_='J11BQ'");
        String tbNo = newBom("J11BP");
        String page = post("forms/TFrmBOM.searchBooms?PartCode_=J11BP", "submit", "search");
        assertTrue(page.contains("J11料一") && page.contains("J11料二"), page);
        page = post("forms/TFrmBOM.searchNoBOM", "submit", "search", "SearchText_", "J11B");
        assertTrue(page.contains("J11BQ"), page);
        page = post("forms/TFrmBOM.compareToBOM", "submit", "search", "partCode1", "J11BP", "partCode2", "J11BQ", "type", "0");
        assertTrue(page.contains("B料品无此项"), page);
        assertTrue(tbNo.startsWith("OM"));
    }

    @Test
    void pullFromSupplier() throws Exception {
        for (String t : new String[] { "partinfo", "bomh", "bomb", "boml1", "part_cus" })
            sql("delete from " + t + " where CorpNo_='J11UP'");
        sql("delete from supinfo where CorpNo_='000000' and Code_='J11BS'");
        sql("insert into supinfo (CorpNo_,Code_,Name_,ShortName_,VineCorp_) values ('000000','J11BS','J11上游','J11上游','J11UP')");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('J11UP','U1','上游成品','u','PCS'),('J11UP','U2','上游料','u','PCS')");
        sql("insert into bomh (CorpNo_,TB_,TBNo_,TBDate_,Status_,Final_,Ver_,CusCode_) values ('J11UP','OM','OMJ11U',curdate(),1,1,0,'')");
        sql("insert into bomb (CorpNo_,TBNo_,It_,PartCode_) values ('J11UP','OMJ11U',1,'U1')");
        sql("insert into boml1 (CorpNo_,TBNo_,It_,PartCode_,AssNum_,BaseNum_,BomType_,Unit_) values ('J11UP','OMJ11U',1,'U2',3,1,'','PCS')");
        sql("insert into part_cus (CorpNo_,CusCorpNo_,PartCode_,CusPart_) values ('J11UP','000000','U1','J11BQ'),"
                + "('J11UP','000000','U2','J11B1')");
        assertTrue(get("forms/TFrmBOM.selectSup").contains("TFrmBOM.syncSupBOM?supCode=J11BS"));
        assertTrue(get("forms/TFrmBOM.syncSupBOM?supCode=J11BS&supCorpNo=J11UP").contains("OMJ11U"));
        assertTrue(post("forms/TFrmBOM.syncBOM").contains("请先选择需要同步的单号"));
        assertTrue(post("forms/TFrmBOM.syncBOM", "checkBoxName", "OMJ11U").contains("同步申请已发送成功"));
        String tbNo = null;
        for (int i = 0; i < 50 && tbNo == null; i++, Thread.sleep(100))
            tbNo = one("select TBNo_ from bomh where CorpNo_='000000' and ManageNo_='OMJ11U'");
        assertEquals("J11B1", one("select PartCode_ from boml1 where TBNo_=?", tbNo));
        for (String t : new String[] { "bomh", "bomb", "boml1" })
            sql("delete from " + t + " where CorpNo_='000000' and TBNo_=?", tbNo);
    }

    @Test
    void effectiveBomCopiedToSubscriber() throws Exception {
        for (String t : new String[] { "bomh", "bomb", "boml1", "boml2", "partinfo", "bomprocess", "s_userinfo" })
            sql("delete from " + t + " where CorpNo_='J11DN'");
        sql("delete from csp_menu_sync where sync_code_='J11SYNC'");
        sql("delete from part_cus where CorpNo_='000000' and CusCorpNo_='J11DN'");
        sql("insert into s_userinfo (CorpNo_,Code_,Name_,Enabled_,Permissions_) values ('J11DN','J11U','J11下游员',1,'*')");
        sql("insert into csp_menu_sync (corp_no_,menu_,sync_code_,sync_token_,sync_user_) values "
                + "('000000','TFrmBOM','J11SYNC','J11TOKEN',''),('J11DN','TFrmBOM','J11SYNC','','J11U')");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('J11DN','D1','下游成品','d','PCS'),"
                + "('J11DN','D2','下游料一','d','PCS'),('J11DN','D3','下游料二','d','KG')");
        sql("insert into bomprocess (CorpNo_,It_,Code_,Name_,Disable_) values ('J11DN',1,'J11BC1','组装',0),('J11DN',2,'J11BC2','包装',0)");
        sql("insert into part_cus (CorpNo_,CusCorpNo_,PartCode_,CusPart_) values ('000000','J11DN','J11BP','D1'),"
                + "('000000','J11DN','J11B1','D2'),('000000','J11DN','J11B2','D3')");
        try {
            String tbNo = newBom("J11BP");
            addProcesses(tbNo);
            assertTrue(post("forms/TFrmBOM.batchStatus1", "checkBoxName", tbNo).contains("批次生效完成"));
            String copy = null;
            for (int i = 0; i < 50 && copy == null; i++, Thread.sleep(100))
                copy = one("select TBNo_ from bomb where CorpNo_='J11DN' and PartCode_='D1'");
            assertEquals("1", one("select Status_ from bomh where CorpNo_='J11DN' and TBNo_=?", copy));
            assertEquals(tbNo, one("select ManageNo_ from bomh where CorpNo_='J11DN' and TBNo_=?", copy));
            assertEquals("2", one("select count(*) from boml1 where CorpNo_='J11DN' and TBNo_=?", copy));
        } finally {
            sql("delete from csp_menu_sync where sync_code_='J11SYNC'");
        }
    }
}
