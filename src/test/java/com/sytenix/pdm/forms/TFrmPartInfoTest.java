/*
 * Covers the product master pages end to end: search and columns, adding and copying, editing,
 * enabling and deleting, reclassifying, categories, merging, Excel export and import,
 * cloud-warehouse and shop sync, channel links, class attributes, and model groups and templates.
 * seed resets every J9T row and gives corp 000000 brand J9TB, a pinned part J9T001 with stock 5,
 * and an unpinned J9T002 with opening stock 2. It then signs in the user j9tu. upload, xls and
 * cell let imports and exports run through real .xls files. Work done by the queue is awaited by
 * polling the database.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

import jxl.Workbook;

class TFrmPartInfoTest extends WebTestCase {

    @BeforeEach
    void seed() throws Exception {
        // Parts and stock rows are removed by code, and parts once more by description, so rows
        // that earlier runs added under server-assigned codes are gone as well.
        for (String table : new String[] { "partinfo", "partstock" })
            sql("delete from " + table + " where CorpNo_=? and Code_ like 'J9T%'", "000000");
        sql("delete from partinfo where CorpNo_=? and Desc_ like 'J9T%'", "000000");
        sql("delete from scmsupbrand where CorpNo_=? and Brand_ like 'J9T%'", "000000");
        sql("delete from duplicateproduct where CorpNo_=? and PartCode_ like 'J9T%'", "000000");
        sql("delete from partaread where CorpNo_=? and PartCode_ like 'J9T%'", "000000");
        sql("insert into scmsupbrand (CorpNo_,BrandCorpNo_,Brand_) values ('000000','000000','J9TB')");
        // J9T001 is pinned (PartViewTop_=1) and has an ID code. J9T002 is not pinned and has an
        // empty ID code.
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Brand_,Class1_,Unit_,PartViewTop_,AppDate_,IDCode_,Status_)"
                + " values ('000000','J9T001','J9T置顶','S1','J9TB','J9TC','个',1,now(),'6901234567892',1),"
                + " ('000000','J9T002','J9T其它','S2','J9TB','J9TC','个',0,now(),'',1)");
        // J9T001 holds stock 5, so the delete of it is refused. J9T002 has no stock and an opening
        // stock of 2, which the merge test expects to find under J9T001 afterwards.
        sql("insert into partstock (CorpNo_,Code_,Stock_,InitStock_) values ('000000','J9T001',5,0),('000000','J9T002',0,2)");
        // a user of its own: page buffers are kept per user code
        sql("delete from s_userinfo where CorpNo_='000000' and Code_='j9tu'");
        // Permissions_ starts as *, and modifyBoxFieldDictionaryMonopoly later narrows this same
        // user to the view right.
        sql("insert into s_userinfo (CorpNo_,Code_,Name_,Enabled_,Permissions_) values ('000000','j9tu','J9T',1,'*')");
        signIn("000000", "j9tu");
    }

    // an .xls whose rows are given as "a|b|c" (the first row holds the titles)
    static byte[] xls(String... rows) throws Exception {
        // A split limit of -1 keeps trailing empty cells, so "J9TX1|蓝|" still yields three cells
        // and every column stays under its title.
        return xls(Arrays.stream(rows).map(r -> r.split("\\|", -1)).toArray(String[][]::new));
    }

    // posts a multipart form as a browser does: the fields, then the file in "file1"
    HttpResponse<byte[]> upload(String path, byte[] file, String... pairs) throws Exception {
        // The boundary takes nanoTime so that it differs between calls and is unlikely to occur
        // inside the file bytes.
        String b = "----j9" + System.nanoTime();
        var body = new ByteArrayOutputStream();
        // The pairs array is read as name, value, name, value, so it must have an even length.
        // Every field is written before the file part.
        for (int i = 0; i < pairs.length; i += 2)
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + pairs[i] + "\"\r\n\r\n" + pairs[i + 1]
                    + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"j9.xls\"\r\n"
                + "Content-Type: application/vnd.ms-excel\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        // A CRLF ends the file bytes, and the closing boundary carries the trailing -- that
        // multipart/form-data needs.
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + path))
                .header("Content-Type", "multipart/form-data; boundary=" + b)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    String text(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    HttpResponse<byte[]> download(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Opens the workbook anew on each call and returns the text of sheet 0 at column col and row
     * row, both counted from zero.
     */
    static String cell(byte[] xls, int col, int row) throws Exception {
        return Workbook.getWorkbook(new ByteArrayInputStream(xls)).getSheet(0).getCell(col, row).getContents();
    }

    @Test
    void listSearchAndColumns() throws Exception {
        // a first visit lists the pinned products only; a search lists every match
        String page = get("forms/TFrmPartInfo");
        assertTrue(page.contains("J9T001") && !page.contains("J9T002"), page);
        page = post("forms/TFrmPartInfo", "submit", "search", "searchText", "J9T");
        assertTrue(page.contains("J9T001") && page.contains("J9T002"), page);
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Brand_,Class1_,Unit_) values ('000000','J9T\"Q','J9T引号','J9TB','J9TC','个')");
        // A code holding a double quote must reach the page HTML-escaped as &quot; inside the
        // value attribute.
        assertTrue(post("forms/TFrmPartInfo", "submit", "search", "searchText", "J9T").contains("value=\"J9T&quot;Q\""));
        // 上市年月, 商品进价 and 默认仓别 each narrow it; the last search clears them from the page's buffer
        sql("update partinfo set PushMonth_=202401,InUP_=1.5,CWCode_='J9TW' where CorpNo_='000000' and Code_='J9T001'");
        for (String[] f : new String[][] { { "202401", "", "" }, { "", "1.5", "" }, { "", "", "J9TW" }, { "", "", "" } }) {
            page = post("forms/TFrmPartInfo", "submit", "search", "searchText", "J9T", "pushMonth", f[0], "inUP", f[1], "WHCode", f[2]);
            // Each single filter matches only J9T001, so J9T002 must show only in the last round.
            // There all three values are blank, and String.join of the row is the empty string.
            assertTrue(page.contains("J9T001") && page.contains("J9T002") == String.join("", f).isEmpty(), page);
        }

        // Repeated columns parameters carry several choices. With only Code_ saved, the
        // English-name column disappears, and adding EnDescSpec brings it back.
        page = post("forms/TFrmPartInfo.setCustomGrid", "save", "1", "columns", "Code_");
        assertTrue(page.contains("保存成功"), page);
        assertFalse(get("forms/TFrmPartInfo").contains("英文名称"));
        post("forms/TFrmPartInfo.setCustomGrid", "save", "1", "columns", "Code_", "columns", "EnDescSpec");
        assertTrue(get("forms/TFrmPartInfo").contains("英文名称"));
    }

    @Test
    void appendAndCopy() throws Exception {
        // classify 0 adds a plain part. ListUP_ is stored with four decimals, so the listUP of 2
        // reads back as 2.0000.
        String page = post("forms/TFrmPartInfo.appendBySelf", "opera", "true", "classify", "0", "brand", "J9TB",
                "class1", "J9TC", "desc", "J9T新品", "spec", "", "unit", "PCS", "inUP", "1", "listUP", "2", "weight", "", "initStock", "15");
        assertTrue(page.contains("商品添加成功！") && page.contains("J9T新品"), page);
        assertEquals("2.0000", one("select ListUP_ from partinfo where CorpNo_='000000' and Desc_='J9T新品'"));
        // 期初库存 goes to the part's stock row, where the list and the merge read it
        assertEquals("15", one("select ps.InitStock_ from partstock ps join partinfo pi on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_"
                + " where pi.CorpNo_='000000' and pi.Desc_='J9T新品' order by ps.UID_ desc"));

        // a model (增加型号) is its own Marque_, so the 子项列表 of its page opens its sub items
        page = post("forms/TFrmPartInfo.appendBySelf", "opera", "true", "classify", "1", "brand", "J9TB", "class1", "J9TC",
                "desc", "J9T型号");
        // The model's code is assigned by the server, so it is read back by description. It is
        // then posted as marque when the sub item is added with classify 2.
        String model = one("select Code_ from partinfo where CorpNo_='000000' and Desc_='J9T型号'");
        assertTrue(page.contains("J9T型号"), page); // FrmMarque.setMarque
        assertTrue(get("forms/TFrmPartInfo.modify?partCode=" + model).contains("FrmMarque.subitemList?marque=" + model));
        get("forms/FrmMarque.subitemList?marque=" + model);
        // The sub-item list is opened before this post, and the post answers that same list with
        // the new sub item in it.
        page = post("forms/TFrmPartInfo.appendBySelf", "opera", "true", "classify", "2", "marque", model, "brand", "J9TB",
                "class1", "J9TC", "desc", "J9T子项");
        assertTrue(page.contains("商品添加成功！") && page.contains("J9T子项"), page); // FrmMarque.subitemList

        // copyPart fills the add form from J9T001, so J9T001's name appears as the value of the
        // desc field.
        page = get("forms/TFrmPartInfo.copyPart?partCode=J9T001&classify=0");
        assertTrue(page.contains("已将 J9T001 的商品信息复制") && page.contains("value=\"J9T置顶\""), page);

        // A blank brand and then a blank main class each stop the add, each with its own message.
        page = post("forms/TFrmPartInfo.appendBySelf", "opera", "true", "classify", "0", "brand", "", "class1", "J9TC",
                "desc", "J9T无品牌");
        assertTrue(page.contains("商品品牌不允许为空，请您先选择一个商品品牌！"), page);
        page = post("forms/TFrmPartInfo.appendBySelf", "opera", "true", "classify", "0", "brand", "J9TB",
                "class1", "", "desc", "J9T无大类");
        assertTrue(page.contains("商品大类不能为空，请您选择一个商品大类！"), page);
    }

    @Test
    void modifyBoxFieldDictionaryMonopoly() throws Exception {
        // An empty inUP is accepted. warnNum and initStock are written to partstock rather than to
        // partinfo.
        String page = post("forms/TFrmPartInfo.modify?partCode=J9T001", "opera", "submit", "desc", "J9T改名",
                "brand", "J9TB", "class1", "J9TC", "spec", "S1", "unit", "个", "inUP", "", "remark", "备注", "warnNum", "10", "initStock", "7");
        assertTrue(page.contains("保存信息成功！"), page);
        assertEquals("J9T改名", one("select Desc_ from partinfo where Code_='J9T001'"));
        // 安全库存 and 期初库存 go to the stock row, where the merge reads 期初库存 and the page shows it
        assertEquals("10.0000|7", one("select concat(WarnNum_,'|',InitStock_) from partstock where Code_='J9T001'"));
        // J9T002 was seeded with an opening stock of 2, and its edit form shows that as 2.0.
        assertTrue(get("forms/TFrmPartInfo.modify?partCode=J9T002").contains("name=\"initStock\" value=\"2.0\""));
        // A post that carries only an empty desc is stopped by the name check.
        page = post("forms/TFrmPartInfo.modify?partCode=J9T001", "opera", "submit", "desc", "");
        assertTrue(page.contains("商品品名不允许为空！"), page);
        // a spec item whose model has no options posts no property
        page = post("forms/TFrmPartInfo.modify?partCode=J9T002", "opera", "submit", "desc", "J9T子项", "classify", "2",
                "brand", "J9TB", "class1", "J9TC", "unit", "个");
        assertTrue(page.contains("保存信息成功！"), page);

        // box_num_ and pallet_num_ are saved by modifyBoxInfo, and pallet_num_ is read back from
        // partinfo.
        page = post("forms/TFrmPartInfo.modifyBoxInfo", "partCode", "J9T001", "box_num_", "12", "pallet_num_", "240",
                "opera", "submit");
        assertTrue(page.contains("修改完成！"), page);
        assertEquals("240", one("select pallet_num_ from partinfo where Code_='J9T001'"));

        // Empty entries and repeats are dropped, so A,,B,A is saved as A,B.
        page = post("forms/TFrmPartInfo.saveFieldDictionary", "field", "vc_name_", "textVal", "A,,B,A");
        assertTrue(page.contains("\"result\":true") && page.contains("A,B"), page);
        // An empty field name gets an error message instead of a save.
        page = post("forms/TFrmPartInfo.saveFieldDictionary", "field", "", "textVal", "A");
        assertTrue(page.contains("字段名称允许为空！"), page);

        // A monopoly row for area J9T华东 with Control_ set to 1, which the monopoly page shows as
        // allowed to sell.
        sql("insert into partaread (CorpNo_,PartCode_,AreaCode_,CusCode_,Control_,AppUser_,AppDate_)"
                + " values ('000000','J9T001','J9T华东','C01',1,'admin',now())");
        page = get("forms/TFrmPartInfo.showMonopolySet?partCode=J9T001");
        assertTrue(page.contains("J9T华东") && page.contains("允许销售") && page.contains("商品料号：J9T001"), page);

        // a user who may look but not change saves nothing
        sql("update s_userinfo set Permissions_='base.product.manage#view' where CorpNo_='000000' and Code_='j9tu'");
        signIn("000000", "j9tu");
        page = post("forms/TFrmPartInfo.modify?partCode=J9T001", "opera", "submit", "desc", "J9T越权", "brand", "J9TB",
                "class1", "J9TC", "unit", "个");
        assertTrue(page.contains("您没有修改权限"), page);
        // The refused post leaves the name saved earlier in this test in place.
        assertEquals("J9T改名", one("select Desc_ from partinfo where Code_='J9T001'"));
    }

    @Test
    void deleteEnableDisable() throws Exception {
        // Both codes are sent as repeated checkBoxName values, and used=2 stops every checked
        // part.
        String page = post("forms/TFrmPartInfo.batchUpdatePartUsed?used=2", "checkBoxName", "J9T001", "checkBoxName",
                "J9T002");
        assertTrue(page.contains("批次停用成功！"), page);
        assertEquals("2", one("select Used_ from partinfo where Code_='J9T002'"));
        // A post with no checked codes gets the choose-a-part message.
        page = post("forms/TFrmPartInfo.batchUpdatePartUsed?used=1");
        assertTrue(page.contains("请选择停用的商品！"), page);

        page = get("forms/TFrmPartInfo.enableOrStop?used=1&partCode=J9T001");
        assertTrue(page.contains("商品料号J9T001已成功启用！"), page);
        assertEquals("1", one("select Used_ from partinfo where Code_='J9T001'"));
        assertTrue(get("forms/TFrmPartInfo.enableOrStop?used=1&partCode=").contains("商品编号不允许为空！"));

        // a part with stock stays; one without goes
        page = get("forms/TFrmPartInfo.deleteProduct?partCode=J9T001");
        assertTrue(page.contains("商品尚有库存，不允许删除：J9T001"), page);
        page = get("forms/TFrmPartInfo.deleteProduct?partCode=J9T002");
        assertTrue(page.contains("商品料号J9T002已删除！"), page);
        // The one helper returns null when no row matches, so the part row is gone.
        assertEquals(null, one("select Code_ from partinfo where Code_='J9T002'"));
    }

    @Test
    void reclassify() throws Exception {
        // The first post carries only the checked codes and answers the form for a new brand. The
        // save post carries no codes, so the server keeps the selection between the two requests.
        String page = post("forms/TFrmPartInfo.modifyPartClassify", "checkBoxName", "J9T001", "checkBoxName", "J9T002");
        assertTrue(page.contains("新的品牌"), page);
        // Only a class whose Chk flag is 1 changes, along with the brand. Class1_ and Class2_ are
        // set and class3 is left alone, so J9T002 ends with J9TB2, J9TC2 and 中.
        page = post("forms/TFrmPartInfo.modifyPartClassify", "opera", "save", "brand", "J9TB2", "class1Chk", "1",
                "class1", "J9TC2", "class2Chk", "1", "class2", "中", "class3", "");
        assertTrue(page.contains("已变更了共计2个商品料号的品牌或类别归属！"), page);
        assertEquals("J9TB2J9TC2中", one("select concat(Brand_,Class1_,Class2_) from partinfo where Code_='J9T002'"));

        // After the save, an empty post finds no selection and asks for parts to be chosen.
        page = post("forms/TFrmPartInfo.modifyPartClassify");
        assertTrue(page.contains("请您先选择您需要修改类别的商品！"), page);
    }

    @Test
    void moveCategoryAndCusObjects() throws Exception {
        // Categories whose names start with J9T are cleared first, and 1003 serves as the parent
        // code throughout.
        sql("delete from objtype where CorpNo_=? and Name_ like 'J9T%'", "000000");
        // Posting checked codes to moveCategory records the selection and offers appendCusObject.
        // The later GET with only objType moves both parts.
        String page = post("forms/TFrmPartInfo.moveCategory", "PCode", "1003", "categoryTag", "part",
                "checkBoxName", "J9T001", "checkBoxName", "J9T002");
        assertTrue(page.contains("已勾选：J9T001,J9T002") && page.contains("TFrmPartInfo.appendCusObject"), page);
        page = post("forms/TFrmPartInfo.appendCusObject", "PCode_", "1003", "Name_", "J9T饮料");
        assertTrue(page.contains("已增加分类 J9T饮料"), page);
        // The new category's code is assigned by the server and is read back by its name.
        String code = one("select Code_ from objtype where CorpNo_='000000' and Name_='J9T饮料'");

        page = get("forms/TFrmPartInfo.moveCategory?objType=" + code);
        assertTrue(page.contains("已将 2 笔资料移至分类 " + code) && page.contains("J9T002"), page);
        assertEquals(code, one("select ObjType_ from partinfo where Code_='J9T002'"));
        // A category that still holds parts cannot be deleted. Moving both parts back to 1003 lets
        // the delete succeed.
        assertTrue(get("forms/TFrmPartInfo.deleteCusObject?Code_=" + code).contains("下存在商品资料，不允许删除！"));

        sql("update partinfo set ObjType_='1003' where CorpNo_='000000' and Code_ like 'J9T%'");
        page = get("forms/TFrmPartInfo.deleteCusObject?Code_=" + code);
        assertTrue(page.contains("已删除分类 " + code), page);
        assertTrue(post("forms/TFrmPartInfo.appendCusObject", "PCode_", "1003", "Name_", "").contains("分类名称不允许为空！"));
        get("forms/TFrmPartInfo?objType=1003");
    }

    @Test
    void mergeRepeatPartCode() throws Exception {
        // Exactly two codes are needed, so one code alone gets the pick-two message.
        String page = post("forms/TFrmPartInfo.mergeRepeatPartCode", "checkBoxName", "J9T001");
        assertTrue(page.contains("请您一次选择两个商品进行合并！"), page);
        page = post("forms/TFrmPartInfo.mergeRepeatPartCode", "checkBoxName", "J9T001", "checkBoxName", "J9T002");
        assertTrue(page.contains("保留左边的料号，合并掉右边的料号") && page.contains("J9T其它"), page);
        // Without the radio field the merge direction is missing and nothing is sent. The next
        // post chooses left, which keeps J9T001.
        page = post("forms/TFrmPartInfo.mergeRepeatPartCode?sync=false", "opera", "save", "leftCode", "J9T001",
                "rightCode", "J9T002");
        assertTrue(page.contains("请选择商品合并的方向！"), page);
        page = post("forms/TFrmPartInfo.mergeRepeatPartCode?sync=false", "opera", "save", "leftCode", "J9T001",
                "rightCode", "J9T002", "radio", "left");
        assertTrue(page.contains("商品合并 申请已发送成功"), page);
        // the queue stops the merged code and moves its opening stock to the kept one
        for (int i = 0; i < 50 && !"2".equals(one("select Used_ from partinfo where Code_='J9T002'")); i++)
            Thread.sleep(200);
        // The loop above polls up to 50 times, 200 ms apart (about 10 seconds), until J9T002 is
        // stopped. J9T001's opening stock of 0 plus J9T002's 2 gives the expected 2.
        assertEquals("2", one("select Used_ from partinfo where Code_='J9T002'"));
        assertEquals("2", one("select InitStock_ from partstock where Code_='J9T001'"));
        // Merging the same right-hand code again is refused, and the message names it.
        page = post("forms/TFrmPartInfo.mergeRepeatPartCode?sync=false", "opera", "save", "leftCode", "J9T001",
                "rightCode", "J9T002", "radio", "left");
        assertTrue(page.contains("商品料号 J9T002 已经被合并过，不允许再次合并！"), page);
    }

    @Test
    void exportAndImportExcel() throws Exception {
        sql("update partstock set InitStock_=24 where CorpNo_='000000' and Code_='J9T001'"); // as a merge leaves it
        String page = post("forms/TFrmPartInfo", "submit", "search", "searchText", "J9T001");
        // The export link on the search page names a service and a hex exportKey. The pattern
        // accepts the & both raw and escaped as &amp;, and the same pair then serves both export
        // downloads.
        var m = java.util.regex.Pattern.compile("TFrmPartInfo.export\\?service=([^&\"]+)&(?:amp;)?exportKey=([0-9a-f]+)").matcher(page);
        assertTrue(m.find(), page);
        var file = download("forms/TFrmPartInfo.export?service=" + m.group(1) + "&exportKey=" + m.group(2));
        int code = 0; // the list's columns, in the order its rows bring them
        // The loop finds the column whose row-0 title is Code_, since row 1 holds the only match,
        // J9T001. InitStock_ is located the same way.
        while (!"Code_".equals(cell(file.body(), code, 0)))
            code++;
        assertEquals("J9T001", cell(file.body(), code, 1));
        int init = 0;
        while (!"InitStock_".equals(cell(file.body(), init, 0)))
            init++;
        assertEquals("24", cell(file.body(), init, 1));
        // the e-commerce platform template (奇门) of the same search has its own columns
        file = download("forms/TFrmPartInfo.exportQimen?service=" + m.group(1) + "&exportKey=" + m.group(2));
        // Column 0 holds the title in row 0 and J9T001 in row 1.
        assertEquals("商品编码|J9T001", cell(file.body(), 0, 0) + "|" + cell(file.body(), 0, 1));

        // columns in the template's order (品牌 is the 9th, 零售价 the 21st)
        page = text(upload("forms/TFrmPartInfo.importExcel", xls("商品编号|品名|规格|||单位|||品牌|商品大类|||||||||||零售价",
                "J9T010|J9T导入|X|||个|||J9TB|J9TC|||||||||||4", "J9T001|J9T重复|X|||个|||J9TB|J9TC|||||||||||4")));
        // Empty titles keep each field at its template position. J9T001 already exists, so of the
        // 2 rows only 1 is imported, and the error names J9T001.
        assertTrue(page.contains("共 2 笔，成功 1 笔") && page.contains("商品料号已存在：J9T001"), page);
        // The 零售价 of 4 is stored as ListUP_ with four decimals.
        assertEquals("4.0000", one("select ListUP_ from partinfo where Code_='J9T010'"));

        // 型号 and 质检周期 land in ModelCode_ and QCCycle_, and 重量 is posted beside them.
        page = text(upload("forms/TFrmPartInfo.importAttributeExcel", xls("商品编号|重量|型号|质检周期", "J9T001|2.5|M9|4"),
                "importFile", "true"));
        assertTrue(page.contains("商品属性更新成功！"), page);
        assertEquals("M9|4", one("select concat(ModelCode_,'|',QCCycle_) from partinfo where Code_='J9T001'"));

        // 禁止采购 set to Y is stored as ForbidPur_ 1, and 旧条码 becomes OldBarcode_.
        page = text(upload("forms/TFrmPartInfo.importBatchPartExcel", xls("商品编号|旧条码|禁止采购", "J9T001|OLD9|Y"),
                "importBatchPartFile", "true"));
        assertTrue(page.contains("商品资料批次维护完成！"), page);
        assertEquals("OLD9|1", one("select concat(OldBarcode_,'|',ForbidPur_) from partinfo where Code_='J9T001'"));
        // A 19-digit old barcode is refused because the limit is 18.
        page = text(upload("forms/TFrmPartInfo.importBatchPartExcel", xls("商品编号|旧条码", "J9T001|1234567890123456789"),
                "importBatchPartFile", "true"));
        assertTrue(page.contains("旧条码 1234567890123456789 长度不能大于18"), page);
    }

    @Test
    void syncToCloudWarehouse() throws Exception {
        // The access rows of 000000 and the cloud parts of J9TCSM are reset, and access to J9TCSM
        // is then granted with status 1.
        sql("delete from t_csm_access where corp_no_='000000'");
        sql("delete from csm_part where corp_no_='J9TCSM'");
        sql("insert into t_csm_access (corp_no_,csm_corp_no_,status_) values ('000000','J9TCSM',1)");
        // A search without csmCorpNo asks for a cloud corp. An unknown corp is reported as not
        // connected.
        String page = post("forms/TFrmPartInfo.csmSyncPart?Classify_=1", "submit", "search", "searchText", "J9T");
        assertTrue(page.contains("请先选择云仓企业！"), page);
        page = post("forms/TFrmPartInfo.csmSyncPart?Classify_=1", "submit", "search", "csmCorpNo", "J9TNONE");
        assertTrue(page.contains("您当前未接入云仓，请联系相关人员"), page);

        // The sync is queued. The loop below polls up to 50 times, 200 ms apart, until the
        // csm_part row appears.
        page = post("forms/TFrmPartInfo.syncPartToCsm", "asyncCorpNo", "J9TCSM", "checkBoxName", "J9T001");
        assertTrue(page.contains("操作成功！"), page);
        for (int i = 0; i < 50 && one("select code_ from csm_part where corp_no_='J9TCSM'") == null; i++)
            Thread.sleep(200);
        assertEquals("J9T001", one("select code_ from csm_part where corp_no_='J9TCSM'"));
        // Synced=1 lists only parts already sent to J9TCSM, so J9T001 shows and J9T002 does not.
        page = post("forms/TFrmPartInfo.csmSyncPart?Classify_=1", "submit", "search", "csmCorpNo", "J9TCSM",
                "searchText", "J9T", "Synced", "1");
        assertTrue(page.contains("J9T001") && !page.contains("J9T002"), page);
        // The access row is removed again so that other tests start without cloud access.
        sql("delete from t_csm_access where corp_no_='000000'");
    }

    @Test
    void shopSyncCodes() throws Exception {
        // Shop J9TSH, named J9T店, is created. The sync import matches the shop by its name, and
        // J9TX, which is no part, is reported.
        sql("delete from t_link_shop_info where shop_code_='J9TSH'");
        sql("delete from part_sync_info where shop_code_='J9TSH'");
        sql("insert into t_link_shop_info (corp_no_,shop_code_,shop_name_) values ('000000','J9TSH','J9T店')");
        String page = text(upload("forms/TFrmPartInfo.importPartSyncExcel",
                xls("店铺名称|商品编号", "J9T店|J9T001", "J9T店|J9TX"), "importFile", "true"));
        assertTrue(page.contains("[J9T店,J9TSH,J9T001]导入成功！") && page.contains("找不到商品编码J9TX"), page);
        // TFrmPartInfo2's import adds J9T002 to the same shop, so the sync list then holds both
        // parts.
        page = text(upload("forms/TFrmPartInfo2.importExcel", xls("店铺名|编码|组合商品", "J9T店|J9T002|否")));
        assertTrue(page.contains("共 1 笔，成功 1 笔") && page.contains("导入成功"), page);

        page = get("forms/TFrmPartInfo.syncPartList?shopCode=J9TSH");
        assertTrue(page.contains("J9T001") && page.contains("J9T002"), page);
        // Clearing removes every sync row of the shop, leaving a count of 0. An unknown shop code
        // is named in the refusal.
        page = get("forms/TFrmPartInfo.shopSyncClear?shopCode=J9TSH");
        assertTrue(page.contains("清空成功"), page);
        assertEquals("0", one("select count(*) from part_sync_info where shop_code_='J9TSH'"));
        assertTrue(get("forms/TFrmPartInfo.shopSyncClear?shopCode=J9TNONE").contains("店铺 J9TNONE 不存在"));
    }

    @Test
    void channelLinks() throws Exception {
        sql("delete from part_eshop where PartCode_ like 'J9T%'");
        // A part may hold one link per shop type, so a second add with shopCode 1 for J9T001 is
        // refused.
        String page = post("forms/TFrmPartInfo.appendChannel?partCode=J9T001", "opera", "append", "partCode", "J9T001",
                "shopCode", "1", "shopUrl", "https://j9t.example/1");
        assertTrue(page.contains("添加成功，您可以继续添加或返回！"), page);
        page = post("forms/TFrmPartInfo.appendChannel?partCode=J9T001", "opera", "append", "partCode", "J9T001",
                "shopCode", "1", "shopUrl", "https://j9t.example/1");
        assertTrue(page.contains("电商平台【天猫】链接已经存在，请勿重复添加"), page);
        assertTrue(get("forms/TFrmPartInfo.channel?partCode=J9T001").contains("https://j9t.example/1"));

        // modifyChannel finds the row by partCode and shopType and overwrites its URL and status.
        page = post("forms/TFrmPartInfo.modifyChannel?partCode=J9T001&shopType=1", "opera", "append", "partCode",
                "J9T001", "shopType", "1", "shopUrl", "https://j9t.example/2", "status", "0");
        assertTrue(page.contains("保存成功！"), page);
        assertEquals("https://j9t.example/2|0", one("select concat(EshopPartUrl_,'|',Status_) from part_eshop where PartCode_='J9T001'"));
        // With an empty partCode the channel page asks for the page to be entered again.
        assertTrue(get("forms/TFrmPartInfo.channel?partCode=").contains("商品编号为空，请重新进入此页面"));
    }

    @Test
    void partAttributes() throws Exception {
        // a corp of its own, whose industry names the class's attributes
        sql("delete from s_ourinfo where CorpNo_='J9TCP'");
        sql("delete from s_userinfo where CorpNo_='J9TCP'");
        sql("delete from csp_part_class where Industry_='J9TIND'");
        sql("delete from class_attr where CorpNo_='J9TCP'");
        sql("delete from part_attr where CorpNo_='J9TCP'");
        sql("delete from partinfo where CorpNo_='J9TCP'");
        // Industry J9TIND owns class J9T, named J9T类, and that class has the attributes J9TA1 颜色
        // and J9TA2 尺寸. The part names its class by that name in Class1_.
        sql("insert into s_ourinfo (CorpNo_,Status_,Name_,ShortName_,Industry_) values ('J9TCP',1,'J9T','J9T','J9TIND')");
        sql("insert into s_userinfo (CorpNo_,Code_,Name_,Enabled_,Permissions_) values ('J9TCP','j9t','J9T',1,'*')");
        sql("insert into csp_part_class (Industry_,Code_,Name_,Level_) values ('J9TIND','J9T','J9T类',1)");
        sql("insert into class_attr (CorpNo_,ClassCode_,Code_,Name_,AppDate_,UpdateDate_) values"
                + " ('J9TCP','J9T','J9TA1','颜色',now(),now()),('J9TCP','J9T','J9TA2','尺寸',now(),now())");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Class1_,Status_,AppDate_) values ('J9TCP','J9TX1','J9T品','J9T类',1,now())");
        signIn("J9TCP", "j9t");

        // Attribute values are posted with the attribute codes as field names.
        String page = post("forms/TFrmPartInfo.setPartAttr", "opera", "append", "partCode", "J9TX1", "class1", "J9T类",
                "J9TA1", "红", "J9TA2", "L");
        assertTrue(page.contains("保存成功！") && page.contains("value=\"红\""), page);
        // In the export, column 3 of row 1 holds 红, the J9TA1 value of J9TX1.
        var file = download("forms/TFrmPartInfo.exportPartAttr?class1=" + java.net.URLEncoder.encode("J9T类", "UTF-8"));
        assertEquals("红", cell(file.body(), 3, 1));
        // Import columns are titled by attribute name, and 尺寸 is left empty. After the import, 颜色
        // reads 蓝 and the corp holds a single part_attr row.
        page = text(upload("forms/TFrmPartInfo.importPartAttr", xls("Code_|颜色|尺寸", "J9TX1|蓝|"), "partCode", "J9TX1",
                "class1", "J9T类", "importBatchAttrFile", "true"));
        assertTrue(page.contains("商品属性批次维护完成！") && page.contains("value=\"蓝\""), page);
        assertEquals("1", one("select count(*) from part_attr where CorpNo_='J9TCP'"));

        // An empty class1 is refused, and a class with no attributes has nothing to set.
        assertTrue(get("forms/TFrmPartInfo.exportPartAttr?class1=").contains("class1 不允许为空"));
        assertTrue(get("forms/TFrmPartInfo.setPartAttr?partCode=J9TX1&class1=J9T无").contains("该类别暂无可设置属性"));
    }

    // Attributes made on TFrmClassAttr for the class of the corp's industry (the seed corp's
    // 制造业普及版), not those of the same-name class of another industry
    @Test
    void classAttributesOfTheIndustry() throws Exception {
        sql("delete from part_attr where PartCode_='J9T001'");
        sql("delete from class_attr where ClassCode_ in ('W22K1','W22K2')");
        sql("delete from csp_part_class where Code_ in ('W22K1','W22K2')");
        // Two classes share the name W22类 in different industries. J9T001 names only that text, so
        // its class must be resolved through the corp's industry.
        sql("insert into csp_part_class (Industry_,Code_,Name_,Level_) values ('制造业普及版','W22K1','W22类',1),('W22别业','W22K2','W22类',1)");
        sql("update partinfo set Class1_='W22类' where CorpNo_='000000' and Code_='J9T001'");
        // Each class gets one attribute through TFrmClassAttr. The class page is opened first with
        // its code, and then the append posts the attribute name.
        for (String[] attr : new String[][] { { "W22K1", "W22颜色" }, { "W22K2", "W22别属性" } }) {
            get("forms/TFrmClassAttr?code=" + attr[0]);
            post("forms/TFrmClassAttr.append?classCode=" + attr[0], "opera", "append", "name", attr[1]);
        }
        String page = get("forms/TFrmPartInfo.setPartAttr?partCode=J9T001&class1=" + java.net.URLEncoder.encode("W22类", "UTF-8"));
        assertTrue(page.contains("W22颜色") && !page.contains("W22别属性"), page);
        // The field name W22K10001 is the class code W22K1 followed by 0001, posted as the code of
        // W22颜色.
        page = post("forms/TFrmPartInfo.setPartAttr", "opera", "append", "partCode", "J9T001", "class1", "W22类", "W22K10001", "红");
        assertTrue(page.contains("保存成功！") && page.contains("value=\"红\""), page);
        var file = download("forms/TFrmPartInfo.exportPartAttr?class1=" + java.net.URLEncoder.encode("W22类", "UTF-8"));
        assertEquals("红", cell(file.body(), 3, 1));
        page = text(upload("forms/TFrmPartInfo.importPartAttr", xls("Code_|W22颜色", "J9T001|蓝"), "partCode", "J9T001",
                "class1", "W22类", "importBatchAttrFile", "true"));
        assertTrue(page.contains("商品属性批次维护完成！") && page.contains("value=\"蓝\""), page);
    }

    @Test
    void templatesAndGroups() throws Exception {
        // Groups and templates whose values start with J9T are reset, and process J9TP is
        // recreated enabled.
        sql("delete from modelgroup where CorpNo_='000000' and Value_ like 'J9T%'");
        sql("delete from modeltemplate where CorpNo_='000000' and Value_ like 'J9T%'");
        sql("delete from bomprocess where CorpNo_='000000' and Code_='J9TP'");
        sql("insert into bomprocess (CorpNo_,Code_,Name_,Disable_) values ('000000','J9TP','J9T冲压',0)");
        // A group is keyed by Value_, Group_, Class3_ and Color_. A blank Value_ is refused, and
        // groupMaintain then lists the group under J9T系列.
        String page = post("forms/TFrmPartInfo.groupAdd", "opera", "submit", "Value_", "J9TV", "Group_", "J9TG",
                "Class3_", "J9T系列", "MainColor_", "0");
        assertTrue(page.contains("添加成功"), page);
        page = post("forms/TFrmPartInfo.groupAdd", "opera", "submit", "Value_", "", "Group_", "J9TG", "Class3_", "x");
        assertTrue(page.contains("值不允许为空！"), page);
        assertTrue(post("forms/TFrmPartInfo.groupMaintain", "submit", "search").contains("J9T系列"));

        // the edit page carries the original colour (Color_) so the save finds the row it changes
        page = get("forms/TFrmPartInfo.modifyGroup?Value_=J9TV&Group_=J9TG&Class3_=" + java.net.URLEncoder.encode("J9T系列", "UTF-8") + "&Color_=0");
        assertTrue(page.contains("name=\"Color_\" id=\"Color_\" value=\"0\""), page);
        // oldClass3 carries the Class3_ before the change, so the save finds the row while Class3_
        // and MainColor_ change to J9T新 and 2.
        page = post("forms/TFrmPartInfo.modifyGroup", "Value_", "J9TV", "Group_", "J9TG", "Class3_", "J9T新", "Color_", "0",
                "oldClass3", "J9T系列", "MainColor_", "2", "opera", "save");
        assertTrue(page.contains("操作成功！"), page);
        assertEquals("J9T新|2", one("select concat(Class3_,'|',MainColor_) from modelgroup where Value_='J9TV'"));

        // The template ties group J9TG, process J9TP and part J9T001. The list shows MainColor_ 1
        // as 配色1 and links the edit page by UID_.
        page = post("forms/TFrmPartInfo.appendTemplate", "opera", "submit", "Value_", "J9TT", "Description_", "描述",
                "Group_", "J9TG", "ProcCode_", "J9TP", "PartCode_", "J9T001", "MainColor_", "1");
        assertTrue(page.contains("保存成功！"), page);
        String uid = one("select UID_ from modeltemplate where Value_='J9TT'");
        page = post("forms/TFrmPartInfo.templateMaintain", "submit", "search");
        assertTrue(page.contains("TFrmPartInfo.modifyTemplate?uid=" + uid) && page.contains(">配色1</td>"), page);
        page = get("forms/TFrmPartInfo.modifyTemplate?uid=" + uid);
        // The edit page shows the process by its name, J9T冲压, and the part as its name and spec
        // joined, J9T置顶S1.
        assertTrue(page.contains("value=\"J9T冲压\"") && page.contains("value=\"J9T置顶S1\""), page);
        // The modify answer shows the new Unit_ at once, and the list then shows it too.
        page = post("forms/TFrmPartInfo.modifyTemplate", "opera", "modify", "Value_", "J9TT", "Description_", "改过",
                "Group_", "J9TG", "PartCode_", "J9T001", "Unit_", "箱", "MainColor_", "1");
        assertTrue(page.contains("修改模板成功") && page.contains("name=\"Unit_\" value=\"箱\""), page);
        assertEquals("改过", one("select Description_ from modeltemplate where UID_=?", uid));
        assertTrue(post("forms/TFrmPartInfo.templateMaintain", "submit", "search").contains(">箱</td>"));
        // Deleting twice checks both outcomes: the first delete succeeds and the second finds no
        // template.
        assertTrue(get("forms/TFrmPartInfo.deleteTemplate?uid=" + uid).contains("删除材料模板成功"));
        assertTrue(get("forms/TFrmPartInfo.deleteTemplate?uid=" + uid).contains("模板不存在"));
    }
}
