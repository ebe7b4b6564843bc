/*
 * Tests the main supplier form TFrmSupInfo: the list with its column choice and Excel export, and
 * adding and modifying a supplier with its effects on accounting and address-book tables. It also
 * covers validation messages, Excel import with result downloads, and stopping, restarting and
 * un-finalising suppliers. Each test builds its own J17 rows on top of SupTestCase's cleanup and
 * admin sign-in.
 */
package com.sytenix.sup.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class TFrmSupInfoTest extends SupTestCase {

    @Test
    void listColumnsAndExport() throws Exception {
        supplier("J17L1", "J17列表厂", "13917170001", "");
        String page = get("forms/TFrmSupInfo");
        assertTrue(page.contains("J17列表厂") && page.contains("所属分类"), page);
        // Saving only Code_ hides the category column. The second save restores ObjName_ before
        // the export link is read.
        assertTrue(post("forms/TFrmSupInfo.setCustomGrid", "columns", "Code_", "save", "1").contains("保存成功"));
        assertFalse(get("forms/TFrmSupInfo").contains("所属分类"));
        post("forms/TFrmSupInfo.setCustomGrid", "columns", "Code_", "columns", "ObjName_", "save", "1");
        // The export link is taken from the list page, query and all, and the download must parse
        // as a workbook listing the supplier.
        Matcher link = Pattern.compile("TFrmSupInfo\\.export\\?[^\"']*").matcher(get("forms/TFrmSupInfo"));
        assertTrue(link.find());
        assertTrue(cells(bytes("forms/" + link.group().replace("&amp;", "&"))).contains("J17列表厂"));
        // a sub-category shows as a link into it, not as a supplier row
        sql("insert into objtype (CorpNo_,Code_,PCode_,Level_,Name_,Children_) values ('000000','1002J17C','1002',1,'J17分类',0)");
        assertTrue(get("forms/TFrmSupInfo?objType=1002").contains("TFrmSupInfo?objType=1002J17C"));
    }

    @Test
    void appendAndModifySupplier() throws Exception {
        supplier("S2026121800017", "J17长号厂", "13917170009", ""); // a long numbered code doesn't stop the next number
        // This first post with ownerPage opens the append form; the second post submits it.
        post("forms/TFrmSupInfo.append?ownerPage=/forms/TFrmSupInfo");
        // depart separates province, city and district with backslashes. The stored Address_ joins
        // them with the detail and no separators, as the modify check shows with 广东省深圳市福田区J17路2号.
        String page = post("forms/TFrmSupInfo.append", "opera", "1", "ShortName_", "J17新厂", "Mobile_", "13917170002",
                "depart", "广东省\\深圳市\\南山区", "detail", "J17路1号", "InitAmount_", "100", "Discount_", "1", "PayType_", "1");
        assertTrue(page.contains("新增成功"), page);
        String code = one("select Code_ from supinfo where CorpNo_='000000' and ShortName_='J17新厂'");
        // geocoded address, accounting object and opening payable
        assertFalse(one("select Longitude_ from supinfo where CorpNo_='000000' and Code_=?", code).isEmpty());
        assertEquals("J17新厂", one("select Name_ from accounting_obj where CorpNo_='000000' and Code_=?", code));
        assertEquals(100.0, Double.parseDouble(one("select amount_ from ac_cp_init where corp_no_='000000' and sup_code_=?", code)));
        // Modify takes the code in the URL and keeps InitAmount_ at 100.
        page = post("forms/TFrmSupInfo.modify?code=" + code, "opera", "1", "ShortName_", "J17新厂改", "Contact_", "J17张",
                "Mobile_", "13917170002", "depart", "广东省\\深圳市\\福田区", "detail", "J17路2号", "InitAmount_", "100");
        assertTrue(page.contains("相关信息保存成功"), page);
        assertEquals("广东省深圳市福田区J17路2号", one("select Address_ from supinfo where Code_=?", code));
        // The contact is also written to the enterprise address book, keyed by the supplier's
        // UID_.
        assertEquals("J17张", one("select contact_ from t_enterprise_address_book where corp_no_='000000' and "
                + "source_uid_=(select UID_ from supinfo where CorpNo_='000000' and Code_=?)", code));
    }

    @Test
    void supplierFormChecks() throws Exception {
        // Append and modify report an empty short name with different messages. A duplicate short
        // name is refused on append.
        assertTrue(post("forms/TFrmSupInfo.append", "opera", "1", "ShortName_", "").contains("供应商简称不可以为空，请重新输入！"));
        supplier("J17C1", "J17查重厂", "13917170003", "");
        assertTrue(post("forms/TFrmSupInfo.append", "opera", "1", "ShortName_", "J17查重厂").contains("已经存在, 不允许重复"));
        assertTrue(post("forms/TFrmSupInfo.modify?code=J17C1", "opera", "1", "ShortName_", "").contains("供应商简称不能为空！"));
        // With AccInitYearMonth removed, append fails until prepare restores the option for the
        // next test.
        sql("delete from s_corp_option where CorpNo_='000000' and Code_='AccInitYearMonth'");
        assertTrue(post("forms/TFrmSupInfo.append", "opera", "1", "ShortName_", "J17无期初").contains("财务系统尚未初始化"));
    }

    @Test
    void importSuppliersAndDownloadResults() throws Exception {
        supplier("J17I1", "J17已有厂", "13917170004", "");
        // The template starts with the short-name and full-name headers, and the import file below
        // follows that column order.
        assertTrue(cells(bytes("forms/TFrmSupInfo.importExcel?exportTemplate=true")).startsWith("供应商简称|供应商全称|"));
        // The three data rows are one new supplier, one with an existing short name that is
        // ignored, and one with no short name that fails.
        byte[] file = xls(new String[] { "供应商简称", "供应商全称", "联系人", "联系电话", "地址", "付款方式", "进价折扣率" },
                new String[] { "J17导入厂", "J17导入公司", "J17李", "0755-1", "深圳", "0", "1" },
                new String[] { "J17已有厂" }, new String[] { "", "J17无简称" });
        // importFile=true marks the upload, and the reply reports each row's outcome.
        String page = multipart("forms/TFrmSupInfo.importExcel", "importFile", "true", "file1", file);
        assertTrue(page.contains(",J17导入厂]导入成功") && page.contains("供应商简称不允许为空") && page.contains("不允许重复"), page);
        assertEquals("J17导入公司", one("select Name_ from supinfo where CorpNo_='000000' and ShortName_='J17导入厂'"));
        // resultExport returns a workbook of the failed rows for type=fail and of the ignored rows
        // for type=ignore.
        assertTrue(cells(bytes("forms/TFrmSupInfo.resultExport?type=fail")).contains("J17无简称"));
        assertTrue(cells(bytes("forms/TFrmSupInfo.resultExport?type=ignore")).contains("J17已有厂"));
    }

    @Test
    void stopAndMarkFinal() throws Exception {
        supplier("J17T1", "J17停用厂", "13917170005", "");
        // Seeds an accounting object with Used_ 0. Stopping with forbid=false sets it to 1, and
        // forbid=true starts the supplier again.
        sql("insert into accounting_obj (CorpNo_,Code_,Name_,Used_) values ('000000','J17T1','J17停用厂',0)");
        assertTrue(get("forms/TFrmSupInfo.stop?code=J17T1&forbid=false").contains("该供应商已成功停用！"));
        assertEquals("1", one("select Used_ from accounting_obj where CorpNo_='000000' and Code_='J17T1'"));
        assertTrue(get("forms/TFrmSupInfo.stop?code=J17T1&forbid=true").contains("该供应商已成功启用！"));
        assertEquals("0", one("select Disable_+0 from supinfo where CorpNo_='000000' and Code_='J17T1'"));
        // opera 0 with the supplier ticked clears Final_. opera 1 with nothing ticked is refused
        // with the select-first message.
        assertTrue(post("forms/TFrmSupInfo.updateFinal", "opera", "0", "checkBoxName", "J17T1").contains("撤销成功"));
        assertEquals("0", one("select Final_+0 from supinfo where CorpNo_='000000' and Code_='J17T1'"));
        assertTrue(post("forms/TFrmSupInfo.updateFinal", "opera", "1").contains("请先勾选需要修改的数据！"));
    }
}
