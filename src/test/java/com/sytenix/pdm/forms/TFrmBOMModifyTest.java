package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class TFrmBOMModifyTest extends WebTestCase {

    @Test
    void withdrawFromApprovalBackToDraft() throws Exception {
        sql("delete from bomh where CorpNo_ = '000000' and TBNo_ = 'CCBOM1'");
        sql("insert into bomh (CorpNo_, TBNo_, TB_, TBDate_, Status_, CusCode_, AppUser_, UpdateUser_, AppDate_, "
                + "UpdateDate_) values ('000000', 'CCBOM1', 'OM', curdate(), 2, '', 'admin', 'admin', now(), now())");
        signIn("000000", "admin");
        String page = get("forms/TFrmBOM.modify?tbNo=CCBOM1");
        assertTrue(page.contains("TFrmBOM.modify?status=0&flow=1") && page.contains("查看签核记录"), page);
        page = get("forms/TFrmBOM.modify?tbNo=CCBOM1&status=0&flow=1");
        // back at draft: saved fields, the add button and 生效/作废
        assertTrue(page.contains("单据状态已更新") && page.contains("TFrmBOM.selectProduct") && page.contains("生效"), page);
    }
}
