/*
 * Drives the daily-target form over HTTP as a signed-in admin of corp 000000, and checks both the
 * returned pages and the rows left in the database. Before each test, data() removes every J14 row
 * the tests may have left and re-creates two products, one shop customer and a site mapped to a
 * slot, so the tests can run in any order. The tests cover adding, editing and deleting targets,
 * falling back to a default site, the marketplace imports and the rejection messages.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.cerc.mis.other.MemoryBuffer;
import site.diteng.common.admin.services.cache.BufferType;

/** Daily-average sales targets per site (FrmPartDayTarget) and its imports of marketplace data. */
class FrmPartDayTargetTest extends UploadTestCase {

    @BeforeEach
    void data() throws Exception {
        // Rows in these three tables are matched by PartCode_, so one loop clears them all; the
        // remaining tables use other columns and get their own statements.
        for (String t : new String[] { "t_part_day_target", "t_part_cw_stock", "t_part_sku" })
            sql("delete from " + t + " where CorpNo_='000000' and PartCode_ like 'J14%'");
        sql("delete from t_part_cw_compare where CorpNo_='000000' and CWCode_ like 'J14%'");
        sql("delete from t_part_sale_detail where CorpNo_='000000' and PartCode_ like 'J14%'");
        sql("delete from partinfo where CorpNo_='000000' and Code_ like 'J14DT%'");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Brand_,Classify_,Used_) values "
                + "('000000','J14DT1','目标品','S1','J14B',0,0),('000000','J14DT2','目标品2','S2','J14B',0,0)");
        sql("delete from cusinfo where CorpNo_='000000' and Code_='J14DC1'");
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_) values ('000000','J14DC1','J14英国店','J14英国店')");
        // a site comes from the slot map
        sql("insert into t_part_cw_compare (CorpNo_,CWCode_,DefaultCW_) values ('000000','J14SITE','J14CW')");
        signIn("000000", "admin");
    }

    @Test
    void addSaveAndDeleteTargets() throws Exception {
        String page = get("forms/FrmPartDayTarget?submit=search&CWGroup_=J14SITE");
        // Choosing the site through CWGroup_ marks it selected in the dropdown; the later save is
        // checked under this same site.
        assertTrue(page.contains("<option value=\"J14SITE\" selected>"), page);
        page = get("forms/FrmPartDayTarget.appendStep1?submit=search&SearchText_=J14DT");
        assertTrue(page.contains("value=\"J14DT1\"") && page.contains("value=\"J14DT2\""), page);
        page = post("forms/FrmPartDayTarget.append", "checkBoxName", "J14DT1", "checkBoxName", "J14DT2");
        // Once added, J14DT1 is no longer offered as a checkbox value on the returned page.
        assertTrue(page.contains("添加成功！") && !page.contains("value=\"J14DT1\""), page);

        // the save button posts the edited rows as one DataSet
        page = get("forms/FrmPartDayTarget");
        // A freshly added target row carries a DayCoefficient_ of 1.3 before any edit.
        assertTrue(page.contains("data-row=") && page.contains("name=\"DayCoefficient_\" value=\"1.3\""), page);
        // The DataSet JSON has an empty head and a body whose first row names the fields and whose
        // second row holds the values: 8, 6, 15 and 1.5 for J14DT1.
        String json = post("forms/FrmPartDayTarget.save", "data", "{\"head\":{},\"body\":[[\"PartCode_\",\"DayTarget_\","
                + "\"DayTarget7_\",\"DayMultiple_\",\"DayCoefficient_\"],[\"J14DT1\",\"8\",\"6\",\"15\",\"1.5\"]]}");
        assertEquals("{\"result\":true,\"message\":\"保存成功\"}", json);
        // The four saved numbers are read back joined by spaces, so the check fails if any one of
        // them was dropped or changed.
        assertEquals("8 6 15 1.5", value(null, "select concat(DayTarget_,' ',DayTarget7_,' ',DayMultiple_,' ',"
                + "DayCoefficient_) from t_part_day_target where CWGroup_='J14SITE' and PartCode_='J14DT1'"));

        page = post("forms/FrmPartDayTarget.delete", "checkBoxName", "J14DT2");
        assertTrue(page.contains("删除成功！") && !page.contains("value=\"J14DT2\""), page);
    }

    // with no site chosen the list opens on the first site, and adding acts on that site
    @Test
    void defaultSite() throws Exception {
        // Clearing the admin's remembered form state removes any site picked in an earlier test;
        // try-with-resources closes the buffer after the clear.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, "admin", "FrmPartDayTarget")) {
            buff.clear();
        }
        get("forms/FrmPartDayTarget");
        get("forms/FrmPartDayTarget.appendStep1?submit=search&SearchText_=J14DT");
        assertTrue(post("forms/FrmPartDayTarget.append", "checkBoxName", "J14DT1").contains("添加成功！"));
        // The added row must carry a non-empty site, which shows that the first site was applied.
        assertEquals("1", value(null, "select count(*) from t_part_day_target where CorpNo_='000000' and PartCode_='J14DT1' and CWGroup_<>''"));
    }

    @Test
    void importsOfMarketplaceData() throws Exception {
        // In the xls() text, a semicolon separates the header from the data row and commas
        // separate the columns.
        String page = upload("forms/FrmPartDayTarget.importBatchExcel", "t.xls", xls("商品编号,目标日均;J14DT1,9"),
                "CWGroup_", "J14SITE", "importFile", "true");
        assertTrue(page.contains("导入成功！"), page);
        assertEquals("9", value(null, "select concat(DayTarget_) from t_part_day_target where CWGroup_='J14SITE' and PartCode_='J14DT1'"));

        // sales go through the queue; returns, stock, SKUs and slots are saved at once
        page = upload("forms/FrmPartDayTarget.importSaleDetailExcel", "s.xls", xls("amazon-order-id,purchase-date,"
                + "sales-channel,asin,quantity,item-price;J14O1,2026-12-10T08:00:00,Amazon.co.uk,J14DT1,2,9.5"),
                "CusCode_", "J14DC1", "importFile", "true");
        assertTrue(page.contains("系统正在后台执行导入"), page);
        // Only the queued results pass their expected text as value()'s first argument; the
        // Amazon.co.uk sale is expected as 2 units under GB.
        assertEquals("2 GB", value("2 GB", "select concat(Num_,' ',CWCode_) from t_part_sale_detail where ManageNo_='J14O1'"));
        // The fulfillment-centre map is imported before the returns, because the return row names
        // J14FC and is expected under site J14SITE.
        upload("forms/FrmPartDayTarget.importCW", "c.xls", xls("fulfillment-center-id,country;J14FC,J14SITE"),
                "importFile", "true");
        page = upload("forms/FrmPartDayTarget.importBackDetailExcel", "b.xls", xls("return-date,asin,quantity,"
                + "fulfillment-center-id;2026-12-12T00:00:00,J14DT1,1,J14FC"), "CusCode_", "J14DC1", "importFile", "true");
        assertTrue(page.contains("导入成功！"), page);
        // A return is stored as a negative quantity, so the 1 unit returned reads back as -1.
        assertEquals("-1 J14SITE", value(null, "select concat(Num_,' ',CWCode_) from t_part_sale_detail "
                + "where PartCode_='J14DT1' and Num_<0"));
        upload("forms/FrmPartDayTarget.importStock", "k.xls", xls("asin,country,afn-fulfillable-quantity,"
                + "afn-reserved-quantity,quantity-for-local-fulfillment;J14DT1,GB,0,0,6"), "CusCode_", "J14DC1",
                "importFile", "true");
        // Of the three stock columns only the local-fulfilment quantity is non-zero, and the stock
        // of 6 is stored under the country GB.
        assertEquals("6 GB", value(null, "select concat(Stock_,' ',CWCode_) from t_part_cw_stock where PartCode_='J14DT1'"));
        upload("forms/FrmPartDayTarget.importPartSKU", "u.xls", xls("seller-sku,asin;J14SKU,J14DT1"), "importFile", "true");
        assertEquals("J14SKU", value(null, "select Sku_ from t_part_sku where PartCode_='J14DT1'"));
    }

    @Test
    void targetMistakes() throws Exception {
        assertTrue(post("forms/FrmPartDayTarget.delete").contains("您未勾选任何内容，无法执行此操作！"));
        assertTrue(post("forms/FrmPartDayTarget.append").contains("您未勾选任何内容，无法执行此操作！"));
        // An empty data parameter counts as no change and is refused with result false.
        assertEquals("{\"result\":false,\"message\":\"未做任何改动，拒绝处理\"}", post("forms/FrmPartDayTarget.save", "data", ""));
        String page = upload("forms/FrmPartDayTarget.importBatchExcel", "t.xls", xls("商品编号,目标日均;J14DT1,9"),
                "CWGroup_", "", "importFile", "true");
        assertTrue(page.contains("组别不能为空"), page);
        page = upload("forms/FrmPartDayTarget.importBatchExcel", "t.xls", xls("商品编号,目标日均;J14NONE,9"),
                "CWGroup_", "J14SITE", "importFile", "true");
        assertTrue(page.contains("商品编号 J14NONE 不存在！"), page);
        // Leaving out CusCode_ gets the choose-customer message.
        page = upload("forms/FrmPartDayTarget.importSaleDetailExcel", "s.xls", xls("asin;J14DT1"), "importFile", "true");
        assertTrue(page.contains("请选择客户！"), page);
    }
}
