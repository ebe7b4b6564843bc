package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class FrmUnitDictionaryTest extends WebTestCase {

    @Test
    void appendListModify() throws Exception {
        sql("delete from unit_dictionary where corp_no_ = ? and unit_ = ?", "000000", "箱t");
        signIn("000000", "admin");
        String page = post("forms/FrmUnitDictionary.append", "opera", "append", "unit_", "箱t",
                "decimal_reserve_", "2", "enable_", "on", "remark_", "初始");
        assertTrue(page.contains("单位 箱t 新增成功"), page);

        // the search form keeps its filters per user: send them empty, as a person clearing the box does
        page = post("forms/FrmUnitDictionary", "opera", "search", "SearchText_", "", "unit_", "", "enable_", "");
        assertTrue(page.contains("箱t") && page.contains("初始"), page);

        page = post("forms/FrmUnitDictionary.modify?unit_=" + java.net.URLEncoder.encode("箱t", "UTF-8"),
                "opera", "modify", "decimal_reserve_", "3", "remark_", "改过");
        assertTrue(page.contains("修改成功") && page.contains("改过") && page.contains("value=\"3\""), page);

        // the page checks an empty unit before it calls the service
        page = get("forms/FrmUnitDictionary.modify?unit_=");
        assertTrue(page.contains("单位不允许为空"), page);
    }
}
