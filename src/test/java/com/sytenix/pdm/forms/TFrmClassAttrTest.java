/*
 * Tests the class attribute form with two level-1 classes that share a name across two industries,
 * so each class offers the other as a copy target. An appended attribute gets the class code
 * followed by a four-digit sequence, so J10A1's first attribute is J10A10001 and the copy made in
 * J10B1 is J10B10001. The tests rely on those derived codes for modify, delete and the part_attr
 * row that blocks deletion.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class TFrmClassAttrTest extends WebTestCase {

    @BeforeEach
    void setUp() throws Exception {
        // The classes, their attributes and the part's attribute values are all cleared, so the
        // sequence restarts and the first append yields code 0001.
        sql("delete from csp_part_class where Code_ in ('J10A1','J10B1')");
        sql("delete from class_attr where ClassCode_ in ('J10A1','J10B1')");
        sql("delete from part_attr where PartCode_='J10CP1'");
        // The same Name_ with different Industry_ values is what makes each class list the other
        // in the copy drop-down.
        sql("insert into csp_part_class(Industry_,Code_,Name_,Level_) values('J10行业A','J10A1','J10大类',1),('J10行业B','J10B1','J10大类',1)");
        signIn("000000", "admin");
    }

    @Test
    void attributesAndCopyToOtherIndustry() throws Exception {
        String page = get("forms/TFrmClassAttr?code=J10A1");
        // the other industry's same-name class is offered, and choosing it passes the box id to the page script
        assertTrue(page.contains("<option value=\"J10B1\">J10行业B</option>") && page.contains("comboBox1_change(this.id)"), page);
        // The class code travels in the query string, while opera picks the action inside the
        // posted form.
        page = post("forms/TFrmClassAttr.append?classCode=J10A1", "opera", "append", "name", "J10颜色", "remark", "备");
        assertTrue(page.contains("新增成功，您可以继续添加或返回！"), page);
        // The list links to modify with code J10A10001, which is J10A1 plus sequence 0001.
        page = get("forms/TFrmClassAttr?submit=true");
        assertTrue(page.contains("J10颜色") && page.contains("TFrmClassAttr.modify?code=J10A10001"), page);
        page = post("forms/TFrmClassAttr.modify?code=J10A10001", "opera", "modify", "name", "J10色", "remark", "改");
        assertTrue(page.contains("保存成功！") && page.contains("value=\"J10色\""), page);

        // opera carries the target class code and checkBoxName the attribute name; repeating the
        // same copy must fail, so a name already present in the target is refused.
        page = post("forms/TFrmClassAttr.setOtherIndustry", "opera", "J10B1", "checkBoxName", "J10色");
        assertTrue(page.contains("操作完成！"), page);
        page = post("forms/TFrmClassAttr.setOtherIndustry", "opera", "J10B1", "checkBoxName", "J10色");
        assertTrue(page.contains("属性 J10色 应用失败"), page);

        // J10B10001 is the copy's code in the target class, derived the same way as the
        // original's.
        page = get("forms/TFrmClassAttr.delete?propertyCode=J10B10001");
        assertTrue(page.contains("删除成功!"), page);
    }

    @Test
    void viewingKeepsTheClass() throws Exception {
        get("forms/TFrmClassAttr?code=J10A1");
        // After J10A1 has been viewed, J10B1 still offers J10A1, and the count of 2 shows that
        // viewing neither removes nor duplicates classes.
        assertTrue(get("forms/TFrmClassAttr?code=J10B1").contains("<option value=\"J10A1\">J10行业A</option>"));
        assertEquals("2", one("select count(*) from csp_part_class where Code_ in ('J10A1','J10B1')"));
    }

    @Test
    void mistakesKeepTheRows() throws Exception {
        get("forms/TFrmClassAttr?code=J10A1");
        // An empty name is rejected before anything is stored.
        String page = post("forms/TFrmClassAttr.append?classCode=J10A1", "opera", "append", "name", "");
        assertTrue(page.contains("属性名称不允许为空！"), page);
        // Leaving out checkBoxName means no attribute is checked for copying.
        page = post("forms/TFrmClassAttr.setOtherIndustry", "opera", "J10B1");
        assertTrue(page.contains("请先勾选需要应用的属性！"), page);
        // an attribute a part uses stays
        post("forms/TFrmClassAttr.append?classCode=J10A1", "opera", "append", "name", "J10尺寸");
        // The row points at J10A10001, the code the append above produces, which marks the
        // attribute as used by a part.
        sql("insert into part_attr(CorpNo_,PartCode_,AttrCode_,Value_) values('000000','J10CP1','J10A10001','大')");
        page = get("forms/TFrmClassAttr.delete?propertyCode=J10A10001");
        assertTrue(page.contains("删除失败：当前属性已经被使用过，不允许删除"), page);
        // An empty class code gives the message asking to reopen the page.
        page = get("forms/TFrmClassAttr?code=");
        assertTrue(page.contains("大类代码为空，请重新进入此页面"), page);
    }
}
