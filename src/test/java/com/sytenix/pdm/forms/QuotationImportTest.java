package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Excel import of quotation and promotion lines: the template's titles, one line a row
class QuotationImportTest extends UploadTestCase {

    @BeforeEach
    void data() throws Exception {
        sql("delete from partsupplyb where TBNo_ in (select TBNo_ from partsupplyh where SupCode_ like 'J12%')");
        sql("delete from partsupplyh where SupCode_ like 'J12%'");
        sql("delete from ordsupplyb where TBNo_ in (select TBNo_ from ordsupplyh where CusCode_ like 'J12%')");
        sql("delete from ordsupplyh where CusCode_ like 'J12%'");
        sql("delete from salespromotionb where PartCode_ like 'J12%'");
        sql("delete from salespromotionh where ManageNo_ like 'J12%'");
        sql("delete from supinfo where Code_='J12S4'");
        sql("delete from cusinfo where Code_='J12C4'");
        sql("delete from partinfo where Code_='J12IM'");
        sql("insert into supinfo(CorpNo_,Code_,PYCode_,Name_,ShortName_,Currency_,TaxRate_,TaxType_,Depute_,Disable_,Final_)"
                + " values('000000','J12S4','','J12导入商','J12导','CNY',0,0,0,0,1)");
        sql("insert into cusinfo(CorpNo_,Code_,ShortName_,Name_,Currency_,OutUPLevel_) values('000000','J12C4','J12导客','J12导客','CNY',0)");
        sql("insert into partinfo(CorpNo_,Code_,PYCode_,Desc_,Spec_,Unit_,Brand_,Class1_,Class2_,Class3_,Used_,OutUP_,InUP_)"
                + " values('000000','J12IM','','J12导入品','','PCS','','','','',0,20,10)");
        signIn("000000", "admin");
    }

    @Test
    void purchaseQuotationLines() throws Exception {
        get("forms/TFrmPartSupply.appendHead?code=J12S4");
        String page = upload("forms/TFrmPartSupply.importExcel", "cd.xls",
                xls("商品编号,品名,规格,单位,原币报价,含税单价,备注;J12IM,J12导入品,,PCS,8,8,x"), "importFile", "true");
        assertTrue(page.contains("批次导入商品修改成功") && page.contains("J12导入品"), page);
        page = upload("forms/TFrmPartSupply.importExcel", "cd.xls",
                xls("商品编号,品名,规格,单位,原币报价,含税单价,备注;,无,,PCS,8,8,x"), "importFile", "true");
        assertTrue(page.contains("商品编号不允许为空"), page);
    }

    @Test
    void salesQuotationLines() throws Exception {
        get("forms/TFrmTranCC.append?code=J12C4");
        String page = upload("forms/TFrmTranCC.importExcel", "cc.xls",
                xls("商品编号,品名,规格,单位,原币报价,备注;J12IM,J12导入品,,PCS,30,y"), "importFile", "true");
        assertTrue(page.contains("批次导入商品修改成功") && page.contains("J12导入品"), page);
    }

    // the rows of one management number make one new package
    @Test
    void promotionPackages() throws Exception {
        String page = upload("forms/TFrmTranSP.importExcel", "sp.xls",
                xls("管理编号,促销主题,促销类型,价格类型,单头备注,商品编号,品名,规格,单位,数量,折扣,赠品,单身备注;"
                        + "J12MA,J12主题,0,0,,J12IM,J12导入品,,PCS,2,0.9,N,"), "importFile", "true");
        assertTrue(page.contains("导入成功！单号为:SP"), page);
        assertTrue(post("forms/TFrmTranSP", "submit", "search", "TBNo_", "SP*", "ManageNo_", "J12MA").contains("J12主题"));
    }
}
