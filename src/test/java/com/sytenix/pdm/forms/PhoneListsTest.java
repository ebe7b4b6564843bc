package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** Unit, code class and brand lists on PC and phone: one row per record, each with its own links. */
class PhoneListsTest extends WebTestCase {

    private static int count(String page, String text) {
        return page.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    void listsOnPcAndPhone() throws Exception {
        sql("delete from unit_dictionary where corp_no_='000000' and unit_ like 'FW6%'");
        sql("delete from codeclass where CorpNo_='000000' and Code_ like 'FW6%'");
        sql("delete from scmsupbrand where CorpNo_='000000' and Brand_ like 'FW6%'");
        sql("insert into codeclass (CorpNo_,Code_,Name_,UpdateDate_,AppDate_) values ('000000','FW6A','FW6甲类',now(),now()),"
                + "('000000','FW6B','FW6乙类',now(),now())");
        sql("insert into scmsupbrand (CorpNo_,Brand_,ShareMode_,Remark_) values ('000000','FW6BR','0','')");
        sql("delete from s_userinfo where CorpNo_='000000' and Code_='FW6U'"); // own user: search filters are kept per user
        sql("insert into s_userinfo (CorpNo_,Code_,Name_,Enabled_,Permissions_) values ('000000','FW6U','FW6员',1,'*')");
        signIn("000000", "FW6U");
        for (String u : new String[] { "FW6U1", "FW6U2" })
            post("forms/FrmUnitDictionary.append", "opera", "append", "unit_", u, "decimal_reserve_", "1", "enable_", "on", "remark_", "");

        String pc = post("forms/FrmCodeClass?device=pc", "submit", "1", "SearchText_", "FW6", "Code_", "", "Name_", "", "MaxRecord_", "500");
        assertEquals(1, count(pc, "FrmCodeClass.modify?code=FW6A\""), pc);
        assertEquals(1, count(pc, "FrmCodeClass.downloadCodeClassList?code=FW6B\""), pc);

        String[][] phone = { { "FrmUnitDictionary", "FrmUnitDictionary.modify?unit_=FW6U1\"", "FrmUnitDictionary.modify?unit_=FW6U2\"" },
                { "FrmCodeClass", "FrmCodeClass.modify?code=FW6A\"", "FrmCodeClass.downloadCodeClassList?code=FW6B\"" },
                { "TFrmPartBrand", "TFrmPartBrand.modify?brand=FW6BR\"", "class='phone" } };
        for (String[] p : phone) {
            String page = post("forms/" + p[0] + "?device=phone", "submit", "search", "opera", "search", "SearchText_", "FW6",
                    "unit_", "", "enable_", "", "Code_", "", "Name_", "", "MaxRecord_", "500", "ShareMode_", "",
                    "StockShare_", "", "Disable_", "");
            assertTrue(count(page, p[1]) == 1 && page.contains(p[2]), page);
        }
        // the phone form posts as on PC, then shows the saved record
        String page = post("forms/FrmCodeClass.modify?device=phone&code=FW6A", "opera", "1", "Name_", "FW6改名", "MaxLength_", "8", "FlowLen_", "2");
        assertTrue(page.contains("保存成功！"), page);
        page = get("forms/FrmCodeClass.modify?device=phone&code=FW6A");
        assertTrue(page.contains("value=\"FW6改名\"") && page.contains("class='phone"), page);
    }
}
