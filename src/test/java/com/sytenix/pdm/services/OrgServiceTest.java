/*
 * Drives organisation services over HTTP as a signed-in admin, and each test first deletes its
 * J18-prefixed rows so reruns start from the same state. One test follows a department through
 * creation, rename, positions, subordinate and HR lists, salary accounts, and per-user department
 * and object-type grants. Another covers bank accounts with an opening balance, object types and
 * discount reasons. The last checks each service's validation message on missing or invalid input;
 * all replies are checked as raw JSON text.
 */
package com.sytenix.pdm.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** Departments, grants, bank accounts, object types and discount reasons through POST /services/<Service>.<method>. */
public class OrgServiceTest extends WebTestCase {

    /**
     * Prefixes the service path with services/ and sends the JSON as the dataIn form field,
     * returning the reply body as text.
     */
    String call(String service, String json) throws Exception {
        return post("services/" + service, "dataIn", json);
    }

    @BeforeEach
    void setUp() throws Exception {
        signIn("000000", "admin");
    }

    @Test
    void departments() throws Exception {
        sql("delete from dept where CorpNo_='000000' and Name_ like 'J18%'");
        sql("delete from dept_user_permission where CorpNo_='000000' and UserCode_='J18U1'");
        sql("delete from useraccredit where CorpNo_='000000' and UserCode_='J18U1'");
        // Drops salary account rows whose department no longer exists, which the dept delete above
        // can leave behind, so deptAccDownload starts with no row for the new code.
        sql("delete from salary_dept_acc where corp_no_='000000' and dept_code_ not in (select Code_ from dept)");
        String out = call("TAppDept.Append", "{\"head\":{\"Name_\":\"J18部门\",\"Remark_\":\"r\",\"PCode_\":\"\"}}");
        // Takes the generated department code from the Append reply with a regex matching D
        // followed by digits; if the reply has no such field, replaceAll leaves the whole reply as
        // the code.
        String code = out.replaceAll("(?s).*\"Code_\":\"(D\\d+)\".*", "$1");
        call("TAppDept.Modify", "{\"head\":{\"Code_\":\"" + code + "\",\"Name_\":\"J18部门改\",\"Remark_\":\"r2\"}}");
        assertTrue(call("TAppDept.downloadSingle", "{\"head\":{\"Code_\":\"" + code + "\"}}").contains("\"Name_\":\"J18部门改\""));
        assertTrue(call("TAppDept.Download", "{}").contains("\"J18部门改\""));
        assertTrue(call("TAppDept.appendPosition", "{\"head\":{\"Code_\":\"" + code + "\",\"Position_\":\"J18岗\"}}").contains("J18岗"));
        // This is checked by absence: the position added just before must be missing from the
        // reply after deletion.
        assertTrue(!call("TAppDept.deletePosition", "{\"head\":{\"Code_\":\"" + code + "\",\"Position_\":\"J18岗\"}}").contains("J18岗"));
        // searchSubordinate returns code before name while searchDept returns name before code,
        // hence the two orders in these asserts.
        assertTrue(call("TAppDept.searchSubordinate", "{}").contains("\"" + code + "\",\"J18部门改\""));
        assertTrue(call("TAppDept.searchDept", "{}").contains("\"J18部门改\",\"" + code + "\""));
        assertTrue(call("TAppDept.getDeptAndHRList", "{}").contains("\"state\":1"));
        // salary accounting subjects: created on first read, then saved
        assertTrue(call("TAppDept.deptAccDownload", "{\"head\":{\"code_\":\"" + code + "\"}}").contains("\"J18部门改\""));
        call("TAppDept.deptAccModify", "{\"head\":{\"code_\":\"" + code + "\",\"dr_acc_code_\":\"5101\"}}");
        assertTrue(call("TAppDept.deptAccDownload", "{\"head\":{\"code_\":\"" + code + "\"}}").contains("\"5101\""));
        // extra departments a user may open, and the object types he may see
        call("SvrUserDeptSet.saveSelect", "{\"head\":{\"UserCode_\":\"J18U1\"},\"body\":[[\"LinkDeptCode_\"],[\"" + code + "\"]]}");
        assertTrue(call("SvrUserDeptSet.downloadDeptPermission", "{\"head\":{\"UserCode_\":\"J18U1\"}}").contains("\"J18U1\",\"" + code + "\""));
        assertTrue(call("SvrUserDeptSet.downloadPermission", "{\"head\":{\"UserCode_\":\"J18U1\"}}").contains(code + "\",\"admin\""));
        call("TAppUserAccredit.Append", "{\"head\":{\"UserCode_\":\"J18U1\"},\"body\":[[\"ObjCode_\"],[\"1001\"]]}");
        // The granted object type 1001 comes back with its name, and it is the same base type that
        // TAppObjType.Delete refuses below.
        assertTrue(call("TAppUserAccredit.Download", "{\"head\":{\"UserCode_\":\"J18U1\"}}").contains("[\"J18U1\",\"1001\",\"所有客户\"]"));
    }

    @Test
    void banksTypesAndDiscounts() throws Exception {
        sql("delete from scmbank where CorpNo_='000000' and Name_ like 'J18%'");
        sql("delete from bankamount where CorpNo_='000000' and BankCode_ like 'J18%'");
        sql("delete from objtype where CorpNo_='000000' and Name_ like 'J18%'");
        sql("delete from discountreason where CorpNo_='000000' and Subject_ like 'J18%'");
        call("TAppBankInfo.Append", "{\"head\":{\"Name_\":\"J18银行\",\"AccountName_\":\"J18户\",\"AccountNo_\":\"123\",\"InitAmount_\":100}}");
        // InitAmount_ 100 from the Append request becomes EndAmount_ in bankamount, read back as
        // text with four decimals; the account name serves as BankCode_ in that row.
        assertEquals("100.0000", one("select EndAmount_ from bankamount where CorpNo_='000000' and BankCode_='J18银行'"));
        call("TAppBankInfo.Modify", "{\"head\":{\"Name_\":\"J18银行\",\"AccountNo_\":\"456\",\"AccountName_\":\"J18户\"}}");
        assertTrue(call("TAppBankInfo.Download", "{\"head\":{\"SearchText_\":\"J18\"}}").contains("\"J18户\",\"J18银行\",0,\"\",\"456\""));
        assertTrue(call("TAppBankInfo.getDefBank", "{}").contains("\"Name_\""));
        call("TAppBankInfo.Delete", "{\"head\":{\"Name_\":\"J18银行\"}}");
        assertEquals(null, one("select Name_ from scmbank where CorpNo_='000000' and Name_='J18银行'"));
        // A second delete of the same account returns the not-exists message naming the account.
        assertTrue(call("TAppBankInfo.Delete", "{\"head\":{\"Name_\":\"J18银行\"}}").contains("银行帐户 J18银行 不存在"));
        assertTrue(call("TAppBankInfo.Append", "{}").contains("银行账户简称不允许为空！"));

        String out = call("TAppObjType.Append", "{\"head\":{\"PCode_\":\"1001\",\"Name_\":\"J18类\"}}");
        // Object type codes are plain digits, so this regex takes only the digits after Code_.
        String type = out.replaceAll("(?s).*\"Code_\":\"(\\d+)\".*", "$1");
        assertTrue(call("TAppObjType.Download", "{\"head\":{\"PCode_\":\"1001\"}}").contains("\"" + type + "\",0,\"J18类\""));
        assertTrue(call("TAppObjType.GetTypeList", "{\"head\":{\"Level_\":0}}").contains("\"所有客户\""));
        call("TAppObjType.Delete", "{\"head\":{\"Code_\":\"" + type + "\"}}");
        assertTrue(!call("TAppObjType.Download", "{\"head\":{\"PCode_\":\"1001\"}}").contains("J18类"));
        assertTrue(call("TAppObjType.Delete", "{\"head\":{\"Code_\":\"1001\"}}").contains("不允许删除基础的类别！"));

        assertTrue(call("TAppCoupon.download", "{}").contains("抹零优惠"));
        call("TAppCoupon.append", "{\"head\":{\"Subject_\":\"J18优惠\"}}");
        // The test reads UID_ from the table by subject and passes it to delete; a second delete
        // with the same UID gets the not-found message.
        String uid = one("select UID_ from discountreason where CorpNo_='000000' and Subject_='J18优惠'");
        call("TAppCoupon.delete", "{\"head\":{\"UID_\":\"" + uid + "\"}}");
        assertTrue(call("TAppCoupon.delete", "{\"head\":{\"UID_\":\"" + uid + "\"}}").contains("未找到此项优惠原因！"));
    }

    @Test
    void orgErrors() throws Exception {
        // Each call leaves out a required head field or names an unknown department, and the
        // asserts match the service's validation text. The last call sends no PCode_, which the
        // service treats as adding a top-level type.
        assertTrue(call("TAppDept.Append", "{}").contains("部门名称不允许为空！"));
        assertTrue(call("TAppDept.Modify", "{}").contains("部门代码不允许为空！"));
        assertTrue(call("TAppDept.appendPosition", "{\"head\":{\"Code_\":\"J18X\"}}").contains("未查询到此部门"));
        assertTrue(call("SvrUserDeptSet.saveSelect", "{}").contains("用户代码不允许为空"));
        assertTrue(call("TAppUserAccredit.Download", "{}").contains("用户代码不允许为空！"));
        assertTrue(call("TAppCoupon.delete", "{}").contains("优惠编号不允许为空"));
        assertTrue(call("TAppObjType.Append", "{\"head\":{\"Name_\":\"J18\"}}").contains("不允许增加一级类别！"));
    }
}
