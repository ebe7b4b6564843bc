/*
 * Checks that the part pickers of many document pages find the same part, that a picked part
 * reaches a promotion package, and that bad picker input is refused. Setup recreates part J10GP1
 * with ListUP_ 30 and clears package SPJ10G1 before signing in.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class TWebGatherProductsTest extends WebTestCase {

    @BeforeEach
    void setUp() throws Exception {
        sql("delete from PartInfo where CorpNo_='000000' and Code_='J10GP1'");
        sql("delete from SalesPromotionH where CorpNo_='000000' and TBNo_='SPJ10G1'");
        sql("delete from SalesPromotionB where CorpNo_='000000' and TBNo_='SPJ10G1'");
        sql("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Brand_,Class1_,Unit_,Used_,Classify_,ListUP_) values('000000','J10GP1','J10选购件','g1','J10B','C1','PCS',0,0,30)");
        signIn("000000", "admin");
    }

    /**
     * TFrmPartSupply.selectProduct is left out: it lists only the parts of its document's supplier; so is
     * TFrmBOM.multipleBOM, which runs inside a BOM (TFrmBOMTest goes through it).
     */
    @Test
    void everyPickerFindsTheProduct() throws Exception {
        // Each picker gets the same search with every other filter left empty. The bean name leads
        // the failure message, so a failing page is named.
        for (String bean : new String[] { "TFrmTranCC.selectProduct", "TFrmTranSP.selectProduct", "TFrmTranOD.selectProduct",
                "FrmTranCO.selectProduct", "TFrmBOM.selectProduct", "TFrmBOM.selectStuff",
                "TFrmBOM.selectBOMHL1", "TFrmProcDepute.selectProduct",
                "TFrmPurPlan.selectProduct", "FrmCodeClass.selectProduct", "FrmPartSpec.selectProduct",
                "FrmStepDepute.selectProduct" }) {
            String page = get("forms/" + bean + "?submit=search&SearchText_=J10GP1&Brand_=&PartClass_=&Desc_=&Spec_=&listUP=");
            assertTrue(page.contains("J10选购件") && page.contains("name=\"chkPartCode\" value=\"J10GP1\""), bean + page);
        }
    }

    @Test
    void pickedLineReachesThePromotionPack() throws Exception {
        // A draft package (Status_ 0) with PriceType_ 2, valid from today for nine days.
        sql("insert into SalesPromotionH(CorpNo_,TB_,TBNo_,Subject_,BeginDate_,EndDate_,SPType_,PriceType_,Status_,Final_) "
                + "values('000000','SP','SPJ10G1','J10促销',curdate(),date_add(curdate(),interval 9 day),0,2,0,0)");
        get("forms/TFrmTranSP.modify?tbNo=SPJ10G1");
        // modify has just opened SPJ10G1 in the session, so this picker adds to it; its page wires
        // the picked codes to the SP document type.
        String page = get("forms/TFrmTranSP.selectProduct?submit=search&SearchText_=J10GP1");
        assertTrue(page.contains("postPartCode(false, false, 'SP')"), page);
        // Three of the part are added to the open package.
        page = post("forms/FrmShoppingAppend", "tb", "SP", "chkPartCode", "J10GP1", "num", "3");
        assertTrue(page.contains("\"result\":true"), page);
        // Reopening the package shows the added part's description.
        page = get("forms/TFrmTranSP.modify?tbNo=SPJ10G1");
        assertTrue(page.contains("J10选购件"), page);
    }

    @Test
    void mistakes() throws Exception {
        // An unknown document type is refused, and the reply names it.
        String page = post("forms/FrmShoppingAppend", "tb", "J10", "chkPartCode", "J10GP1");
        assertTrue(page.contains("不支持的单别：J10"), page);
        // the sales order page is not part of this program
        page = post("forms/FrmShoppingAppend", "tb", "OD", "chkPartCode", "J10GP1");
        assertTrue(page.contains("不支持的单别：OD"), page);
        // MaxRecord_ must be a number.
        page = get("forms/TFrmTranSP.selectProduct?submit=search&SearchText_=J10GP1&MaxRecord_=x");
        assertTrue(page.contains("载入笔数，请输入数字"), page);
    }
}
