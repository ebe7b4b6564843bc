/*
 * Drives the supplier pages and JSON services over HTTP as the admin of corp 000000. It checks
 * both the page text and the database rows the calls leave behind. Each test clears or creates its
 * own J17 rows with sql and supplier from SupTestCase before it calls the endpoints, so no test
 * leans on another's data. Service calls go through service, which wraps a head object and posts
 * it as the dataIn field.
 */
package com.sytenix.sup.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Personal suppliers, net-goods platforms, upstream part matching, the picker, the summary, brands and the supplier API. */
class SupPagesTest extends SupTestCase {

    /**
     * Splices headJson in verbatim as the value of head, so "{}" becomes dataIn={"head":{}}. The
     * argument must itself be valid JSON.
     */
    String service(String id, String headJson) throws Exception {
        return post("services/" + id, "dataIn", "{\"head\":" + headJson + "}");
    }

    /**
     * Adds a person under J17R1 with an opening amount of 50, then modifies it to 80. The test
     * expects ac_cp_per_init to hold one row of 80, so the modify replaces the opening amount
     * rather than adding a second row.
     */
    @Test
    void personalSuppliers() throws Exception {
        // The ac_cp_per_init rows go first because they are found through a subquery on
        // per_supinfo, which matches nothing once the J17 person rows are deleted.
        sql("delete from ac_cp_per_init where per_code_ in (select per_code_ from per_supinfo where per_name_ like 'J17%')");
        sql("delete from per_supinfo where corp_no_='000000' and per_name_ like 'J17%'");
        supplier("J17R1", "J17车队", "13917170031", "");
        assertTrue(post("forms/FrmPerSupInfo.append", "opera", "1", "per_name_", "J17司机", "sup_code_", "J17R1", "amount_", "50")
                .contains("增加成功"));
        // The generated per_code_ is read back by name to drive the modify form and the later
        // checks.
        String perCode = one("select per_code_ from per_supinfo where corp_no_='000000' and per_name_='J17司机'");
        get("forms/FrmPerSupInfo.modify?perCode=" + perCode);
        assertTrue(post("forms/FrmPerSupInfo.modify", "opera", "1", "per_name_", "J17司机改", "sup_code_", "J17R1", "amount_", "80")
                .contains("修改成功"));
        assertEquals("1,80.0000", one("select concat(count(*),',',sum(amount_)) from ac_cp_per_init where per_code_=?", perCode));
        // updateDisable names no person either and acts on the one opened above. The check below
        // uses disable_+0 to read the bit column as 1.
        assertTrue(get("forms/FrmPerSupInfo.updateDisable?disable_=true").contains("该供应商已成功停用！"));
        assertEquals("J17司机改,1", one("select concat(per_name_,',',disable_+0) from per_supinfo where per_code_=?", perCode));
        // A search with disable_=true must list the stopped person with its 已停用 status cell.
        assertTrue(post("forms/FrmPerSupInfo", "submit", "search", "disable_", "true").contains("role=\"disable_\">已停用"));
        // An empty per_name_ is refused on append with the not-empty message.
        assertTrue(post("forms/FrmPerSupInfo.append", "opera", "1", "per_name_", "", "sup_code_", "J17R1").contains("个人名称不允许为空！"));

        // a person with no opening amount moves to another supplier and is given one at once
        supplier("J17R2", "J17车行", "13917170032", "");
        post("forms/FrmPerSupInfo.append", "opera", "1", "per_name_", "J17车主", "sup_code_", "J17R1");
        get("forms/FrmPerSupInfo.modify?perCode=" + one("select per_code_ from per_supinfo where per_name_='J17车主'"));
        assertTrue(post("forms/FrmPerSupInfo.modify", "opera", "1", "per_name_", "J17车主", "sup_code_", "J17R2", "amount_", "30")
                .contains("修改成功"));
    }

    @Test
    void netGoodsPlatforms() throws Exception {
        // Only the listing title and the failure message of an append are checked; no database
        // state is asserted here.
        assertTrue(get("forms/FrmNetSupInfo").contains("第三方网货公司管理"));
        assertTrue(post("forms/FrmNetSupInfo.append", "opera", "append", "code_", "J17N").contains("增加网货公司失败，请联络平台客服"));
    }

    @Test
    void matchUpstreamParts() throws Exception {
        // Clears the parts, the mappings on both sides and the J17UP customer row so the matching
        // below starts with no mapping.
        sql("delete from partinfo where Code_ in ('J17SP1','J17OP1')");
        sql("delete from part_sup where CorpNo_='000000' and SupCode_='J17U1'");
        sql("delete from part_cus where CorpNo_='J17UP'");
        sql("delete from cusinfo where CorpNo_='J17UP'");
        // Seeds one part in the upstream corp J17UP and one local part in 000000, both with the
        // same brand and class.
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Brand_,Class1_,Used_) values ('J17UP','J17SP1','J17上游件','A','个',"
                + "'J17牌','类1',1),('000000','J17OP1','J17本地件','B','个','J17牌','类1',1)");
        // J17UP gets customer J17C1 whose VineCorp_ points back to 000000, the other side of the
        // link that supplier J17U1's VineCorp_ sets below.
        sql("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,VineCorp_,Disable_) values ('J17UP','J17C1','示范','示范','000000',0)");
        supplier("J17U1", "J17上游厂", "13917170032", "J17UP");
        // An empty supPart is rejected. The next call opens the upstream part, and append then
        // uses that selection because it names only partCode.
        assertTrue(get("forms/TFrmCollateSup?supCode=J17U1&supPart=").contains("上游料号不允许为空!"));
        assertTrue(get("forms/TFrmCollateSup?supCode=J17U1&supPart=J17SP1").contains("J17上游件"));
        assertTrue(get("forms/TFrmCollateSup.append?partCode=J17OP1").contains("成功建立与上游商品的对照关系"));
        // The mapping is written on both sides: part_sup in 000000 maps the upstream part to the
        // local one, and part_cus in J17UP maps its own part to the local code.
        assertEquals("J17OP1", one("select PartCode_ from part_sup where CorpNo_='000000' and SupPart_='J17SP1'"));
        assertEquals("J17OP1", one("select CusPart_ from part_cus where CorpNo_='J17UP' and PartCode_='J17SP1'"));
        // delete takes the upstream code in a parameter spelled patCode and removes the 000000
        // mapping.
        assertTrue(get("forms/TFrmCollateSup.delete?patCode=J17SP1").contains("成功删除与上游商品的对照关系"));
        assertNull(one("select PartCode_ from part_sup where CorpNo_='000000' and SupCode_='J17U1'"));
    }

    @Test
    void pickerAndSummary() throws Exception {
        supplier("J17P1", "J17选择厂", "13917170033", "");
        assertTrue(get("forms/SelectSupInfo").contains("J17选择厂"));
        String page = get("forms/SupInfo?code=J17P1");
        // The summary page must show both the short-name label and the payable balance heading;
        // the page text is the failure message.
        assertTrue(page.contains("供应商简称：J17选择厂") && page.contains("应付账款余额"), page);
    }

    @Test
    void brandsService() throws Exception {
        // Removes J17 brands and their shared-brand rows so that the first Append is new.
        sql("delete from scmsupbrand where CorpNo_='000000' and Brand_ like 'J17%'");
        sql("delete from cussharebrand where Brand_ like 'J17%'");
        // A successful reply starts with state 1. A second Append of the same brand must be
        // refused as a duplicate.
        assertTrue(service("TAppSCMBrand.Append", "{\"Brand_\":\"J17品牌\",\"ShareMode_\":0}").startsWith("{\"state\":1"));
        assertTrue(service("TAppSCMBrand.Append", "{\"Brand_\":\"J17品牌\"}").contains("此品牌 J17品牌 已经存在"));
        // Modify is not asserted directly; Search showing the remark proves it. Modifying an
        // unknown brand returns the not-found message.
        service("TAppSCMBrand.Modify", "{\"Brand_\":\"J17品牌\",\"Remark_\":\"J17备注\"}");
        assertTrue(service("TAppSCMBrand.Search", "{}").contains("J17备注"));
        assertTrue(service("TAppSCMBrand.Modify", "{\"Brand_\":\"J17无\"}").contains("此品牌 J17无 不存在"));
    }

    @Test
    void supplierApiForOtherCorps() throws Exception {
        // J17A1 is linked to corp J17AP through VineCorp_, so validateSup for SupCorpNo_ J17AP
        // must answer with its supplier code. An empty head gives the missing-corp error.
        supplier("J17A1", "J17接口厂", "13917170034", "J17AP");
        assertTrue(service("TAppSupInfo.validateSup", "{\"SupCorpNo_\":\"J17AP\"}").contains("\"SupCode_\":\"J17A1\""));
        assertTrue(service("TAppSupInfo.validateSup", "{}").contains("调用错误，供应商帐套不允许为空！"));
    }
}
