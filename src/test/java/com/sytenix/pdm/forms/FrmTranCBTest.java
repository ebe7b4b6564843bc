package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class FrmTranCBTest extends WebTestCase {

    @BeforeEach
    void data() throws Exception {
        // Lines go first because their delete finds its numbers through partsupplyh.
        sql("delete from partsupplyb where TBNo_ in (select TBNo_ from partsupplyh where SupCode_ like 'J12%')");
        sql("delete from partsupplyh where SupCode_ like 'J12%'");
        sql("delete from supinfo where Code_ like 'J12%'");
        sql("delete from supinfo_process where sup_code_ like 'J12%'");
        sql("delete from bomprocess where Code_ like 'J12%'");
        sql("delete from dept where Name_ like 'J12%'");
        sql("insert into supinfo(CorpNo_,Code_,PYCode_,Name_,ShortName_,Currency_,TaxRate_,TaxType_,Depute_,Disable_,Final_)"
                + " values('000000','J12S2','','J12委外商','J12委','CNY',0.13,1,1,0,1)");
        sql("insert into bomprocess(CorpNo_,Code_,DeptCode_,Disable_,Name_) values('000000','J12PR','J12D0001',0,'J12制程')");
        sql("delete from partinfo where Code_='J12CBM'");
        sql("insert into partinfo(CorpNo_,Code_,PYCode_,Desc_,Spec_,Unit_,Brand_,Class1_,Class2_,Class3_,Used_,OutUP_,InUP_)"
                + " values('000000','J12CBM','','J12委外料','','PCS','','','','',0,20,10)");
        signIn("000000", "admin");
    }

    private String newQuote() throws Exception {
        // code=J12S2 opens a new quote for the supplier; its number is CB followed by digits, read
        // from the TBNo_ input, and the page must show the supplier's short name J12委.
        String page = get("forms/FrmTranCB.appendHead?code=J12S2");
        Matcher m = Pattern.compile("name=\"TBNo_\" value=\"(CB\\d+)\"").matcher(page);
        assertTrue(m.find() && page.contains("J12委"), page);
        String tbNo = m.group(1);
        // The picker opens for this quote so that FrmShoppingAppend with tb CB adds J12CBM,
        // quantity 1, to it.
        assertTrue(get("forms/FrmTranCB.selectProduct?tbNo=" + tbNo).contains("添加"));
        String out = post("forms/FrmShoppingAppend", "tb", "CB", "chkPartCode", "J12CBM", "num", "1");
        assertTrue(out.contains("\"result\":true"), out);
        return tbNo;
    }

    // an outsourcing quotation with its process made effective (the supplier gets the process), then the detail query and PDF
    @Test
    void quotationToEffective() throws Exception {
        String tbNo = newQuote();
        String out = post("forms/FrmTranCB.saveData", "data", "{\"head\":{\"ProcCode_\":\"J12PR\"},\"body\":[[\"It_\",\"ExUP_\"],[1,15]]}");
        assertTrue(out.contains("保存成功"), out);
        // status=1 makes the quote effective; the page then offers 撤销 to undo it.
        String page = get("forms/FrmTranCB.modify?status=1");
        assertTrue(page.contains("单据状态已更新") && page.contains("撤销"), page);
        page = post("forms/FrmTranCB.searchOutPriceDetail", "submit", "search", "PartCode_", "J12CBM");
        // Search rows are labelled number-item, so the one line reads as the quote number followed
        // by -1.
        assertTrue(page.contains(tbNo + "-1") && page.contains("15"), page);
        // The export must return PDF bytes, which start with %PDF.
        assertTrue(get("forms/FrmTranCB.exportPdf_STD_CB24_A4_01?tbNo=" + tbNo).startsWith("%PDF"));
        // print: the print page gives the print client the quotation (PrinterTRptTranCB) and counts the print
        assertTrue(get("forms/FrmTranCB.sendPrint?status=1&printClassName=TRptTranCB&type=TranCB&tbNo=" + tbNo).contains("委外采购报价单"));
        // RptNum_ 1 prints one copy; PrintTimes_ on the header must then read 1.
        out = post("forms/FrmSendPrint.print", "RptNum_", "1");
        assertTrue(out.contains("\"rptClass\":\"TRptTranCB\"") && out.contains("J12CBM"), out);
        assertEquals("1", one("select PrintTimes_ from partsupplyh where TBNo_=?", tbNo));
    }

    // a supplier quoting without tax: a new rate reprices the lines, and the tax-inclusive price stays the base-currency price
    @Test
    void untaxedPriceKeepsNoTax() throws Exception {
        // TaxType_ 0 makes the supplier quote without tax.
        sql("update supinfo set TaxType_=0 where Code_='J12S2'");
        String tbNo = newQuote();
        // The head carries only CurrencyRate_ 2; no line is sent.
        String out = post("forms/FrmTranCB.saveData", "data", "{\"head\":{\"CurrencyRate_\":2}}");
        assertTrue(out.contains("保存成功"), out);
        // Adding 0 drops the decimal columns' trailing zeros, so both prices must read exactly 20.
        assertEquals("20 20", one("select concat(OriUP_+0,' ',TaxUP_+0) from partsupplyb where TBNo_=?", tbNo));
    }

    // an outsourcing quotation needs its process before it takes effect
    @Test
    void effectiveNeedsProcess() throws Exception {
        newQuote();
        // No ProcCode_ has been saved, so making the quote effective is refused.
        assertTrue(get("forms/FrmTranCB.modify?status=1").contains("没有设置制程，不允许生效单据"));
    }
}
