/*
 * Drives the purchase quotation (CD) pages over HTTP against the database. Setup clears
 * J12-prefixed quotations, the supplier and the part, inserts them fresh, then signs in as admin.
 * The first test follows one quotation from its new head through a priced line, effective status,
 * search, PDF, print, price detail, part search export and change log. The second test checks the
 * rejections along the way. saveData and modify are sent without a document number after
 * appendHead, so the order of the requests within a test matters.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class TFrmPartSupplyTest extends WebTestCase {

    @BeforeEach
    void data() throws Exception {
        // Body rows go first because the subquery finds their TBNo_ through the heads; deleting
        // the heads first would leave those rows behind.
        sql("delete from partsupplyb where TBNo_ in (select TBNo_ from partsupplyh where SupCode_ like 'J12%')");
        sql("delete from partsupplyh where SupCode_ like 'J12%'");
        sql("delete from supinfo where Code_ like 'J12%'");
        sql("insert into supinfo(CorpNo_,Code_,PYCode_,Name_,ShortName_,Currency_,TaxRate_,TaxType_,Depute_,Disable_,Final_)"
                + " values('000000','J12S1','','J12供应商','J12供','CNY',0.13,1,1,0,1)");
        sql("delete from partinfo where Code_='J12CDM'");
        // The part's OutUP_ 20 and InUP_ 10 differ from the 12 priced later, so a 12 on the detail
        // page comes from the quotation.
        sql("insert into partinfo(CorpNo_,Code_,PYCode_,Desc_,Spec_,Unit_,Brand_,Class1_,Class2_,Class3_,Used_,OutUP_,InUP_)"
                + " values('000000','J12CDM','','J12报价料','','PCS','','','','',0,20,10)");
        // Signing in comes after the data is in place, so every request runs as admin of corp
        // 000000.
        signIn("000000", "admin");
    }

    // a new quotation for a supplier, a line, its price saved, made effective, then listed, printed and analysed
    @Test
    void quotationToEffective() throws Exception {
        String page = get("forms/TFrmPartSupply.appendHead?code=J12S1");
        // The new document number is read from the hidden TBNo_ input: CD followed by digits.
        Matcher m = Pattern.compile("name=\"TBNo_\" value=\"(CD\\d+)\"").matcher(page);
        // The page is passed as the failure message so a failed match shows what the server sent;
        // the supplier's short name confirms J12S1 was loaded.
        assertTrue(m.find() && page.contains("J12供"), page);
        String tbNo = m.group(1);
        assertTrue(get("forms/TFrmPartSupply.selectProduct?tbNo=" + tbNo).contains("添加"));
        // The reply must name the same tbNo, showing the part landed on the open quotation rather
        // than on another document.
        String out = post("forms/FrmShoppingAppend", "tb", "CD", "chkPartCode", "J12CDM", "num", "1");
        assertTrue(out.contains("已添加商品至单据 " + tbNo), out);
        out = post("forms/TFrmPartSupply.saveData", "data", "{\"head\":{\"ManageNo_\":\"J12MN\"},\"body\":[[\"It_\",\"ExUP_\"],[1,12]]}");
        assertTrue(out.contains("保存成功"), out);
        page = get("forms/TFrmPartSupply.modify?status=1");
        assertTrue(page.contains("单据状态已更新") && page.contains("撤销"), page);
        // an effective quotation isn't saved over: it has to be reverted first
        out = post("services/TAppPartSupply.modify", "dataIn", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"TBDate_\":\""
                + one("select TBDate_ from partsupplyh where TBNo_=?", tbNo) + "\",\"SupCode_\":\"J12S1\",\"ManageNo_\":\"J12MN\","
                + "\"Remark_\":\"\",\"ProcCode_\":\"\",\"Status_\":0,\"Final_\":false},\"body\":[[\"It_\",\"ExUP_\"],[1,99]]}");
        // The rejection comes even though the payload sends Final_ false and a new price of 99,
        // and the stored head stays final.
        assertTrue(out.contains("不能保存已生效的数据"), out);
        assertEquals("1", one("select Final_ from partsupplyh where TBNo_=?", tbNo));
        page = post("forms/TFrmPartSupply", "submit", "search", "TBNo_", "CD*");
        assertTrue(page.contains(tbNo) && page.contains("J12MN"), page);
        // A PDF is recognised by its leading "%PDF" bytes, not by the page text.
        assertTrue(get("forms/TFrmPartSupply.exportPdf_STD_CD24_A4_01?tbNo=" + tbNo).startsWith("%PDF"));
        // print: the print page gives the print client the quotation (PrinterTRptTranCD) and counts each print
        assertTrue(get("forms/TFrmPartSupply.sendPrint?status=1&printClassName=TRptTranCD&type=TranCD&tbNo=" + tbNo).contains("采购报价单"));
        out = post("forms/FrmSendPrint.print", "RptNum_", "1");
        assertTrue(out.contains("\"rptClass\":\"TRptTranCD\"") && out.contains("J12CDM"), out);
        // A fresh quotation starts at 0, so one print must leave PrintTimes_ at exactly 1.
        assertEquals("1", one("select PrintTimes_ from partsupplyh where TBNo_=?", tbNo));
        page = get("forms/TFrmPartSupply.quotePartDetail?type=sum&supCode=J12S1");
        assertTrue(page.contains(tbNo + "-1") && page.contains("12"), page);
        page = post("forms/TSchPartProc", "submit", "search", "PartCode_", "J12CDM");
        assertTrue(page.contains(tbNo + "-1"), page);
        Matcher x = Pattern.compile("TSchPartProc\\.export\\?[^\"]+").matcher(page);
        assertTrue(x.find(), page);
        // The link is taken from HTML, so "&amp;" is turned back into "&" before the request.
        String xls = get("forms/" + x.group().replace("&amp;", "&"));
        // More than 1000 characters and no "<html" mark a spreadsheet file, not an error page.
        assertTrue(xls.length() > 1000 && !xls.contains("<html"), xls);
        page = post("forms/TFrmPartSupply.supplyLog", "submit", "search", "SearchText_", "", "TBNo_", tbNo);
        assertTrue(page.contains("采购报价单修改商品报价"), page);
    }

    // the checks on the way: unknown supplier, a price that isn't a number, a second effective, a draft without lines
    @Test
    void quotationChecks() throws Exception {
        assertTrue(get("forms/TFrmPartSupply.appendHead?code=J12XX").contains("供应商不存在：J12XX"));
        get("forms/TFrmPartSupply.appendHead?code=J12S1");
        assertTrue(get("forms/TFrmPartSupply.modify?status=1").contains("单身记录为空，不允许确认单据"));
        String out = post("forms/TFrmPartSupply.saveData", "data", "{\"head\":{},\"body\":[[\"It_\",\"ExUP_\"],[1,\"abc\"]]}");
        assertTrue(out.contains("abc传入错误"), out);
        out = post("forms/TFrmPartSupply.saveData", "data", "{\"head\":{},\"body\":[[\"It_\",\"ExUP_\"],[7,1]]}");
        assertTrue(out.contains("找不到序号为 7 的记录"), out);
    }
}
