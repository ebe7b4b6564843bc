/*
 * Signs in as admin after clearing J14 collector, QR code and retail rows and adding two parts
 * that carry barcodes. It then stores a project with two scanned codes in admin's form buffer
 * under key J14K1, which FrmCollector reads when given code=J14K1. The first test opens that page,
 * which saves a QR code row for the project, and looks the project up by that code as a scanner
 * would. The second test loads the project into retail document J14BE9, then deletes a detail line
 * and the project.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.services.cache.BufferType;

/** The collector: its project QR code and scanner API, and the documents it uploaded (FrmCollector, SvrCollector). */
class FrmCollectorTest extends UploadTestCase {

    @BeforeEach
    void data() throws Exception {
        sql("delete from t_collector_detail where corp_no_='000000' and proj_code_ like 'J14%'");
        sql("delete from t_collector_project where corp_no_='000000' and code_ like 'J14%'");
        sql("delete from csp_qrcode where name_ like '%J14%'");
        sql("delete from tranb1b where CorpNo_='000000' and TBNo_='J14BE9'");
        sql("delete from tranb1h where CorpNo_='000000' and TBNo_='J14BE9'");
        sql("delete from partinfo where CorpNo_='000000' and Code_ like 'J14CL%'");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Barcode_,Classify_,Used_) values "
                + "('000000','J14CL1','采集品','S1','J14BAR1',0,0),('000000','J14CL2','采集品2','S2','J14BAR2',0,0)");
        signIn("000000", "admin");
        // what the calling document leaves for the QR page: the project and its scanned codes
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, "admin", "FrmCollector", "J14K1")) {
            // The body lists barcodes with quantities, J14BAR1 twice and J14BAR2 once; the
            // barcodes map to parts J14CL1 and J14CL2.
            buff.setValue("data", "{\"head\":{\"code_\":\"J14PRJ1\",\"name_\":\"J14项目\",\"type_\":\"登记\",\"obj_type_\":\"通用\"},"
                    + "\"body\":[[\"code_\",\"num_\"],[\"J14BAR1\",2],[\"J14BAR2\",1]]}");
        }
    }

    @Test
    void projectQrCodeAndScan() throws Exception {
        String page = get("forms/FrmCollector?code=J14K1");
        assertTrue(page.contains("采集项目二维码-J14PRJ1") && page.contains("class='ui-qrcode'"), page);
        // The QR row is found by the name the page shows, and its code must appear in the image
        // link.
        String qr = value(null, "select code_ from csp_qrcode where name_='采集项目二维码-J14PRJ1'");
        assertTrue(page.contains("/i." + qr + "\""), page);
        // the scanner reads the project and its lines by the code in the QR image
        String json = get("forms/FrmCollector.getProjByQRCode?code=" + qr);
        // Each line comes back as an array: the barcode, a null, then the quantity 2.0.
        assertTrue(json.contains("\"name_\":\"J14项目\"") && json.contains("\"J14BAR1\",null,2.0"), json);
        assertTrue(get("forms/FrmCollector.getCollectorObjType").contains("[0,\"通用\"],[1,\"盘点单\"],[2,\"零售单\"]"));
        // An unknown QR code is refused.
        assertTrue(get("forms/FrmCollector.getProjByQRCode?code=J14NONE").contains("二维码信息不存在，请重试或联系客服处理"));
        // An empty code is refused.
        assertTrue(get("forms/FrmCollector?code=").contains("code 不能为空"));
    }

    @Test
    void importAndDeleteUploads() throws Exception {
        get("forms/FrmCollector?code=J14K1");
        // A status 0 header of type BE with no lines, which the project import fills.
        sql("insert into tranb1h (CorpNo_,TBNo_,TB_,TBDate_,Status_) values ('000000','J14BE9','BE',curdate(),0)");
        String page = get("forms/FrmCollector.collectorProject?tbNo=J14BE9&tb=BE&leftUrl=FrmCollector.collectorProject");
        assertTrue(page.contains("value=\"J14PRJ1\"") && page.contains("FrmCollector.collectorDetail?projCode_=J14PRJ1"), page);
        page = get("forms/FrmCollector.collectorDetail?projCode_=J14PRJ1&tbNo=J14BE9");
        // Each detail checkbox value joins barcode, part code and quantity with backticks.
        assertTrue(page.contains("value=\"J14BAR2`J14CL2`1.0\"") && page.contains("采集品2"), page);

        // checked projects go into the calling retail sale
        post("forms/FrmCollector.operaProject", "opera", "project", "checkBoxName", "J14PRJ1");
        // Barcodes map to parts through Barcode_, so the document gets J14CL1 2 and J14CL2 1 in
        // line order.
        assertEquals("J14CL1 2,J14CL2 1", value(null, "select group_concat(PartCode_,' ',Num_ order by It_) from tranb1b "
                + "where TBNo_='J14BE9'"));
        // projectDel with no project ticked is refused.
        page = post("forms/FrmCollector.operaProject", "opera", "projectDel");
        assertTrue(page.contains("您未选中任何数据"), page);

        get("forms/FrmCollector.collectorDetail?projCode_=J14PRJ1&tbNo=J14BE9");
        post("forms/FrmCollector.operaProject", "opera", "detailDel", "checkBoxName", "J14BAR2`J14CL2`1.0");
        // Only J14BAR1 is left after the detail delete.
        assertEquals("J14BAR1", value(null, "select group_concat(code_) from t_collector_detail where proj_code_='J14PRJ1'"));
        post("forms/FrmCollector.operaProject", "opera", "projectDel", "checkBoxName", "J14PRJ1");
        // The project row itself is gone.
        assertEquals("0", value(null, "select count(*) from t_collector_project where code_='J14PRJ1'"));
    }
}
