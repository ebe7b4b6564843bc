/*
 * Uploads, edits and deletes the image rows that FrmLowerAdvertisement keeps in s_oss_link, along
 * with its mall promotion slots. A second test reviews a downstream student record and reads its
 * attachments. Every test signs in as 000000 admin after data() clears the s_oss_link, studentfile
 * and tranb2h rows for corps 000000 and J14S01.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Downstream advertisement and mall images (FrmLowerAdvertisement) and downstream students' records (FrmStudentFileManage). */
class FrmLowerAdvertisementTest extends UploadTestCase {
    /**
     * Fixed image bytes, sent as the file body of every upload in this class.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    @BeforeEach
    void data() throws Exception {
        sql("delete from s_oss_link where key1_ in ('FrmLowerAdvertisement','FrmStudentFileManage') and corp_no_ in ('000000','J14S01')");
        sql("delete from studentfile where CorpNo_='000000' and CusCorpNo_='J14S01'");
        sql("delete from tranb2h where CorpNo_='J14S01'");
        signIn("000000", "admin");
    }

    @Test
    void uploadEditAndDeleteImages() throws Exception {
        String page = upload("forms/FrmLowerAdvertisement.append", "a.png", PNG, "Summary_", "J14广告", "PartCode_", "J14P1");
        assertTrue(page.contains("上传成功") && page.contains("J14广告"), page);
        // The file id is read from the database because the page must reference the image as
        // /files/<id>/a.png.
        String fileId = value(null, "select file_id_ from s_oss_link where key1_='FrmLowerAdvertisement' and data3_='J14广告'");
        assertTrue(page.contains("<img src=\"/files/" + fileId + "/a.png\""), page);

        page = post("forms/FrmLowerAdvertisement.modify?fileId=" + fileId, "Summary_", "J14改", "ExternalLinks_", "http://j14",
                "PartCode_", "J14P1");
        assertTrue(page.contains("保存成功") && page.contains("value=\"J14改\"") && page.contains("value=\"http://j14\""), page);
        assertTrue(get("forms/FrmLowerAdvertisement.modify?delete=1&fileId=" + fileId).contains("删除成功"));
        // A count of 0 shows that delete removed the s_oss_link row itself.
        assertEquals("0", value(null, "select count(*) from s_oss_link where file_id_=?", fileId));

        // the mall promotion slots live beside the pictures and list apart
        get("forms/FrmLowerAdvertisement.newExecute");
        page = upload("forms/FrmLowerAdvertisement.salesAppendUrl?source=ToppingUrl_", "b.png", PNG, "PartCode_", "J14P1");
        assertTrue(page.contains("设置成功") && page.contains("ToppingUrl_"), page);
        // The slot row shares key1_ with the pictures, yet the main list leaves it out.
        assertTrue(!get("forms/FrmLowerAdvertisement").contains("ToppingUrl_"));
        String salesId = value(null, "select file_id_ from s_oss_link where key1_='FrmLowerAdvertisement' and key2_='ToppingUrl_'");
        assertTrue(get("forms/FrmLowerAdvertisement.delSalesImageUrl?fileId=" + salesId).contains("删除成功"));
    }

    @Test
    void reviewStudentRecords() throws Exception {
        // Order J14BE1 is the BENo_ that the student record below points to.
        sql("insert into tranb2h (CorpNo_,TBNo_,TB_,Status_,Final_) values ('J14S01','J14BE1','BE',1,1)");
        sql("insert into studentfile (CorpNo_,CusCorpNo_,CusCode_,BENo_,StudentName_,Sex_,BirthDay_,Grade_,ParentName_,"
                + "School_,AppDate_) values ('000000','J14S01','J14SC','J14BE1','J14学生',1,'2015-05-05',3,'J14家长','J14小学',now())");
        String uid = value(null, "select UID_ from studentfile where CusCorpNo_='J14S01'");
        String page = get("forms/FrmStudentFileManage?submit=search&SearchText_=J14学生");
        assertTrue(page.contains("J14家长") && page.contains("FrmStudentFileManage.modify?uid=" + uid), page);

        // The opera field picks the action on the same modify URL: save keeps the remark, and
        // final approves the record.
        page = post("forms/FrmStudentFileManage.modify?uid=" + uid, "opera", "save", "Remark_", "J14备注");
        assertTrue(page.contains("保存成功！") && page.contains("value=\"J14备注\""), page);
        page = post("forms/FrmStudentFileManage.modify?uid=" + uid, "opera", "final", "Remark_", "J14备注");
        assertTrue(page.contains("审核成功！"), page);
        // Final_+0 inside concat turns the flag into the text 1.
        assertEquals("1", value(null, "select concat(Final_+0) from studentfile where UID_=?", uid));

        // the attachments are read in the customer's own corp
        sql("insert into s_oss_link (corp_no_,file_id_,link_code_,key1_,key2_,data3_) values "
                + "('J14S01','6b0000000000000000000014','J14S01','FrmStudentFileManage','pc-image','J14证件')");
        // The attachment row is stored under corp J14S01, not the signed-in 000000, and getImages
        // still finds it.
        assertTrue(get("forms/FrmStudentFileManage.getImages?uid=" + uid).contains("J14证件"));
        assertTrue(get("forms/FrmStudentFileManage.modify?uid=J14X").contains("未找到此纪录：J14X"));
    }
}
