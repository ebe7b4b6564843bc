/*
 * Walks a product through its coding rule over HTTP. A spec list and a class with a name code are
 * set up, rule parts are appended, a product code is generated through the service endpoint, and
 * the product is then created, edited and approved in the audit form. clean() deletes the J13
 * rules and specs and any product coded J13 or LJ-, removing detail rows before their headers
 * because the detail deletes find their codes through the headers. principle() holds the setup
 * that principleGenerateCreateAudit builds on; the other tests check copying a rule under a
 * sub-class and the rejection messages.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** Product categories and coding rules, generating a code, creating and auditing the product. */
class FrmPartPrincipleTest extends WebTestCase {

    @BeforeEach
    void clean() throws Exception {
        sql("delete from codeprincipleb where CorpNo_='000000' and Code_ in (select Code_ from codeprincipleh where Class1_ like 'J13%')");
        sql("delete from codeprincipleh where CorpNo_='000000' and Class1_ like 'J13%'");
        sql("delete from partspecb where CorpNo_='000000' and Code_ in (select Code_ from partspech where Name_ like 'J13%')");
        sql("delete from partspech where CorpNo_='000000' and Name_ like 'J13%'");
        sql("delete from partinfo where CorpNo_='000000' and (Code_ like 'J13%' or Code_ like 'LJ-%')");
        signIn("000000", "admin");
    }

    /**
     * Pulls the digits from the first Code_ input on a page, which is how the new spec, class and
     * name codes are learned; when none is there, the assertion fails and shows the page text.
     */
    private static String code(String page) {
        Matcher m = Pattern.compile("name=\"Code_\" value=\"(\\d+)\"").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }

    /** class J13五金 > name J13螺丝 (LJ) with the rule: class, separator, colour spec, 3-digit flow no. */
    private String[] principle() throws Exception {
        // The colour spec has a code length of 2 and gets one entry, 红色, coded RD.
        String page = post("forms/FrmPartSpec.append", "opera", "1", "Name_", "J13颜色", "CodeLen_", "2");
        String spec = code(page);
        post("forms/FrmPartSpec.saveBody", "description", "红色", "customCode", "RD");

        page = post("forms/FrmPartPrinciple.append", "opera", "1", "Parent_", "1000", "Class1_", "J13五金", "Unit_", "PCS");
        assertTrue(page.contains("新增成功！"), page);
        page = post("forms/FrmPartPrinciple.appendName", "name", "J13螺丝", "customCode", "LJ");
        assertTrue(page.contains("新增成功！"), page);
        String code = code(page);
        post("forms/FrmPartPrinciple.appendBody", "Type_", "1", "specCode", "LJ", "specName", "J13螺丝", "specSize", "2");
        post("forms/FrmPartPrinciple.appendBody", "Type_", "2", "specCode", "-", "specName", "分隔符", "specSize", "1");
        post("forms/FrmPartPrinciple.appendBody", "Type_", "0", "specCode", spec, "specName", "J13颜色", "specSize", "2");
        page = post("forms/FrmPartPrinciple.appendBody", "Type_", "3", "specSize", "3");
        // The rule pattern shows each part as a letter and its length: A2 for LJ, the separator -,
        // B2 for the colour spec and C3 for the flow number.
        assertTrue(page.contains("添加成功！") && page.contains("value=\"A2-B2C3\""), page);
        return new String[] { code, spec };
    }

    @Test
    void principleGenerateCreateAudit() throws Exception {
        String[] p = principle();
        // The service is called directly with JSON: the head names the rule's name code, and the
        // body row picks entry RD (child 01, 红色) from the colour spec.
        String json = client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + "services/SvrPartPrinciple.buildPartInfo"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"head\":{\"Code_\":\""
                        + p[0] + "\"},\"body\":[[\"currentCode\",\"customCode\",\"childCode\",\"childName\"],[\"" + p[1]
                        + "\",\"RD\",\"01\",\"红色\"]]}"))
                .build(), HttpResponse.BodyHandlers.ofString()).body();
        // Worked result: LJ, the separator, RD and the first 3-digit flow number give LJ-RD001,
        // with the chosen colour as the spec.
        assertTrue(json.contains("\"PartCode_\":\"LJ-RD001\"") && json.contains("\"Spec_\":\"红色\""), json);

        // the page mounts its class-and-rule picker view with the view's script
        assertTrue(get("forms/FrmPrincipleCreatePart.createPart?code=" + p[0]).contains("<script src=\"/static/js/FrmMaterialCode.js\">"));
        // The form is passed as name/value pairs, with Brand_ last and empty.
        String[] form = { "submit", "search", "PartCode_", "LJ-RD001", "LongPartCode_", "J13L1", "CodeLen_", "8", "Desc_",
                "J13螺丝", "Spec_", "红色", "Class1_", "J13五金", "Unit_", "PCS", "PartSource_", "0", "Brand_", "" };
        assertTrue(post("forms/FrmPrincipleCreatePart.createPart?code=" + p[0], form).contains("品牌不允许为空！"));
        // Sets the value of the last pair, the brand, so the second submit passes the brand check.
        form[form.length - 1] = "J13牌";
        String page = post("forms/FrmPrincipleCreatePart.createPart?code=" + p[0], form);
        assertTrue(page.contains("已存入商品资料！料号：") && page.contains("LJ-RD001"), page);
        // the rule is locked once a product is made from it
        page = post("forms/FrmPartPrinciple.appendBody", "Type_", "3", "specSize", "3");
        assertTrue(page.contains("编码原则已锁定不允许增加规则，请确认！"), page);

        // Audit_ is set back to 0 so the product is listed for audit; after approval it drops out
        // of the list.
        sql("update partinfo set Audit_=0 where CorpNo_='000000' and Code_='LJ-RD001'");
        // the class picker's 大类->中类 narrows the list
        page = post("forms/FrmProductAudit", "submit", "search", "Desc_", "J13螺丝", "PartClass_", "J13五金->J13别类");
        // The product sits in J13五金 with no sub-class, so filtering on a sub-class leaves it out.
        assertFalse(page.contains("value=\"LJ-RD001\""), page);
        page = post("forms/FrmProductAudit", "submit", "search", "Desc_", "J13螺丝", "PartClass_", "J13五金");
        assertTrue(page.contains("value=\"LJ-RD001\"") && page.contains("J13五金"), page);
        // Editing goes through the create form with submit=update and isModify=true, and the long
        // code is passed again as oldLongCode.
        page = post("forms/FrmPrincipleCreatePart.createPart?partCode=LJ-RD001&resultUrl=FrmProductAudit.showPartInfo",
                "submit", "update", "isModify", "true", "PartCode_", "LJ-RD001", "LongPartCode_", "J13L1", "oldLongCode",
                "J13L1", "CodeLen_", "8", "Desc_", "J13螺丝改", "Class1_", "J13五金", "Brand_", "J13牌");
        assertTrue(page.contains("商品修改完成"), page);
        assertTrue(get("forms/FrmProductAudit.showPartInfo?partCode=LJ-RD001").contains("J13螺丝改"));
        page = post("forms/FrmProductAudit.auditProduct", "opera", "pass", "checkBoxName", "LJ-RD001");
        assertTrue(page.contains("操作成功") && !page.contains("value=\"LJ-RD001\""), page);
        // Approval sets Audit_ to 1.
        assertEquals("1", one("select Audit_ from partinfo where CorpNo_='000000' and Code_='LJ-RD001'"));
        // Clears the audit search so the filter does not carry over into later runs.
        post("forms/FrmProductAudit", "submit", "search", "Desc_", "", "PartClass_", "");
    }

    @Test
    void subClassTakesParentRule() throws Exception {
        // The parent class is created under 1000, and the sub-class under the parent's new code.
        String parent = code(post("forms/FrmPartPrinciple.append", "opera", "1", "Parent_", "1000", "Class1_", "J13父"));
        code(post("forms/FrmPartPrinciple.append?Parent_=" + parent, "opera", "1", "Parent_", parent,
                "Class1_", "J13父", "Class2_", "J13子"));
        post("forms/FrmPartPrinciple.appendBody", "Type_", "3", "specSize", "4");
        String name = code(post("forms/FrmPartPrinciple.appendName", "name", "J13子件", "customCode", "ZJ"));
        // The modify page for a name under the sub-class offers a link to copy the rule.
        assertTrue(get("forms/FrmPartPrinciple.modify?code=" + name).contains("FrmPartPrinciple.copyPrinciple?code=" + name));
        String page = get("forms/FrmPartPrinciple.copyPrinciple?code=" + name);
        assertTrue(page.contains("导入成功！") && page.contains("流水号"), page);
    }

    @Test
    void checks() throws Exception {
        assertTrue(post("forms/FrmPartPrinciple.append", "opera", "1", "Parent_", "1000", "Class1_", "")
                .contains("大类不允许为空！"));
        post("forms/FrmPartPrinciple.append", "opera", "1", "Parent_", "1000", "Class1_", "J13类");
        assertTrue(post("forms/FrmPartPrinciple.appendName", "name", "").contains("名称不允许为空"));
        // The status word is sent percent-encoded as UTF-8 in the query string.
        assertTrue(get("forms/FrmPartPrinciple.updatePrincipleUsed?used=已停用".replace("已停用", "%E5%B7%B2%E5%81%9C%E7%94%A8"))
                .contains("操作成功！"));
        // After the status change, J13类 appears under the Used_=2 filter.
        assertTrue(post("forms/FrmPartPrinciple", "submit", "search", "Used_", "2").contains("J13类"));
        post("forms/FrmPartPrinciple", "submit", "search", "Used_", "1"); // back to the default filter
        // Without the used parameter, the status change is refused.
        assertTrue(get("forms/FrmPartPrinciple.updatePrincipleUsed").contains("类别编码需要变更的状态为空，请确认！"));
        assertTrue(post("forms/FrmProductAudit.auditProduct", "opera", "pass").contains("审核的数据不能为空。"));
        assertTrue(get("forms/FrmProductAudit.showPartInfo?partCode=J13NONE").contains("未找到料号 J13NONE 的相关信息"));
    }
}
