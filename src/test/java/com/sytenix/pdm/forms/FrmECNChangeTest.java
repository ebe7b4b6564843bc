/*
 * Runs ECN change orders end to end through the FrmECNChange pages. Setup clears every J12-keyed
 * row, then seeds four parts and two final BOMs, J12B1 and J12B2, whose products J12P1 and J12P2
 * each use 2 of J12M1. It also seeds sales order J12OD1 for 10 J12P1, its material need, and
 * dispatch plan J12WK1 with draft requisition J12BA1. newEcn opens a new change order for J12P1
 * and returns its CN number. The tests change or replace a material, attach a file, go through
 * sign-off, and hit the checks made before a change order takes effect.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

import jxl.Sheet;
import jxl.Workbook;

class FrmECNChangeTest extends WebTestCase {

    @BeforeEach
    void data() throws Exception {
        // Child tables are cleared first, while their heads still exist for the subquery.
        for (String t : new String[] { "t_ecn_change_b", "t_ecn_change_ord", "t_ecn_change_mrp", "t_ecn_change_mrp_detail" })
            sql("delete from " + t + " where tb_no_ in (select tb_no_ from t_ecn_change_h where part_code_ like 'J12%')");
        sql("delete from t_ecn_change_h where part_code_ like 'J12%'");
        sql("delete from s_oss_link where key1_='FrmECNChange'");
        sql("delete from partinfo where Code_ like 'J12%'");
        for (String t : new String[] { "bomh", "bomb", "boml1", "ordh", "ordb" })
            sql("delete from " + t + " where TBNo_ like 'J12%'");
        sql("delete from makelistb where OrdNo_ like 'J12%'");
        // Requisition heads linked through J12 dispatch numbers go before their lines, since the
        // head delete selects from those lines.
        sql("delete from tranc2h where TBNo_ in (select TBNo_ from tranc2b where WKNo_ like 'J12%')");
        sql("delete from tranc2b where WKNo_ like 'J12%'");
        // tranc2h and tranc2b are also cleared by TBNo_, which catches the J12 requisition
        // whatever its lines hold.
        for (String t : new String[] { "workplan", "tranc2h", "tranc2b" })
            sql("delete from " + t + " where TBNo_ like 'J12%'");
        // a dispatch plan of the order line and its draft requisition
        sql("insert into workplan(CorpNo_,TBNo_,OrdNo_,OrdIt_) values('000000','J12WK1','J12OD1',1)");
        sql("insert into tranc2h(CorpNo_,TBNo_,TB_,Status_,ManageNo_) values('000000','J12BA1','BA',0,'J12MAN')");
        sql("insert into tranc2b(CorpNo_,TBNo_,It_,PartCode_,WKNo_) values('000000','J12BA1',1,'J12M1','J12WK1')");
        // Each part's description is its code plus 名, e.g. J12M1名.
        for (String p : new String[] { "J12P1", "J12P2", "J12M1", "J12M2" })
            sql("insert into partinfo(CorpNo_,Code_,PYCode_,Desc_,Spec_,Unit_,Brand_,Class1_,Class2_,Class3_,BomLevel_)"
                    + " values('000000',?,'',?,'','PCS','','','','',0)", p, p + "名");
        for (String[] b : new String[][] { { "J12B1", "J12P1" }, { "J12B2", "J12P2" } }) {
            sql("insert into bomh(CorpNo_,TBNo_,Status_,CusCode_,Final_,UpdatePartLevel_) values('000000',?,1,'',1,0)", b[0]);
            sql("insert into bomb(CorpNo_,TBNo_,It_,PartCode_,Final_) values('000000',?,1,?,1)", b[0], b[1]);
            // AssNum_ 2 per BaseNum_ 1, so each product uses 2 of J12M1.
            sql("insert into boml1(CorpNo_,TBNo_,It_,AssNum_,BaseNum_,BomType_,PartCode_,ProcCode_,Remark_,FixedLoss_,"
                    + "LoseRate_,Select_,Final_) values('000000',?,1,2,1,'','J12M1','','',0,0,0,1)", b[0]);
        }
        sql("insert into ordh(CorpNo_,TBNo_,CusCode_,ManageNo_,Status_,TB_,Final_) values('000000','J12OD1','','J12MAN',1,'OD',1)");
        // Order line of 10 J12P1, all to be made (MakeNum_ 10).
        sql("insert into ordb(CorpNo_,TBNo_,It_,PartCode_,Num_,MakeNum_,InNum_,OutNum_,Final_,ToMK_,MKFinish_)"
                + " values('000000','J12OD1',1,'J12P1',10,10,0,0,1,1,0)");
        // The need of J12M1 is 20, that is 10 products times usage 2.
        sql("insert into makelistb(CorpNo_,OrdNo_,OrdIt_,PartCode_,Finish_,NeedNum_,OrdNum_,TakeNum_,PurStatus_)"
                + " values('000000','J12OD1',0,'J12M1',0,20,10,0,0)");
        signIn("000000", "admin");
    }

    private String newEcn() throws Exception {
        String page = get("forms/FrmECNChange.appendHead?partCode=J12P1&objCode=");
        // The number is read from the tb_no_ field and must be CN followed by digits; the page
        // must also show admin as app_user_.
        Matcher m = Pattern.compile("name=\"tb_no_\" value=\"(CN\\d+)\"").matcher(page);
        assertTrue(m.find() && page.contains("name=\"app_user_\" value=\"admin\""), page);
        return m.group(1);
    }

    // pick a BOM product, change a material's usage, choose the order, make it effective, then analyse and query
    @Test
    void changeOrderToEffective() throws Exception {
        // Step 1 lists the BOM products, J12P1 among them.
        assertTrue(get("forms/FrmECNChange.appendStep1").contains("J12P1"));
        String tbNo = newEcn();
        // operaType 1 lists J12P1's materials for a usage change.
        assertTrue(get("forms/FrmECNChange.importMeterial?partCode=J12P1&tbNo=" + tbNo
                + "&objCode=&operaType=1&bomType=EBOM").contains("J12M1"));
        // The checkbox value is the part code, a backtick and an empty second field.
        String page = post("forms/FrmECNChange.appendMeterial", "tbNo", tbNo, "partCode", "J12P1", "operaType", "1",
                "objCode", "", "checkBoxName", "J12M1`");
        assertTrue(page.contains("添加成功") && page.contains("数据变更"), page);
        // The head turns on change_need_ and change_bom_; the body sets line it_ 2 to usage 3 per
        // base 1.
        page = post("forms/FrmECNChange.saveData", "data", "{\"head\":{\"subject_\":\"J12主题\",\"change_need_\":1,"
                + "\"change_bom_\":1},\"body\":[[\"it_\",\"ass_num_\",\"base_num_\"],[2,3,1]]}");
        assertTrue(page.contains("保存成功"), page);
        // The order value joins order number and line with a backtick; the page shows it checked
        // after saving.
        page = post("forms/FrmECNChange.selectOrder?tbNo=" + tbNo + "&partCode=J12P1", "opera", "append",
                "checkBoxName", "J12OD1`1");
        assertTrue(page.contains("保存成功") && page.contains("checked"), page);
        page = post("forms/FrmECNChange.modify?tbNo=" + tbNo, "status", "1");
        assertTrue(page.contains("单据生效成功") && page.contains("MRP数据分析"), page);
        // the material need of the order grows by 10 (usage 2 -> 3 for 10 pieces)
        // the analysis is built by the queue in the background
        for (int i = 0; i < 50 && !(page = get("forms/FrmECNChange.partAnalysis?tbNo=" + tbNo)).contains("待领料量："); i++)
            Thread.sleep(100);
        // 30 is the new usage 3 times the 10 ordered pieces, up from the seeded need of 20.
        assertTrue(page.contains("待领料量：30") && page.contains("J12OD1"), page);
        // the analysis as Excel: each analysed material is asked for with its change order (exportECNMrp)
        Matcher x = Pattern.compile("FrmECNChange\\.export\\?[^')]+").matcher(page);
        assertTrue(x.find(), page);
        // The file is fetched as raw bytes through the shared client and read with jxl; only its
        // first sheet is checked.
        byte[] xls = client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + "forms/" + x.group())).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(xls)).getSheet(0);
        assertTrue(sheet.findCell("J12OD1") != null && sheet.findCell("J12M1") != null, sheet.getRows() + " rows");
        // the draft requisition of the changed order is offered to be voided and made again
        page = get("forms/FrmECNChange.searchBA?tbNo=" + tbNo);
        // The page lists plan J12WK1 with a link to void and remake requisition J12BA1.
        assertTrue(page.contains("J12WK1") && page.contains("FrmECNChange.reCreateBA?tbNo=J12BA1&wkNo=J12WK1"), page);
        // voided and made again from the BOM (TFrmWorkPlan.searchBOMByProcess), back on the list with the new one
        page = get("forms/FrmECNChange.reCreateBA?tbNo=J12BA1&wkNo=J12WK1");
        // The page names the new BA requisition and no longer lists J12BA1.
        assertTrue(page.contains("已重新生成领料单 BA") && !page.contains("J12BA1"), page);
        // The BOM service refuses an empty wkNos and redirect page.
        assertTrue(get("forms/TFrmWorkPlan.searchBOMByProcess?wkNos=&redirectPage=FrmECNChange.searchBA").contains("派工单号及返回页面不允许为空"));
        // the suggested purchase becomes an order (StockServices.TAppStockCWT.createPur)
        page = get("forms/FrmECNChange.createTB?tbNo=" + tbNo + "&partCode=J12M1&reqNum=30");
        assertTrue(page.contains("生成订单成功"), page);
        page = post("forms/FrmECNChange.searchDetail", "submit", "search", "SearchText_", "", "tb_no_", tbNo);
        assertTrue(page.contains(tbNo) && page.contains("数据变更"), page);
        // Printing with TRptTranCN shows the change order title; the FrmSendPrint.print call that
        // follows returns the lines as JSON.
        assertTrue(get("forms/FrmECNChange.sendPrint?tbNo=" + tbNo + "&status=1&printClassName=TRptTranCN").contains("ECN变更单"));
        page = post("forms/FrmSendPrint.print", "RptNum_", "1");
        assertTrue(page.contains("\"result\":true") && page.contains("J12M1"), page);
        // copy to the other product that uses the same material
        page = get("forms/FrmECNChange.copyECN?tbNo=" + tbNo + "&partCode=J12P1");
        // J12P2 is offered because its BOM also uses J12M1.
        assertTrue(page.contains("J12P2"), page);
        page = post("forms/FrmECNChange.copy", "tbNo", tbNo, "OnlyCopyPartCode", "false", "checkBoxName", "J12P2`");
        // Copying to J12P2 reports completion.
        assertTrue(page.contains("复制完成") && page.contains("J12P2"), page);
    }

    // attachments (IFilesUpload): posted from the modify page's upload form, listed there, opened by the download link
    @Test
    void attachments() throws Exception {
        String tbNo = newEcn();
        // A multipart post with tbNo, status 0 and one UTF-8 text file.
        String page = new MultipartBody().field("tbNo", tbNo).field("status", "0")
                .file("file1", "J12note.txt", "J12附档".getBytes(StandardCharsets.UTF_8))
                .post(client, app.getUrl() + "forms/FrmECNChange.upload");
        assertTrue(page.contains("附件上传成功！") && page.contains("J12note.txt"), page);
        // The download link is taken from the modify page, where its ampersands are escaped as
        // &amp; and must be restored before the request.
        Matcher m = Pattern.compile("href=\"(FrmECNChange\\.download\\?[^\"]+)\">J12note.txt<")
                .matcher(get("forms/FrmECNChange.modify?tbNo=" + tbNo));
        assertTrue(m.find());
        // The download returns the file content as it was uploaded.
        assertEquals("J12附档", get("forms/" + m.group(1).replace("&amp;", "&")));
        // A post without a file is refused.
        page = new MultipartBody().field("tbNo", tbNo).post(client, app.getUrl() + "forms/FrmECNChange.upload");
        assertTrue(page.contains("请先选择需要上传的附件！"), page);
    }

    // replace a material: pick the original from the BOM, then its replacement; effective without demand change
    @Test
    void replaceMaterial() throws Exception {
        String tbNo = newEcn();
        get("forms/FrmECNChange.importMeterial?partCode=J12P1&tbNo=" + tbNo + "&objCode=&operaType=4&bomType=EBOM");
        // operaType 4 is a replacement: once J12M1 is picked from the BOM, the page offers J12M2
        // to replace it.
        String page = post("forms/FrmECNChange.replaceStep1", "tbNo", tbNo, "partCode", "J12P1", "operaType", "4",
                "checkBoxName", "J12M1`");
        assertTrue(page.contains("J12M2"), page);
        page = post("forms/FrmECNChange.appendBody", "tbNo", tbNo, "operaType", "4", "checkBoxName", "J12M2");
        assertTrue(page.contains("添加成功") && page.contains("替换材料"), page);
        // Only change_bom_ is set, so the change does not alter demand.
        post("forms/FrmECNChange.saveData", "data", "{\"head\":{\"subject_\":\"J12\",\"change_bom_\":1}}");
        page = post("forms/FrmECNChange.modify?tbNo=" + tbNo, "status", "1");
        assertTrue(page.contains("单据生效成功") && page.contains("领料材料替换"), page);
        // The gift-material replacement page asks for confirmation.
        assertTrue(get("forms/FrmECNChange.searchReplaceOD?tbNo=" + tbNo).contains("请确认是否要替换该订单的赠品材料"));
    }

    // with sign-off on for CN the change order goes to the signer (WorkFlowCN): a refusal needs a remark, consent makes it effective
    @Test
    void signOff() throws Exception {
        // Sign-off on for CN, with admin as the signer at step 1.
        sql("insert into tboptions(CorpNo_,TB_,Name_,WorkFlowEnabled_) values('000000','CN','J12',1)");
        sql("insert into s_workflow_user(CorpNo_,TB_,It_,UserCode_) values('000000','CN',1,'admin')");
        // The finally block removes the CN settings even when an assert fails, because setUp does
        // not clear them and other tests expect status 1 to take effect at once.
        try {
            String tbNo = newEcn();
            get("forms/FrmECNChange.importMeterial?partCode=J12P1&tbNo=" + tbNo + "&objCode=&operaType=1&bomType=EBOM");
            post("forms/FrmECNChange.appendMeterial", "tbNo", tbNo, "partCode", "J12P1", "operaType", "1", "objCode", "",
                    "checkBoxName", "J12M1`");
            post("forms/FrmECNChange.saveData", "data", "{\"head\":{\"subject_\":\"J12\",\"change_bom_\":1}}");
            String page = post("forms/FrmECNChange.modify?tbNo=" + tbNo, "status", "1");
            // The page offers admin the consent link for step 1.
            assertTrue(page.contains("单据送签成功") && page.contains("FrmECNChange.check?flowTBNo=" + tbNo + "&flowIt=1&isAgree=1"), page);
            page = post("forms/FrmECNChange.check", "isAgree", "0", "flowTBNo", tbNo, "flowIt", "1", "flowRemark", "");
            assertTrue(page.contains("请输入拒签备注"), page);
            page = post("forms/FrmECNChange.check", "isAgree", "1", "flowTBNo", tbNo, "flowIt", "1", "flowRemark", "");
            // After consent the change order is effective, and the page offers to copy it.
            assertTrue(page.contains("复制此ECN变更单生成多个新的ECN变更单"), page);
        } finally {
            sql("delete from tboptions where TB_='CN'");
            sql("delete from s_workflow_user where TB_='CN'");
        }
    }

    // the checks the page and the service make before a change order takes effect
    @Test
    void effectiveNeedsSubjectOrdersAndLines() throws Exception {
        String tbNo = newEcn();
        // The first refusal is for the missing subject.
        String page = post("forms/FrmECNChange.modify?tbNo=" + tbNo, "status", "1");
        assertTrue(page.contains("摘要不允许为空"), page);
        // With change_need_ 1 the change order needs order lines.
        post("forms/FrmECNChange.saveData", "data", "{\"head\":{\"subject_\":\"J12\",\"change_need_\":1,\"change_bom_\":1}}");
        page = post("forms/FrmECNChange.modify?tbNo=" + tbNo, "status", "1");
        assertTrue(page.contains("请先添加成品的订单明细"), page);
        // The head is saved without change_need_, so the next refusal is the empty body instead of
        // the orders.
        post("forms/FrmECNChange.saveData", "data", "{\"head\":{\"subject_\":\"J12\",\"change_bom_\":1}}");
        page = post("forms/FrmECNChange.modify?tbNo=" + tbNo, "status", "1");
        assertTrue(page.contains("单身不允许为空"), page);
        // A line number not in the body is reported by number.
        page = post("forms/FrmECNChange.saveData", "data", "{\"head\":{},\"body\":[[\"it_\"],[9]]}");
        assertTrue(page.contains("找不到序号为 9 的记录"), page);
        // No material is ticked, so nothing is added.
        page = post("forms/FrmECNChange.appendMeterial", "tbNo", tbNo, "partCode", "J12P1", "operaType", "1");
        assertTrue(page.contains("请先勾选需要变更的材料"), page);
        // An empty part code is refused.
        assertTrue(get("forms/FrmECNChange.appendHead?partCode=").contains("商品编号不允许为空"));
    }
}
