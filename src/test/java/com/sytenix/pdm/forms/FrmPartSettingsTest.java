/*
 * Covers several small product-setting forms over HTTP for corp 000000: replacement parts, shop
 * links, bundles, exchange points, the unit dictionary and default storage slots. clean() removes
 * every J13 row from the tables these forms write and re-creates three products, J13A1, J13B1 and
 * J13C1, each with a stock row, so every test starts from the same data. Most tests do a
 * successful action first and then check the duplicate, empty or missing-selection messages. Some
 * forms remember their search between requests, so tests that change a filter set it back before
 * they end.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** Small product settings: replacement parts, shop links, bundles, exchange points, default slots. */
class FrmPartSettingsTest extends WebTestCase {

    @BeforeEach
    void clean() throws Exception {
        // Both tables match rows by PartCode_, so one loop clears them.
        for (String table : new String[] { "t_part_replace", "t_part_point" })
            sql("delete from " + table + " where CorpNo_='000000' and PartCode_ like 'J13%'");
        sql("delete from partbind where CorpNo_='000000' and MainCode_ like 'J13%'");
        sql("delete from part_eshop where CorpNo_='000000' and PartCode_ like 'J13%'");
        sql("delete from partstock where CorpNo_='000000' and Code_ like 'J13%'");
        sql("delete from partinfo where CorpNo_='000000' and Code_ like 'J13%'");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Used_,Brand_) values ('000000','J13A1','J13主件','A','PCS',1,'J13牌'),"
                + "('000000','J13B1','J13替代','B','PCS',1,'J13牌'),('000000','J13C1','J13丙','C','PCS',1,'J13牌')");
        // Each product gets a stock row that names only the corp and the code.
        sql("insert into partstock (CorpNo_,Code_) values ('000000','J13A1'),('000000','J13B1'),('000000','J13C1')");
        signIn("000000", "admin");
    }

    @Test
    void partReplace() throws Exception {
        String page = post("forms/FrmPartReplace.append", "opera", "append", "PartCode_", "J13A1", "RePartCode_", "J13B1",
                "Remark_", "J13备注");
        assertTrue(page.contains("增加商品替换料维护信息成功"), page);
        // The same main and replacement pair cannot be registered twice.
        assertTrue(post("forms/FrmPartReplace.append", "opera", "append", "PartCode_", "J13A1", "RePartCode_", "J13B1")
                .contains("该商品替换料维护信息已经存在，不允许重复登记"));
        assertTrue(post("forms/FrmPartReplace.append", "opera", "append", "PartCode_", "", "RePartCode_", "J13B1")
                .contains("主商品编号不能为空"));
        assertTrue(post("forms/FrmPartReplace.append", "opera", "append", "PartCode_", "J13A1", "RePartCode_", "J13A1")
                .contains("主商品编号和替换商品编号不能相同"));
        get("forms/FrmPartReplace.modify?partcode=J13A1&repartcode=J13B1");
        page = post("forms/FrmPartReplace.modify", "opera", "modify", "PartCode_", "J13A1", "RePartCode_", "J13B1",
                "Remark_", "J13改");
        assertTrue(page.contains("修改商品替换料维护信息成功"), page);
        // This helper takes the header and one data row as separate comma-separated strings; the
        // row adds J13C1 as a second replacement for J13A1.
        byte[] xls = FrmCodeClassTest.xls("商品编号,替代料号,备注", "J13A1,J13C1,J13导入");
        assertTrue(FrmCodeClassTest.upload(client, "forms/FrmPartReplace.importExcel", "", xls).contains("材料清单导入完成！"));
        page = get("forms/FrmPartReplace");
        // Both replacements are listed, the imported one with its remark.
        assertTrue(page.contains("J13B1") && page.contains("J13C1") && page.contains("J13导入"), page);
        assertTrue(get("forms/FrmPartReplace.modify?partcode=J13A1&repartcode=J13C1").contains("value=\"J13导入\""));
    }

    @Test
    void shopChannel() throws Exception {
        // The append page lists the platforms, 天猫 among them.
        assertTrue(get("forms/FrmPartShopChannel.append?partCode=J13A1").contains("天猫"));
        String page = post("forms/FrmPartShopChannel.append", "opera", "append", "partCode", "J13A1", "shopCode", "1",
                "shopUrl", "http://j13.example/a");
        assertTrue(page.contains("添加成功，您可以继续添加或返回！"), page);
        // The duplicate message names shop code 1 as 天猫.
        assertTrue(post("forms/FrmPartShopChannel.append", "opera", "append", "partCode", "J13A1", "shopCode", "1",
                "shopUrl", "http://j13.example/a").contains("电商平台【天猫】链接已经存在，请勿重复添加"));
        assertTrue(post("forms/FrmPartShopChannel.append", "opera", "append", "partCode", "J13A1", "shopCode", "2",
                "shopUrl", "").contains("链接地址不允许为空"));
        // The platform is picked by shopType in the query, and status 0 is shown as 已停用.
        page = post("forms/FrmPartShopChannel.modify?partCode=J13A1&shopType=1", "opera", "modify", "shopUrl",
                "http://j13.example/b", "status", "0");
        assertTrue(page.contains("保存成功！"), page);
        page = get("forms/FrmPartShopChannel?partCode=J13A1");
        assertTrue(page.contains("http://j13.example/b") && page.contains("已停用"), page);
    }

    @Test
    void partBind() throws Exception {
        get("forms/FrmSetPartBind?partCode=J13A1");
        String page = get("forms/FrmSetPartBind.append?partCode=J13A1&submit=search");
        assertTrue(page.contains("value=\"J13B1\"") && page.contains("value=\"J13C1\""), page);
        page = post("forms/FrmSetPartBind.bind", "partCode", "J13A1", "checkBoxName", "J13B1", "checkBoxName", "J13C1");
        // Bound products leave the candidate list.
        assertTrue(page.contains("绑定成功！") && !page.contains("value=\"J13B1\""), page);
        assertTrue(post("forms/FrmSetPartBind.bind", "partCode", "J13A1").contains("请先选择需要绑定的商品"));
        page = post("forms/FrmSetPartBind.cancel", "mainCode", "J13A1", "checkBoxName", "J13B1");
        // After J13B1 is cancelled, only J13C1 (J13丙) stays bound.
        assertTrue(page.contains("取消绑定成功！") && page.contains("J13丙") && !page.contains("J13替代"), page);
        assertTrue(post("forms/FrmSetPartBind.cancel", "mainCode", "J13A1").contains("请先选择需要取消绑定的商品"));
    }

    @Test
    void partBindSearch() throws Exception {
        // one word is searched in code, name and spec; a comma list picks those codes
        try {
            String page = get("forms/FrmSetPartBind.append?partCode=J13A1&submit=search&SearchText_=J13%E4%B8%99"); // J13丙
            // J13丙 is only J13C1's name, so the name match leaves J13B1 out.
            assertTrue(page.contains("value=\"J13C1\"") && !page.contains("value=\"J13B1\""), page);
            page = get("forms/FrmSetPartBind.append?partCode=J13A1&submit=search&SearchText_=J13B1,J13C1");
            assertTrue(page.contains("value=\"J13C1\"") && page.contains("value=\"J13B1\""), page);
            // A word that matches nothing empties the list.
            page = get("forms/FrmSetPartBind.append?partCode=J13A1&submit=search&SearchText_=J13X");
            assertTrue(!page.contains("value=\"J13C1\"") && !page.contains("value=\"J13B1\""), page);
        } finally { // the search form keeps its text for the next visit
            get("forms/FrmSetPartBind.append?partCode=J13A1&submit=search&SearchText_=");
        }
    }

    @Test
    void partPoint() throws Exception {
        get("forms/FrmSetPartPoint?partCode=J13A1");
        // The save post names no product; the returned page shows the 50 points for J13A1, the
        // product opened by the previous get.
        String page = post("forms/FrmSetPartPoint", "opera", "save", "Integral_", "50", "Remark_", "J13积分");
        assertTrue(page.contains("保存成功！") && page.contains("value=\"50\""), page);
        assertTrue(post("forms/FrmSetPartPoint", "opera", "save", "Integral_", "").contains("兑换积分不能为空"));
        assertTrue(get("forms/FrmSetPartPoint.delete?partCode=J13A1").contains("删除成功"));
        // A second delete finds no points left and says so.
        assertTrue(get("forms/FrmSetPartPoint.delete?partCode=J13A1").contains("当前商品积分已经清空"));
    }

    @Test
    void unitDictionaryChecks() throws Exception {
        // The unit is cleared inside the test because clean() does not touch this table.
        sql("delete from unit_dictionary where corp_no_='000000' and unit_='J13箱'");
        post("forms/FrmUnitDictionary.append", "opera", "append", "unit_", "J13箱", "decimal_reserve_", "2", "enable_", "on");
        // The same unit name cannot be added twice.
        assertTrue(post("forms/FrmUnitDictionary.append", "opera", "append", "unit_", "J13箱", "decimal_reserve_", "2")
                .contains("该单位字典已登记，请勿重复添加"));
        assertTrue(get("forms/FrmUnitDictionary.modify?unit_=J13X").contains("该单位信息不存在"));
    }

    @Test
    void defaultStorageSlot() throws Exception {
        assertTrue(post("forms/FrmBatchPartDefaultCW", "submit", "search").contains("J13主件"));
        String page = post("forms/FrmBatchPartDefaultCW.updatePartDefaultCW", "defaultCW", "J13-01", "checkBoxName", "J13A1",
                "checkBoxName", "J13B1");
        assertTrue(page.contains("批次设置商品储位成功！"), page);
        // Worked result: ordered by code, J13A1 and J13B1 get J13-01, and J13C1's empty slot adds
        // the trailing comma.
        assertEquals("J13-01,J13-01,", one("select group_concat(DefaultCW_ order by Code_) from partinfo "
                + "where CorpNo_='000000' and Code_ like 'J13%'"));
        page = post("forms/FrmBatchPartDefaultCW", "submit", "search", "DefaultCW_", "J13-01"); // 商品储位
        // Filtering on J13-01 keeps J13主件 and drops J13丙, whose slot is still empty.
        assertTrue(page.contains("J13主件") && !page.contains("J13丙"), page);
        post("forms/FrmBatchPartDefaultCW", "submit", "search", "DefaultCW_", ""); // the page keeps its filter
        // An empty slot is refused.
        assertTrue(post("forms/FrmBatchPartDefaultCW.updatePartDefaultCW", "defaultCW", "", "checkBoxName", "J13A1")
                .contains("商品储位不允许为空！"));
        assertTrue(post("forms/FrmBatchPartDefaultCW.updatePartDefaultCW", "defaultCW", "J13-01")
                .contains("请选择要修改储位的商品！"));
    }
}
