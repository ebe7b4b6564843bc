/*
 * Tests blank QR-code batches and anti-counterfeit codes over HTTP for corp 000000. A batch made
 * with appendBody gets a lot number in t_total_security and one partsecurity code per unit. The
 * tests read that lot or code back through SQL and use it for the detail page, the Excel export,
 * binding to product J14PS1 and deletion. data() clears earlier J14 rows and the corp's blank-QR
 * site option, and re-creates J14PS1.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Blank QR-code batches (FrmBlankQRcode) and anti-counterfeit codes (FrmPartSecurity). */
class FrmPartSecurityTest extends UploadTestCase {

    @BeforeEach
    void data() throws Exception {
        // partsecurity rows are deleted first because this statement finds them through lots in
        // t_total_security, which the next statement removes.
        sql("delete from partsecurity where CorpNo_='000000' and (Remark_ like '历史%' or SecurityCode_ like 'J14%'"
                + " or LotNo_ in (select lot_no_ from t_total_security where remark_ like 'J14%'))");
        sql("delete from t_total_security where corp_no_='000000' and remark_ like 'J14%'");
        sql("delete from s_corp_option where CorpNo_='000000' and Code_='BlankQRcodeSite'");
        sql("delete from partinfo where CorpNo_='000000' and Code_='J14PS1'");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Classify_,Used_) values ('000000','J14PS1','防伪品','S2','个',0,0)");
        signIn("000000", "admin");
    }

    @Test
    void blankBatchDetailAndExport() throws Exception {
        // the add dialog posts quantity and remark as totalNum and remark
        String page = get("forms/FrmBlankQRcode.appendBody?totalNum=3&remark=J14批");
        assertTrue(page.contains("新增成功") && page.contains("J14批"), page);
        String lot = value(null, "select lot_no_ from t_total_security where remark_='J14批'");
        // The batch list links its quantity of 3 to the detail page for that lot with status 0.
        assertTrue(page.contains("FrmBlankQRcode.detail?lotNo=" + lot + "&amp;status=0\">3</a>"), page);

        page = get("forms/FrmBlankQRcode.detail?lotNo=" + lot + "&status=0");
        // Splitting on the row marker gives one piece more than there are rows, so 4 means the
        // batch's 3 codes; with status -1, a single piece means no rows.
        assertEquals(4, page.split("<tr id=").length, page);
        assertEquals(1, get("forms/FrmBlankQRcode.detail?lotNo=" + lot + "&status=-1").split("<tr id=").length);
        // Export is refused while the BlankQRcodeSite option is missing.
        assertTrue(get("forms/FrmBlankQRcode.exportExcel").contains("料品空白二维码跳转网址为空，请先去系统参数设置"));

        sql("insert into s_corp_option (CorpNo_,Code_,Value_) values ('000000','BlankQRcodeSite','http://j14.test/q')");
        page = get("forms/FrmBlankQRcode.detail?lotNo=" + lot + "&status=0");
        // The regex keeps only the href of the export link and turns &amp; back into &.
        String link = page.replaceAll("(?s).*href=\"(FrmBlankQRcode.exportExcel[^\"]*)\".*", "$1").replace("&amp;", "&");
        String code = value(null, "select SecurityCode_ from partsecurity where LotNo_=? limit 1", lot);
        String file = get("forms/" + link); // the sheet stores its text as UTF-16
        // Stripping the zero bytes of the UTF-16 text lets a plain contains() find the code.
        assertTrue(file.replace("\0", "").contains(code), link);
    }

    @Test
    void codesHistoryAndDelete() throws Exception {
        get("forms/FrmBlankQRcode.appendBody?totalNum=1&remark=J14历史");
        String blank = value(null, "select SecurityCode_ from partsecurity p join t_total_security t on t.lot_no_=p.LotNo_"
                + " where t.remark_='J14历史'");
        // a blank code is bound to the part; an unknown code is added as a historical shipment
        String page = post("forms/FrmPartSecurity.appendHistory", "opera", "append", "PartCode_", "J14PS1",
                "SecurityCode_", blank);
        assertTrue(page.contains("添加成功！"), page);
        post("forms/FrmPartSecurity.appendHistory", "opera", "append", "PartCode_", "J14PS1", "SecurityCode_", "J14old1");
        // Binding a blank code keeps its row, sets its product to J14PS1 and sets its status to 2.
        assertEquals("J14PS1 2", value(null, "select concat(PartCode_,' ',Status_) from partsecurity where SecurityCode_=?", blank));

        page = get("forms/FrmPartSecurity?submit=search&DateBegin_=2000-01-01&DateEnd_=2099-12-31&SearchText_=J14PS1");
        // The unknown code comes back upper-cased as J14OLD1, and the list shows 出库.
        assertTrue(page.contains("value=\"J14OLD1\"") && page.contains("value=\"" + blank + "\"") && page.contains("出库"), page);

        // Deletion is asked for with the upper-case form of the code.
        page = post("forms/FrmPartSecurity.deleteCode", "checkBoxName", "J14OLD1");
        assertTrue(page.contains("删除成功"), page);
        assertEquals("0", value(null, "select count(*) from partsecurity where SecurityCode_='J14OLD1'"));
    }

    @Test
    void securityMistakes() throws Exception {
        get("forms/FrmBlankQRcode.appendBody?totalNum=1&remark=J14重");
        String code = value(null, "select SecurityCode_ from partsecurity p join t_total_security t on t.lot_no_=p.LotNo_"
                + " where t.remark_='J14重'");
        post("forms/FrmPartSecurity.appendHistory", "opera", "append", "PartCode_", "J14PS1", "SecurityCode_", code);
        String page = post("forms/FrmPartSecurity.appendHistory", "opera", "append", "PartCode_", "J14PS1",
                "SecurityCode_", code);
        // Registering the same code a second time is refused, and the message names the code.
        assertTrue(page.contains("防伪码 " + code + " 已登记，不允许重复添加！"), page);
        page = post("forms/FrmPartSecurity.appendHistory", "opera", "append", "PartCode_", "J14NONE", "SecurityCode_", "J14X");
        assertTrue(page.contains("商品编号 J14NONE 不存在！"), page);
        page = post("forms/FrmPartSecurity.appendHistory", "opera", "append", "PartCode_", "", "SecurityCode_", "");
        assertTrue(page.contains("商品编号 不允许为空"), page);
        assertTrue(post("forms/FrmPartSecurity.deleteCode").contains("请选择要删除的记录"));
        // An empty totalNum gets the required-field message.
        assertTrue(get("forms/FrmBlankQRcode.appendBody?totalNum=&remark=J14空").contains("总数量 不允许为空"));
    }
}
