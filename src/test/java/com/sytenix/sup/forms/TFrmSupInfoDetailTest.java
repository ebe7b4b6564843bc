/*
 * Exercises the detail sub-pages of one supplier: bank accounts, contacts, outsourced processes
 * and attachments. Each is added, changed and removed through the TFrmSupInfo endpoints and
 * checked in the page text and the tables behind it. Every test creates its own J17 supplier with
 * supplier and relies on SupTestCase for cleanup and sign-in. Some posts name no supplier and
 * depend on the page opened just before them.
 */
package com.sytenix.sup.forms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** A supplier's bank accounts, contacts, outsourcing processes and attachments. */
class TFrmSupInfoDetailTest extends SupTestCase {

    @Test
    void bankAccounts() throws Exception {
        // The first bank line gets it 1, which modify and delete below address.
        supplier("J17B1", "J17银行厂", "13917170011", "");
        assertTrue(post("forms/TFrmSupInfo.appendSupBank", "supCode", "J17B1", "opera", "append", "AccountBank_", "J17户",
                "Name_", "J17招行", "AccountNo_", "62250001").contains("添加成功"));
        assertTrue(get("forms/TFrmSupInfo.registerMoreBank?supCode=J17B1").contains("62250001"));
        // the edit form carries the supplier and line back on save
        assertTrue(get("forms/TFrmSupInfo.modifySupBank?supCode=J17B1&it=1").contains("name=\"supCode\" id=\"supCode\" value=\"J17B1\""));
        assertTrue(post("forms/TFrmSupInfo.modifySupBank", "supCode", "J17B1", "it", "1", "opera", "modify", "AccountBank_", "J17户",
                "Name_", "J17工行", "AccountNo_", "62250002").contains("修改成功！"));
        // Changing a bank line also updates the supplier's own SupAccountBank_ column.
        assertEquals("J17工行", one("select SupAccountBank_ from supinfo where CorpNo_='000000' and Code_='J17B1'"));
        assertTrue(get("forms/TFrmSupInfo.deleteSupBank?supCode=J17B1&it=1").contains("删除成功！"));
        assertNull(one("select Name_ from sup_bank_info where SupCode_='J17B1'"));
        // An empty bank name is refused with the not-null message.
        assertTrue(post("forms/TFrmSupInfo.appendSupBank", "supCode", "J17B1", "opera", "append", "AccountBank_", "J17户",
                "Name_", "", "AccountNo_", "1").contains("银行名称不允许为空"));
    }

    @Test
    void contacts() throws Exception {
        supplier("J17K1", "J17联系厂", "13917170012", "");
        // Adding a contact copies its name into supinfo.Contact_. Modifying it later copies the
        // new mobile into Mobile_.
        assertTrue(post("forms/TFrmSupInfo.appendContact", "supCode", "J17K1", "opera", "append", "Contact_", "J17王",
                "Mobile_", "13917170013").contains("添加成功"));
        assertEquals("J17王", one("select Contact_ from supinfo where CorpNo_='000000' and Code_='J17K1'"));
        // The edit form must carry the line number it as a field so the save can address that
        // line.
        assertTrue(get("forms/TFrmSupInfo.modifyContact?supCode=J17K1&it=1").contains("name=\"it\" id=\"it\" value=\"1\""));
        assertTrue(post("forms/TFrmSupInfo.modifyContact", "supCode", "J17K1", "it", "1", "opera", "modify", "Contact_", "J17赵",
                "Mobile_", "13917170014").contains("修改成功！"));
        assertTrue(get("forms/TFrmSupInfo.registerMoreContact?supCode=J17K1").contains("J17赵"));
        assertEquals("13917170014", one("select Mobile_ from supinfo where CorpNo_='000000' and Code_='J17K1'"));
    }

    @Test
    void outsourcingProcesses() throws Exception {
        // Deletes J17 departments and processes, then seeds workshop J1700001 under department
        // J170 and a process J17P1 assigned to it.
        sql("delete from dept where CorpNo_='000000' and (Code_ like 'J17%' or Name_ like 'J17%')");
        sql("delete from bomprocess where CorpNo_='000000' and Code_ like 'J17%'");
        sql("insert into dept (CorpNo_,Code_,Name_,Disable_) values ('000000','J170','J17生产部',0),('000000','J1700001','J17车间',0)");
        sql("insert into bomprocess (CorpNo_,Code_,Name_,DeptCode_,Disable_) values ('000000','J17P1','J17喷涂','J1700001',0)");
        supplier("J17W1", "J17委外厂", "13917170015", "");
        get("forms/TFrmSupInfo.appendProc?supCode=J17W1");
        String page = post("forms/TFrmSupInfo.appendProc", "opera", "append", "proc_code_", "J17P1", "remark_", "J17备注");
        // The new line's name is built from the process name, 委外 and the supplier's short name,
        // giving J17喷涂-委外-J17委外厂.
        assertTrue(page.contains("value=\"J17喷涂-委外-J17委外厂\""), page);
        // modifyProc names neither supplier nor process and edits the line just appended.
        post("forms/TFrmSupInfo.modifyProc", "opera", "modify", "remark_", "J17备注2");
        assertEquals("J17备注2", one("select remark_ from supinfo_process where sup_code_='J17W1' and proc_code_='J17P1'"));
        get("forms/TFrmSupInfo.deleteProc?supCode=J17W1&procCode=J17P1");
        assertNull(one("select remark_ from supinfo_process where sup_code_='J17W1'"));
        get("forms/TFrmSupInfo.appendProc?supCode=J17W1");
        // An unknown process code is refused with the not-found message.
        assertTrue(post("forms/TFrmSupInfo.appendProc", "opera", "append", "proc_code_", "J17NONE").contains("制程信息不存在"));
    }

    @Test
    void attachments() throws Exception {
        supplier("J17F1", "J17附件厂", "13917170016", "");
        // Uploads a small text payload as file1, sent as file1.xls, then follows the download link
        // in the reply and expects the identical bytes back.
        byte[] file = "J17 attachment".getBytes(StandardCharsets.UTF_8);
        String page = multipart("forms/TFrmSupInfo.uploadFile", "supCode", "J17F1", "file1", file);
        assertTrue(page.contains("附件上传成功！"), page);
        // Group 1 captures the file id as word characters. The full match keeps the rest of the
        // query up to a quote.
        Matcher link = Pattern.compile("TFrmSupInfo\\.downloadFile\\?fileId=(\\w+)[^\"']*").matcher(page);
        assertTrue(link.find(), page);
        // The HTML-escaped &amp; in the link is turned back into & before the request.
        assertArrayEquals(file, bytes("forms/" + link.group().replace("&amp;", "&")));
        assertTrue(get("forms/TFrmSupInfo.deleteFile?supCode=J17F1&fileName=file1.xls&fileId=" + link.group(1)).contains("已删除！"));
        // certificate-type annexes answer JSON
        String json = multipart("forms/TFrmSupInfo.uploadSupAnnex", "code", "J17F1", "shortName", "J17附件厂", "type", "license",
                "file1", file);
        // Pulls the fileId_ value out of the JSON reply with a whole-string regex.
        String fileId = json.replaceAll(".*\"fileId_\":\"(\\w+)\".*", "$1");
        // The annex type is stored in s_oss_link.key2_ against the supplier code.
        assertEquals("license", one("select key2_ from s_oss_link where link_code_='J17F1' and file_id_=?", fileId));
        get("forms/TFrmSupInfo.deleteSupAnnex?code=J17F1&shortName=J17&type=license&fileId=" + fileId);
        assertNull(one("select key2_ from s_oss_link where link_code_='J17F1'"));
        // Leaving out shortName makes the annex upload fail with the missing-name message.
        assertTrue(multipart("forms/TFrmSupInfo.uploadSupAnnex", "code", "J17F1", "type", "license", "file1", file)
                .contains("上传失败，厂商名称为空！"));
    }
}
