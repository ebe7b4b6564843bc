package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A cell that fails its import column's check stops the .xls import with that column's error on the page. */
class ImportBadCellTest extends UploadTestCase {

    @Test
    void badNumberCellShowsColumnError() throws Exception {
        signIn("000000", "admin");
        String page = upload("forms/TFrmPartSupply.importExcel", "cd.xls",
                xls("商品编号,品名,规格,单位,原币报价,备注;FW45X,FW45品,,PCS,abc,x"), "importFile", "true");
        assertTrue(page.contains("第5列：原币报价 不是有效的数字：abc"), page);
    }
}
