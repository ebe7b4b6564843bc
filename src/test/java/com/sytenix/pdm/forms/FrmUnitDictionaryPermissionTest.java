/*
 * Signs in as two test users of corp 000000, one holding only base.product.manage and one holding
 * base.account.manage, and checks that FrmUnitDictionary and its append entry are refused to the
 * first and open to the second.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** The dispatcher refuses a page (@Permission("base.account.manage")) to a user without that right. */
class FrmUnitDictionaryPermissionTest extends WebTestCase {

    @Test
    void pageRefusedWithoutItsPermission() throws Exception {
        sql("delete from s_userinfo where CorpNo_='000000' and Code_ like 'FW45%'");
        // Permissions_ holds each user's rights; FW45N lacks the page's right, FW45Y has it.
        sql("insert into s_userinfo (CorpNo_,Code_,Name_,Enabled_,Permissions_) values "
                + "('000000','FW45N','FW45无权',1,'base.product.manage'),('000000','FW45Y','FW45有权',1,'base.account.manage')");
        signIn("000000", "FW45N");
        String page = get("forms/FrmUnitDictionary");
        // The refusal names the right the page requires.
        assertTrue(page.contains("您没有执行此功能的权限：base.account.manage"), page);
        assertTrue(get("forms/FrmUnitDictionary.append").contains("您没有执行此功能的权限"));
        signIn("000000", "FW45Y");
        page = get("forms/FrmUnitDictionary");
        // The allowed user gets the list with its append link and no refusal text.
        assertTrue(!page.contains("您没有执行此功能的权限") && page.contains("FrmUnitDictionary.append"), page);
    }
}
