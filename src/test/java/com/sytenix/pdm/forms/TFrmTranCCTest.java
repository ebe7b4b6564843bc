/*
 * Drives the sales quotation pages over HTTP as a signed-in admin and checks the results in the
 * database. Setup rebuilds a customer J12C1 at price level 0 and a part J12CCM with three
 * different prices, so the price a line takes shows which level was used. newQuote opens a new
 * quotation and returns its number. The pages called after it name no quotation and work on the
 * one the session opened, so the steps must run in the order written.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class TFrmTranCCTest extends WebTestCase {

    @BeforeEach
    void data() throws Exception {
        // Lines are deleted before heads, because the subquery finds the lines through the heads
        // that the next statement removes.
        sql("delete from ordsupplyb where TBNo_ in (select TBNo_ from ordsupplyh where CusCode_ like 'J12%')");
        sql("delete from ordsupplyh where CusCode_ like 'J12%'");
        sql("delete from cusinfo where Code_ like 'J12%'");
        sql("insert into cusinfo(CorpNo_,Code_,ShortName_,Name_,Currency_,OutUPLevel_) values('000000','J12C1','J12客','J12客户','CNY',0)");
        sql("delete from partinfo where Code_='J12CCM'");
        // OutUP_ 20, ListUP_ 30 and InUP_ 10 all differ, so the price that appears on a line names
        // the level it came from.
        sql("insert into partinfo(CorpNo_,Code_,PYCode_,Desc_,Spec_,Unit_,Brand_,Class1_,Class2_,Class3_,Used_,OutUP_,ListUP_,InUP_)"
                + " values('000000','J12CCM','','J12报价品','','PCS','','','','',0,20,30,10)");
        signIn("000000", "admin");
    }

    private String newQuote() throws Exception {
        String page = get("forms/TFrmTranCC.append?code=J12C1");
        // The number is read from the form's hidden TBNo_ field, and the page must also show the
        // customer's short name.
        Matcher m = Pattern.compile("name=\"TBNo_\" value=\"(CC\\d+)\"").matcher(page);
        assertTrue(m.find() && page.contains("J12客"), page);
        return m.group(1);
    }

    // a quotation for a customer, a line priced and saved, made effective, then listed, searched and printed
    @Test
    void quotationToEffective() throws Exception {
        String tbNo = newQuote();
        assertTrue(get("forms/TFrmTranCC.selectProduct?tbNo=" + tbNo).contains("添加"));
        // the customer's price level 0 (出厂价) gives the picker's 标准价 and prices the line: OutUP_
        String out = get("forms/TFrmTranCC.selectProduct?submit=search&SearchText_=J12CCM");
        assertTrue(out.contains("<td role=\"GoodUP_\" align=\"right\">20</td>"), out);
        out = post("forms/FrmShoppingAppend", "tb", "CC", "chkPartCode", "J12CCM", "num", "1");
        assertTrue(out.contains("已添加商品至单据 " + tbNo), out);
        assertEquals("20", one("select concat(OriUP_) from ordsupplyb where TBNo_=?", tbNo));
        out = post("forms/TFrmTranCC.saveData", "data", "{\"head\":{\"ManageNo_\":\"J12MC\"},\"body\":[[\"It_\",\"ExUP_\"],[1,55]]}");
        assertTrue(out.contains("保存成功"), out);
        // status=1 names no quotation, so it acts on the one this session opened; the reply also
        // offers to undo it.
        String page = get("forms/TFrmTranCC.modify?status=1");
        assertTrue(page.contains("单据状态已更新") && page.contains("撤销"), page);
        // a line of an effective quotation can't be deleted
        assertTrue(get("forms/TFrmTranCC.deleteBody?it=1").contains("不允许修改已生效的单据"));
        assertEquals("1", one("select count(*) from ordsupplyb where TBNo_=?", tbNo));
        page = post("forms/TFrmTranCC", "submit", "search", "TBNo_", "CC*");
        assertTrue(page.contains(tbNo) && page.contains("J12MC"), page);
        page = post("forms/TFrmTranCC.searchTranB", "submit", "search", "SearchText_", "", "TBNo_", tbNo);
        assertTrue(page.contains(tbNo + "-1") && page.contains("55"), page);
        assertTrue(get("forms/TFrmTranCC.exportPdf_STD_CC24_A4_01?tbNo=" + tbNo).startsWith("%PDF"));
        // print: the print page gives the print client the quotation (PrinterTRptTranCC) and counts each print
        assertTrue(get("forms/TFrmTranCC.sendPrint?status=1&printClassName=TRptTranCC&type=TranCC&tbNo=" + tbNo).contains("销售报价单"));
        post("forms/FrmSendPrint.print", "RptNum_", "1");
        // Only the second reply is checked; after one earlier print it reports PrintTimes_ 1.
        out = post("forms/FrmSendPrint.print", "RptNum_", "1");
        assertTrue(out.contains("\"rptClass\":\"TRptTranCC\"") && out.contains("J12CCM") && out.contains("\"PrintTimes_\":1"), out);
    }

    // no customer picked, an effective without lines, a line number the quotation doesn't have
    @Test
    void quotationChecks() throws Exception {
        assertTrue(get("forms/TFrmTranCC.append?code=").contains("客户代码不允许为空"));
        newQuote();
        // The quotation just opened has no lines, so making it effective is refused.
        assertTrue(get("forms/TFrmTranCC.modify?status=1").contains("单身记录为空，不允许确认单据"));
        String out = post("forms/TFrmTranCC.saveData", "data", "{\"head\":{},\"body\":[[\"It_\",\"ExUP_\"],[7,1]]}");
        assertTrue(out.contains("找不到序号为 7 的记录"), out);
    }
}
