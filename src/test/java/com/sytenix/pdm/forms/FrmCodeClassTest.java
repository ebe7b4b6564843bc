/*
 * Exercises the code class form over HTTP. A class code is created, renamed, confirmed, revoked
 * and deleted. Its material list is filled either by an Excel import or through the part picker,
 * then edited, sorted and emptied. Each test clears J13-keyed rows and signs in as admin of corp
 * 000000 first. Several calls post no class code and act on the class opened by the page before
 * them, so the order of calls matters. The static helpers build an .xls from comma-separated rows
 * and post it as a multipart form, the way the browser sends the import.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class FrmCodeClassTest extends WebTestCase {

    @BeforeEach
    void clean() throws Exception {
        // Old list lines and BOM processes keyed by J13 are cleared as well, so reruns do not hit
        // the duplicate and non-empty checks.
        sql("delete from codeclass where CorpNo_='000000' and Code_ like 'J13%'");
        sql("delete from code_class_inventory where CorpNo_='000000' and Code_ like 'J13%'");
        sql("delete from partinfo where CorpNo_='000000' and Code_ like 'J13%'");
        sql("delete from bomprocess where CorpNo_='000000' and Code_ like 'J13%'");
        signIn("000000", "admin");
    }

    @Test
    void appendModifyConfirmRevokeDelete() throws Exception {
        // The reply page shows the saved name in its input field, which the check reads.
        String page = post("forms/FrmCodeClass.append", "opera", "1", "Code_", "J13A", "Name_", "J13大类",
                "MaxLength_", "10", "FlowLen_", "4");
        assertTrue(page.contains("新增成功！") && page.contains("value=\"J13大类\""), page);
        // No Code_ is posted, so the class renamed is the one opened by the append just before.
        page = post("forms/FrmCodeClass.modify", "opera", "1", "Name_", "J13改名", "MaxLength_", "12", "FlowLen_", "3");
        assertTrue(page.contains("保存成功！") && page.contains("value=\"J13改名\""), page);
        // fnl=true confirms the class, and the page then offers the revoke link with fnl=false.
        page = get("forms/FrmCodeClass.updateFinal?code=J13A&fnl=true");
        assertTrue(page.contains("大类代码J13A已确认！") && page.contains("fnl=false\">撤销"), page);
        // A search by the code lists the class as confirmed.
        assertTrue(post("forms/FrmCodeClass", "submit", "1", "SearchText_", "J13A", "Code_", "", "Name_", "").contains("已确认"));
        page = get("forms/FrmCodeClass.updateFinal?code=J13A&fnl=false");
        assertTrue(page.contains("大类代码J13A已撤销！"), page);
        page = get("forms/FrmCodeClass.delete?code=J13A");
        // The class's name must no longer appear on the page.
        assertTrue(page.contains("大类代码J13A已删除！") && !page.contains("J13改名"), page);
    }

    @Test
    void appendChecks() throws Exception {
        // An empty Code_ is refused.
        assertTrue(post("forms/FrmCodeClass.append", "opera", "1", "Code_", "", "Name_", "x").contains("大类代码不允许为空！"));
        post("forms/FrmCodeClass.append", "opera", "1", "Code_", "J13B", "Name_", "x");
        // The second append of J13B is refused as an existing code.
        assertTrue(post("forms/FrmCodeClass.append", "opera", "1", "Code_", "J13B", "Name_", "x")
                .contains("大类代码J13B已存在，请重新输入！"));
    }

    @Test
    void materialListImportEditSortDelete() throws Exception {
        // Both parts share Class1_ 五金, so the later sort orders them by description.
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Class1_) values "
                + "('000000','J13P1','J13螺丝','M3','PCS','五金'),('000000','J13P2','J13垫片','D5','PCS','五金')");
        // The process named J13装配 is the one the import rows name as their process.
        sql("insert into bomprocess (CorpNo_,Code_,Name_) values ('000000','J13W','J13装配')");
        post("forms/FrmCodeClass.append", "opera", "1", "Code_", "J13C", "Name_", "J13清单");
        get("forms/FrmCodeClass.downloadCodeClassList?code=J13C");
        // A header row, then two rows. The first names its part by code. The second has an empty
        // code and names its part by description and spec, and its last cell is empty.
        byte[] xls = xls("商品编号,品名,规格,类型,制程,底数,组成用量,损耗率,备注", "J13P1,,,大类,J13装配,1,4,0,导入一",
                ",J13垫片,D5,大类,J13装配,1,2,0,");
        // The first import fills the empty list; the same file again is refused because the list
        // is no longer empty.
        assertTrue(upload(client, "forms/FrmCodeClass.importExcel", "J13C", xls).contains("材料清单导入完成！"));
        assertTrue(upload(client, "forms/FrmCodeClass.importExcel", "J13C", xls).contains("当前材料清单不为空，不允许导入！"));

        String page = get("forms/FrmCodeClass.downloadCodeClassList?code=J13C");
        assertTrue(page.contains("J13螺丝") && page.contains("J13垫片") && page.contains("J13装配"), page);
        page = post("forms/FrmCodeClass.saveData", "data", "{\"head\":{},\"body\":[[\"It_\",\"AssNum_\"],[2,5]]}");
        assertTrue(page.contains("\"result\":true"), page);
        // A line number that is not in the list is reported by its number.
        page = post("forms/FrmCodeClass.saveData", "data", "{\"head\":{},\"body\":[[\"It_\",\"AssNum_\"],[9,5]]}");
        assertTrue(page.contains("找不到序号为 9 的记录"), page);
        page = post("forms/FrmCodeClass.modifyCodeClassList?it=1", "opera", "modify", "AssNum_", "7", "BaseNum_", "2",
                "LoseRate_", "0", "Remark_", "J13改");
        assertTrue(page.contains("保存成功!"), page);
        // sorted by class, then description in GBK order: 垫片 before 螺丝
        assertTrue(get("forms/FrmCodeClass.setSortByClass").contains("按类别及品名规格排序成功！"));
        page = get("forms/FrmCodeClass.modifyCodeClassList?it=1");
        assertTrue(page.contains("J13垫片") && page.contains("value=\"5\""), page);

        // A class whose material list has lines cannot be deleted.
        assertTrue(get("forms/FrmCodeClass.delete?code=J13C").contains("材料清单不为空，不允许删除！"));
        assertTrue(get("forms/FrmCodeClass.deleteListBody?it=1").contains("删除成功！"));
        assertTrue(get("forms/FrmCodeClass.deleteCodeClassList?it=1").contains("删除成功！"));
        assertTrue(get("forms/FrmCodeClass.delete?code=J13C").contains("大类代码J13C已删除！"));
    }

    @Test
    void pickerAddAndReplace() throws Exception {
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Unit_) values ('000000','J13P1','J13螺丝','PCS'),"
                + "('000000','J13P2','J13垫片','PCS'),('000000','J13P3','J13螺母','PCS')");
        post("forms/FrmCodeClass.append", "opera", "1", "Code_", "J13D", "Name_", "J13选购");
        assertTrue(get("forms/FrmCodeClass.downloadCodeClassList?code=J13D").contains("FrmCodeClass.selectProduct?selectTag=add"));
        // Opening the picker names the class that the following FrmShoppingAppend posts with tb
        // CLQD add to.
        assertTrue(get("forms/FrmCodeClass.selectProduct?selectTag=add&code=J13D").contains("postPartCode(false, false, 'CLQD')"));
        // Two parts with num 2 are added in one post.
        String json = post("forms/FrmShoppingAppend", "tb", "CLQD", "num", "2", "chkPartCode", "J13P1", "chkPartCode", "J13P2");
        assertTrue(json.contains("添加成功！"), json);
        // J13P2 is already on the list, so adding it again is refused.
        json = post("forms/FrmShoppingAppend", "tb", "CLQD", "chkPartCode", "J13P2");
        assertTrue(json.contains("商品编号 J13P2 已存在，不用重复添加！"), json);
        // the line page's replace link: one picked part takes the place of J13P1
        get("forms/FrmCodeClass.selectProduct?selectTag=replace&replacePart=J13P1");
        // After the replace picker has been opened, a post with one part replaces J13P1.
        json = post("forms/FrmShoppingAppend", "tb", "CLQD", "chkPartCode", "J13P3");
        assertTrue(json.contains("商品 J13P1 已成功替换为商品 J13P3 ！"), json);
        // Replace mode takes only one part at a time.
        assertTrue(post("forms/FrmShoppingAppend", "tb", "CLQD", "chkPartCode", "J13P1", "chkPartCode", "J13P2")
                .contains("请您一次只选择一个商品进行替换！"));
        String page = get("forms/FrmCodeClass.downloadCodeClassList?code=J13D");
        // J13P1 is gone; J13P3 and J13P2 remain.
        assertTrue(page.contains("J13螺母") && page.contains("J13垫片") && !page.contains("J13螺丝"), page);
    }

    /** An .xls whose rows are given as "a,b,c". */
    static byte[] xls(String... rows) throws Exception {
        // split with limit -1 keeps trailing empty cells, so "a,,b," gives four cells and every
        // row keeps all its columns.
        return xls(Arrays.stream(rows).map(r -> r.split(",", -1)).toArray(String[][]::new));
    }

    /** Posts the import form as the browser does: importFile=true, the code and one file. */
    static String upload(HttpClient client, String path, String code, byte[] file) throws Exception {
        // The boundary goes before each part and, with a trailing --, after the last part.
        String b = "J13boundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The parts are importFile=true, the code, then file1 named j13.xls, each header ended by
        // a blank CRLF line as multipart/form-data needs.
        String head = "--" + b + "\r\nContent-Disposition: form-data; name=\"importFile\"\r\n\r\ntrue\r\n" + "--" + b
                + "\r\nContent-Disposition: form-data; name=\"code\"\r\n\r\n" + code + "\r\n" + "--" + b
                + "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"j13.xls\"\r\n"
                + "Content-Type: application/vnd.ms-excel\r\n\r\n";
        body.write(head.getBytes(StandardCharsets.UTF_8));
        // The file bytes go in raw between the part header and the closing boundary.
        body.write(file);
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The path is appended to the app's base URL, the boundary is named in the Content-Type,
        // and the reply body is returned as a string.
        return client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + path))
                .header("Content-Type", "multipart/form-data; boundary=" + b)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }
}
