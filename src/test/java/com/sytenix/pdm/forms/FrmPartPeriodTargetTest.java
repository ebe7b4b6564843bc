/*
 * Exercises the yearly period-target form over HTTP for corp 000000: adding products, saving and
 * approving their targets, importing a sheet, deleting, and reading completion statistics after a
 * sale. data() removes the J14PT targets, products and stock and the sale document J14PTBC, then
 * re-creates two products with stock 5 and 0, so the tests do not depend on each other. Before
 * each test it also opens the list with year 2026 and Final_=0 as the search.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Yearly period targets (FrmPartPeriodTarget) and their completion statistics (.countPeriodPart). */
class FrmPartPeriodTargetTest extends UploadTestCase {

    @BeforeEach
    void data() throws Exception {
        sql("delete from t_part_period_target where CorpNo_='000000' and PartCode_ like 'J14PT%'");
        // The detail lines of J14PTBC are removed before its header.
        sql("delete from tranb1b where CorpNo_='000000' and TBNo_='J14PTBC'");
        sql("delete from tranb1h where CorpNo_='000000' and TBNo_='J14PTBC'");
        for (String t : new String[] { "partinfo", "partstock" })
            sql("delete from " + t + " where CorpNo_='000000' and Code_ like 'J14PT%'");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Classify_,Used_,UPControl_,BomLevel_) values "
                + "('000000','J14PT1','期间品','S1',0,0,0,0),('000000','J14PT2','期间品2','S2',0,0,0,0)");
        sql("insert into partstock (CorpNo_,Code_,Stock_) values ('000000','J14PT1',5),('000000','J14PT2',0)");
        signIn("000000", "admin");
        get("forms/FrmPartPeriodTarget?submit=search&Year_=2026&Final_=0");
    }

    @Test
    void addSaveApproveAndCount() throws Exception {
        // one word is searched in code, name and spec; a comma list picks those codes
        String page = get("forms/FrmPartPeriodTarget.appendStep1?submit=search&SearchText_=S2");
        // S2 is only J14PT2's spec, so a single-word search finds J14PT2 and not J14PT1.
        assertTrue(page.contains("value=\"J14PT2\"") && !page.contains("value=\"J14PT1\""), page);
        page = get("forms/FrmPartPeriodTarget.appendStep1?submit=search&SearchText_=J14PT1,J14PT2");
        assertTrue(page.contains("value=\"J14PT2\"") && page.contains("value=\"J14PT1\""), page);
        page = get("forms/FrmPartPeriodTarget.appendStep1?submit=search&SearchText_=J14PT1");
        assertTrue(page.contains("value=\"J14PT1\""), page);
        page = post("forms/FrmPartPeriodTarget.append", "opera", "1", "checkBoxName", "J14PT1");
        assertTrue(page.contains("添加成功！"), page);
        page = get("forms/FrmPartPeriodTarget");
        // A newly added target shows the 新品 status.
        assertTrue(page.contains("value=\"J14PT1\"") && page.contains("新品"), page);

        // J14PT1 is saved to sell from the first to the last day of 2026, 365 pieces over 365
        // days.
        String json = post("forms/FrmPartPeriodTarget.save", "data", "{\"head\":{},\"body\":[[\"PartCode_\",\"SaleDate_\","
                + "\"AnnualNum_\",\"FinishDate_\",\"SaleDays_\"],[\"J14PT1\",\"2026-01-01\",\"365\",\"2026-12-31\",\"365\"]]}");
        assertEquals("{\"result\":true,\"message\":\"保存成功\"}", json);
        // updateFnl approves the checked target, with the same opera value used for adding.
        page = post("forms/FrmPartPeriodTarget.updateFnl", "opera", "1", "checkBoxName", "J14PT1");
        assertTrue(page.contains("审核完成！"), page);

        // a sale after the start date counts; the recalculation is queued
        sql("insert into tranb1h (CorpNo_,TBNo_,TB_,TBDate_,Status_,Final_) values ('000000','J14PTBC','BC','2026-06-01',1,1)");
        sql("insert into tranb1b (CorpNo_,TBNo_,It_,PartCode_,Num_,Final_) values ('000000','J14PTBC',1,'J14PT1',73,1)");
        get("forms/FrmPartPeriodTarget.countPeriodPart?submit=search&Year_=2026");
        // reset only confirms that the recalculation request was sent; the figures are checked
        // afterwards.
        assertTrue(get("forms/FrmPartPeriodTarget.reset").contains("您的重新计算申请已发送成功"));
        // Worked figures: 365 pieces over 365 days give a daily target of 1, and 73 sold out of
        // 365 is 20 percent.
        assertEquals("1 73 20", value("1 73 20", "select concat(DayAvgTarget_,' ',CountSaleNum_,' ',TotalRate_) "
                + "from t_part_period_target where PartCode_='J14PT1'"));
        page = get("forms/FrmPartPeriodTarget.countPeriodPart");
        // The statistics page shows the product as description plus spec, and the rate with one
        // decimal place.
        assertTrue(page.contains("期间品 S1") && page.contains("20.0%"), page);
    }

    @Test
    void importAndDelete() throws Exception {
        // The year comes from the query string; the sheet columns are code, status, start date,
        // annual target, sales days and finish date.
        String page = upload("forms/FrmPartPeriodTarget.importBatchExcel?year=2026", "p.xls",
                xls("商品编号,状态,开卖日期,年度目标,销售天数,完成日期;J14PT2,0,2026-02-01,100,50,2026-12-31"), "importFile", "true");
        assertTrue(page.contains("导入成功！"), page);
        assertEquals("0 100 50", value(null, "select concat(Status_,' ',AnnualNum_,' ',SaleDays_) from t_part_period_target"
                + " where Year_=2026 and PartCode_='J14PT2'"));
        page = post("forms/FrmPartPeriodTarget.delete", "opera", "1", "checkBoxName", "J14PT2");
        assertTrue(page.contains("删除成功！"), page);
        // Deleting removes the row from the table, not only from the page.
        assertEquals("0", value(null, "select count(*) from t_part_period_target where PartCode_='J14PT2'"));
    }

    @Test
    void periodMistakes() throws Exception {
        String page = upload("forms/FrmPartPeriodTarget.importBatchExcel?year=2026", "p.xls",
                xls("商品编号,状态,开卖日期,年度目标,销售天数,完成日期;J14NONE,1,2026-02-01,100,50,2026-12-31"), "importFile", "true");
        // An unknown code fails the import, and the message names the code.
        assertTrue(page.contains("商品料号不存在：J14NONE"), page);
        assertTrue(post("forms/FrmPartPeriodTarget.updateFnl", "opera", "1").contains("您未勾选任何内容，无法执行此操作！"));
        // Saving a target for J14PT2, which was never added, is refused instead of creating a row.
        String json = post("forms/FrmPartPeriodTarget.save", "data", "{\"head\":{},\"body\":[[\"PartCode_\",\"AnnualNum_\"],"
                + "[\"J14PT2\",\"5\"]]}");
        assertTrue(json.contains("商品还未添加，无法修改！J14PT2"), json);
    }
}
