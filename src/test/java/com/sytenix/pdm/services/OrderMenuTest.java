/*
 * Checks that GetClass2List adds principle classes from codeprincipleh to the part-class list only
 * while the corp has an s_order_menu row for FrmPartPrinciple. The seeded part supplies class FW6X
 * and the principle row supplies FW6Y under the same Class1_, so FW6Y shows whether the principle
 * rows were merged in.
 */
package com.sytenix.pdm.services;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** CusMenus.isOrderMenu answers no on the seed; only an ordered menu adds the principle classes. */
class OrderMenuTest extends WebTestCase {

    @Test
    void principleClassesOnlyWhenMenuOrdered() throws Exception {
        // Removing any leftover order-menu row first makes the first call run with the menu
        // unordered.
        sql("delete from s_order_menu where CorpNo_='000000' and MenuCode_='FrmPartPrinciple'");
        sql("delete from PartInfo where CorpNo_='000000' and Code_='FW6P1'");
        sql("delete from codeprincipleh where CorpNo_='000000' and Class1_='FW6K'");
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Class1_,Class2_,Brand_) values ('000000','FW6P1','FW6件','FW6K','FW6X','')");
        sql("insert into codeprincipleh (CorpNo_,Code_,Name_,Class1_,Class2_,Level_,Used_,UpdateDate_,AppDate_) "
                + "values ('000000','FW6R','','FW6K','FW6Y',2,0,now(),now())");
        signIn("000000", "admin");
        String in = "{\"head\":{\"Class1_\":\"FW6K\",\"Brand_\":\"\"}}";
        String out = post("services/TAppPartClass.GetClass2List", "dataIn", in);
        assertTrue(out.contains("\"FW6X\"") && !out.contains("FW6Y"), out); // unpaid: part classes only
        // The finally block removes the order-menu row and the seeded rows even when an assertion
        // fails, so a failure cannot leave the menu ordered for later tests.
        try {
            sql("insert into s_order_menu (CorpNo_,MenuCode_) values ('000000','FrmPartPrinciple')");
            out = post("services/TAppPartClass.GetClass2List", "dataIn", in);
            assertTrue(out.contains("\"FW6X\"") && out.contains("\"FW6Y\""), out);
        } finally {
            sql("delete from s_order_menu where CorpNo_='000000' and MenuCode_='FrmPartPrinciple'");
            sql("delete from codeprincipleh where CorpNo_='000000' and Class1_='FW6K'"); // other tests number principle codes
            sql("delete from PartInfo where CorpNo_='000000' and Code_='FW6P1'");
        }
    }
}
