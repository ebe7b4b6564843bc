package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** Quotations of suppliers, one added on TFrmSupInfo, one outsourcing a deep workshop's process. */
class SupplierQuotationTest extends WebTestCase {

    @BeforeEach
    void data() throws Exception {
        String sup = "(select Code_ from supinfo where CorpNo_='000000' and ShortName_ like 'W22%')";
        for (String t : new String[] { "partsupplyb where TBNo_ in (select TBNo_ from partsupplyh where SupCode_ in %s)",
                "partsupplyh where SupCode_ in %s", "supinfo_process where sup_code_ in %s", "accounting_obj where Code_ in %s",
                "s_workflow where TBNo_ in (select tb_no_ from p_cost_estimate_h where part_code_='W22QP')",
                "p_cost_estimate_b where tb_no_ in (select tb_no_ from p_cost_estimate_h where part_code_='W22QP')",
                "p_cost_estimate_h where part_code_='W22QP'" })
            sql("delete from " + String.format(t, sup));
        sql("delete from supinfo where CorpNo_='000000' and ShortName_ like 'W22%'");
        sql("delete from dept where Name_ like 'W22%'");
        sql("delete from bomprocess where Code_='W22PR'");
        sql("delete from partinfo where Code_ like 'W22Q%'");
        for (String t : new String[] { "bomh", "bomb", "boml1" })
            sql("delete from " + t + " where TBNo_='W22QB1'");
        sql("insert into partinfo(CorpNo_,Code_,Desc_,Spec_,Unit_,BomLevel_,InUP_) values"
                + "('000000','W22QP','W22估价品','','PCS',1,0),('000000','W22QM','W22估价料','','PCS',0,10)");
        sql("insert into bomh(CorpNo_,TBNo_,Status_,CusCode_,Final_) values('000000','W22QB1',1,'',1)");
        sql("insert into bomb(CorpNo_,TBNo_,It_,PartCode_,Final_) values('000000','W22QB1',1,'W22QP',1)");
        sql("insert into boml1(CorpNo_,TBNo_,It_,AssNum_,BaseNum_,PartCode_,ProcCode_,Remark_,FixedLoss_,LoseRate_,Select_,Final_,"
                + "MainMaterial_,Unit_,Genre_) values('000000','W22QB1',1,2,1,'W22QM','','',0,0,0,1,0,'PCS','')");
        sql("delete from s_corp_option where CorpNo_='000000' and Code_='AccInitYearMonth'");
        sql("insert into s_corp_option (CorpNo_,Code_,Value_) values ('000000','AccInitYearMonth','202601')");
        signIn("000000", "admin");
    }

    // a cost estimate for a supplier added on the supplier page (no tax type given) becomes its purchase quotation
    @Test
    void estimateOfANewSupplierToQuotation() throws Exception {
        get("forms/TFrmSupInfo.append?ownerPage=/forms/TFrmSupInfo");
        String page = post("forms/TFrmSupInfo.append", "opera", "1", "ShortName_", "W22新厂", "Mobile_", "13922220001");
        assertTrue(page.contains("新增成功"), page);
        String code = one("select Code_ from supinfo where CorpNo_='000000' and ShortName_='W22新厂'");
        assertTrue(post("forms/FrmTranCO.appendHead", "opera", "append", "part_code_", "W22QP", "cus_code_", code).contains("name=\"tb_no_\""));
        assertTrue(get("forms/FrmTranCO.importBOM").contains("导入成功"));
        post("forms/FrmTranCO.saveData", "data", "{\"head\":{},\"body\":[[\"it_\",\"price_\",\"proc_code_\",\"ass_num_\",\"base_num_\","
                + "\"lose_rate_\",\"fixed_loss_\",\"main_material_\",\"remark_\",\"genre_code_\"],[1,5,\"\",2,1,0,0,false,\"\",\"\"]]}");
        assertTrue(post("forms/FrmTranCO.modify", "status", "1").contains("单据生效成功"));
        page = get("forms/FrmTranCO.createCD");
        assertTrue(page.contains("已生成采购报价单"), page);
        assertEquals("5", one("select b.TaxUP_ from partsupplyb b inner join partsupplyh h on h.TBNo_=b.TBNo_ where h.SupCode_=?", code));
    }

    // the process's department W22D10011001 is a third-level workshop: the supplier's outsourcing department is as long
    @Test
    void outsourcingQuotationOfADeepWorkshop() throws Exception {
        sql("insert into supinfo(CorpNo_,Code_,PYCode_,Name_,ShortName_,Currency_,TaxRate_,TaxType_,Depute_,Disable_,Final_)"
                + " values('000000','W22S2','','W22委外商','W22委','CNY',0.13,1,1,0,1)");
        sql("insert into bomprocess(CorpNo_,Code_,DeptCode_,Disable_,Name_) values('000000','W22PR','W22D10011001',0,'W22制程')");
        Matcher m = Pattern.compile("name=\"TBNo_\" value=\"(CB\\d+)\"").matcher(get("forms/FrmTranCB.appendHead?code=W22S2"));
        assertTrue(m.find());
        get("forms/FrmTranCB.selectProduct?tbNo=" + m.group(1));
        assertTrue(post("forms/FrmShoppingAppend", "tb", "CB", "chkPartCode", "W22QM", "num", "1").contains("\"result\":true"));
        post("forms/FrmTranCB.saveData", "data", "{\"head\":{\"ProcCode_\":\"W22PR\"},\"body\":[[\"It_\",\"ExUP_\"],[1,15]]}");
        String page = get("forms/FrmTranCB.modify?status=1");
        assertTrue(page.contains("单据状态已更新"), page);
        assertEquals("W22D10011001", one("select dept_code_ from supinfo_process where sup_code_='W22S2' and proc_code_='W22PR'"));
    }
}
