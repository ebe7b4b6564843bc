/*
 * Adds a top-level part category and then a sub-category, searches, modifies, and checks the
 * validation messages for duplicate, empty and unknown codes. clean() removes categories coded 93…
 * for corp 000000 and signs in as admin.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class FrmPartCategoryTest extends WebTestCase {

    @BeforeEach
    void clean() throws Exception {
        sql("delete from t_part_category where corp_no_='000000' and code_ like '93%'");
        signIn("000000", "admin");
    }

    @Test
    void appendChildSearchModify() throws Exception {
        String page = post("forms/FrmPartCategory.append", "opera", "append", "code_", "93", "name_", "J13原料",
                "serial_no_length_", "4");
        assertTrue(page.contains("新增成功！"), page);
        // the sub-category page carries the parent code into the form it posts
        page = get("forms/FrmPartCategory.append?parent_code=93");
        assertTrue(page.contains("name=\"parent_code\" id=\"parent_code\" value=\"93\""), page);
        // The child is posted without code_, and the search then shows 9301, so the code is
        // generated under parent 93.
        page = post("forms/FrmPartCategory.append", "opera", "append", "parent_code", "93", "name_", "J13钢材",
                "serial_no_length_", "3");
        assertTrue(page.contains("新增成功！"), page);
        page = post("forms/FrmPartCategory", "submit", "search", "search_text_", "J13钢");
        assertTrue(page.contains("9301") && !page.contains("J13原料"), page);
        post("forms/FrmPartCategory", "submit", "search", "search_text_", ""); // the filter stays in the user's buffer
        page = post("forms/FrmPartCategory.modify?code=93", "opera", "modify", "code_", "93", "name_", "J13原料改",
                "serial_no_length_", "5", "remark_", "");
        // The page returned after modify still offers the link to add a sub-category.
        assertTrue(page.contains("修改成功！") && page.contains("value=\"J13原料改\"") && page.contains("新增子类"), page);
    }

    @Test
    void checks() throws Exception {
        post("forms/FrmPartCategory.append", "opera", "append", "code_", "93", "name_", "J13原料", "serial_no_length_", "4");
        // Posting the same code and name a second time produces the duplicate message.
        assertTrue(post("forms/FrmPartCategory.append", "opera", "append", "code_", "93", "name_", "J13原料",
                "serial_no_length_", "4").contains("分类 J13原料 ： 93 编码或名称已存在！"));
        assertTrue(post("forms/FrmPartCategory.append", "opera", "append", "code_", "", "name_", "x",
                "serial_no_length_", "4").contains("分类编号不能为空！"));
        // An empty serial number length is refused on modify as well as on append.
        assertTrue(post("forms/FrmPartCategory.modify?code=93", "opera", "modify", "code_", "93", "name_", "x",
                "serial_no_length_", "").contains("流水号长度不能为空和不能小于1！"));
        assertTrue(get("forms/FrmPartCategory.modify?code=9399").contains("存货分类： 9399 不存在！"));
        // Without a code parameter, the page stops at the empty-code message.
        assertTrue(get("forms/FrmPartCategory.modify").contains("分类编码不允许为空！"));
    }
}
