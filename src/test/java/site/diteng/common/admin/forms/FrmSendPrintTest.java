/*
 * Tests reach the print endpoint in two ways. One is a page's sendPrint step followed by a POST
 * that carries only RptNum_. The other is a GET whose printClassName and TBNo_ name the report and
 * the document. setUp clears every J15-prefixed row these tests add under corp 000000 and seeds
 * part J15P1, whose Desc_ and Spec_ reappear in printed data. Each test then inserts its own
 * documents. Every check is a substring match on the returned HTML or JSON, and the whole body is
 * passed as the failure message.
 */
package site.diteng.common.admin.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Objects;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

// Print data for the print client: a page leaves the report in FrmSendPrint's buffer, FrmSendPrint.print answers its data
class FrmSendPrintTest extends WebTestCase {

    @BeforeEach
    void setUp() throws Exception {
        // Rows are deleted here rather than after each test, so every test starts from the same
        // state even after a run that failed midway.
        sql("delete from t_ecn_change_h where corp_no_ = '000000' and tb_no_ like 'J15%'");
        sql("delete from partinfo where CorpNo_ = '000000' and Code_ like 'J15%'");
        // These six tables share the CorpNo_ and TBNo_ columns, so one statement shape clears them
        // all; bomprocess is keyed by Code_ instead.
        for (String table : new String[] { "purh", "purb", "bomh", "bomb", "boml1", "boml2" })
            sql("delete from " + table + " where CorpNo_ = '000000' and TBNo_ like 'J15%'");
        sql("delete from bomprocess where CorpNo_ = '000000' and Code_ like 'J15%'");
        sql("insert into partinfo (CorpNo_, Code_, Desc_, Spec_, Unit_) values ('000000', 'J15P1', '圆珠笔', '蓝色', '支')");
        signIn("000000", "admin");
    }

    @Test
    void ecnPrintFromItsPage() throws Exception {
        sql("insert into t_ecn_change_h (corp_no_, tb_no_, tb_date_, part_code_, status_) values ('000000', 'J15CN1', "
                + "'2026-12-01', 'J15P1', 1)");
        // This GET must come before the POST below, which names neither a report nor a document.
        String page = get("forms/FrmECNChange.sendPrint?tbNo=J15CN1&printClassName=TRptTranCN");
        assertTrue(page.contains("<h4>ECN变更单</h4>") && page.contains("action='FrmSendPrint.print'"), page);
        String json = post("forms/FrmSendPrint.print", "RptNum_", "1");
        // Desc_ 圆珠笔 comes from the seeded part J15P1, not from the ECN header, so the printed data
        // must carry the part's fields alongside the header's tb_no_.
        assertTrue(json.contains("\"result\":true") && json.contains("\"rptClass\":\"TRptTranCN\"")
                && json.contains("\"tb_no_\":\"J15CN1\"") && json.contains("\"Desc_\":\"圆珠笔\""), json);
    }

    @Test
    void printRaisesPrintCount() throws Exception {
        // The header has Status_ 1 and Final_ 1, and one line of 5 of part J15P1.
        sql("insert into purh (CorpNo_, TBNo_, TB_, TBDate_, SupCode_, Status_, Final_) values ('000000', 'J15DA1', 'DA', "
                + "'2026-12-01', 'J15S1', 1, 1)");
        sql("insert into purb (CorpNo_, TBNo_, It_, PartCode_, Num_) values ('000000', 'J15DA1', 1, 'J15P1', 5)");
        sql("insert into bomh (CorpNo_, TBNo_, TBDate_, CusCode_, Ver_, AppUser_) values ('000000', 'J15BOM1', "
                + "'2026-12-01', '', 1, 'admin')");
        sql("insert into bomb (CorpNo_, TBNo_, It_, PartCode_) values ('000000', 'J15BOM1', 1, 'J15P1')");
        sql("insert into bomprocess (CorpNo_, Code_, Name_) values ('000000', 'J15PR1', '组装')");
        // The BOM line points at process J15PR1 through ProcCode_, which is how the process name
        // 组装 can appear in the BOM3 print.
        sql("insert into boml1 (CorpNo_, TBNo_, It_, PartCode_, Unit_, AssNum_, BaseNum_, ProcCode_, BomType_) values "
                + "('000000', 'J15BOM1', 1, 'J15P1', '支', 2, 1, 'J15PR1', '')");
        sql("insert into boml2 (CorpNo_, TBNo_, It_, ProcCode_, ProcUP_, BomType_) values ('000000', 'J15BOM1', 1, "
                + "'J15PR1', 1.5, '')");
        // the print client names the report and the document; each print adds one to the document's print count
        String json = get("forms/FrmSendPrint.print?printClassName=TRptTranDA&TBNo_=J15DA1");
        assertTrue(json.contains("\"result\":true") && json.contains("\"SupCode_\":\"J15S1\""), json);
        // A second print of the same order: the first print raised the count from 0 to 1.
        json = get("forms/FrmSendPrint.print?printClassName=TRptTranDA&TBNo_=J15DA1");
        assertTrue(json.contains("\"PrintTimes_\":1"), json); // read before this print is counted
        json = get("forms/FrmSendPrint.print?printClassName=TRptTranBOM3&TBNo_=J15BOM1");
        // PartCode_ is expected as code, Desc_ and Spec_ of J15P1 joined by commas, and 组装 is the
        // name of process J15PR1.
        assertTrue(json.contains("\"PartCode_\":\"J15P1,圆珠笔,蓝色\"") && json.contains("组装"), json);
        // The update matches only if the BOM print above already set PrintTimes_ to 1. The Remark_
        // check that follows therefore proves both that the count was raised and that the next
        // print reads the row afresh.
        sql("update bomh set Remark_ = 'J15' where CorpNo_ = '000000' and TBNo_ = 'J15BOM1' and PrintTimes_ = 1");
        json = get("forms/FrmSendPrint.print?printClassName=TRptTranBOM3&TBNo_=J15BOM1");
        assertTrue(json.contains("\"Remark_\":\"J15\""), json);
    }

    @Test
    void cloudPrintCountGoesThroughQueue() throws Exception {
        // The row is inserted with print_times_ 0, so any later nonzero value comes from this
        // print.
        sql("delete from inbound_entrust_h where corp_no_ = '000000' and tb_no_ = 'J15AQ1'");
        sql("insert into inbound_entrust_h (corp_no_, tb_, tb_no_, tb_date_, status_, print_times_) values ('000000', "
                + "'AQ', 'J15AQ1', '2026-12-01', 1, 0)");
        String json = get("forms/FrmSendPrint.print?printClassName=TRptTranAQ&TBNo_=J15AQ1");
        assertTrue(json.contains("\"result\":true") && json.contains("\"tb_no_\":\"J15AQ1\""), json);
        // The count is polled: up to 50 tries 100 ms apart, about 5 seconds in total, stopping at
        // the first nonzero value. A null result from one() becomes "0" through Objects.toString.
        int times = 0;
        for (int i = 0; i < 50 && times == 0; i++) {
            Thread.sleep(100);
            times = Integer.parseInt(Objects.toString(
                    one("select print_times_ from inbound_entrust_h where corp_no_ = '000000' and tb_no_ = 'J15AQ1'"), "0"));
        }
        // Exactly 1, so a print that is counted twice fails too.
        assertEquals(1, times);
    }

    @Test
    void unknownReportOrDocumentGivesMessage() throws Exception {
        // The message names the unknown class that was asked for.
        String json = get("forms/FrmSendPrint.print?printClassName=TRptJ15X");
        assertTrue(json.contains("打印类别 TRptJ15X 不存在"), json);
        // A known report with a document that does not exist gives result false and the message
        // "out0 is null".
        json = get("forms/FrmSendPrint.print?printClassName=TRptTranBOM3&TBNo_=J15NONE");
        assertTrue(json.contains("\"result\":false") && json.contains("out0 is null"), json);
    }
}
