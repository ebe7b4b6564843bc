/*
 * Drives the FrmPartSpec spec-code pages through the HTTP helpers of WebTestCase as admin of corp
 * 000000, checking the Chinese message each page returns. Every test starts with appendSpec, which
 * creates a spec and scrapes its numeric code from the page. Later calls such as saveBody,
 * saveData, deleteBody and saveListData send no code, so they must run after it in the same
 * signed-in session. clean removes every row tagged J13 and corp 240034's code principles, so each
 * test reruns from the same state.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class FrmPartSpecTest extends WebTestCase {

    /**
     * Detail rows go before their headers because the partspecb delete finds its codes through
     * partspech names; deleting partspech first would leave those detail rows behind for good.
     * Signing in comes last so the session exists when the first page call runs.
     */
    @BeforeEach
    void clean() throws Exception {
        sql("delete from partspecb where CorpNo_='000000' and Code_ in (select Code_ from partspech where Name_ like 'J13%')");
        sql("delete from code_class_inventory where CorpNo_='000000' and PartCode_ like 'J13%'");
        sql("delete from partspech where CorpNo_='000000' and Name_ like 'J13%'");
        sql("delete from partinfo where CorpNo_='000000' and Code_ like 'J13%'");
        sql("delete from bomprocess where CorpNo_='000000' and Code_ like 'J13%'");
        sql("delete from codeprincipleh where CorpNo_='240034'");
        signIn("000000", "admin");
    }

    /** Adds a spec code through the page and returns the code the service gave it. */
    private String appendSpec(String name) throws Exception {
        // CodeLen_ 2 fixes the length every custom code of this spec must have, which the
        // one-letter code G in specRowsSaveDeleteAndDelete breaks.
        String page = post("forms/FrmPartSpec.append", "opera", "1", "Name_", name, "CodeLen_", "2");
        assertTrue(page.contains("新增成功！"), page);
        // The code is read from the form's Code_ input and must be all digits; a page without such
        // an input fails the assertion below with the page text as its message.
        Matcher m = Pattern.compile("name=\"Code_\" value=\"(\\d+)\"").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }

    @Test
    void specRowsSaveDeleteAndDelete() throws Exception {
        // RD and BL become items 1 and 2 of the spec, the two items deleteBody removes at the end.
        String code = appendSpec("J13颜色");
        assertTrue(post("forms/FrmPartSpec.saveBody", "description", "红色", "customCode", "RD").contains("添加成功！"));
        assertTrue(post("forms/FrmPartSpec.saveBody", "description", "蓝色", "customCode", "BL").contains("添加成功！"));
        // G has length 1 against the spec's 2, so the row is refused and the message quotes both
        // lengths.
        assertTrue(post("forms/FrmPartSpec.saveBody", "description", "绿", "customCode", "G").contains("代码长度 1 和规格定义的 2 代码长度不一致"));
        assertTrue(post("forms/FrmPartSpec.saveBody", "description", "", "customCode", "").contains("描述和代码不允许都为空"));
        // The grid's JSON lists column names in the first body array and one row per later array,
        // so this row sets item 2's description from 蓝色 to 深蓝.
        String json = post("forms/FrmPartSpec.saveData", "data",
                "{\"head\":{\"Name_\":\"J13色\",\"CodeLen_\":2},\"body\":[[\"It_\",\"Description_\"],[2,\"深蓝\"]]}");
        assertTrue(json.contains("\"result\":true"), json);
        // Giving item 2 the description 红色 collides with item 1, so the save is refused with the
        // duplicate named.
        json = post("forms/FrmPartSpec.saveData", "data",
                "{\"head\":{\"Name_\":\"J13色\",\"CodeLen_\":2},\"body\":[[\"It_\",\"Description_\"],[2,\"红色\"]]}");
        assertTrue(json.contains("此规格下已存在相同描述：红色"), json);
        String page = get("forms/FrmPartSpec.modify?code=" + code);
        assertTrue(page.contains("value=\"深蓝\""), page);

        // Deleting the spec is refused while it still has rows; it only succeeds once deleteBody
        // below removes both.
        assertTrue(get("forms/FrmPartSpec.delete?code=" + code).contains("规格明细不为空，不允许删除！"));
        // Repeating the it parameter removes items 1 and 2 in one call.
        assertTrue(post("forms/FrmPartSpec.deleteBody", "it", "1", "it", "2").contains("删除成功！"));
        page = get("forms/FrmPartSpec.delete?code=" + code);
        assertTrue(page.contains("规格类码" + code + "已删除！"), page);
    }

    @Test
    void materialListImportSaveSortDelete() throws Exception {
        // Both parts and the process must exist before the import, since its rows find J13P1 by
        // code alone, J13垫片 by name and spec alone, and the process by its name J13装配.
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Class1_) values "
                + "('000000','J13P1','J13螺丝','M3','PCS','五金'),('000000','J13P2','J13垫片','D5','PCS','五金')");
        sql("insert into bomprocess (CorpNo_,Code_,Name_) values ('000000','J13W','J13装配')");
        String code = appendSpec("J13清单");
        get("forms/FrmPartSpec.downloadPartSpecList?code=" + code + "&type=1&specCode=");
        // A header row and two data rows, comma separated; empty fields are left for the import to
        // fill from partinfo.
        byte[] xls = FrmCodeClassTest.xls("商品编号,品名,规格,规格代码,类型,制程,底数,组成用量,损耗率,备注",
                "J13P1,,,,规格,J13装配,1,4,0,", ",J13垫片,D5,,规格,J13装配,1,2,0,");
        assertTrue(FrmCodeClassTest.upload(client, "forms/FrmPartSpec.importExcel", code, xls)
                .contains("材料清单导入完成！"));
        String page = get("forms/FrmPartSpec.downloadPartSpecList");
        assertTrue(page.contains("J13螺丝") && page.contains("J13垫片") && page.contains("J13装配"), page);
        // Sets item 2's AssNum_ to 5 through the list grid.
        assertTrue(post("forms/FrmPartSpec.saveListData", "data", "{\"head\":{},\"body\":[[\"It_\",\"AssNum_\"],[2,5]]}")
                .contains("\"result\":true"));
        assertTrue(get("forms/FrmPartSpec.setSortByClass").contains("按类别及品名规格排序成功！"));
        // After the sort, item 1 is expected to hold J13垫片, which the saved page must show.
        page = post("forms/FrmPartSpec.modifyList?it=1", "opera", "modify", "AssNum_", "9", "BaseNum_", "1",
                "LoseRate_", "0", "Remark_", "");
        assertTrue(page.contains("保存成功!") && page.contains("J13垫片"), page);
        // the picker adds a part to the same list
        get("forms/FrmPartSpec.selectProduct?selectTag=add&code=" + code + "&type=1&specCode=");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Unit_) values ('000000','J13P3','J13螺母','PCS')");
        assertTrue(post("forms/FrmShoppingAppend", "tb", "GGQD", "chkPartCode", "J13P3").contains("添加成功！"));
        assertTrue(get("forms/FrmPartSpec.downloadPartSpecList").contains("J13螺母"));
        // Item 3 is the picked part, then item 1 goes; deleteList removes what remains.
        assertTrue(get("forms/FrmPartSpec.deleteListBody?it=3").contains("删除成功！"));
        assertTrue(get("forms/FrmPartSpec.deleteListBody?it=1").contains("删除成功！"));
        assertTrue(get("forms/FrmPartSpec.deleteList?it=1").contains("删除成功！"));
    }

    @Test
    void dataForward() throws Exception {
        String code = appendSpec("J13结转");
        // Opening the spec with modify lets the two saveBody calls, which send no code, add their
        // rows to it.
        post("forms/FrmPartSpec.modify?code=" + code);
        post("forms/FrmPartSpec.saveBody", "description", "甲", "customCode", "AA");
        post("forms/FrmPartSpec.saveBody", "description", "乙", "customCode", "BB");
        // Item 1 gets spec code 07, breaking the sequence so the forward has something to
        // renumber; afterwards items 1 and 2 must read 01 and 02 in It_ order.
        sql("update partspecb set SpecCode_='07' where CorpNo_='000000' and Code_=? and It_=1", code);
        assertTrue(get("forms/FrmPartSpec.dataForwardPartSpec").contains("数据结转完成"));
        assertTrue(one("select group_concat(SpecCode_ order by It_) from partspecb where CorpNo_='000000' and Code_=?", code)
                .equals("01,02"));

        // Code X1 with only Class1_ set is the row the principle forward has to renumber and build
        // class rows for.
        sql("insert into codeprincipleh (CorpNo_,Code_,Name_,Class1_,Class2_,Class3_,UpdateDate_,AppDate_) "
                + "values ('240034','X1','J13螺丝','J13五金','','',now(),now())");
        assertTrue(get("forms/FrmPartSpec.dataForwardPrinciple").contains("数据结转完成"));
        // the code is renumbered and the missing class rows are added above the product row
        assertEquals("1001:J13五金:2,1002:J13五金:2,1003::1", one("select group_concat(concat(Code_,':',Class2_,':',Level_)"
                + " order by Code_) from codeprincipleh where CorpNo_='240034' and Class1_='J13五金'"));
    }
}
