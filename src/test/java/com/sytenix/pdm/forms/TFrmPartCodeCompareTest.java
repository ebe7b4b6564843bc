/*
 * Drives the part-code comparison pages end to end over HTTP: a supplier is picked, one of our
 * parts is found and paired with a supplier part, the supplier's main image is copied over ours,
 * and the pair is deleted. Each step follows a link the previous page rendered, so the calls must
 * run in this order. The setUp and copySupImage calls name no part of ours, so the server keeps
 * the chosen part and supplier in the session between requests.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class TFrmPartCodeCompareTest extends WebTestCase {

    /**
     * Before each test, linkSupplier prepares the supplier data the test pages rely on, and then
     * the admin of corp 000000 signs in. Every later request uses that session.
     */
    @BeforeEach
    void setUp() throws Exception {
        TFrmSynchronizPartCodeTest.linkSupplier();
        signIn("000000", "admin");
    }

    @Test
    void mapOwnPartToSupplierPart() throws Exception {
        String page = get("forms/TFrmPartCodeCompare");
        assertTrue(page.contains("TFrmPartCodeCompare.editComparison?supCode=J10S9"), page);
        page = get("forms/TFrmPartCodeCompare.editComparison?supCode=J10S9&submit=search&SearchText_=J10SP9");
        assertTrue(page.contains("J10本件") && page.contains("TFrmPartCodeCompare.setUpComparison?partCode=J10SP9"), page);
        page = get("forms/TFrmPartCodeCompare.setUpComparison?partCode=J10SP9&brand=J10SB&supCode=J10S9");
        assertTrue(page.contains("J10上游件") && page.contains("TFrmPartCodeCompare.setUp?supPartCode=J10SU9"), page);

        page = get("forms/TFrmPartCodeCompare.setUp?supPartCode=J10SU9");
        assertTrue(page.contains("商品料号[J10SP9]已与上游料号[J10SU9]成功建立对照关系！"), page);
        // the supplier side of the pair shows as the upstream part of this one
        assertTrue(page.contains("商品料号：J10SU9"), page);
        // The first copy fails because the supplier part has no image links filed under an image
        // type. The rows inserted below then give each side exactly one mainImages link, and our
        // FileNum_ is set to 1.
        page = get("forms/TFrmPartCodeCompare.copySupImage");
        assertTrue(page.contains("上游料号 J10SU9 没有按图片类型进行分类，无法拷贝"), page);
        // the supplier's image replaces ours, and the image count stays at one
        sql("delete from s_oss_link where link_code_ in ('J10SU9','J10SP9')");
        sql("insert into s_oss_link(corp_no_,file_id_,link_code_,key1_,key2_) values"
                + "('J10SUP','J10F1','J10SU9','TFrmPartInfo','mainImages'),('000000','J10F0','J10SP9','TFrmPartInfo','mainImages')");
        sql("update PartInfo set FileNum_=1 where CorpNo_='000000' and Code_='J10SP9'");
        page = get("forms/TFrmPartCodeCompare.copySupImage");
        assertTrue(page.contains("上游图片拷贝成功"), page);
        assertEquals("1", one("select FileNum_ from PartInfo where CorpNo_='000000' and Code_='J10SP9'"));

        // Deleting twice checks both outcomes. The first delete removes the pair, and the page
        // then finds no supplier part for J10SP9. The second delete finds no pair to remove.
        page = get("forms/TFrmPartCodeCompare.delete?supPartCode=J10SU9");
        assertTrue(page.contains("对照关系已删除！") && page.contains("没有找到与料号 J10SP9 对照的上游商品资料！"), page);
        page = get("forms/TFrmPartCodeCompare.delete?supPartCode=J10SU9");
        assertTrue(page.contains("对照关系不存在"), page);
    }

    @Test
    void noSupplierChosen() throws Exception {
        String page = get("forms/TFrmPartCodeCompare.editComparison?supCode=");
        assertTrue(page.contains("供应商代码不允许为空！"), page);
    }
}
