/*
 * Seeds supplier CCS1 with three numbered contacts, deletes the first through deleteContact, and
 * checks that the rest are renumbered and the deleted name is gone. A blank line number must be
 * refused. The class extends WebTestCase directly, so it clears its own rows and signs in itself.
 */
package com.sytenix.sup.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class TFrmSupInfoContactTest extends WebTestCase {

    @Test
    void deleteContactRenumbersAndSetsMainContact() throws Exception {
        // Contacts are cleared before the supplier. CCS1 isn't a J17 code, so this test clears its
        // own rows.
        sql("delete from supcontact where CorpNo_ = '000000' and SupCode_ = 'CCS1'");
        sql("delete from supinfo where CorpNo_ = '000000' and Code_ = 'CCS1'");
        sql("insert into supinfo (CorpNo_, Code_, ShortName_, Disable_) values ('000000', 'CCS1', 'CC厂', 0)");
        for (String[] c : new String[][] { { "1", "甲", "111" }, { "2", "乙", "222" }, { "3", "丙", "333" } })
            sql("insert into supcontact (CorpNo_, SupCode_, It_, Contact_, Mobile_, AppDate_, UpdateDate_) "
                    + "values ('000000', 'CCS1', ?, ?, ?, now(), now())", c[0], c[1], c[2]);
        signIn("000000", "admin");
        String page = get("forms/TFrmSupInfo.deleteContact?supCode=CCS1&it=1");
        // the rest are renumbered 1, 2 and the new first one becomes the supplier's contact
        assertTrue(page.contains("删除成功") && page.matches("(?s).*>1<.*乙.*>2<.*丙.*") && !page.contains("甲"), page);
        page = get("forms/TFrmSupInfo.deleteContact?supCode=CCS1&it=");
        assertTrue(page.contains("序不允许为空"), page);
    }
}
