/*
 * Exercises product models: adding, renaming and deleting a model's attributes, turning a part
 * into a sub item, reverting it to an ordinary part, and importing models and sub items from
 * Excel. Model pages act on the model chosen by an earlier request (setMarque, or the GET of
 * modifyMarque), so the later posts carry no part code and the order of calls matters. Attribute
 * values travel as name`value pairs, and a sub item's Spec_ is built from them as 名：值 joined by ，.
 * Imports go through the local upload helper, which posts a hand-built multipart body.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** Product models: attributes, sub items, turning a part into a sub item, importing by Excel. */
class FrmMarqueTest extends WebTestCase {

    @BeforeEach
    void clean() throws Exception {
        sql("delete from partinfo where CorpNo_='000000' and Code_ like 'J13%'");
        signIn("000000", "admin");
    }

    @Test
    void attributesAndSubItem() throws Exception {
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Classify_,Used_) values "
                + "('000000','J13M','J13型号','','PCS',1,1),('000000','J13S','J13子件','旧','PCS',0,1)");
        // setMarque selects J13M; the appendMarque posts below carry no part code and act on it.
        assertTrue(get("forms/FrmMarque.setMarque?marque=J13M").contains("J13型号"));
        String page = post("forms/FrmMarque.appendMarque", "opera", "save", "Name_", "颜色", "Option_", "红,蓝", "Default_", "红");
        assertTrue(page.contains("新增成功！") && page.contains("红,蓝"), page);
        post("forms/FrmMarque.appendMarque", "opera", "save", "Name_", "尺寸", "Option_", "S,M", "Default_", "M");
        get("forms/FrmMarque.modifyMarque?partCode=J13M&name=%E9%A2%9C%E8%89%B2");
        // ModifyOption holds old；new, here renaming 蓝 to 绿, so the options become 红,绿.
        page = post("forms/FrmMarque.modifyMarque", "opera", "save", "Name_", "颜色", "Option_", "红,蓝", "DeleteOption", "",
                "ModifyOption", "蓝；绿", "Default_", "红");
        assertTrue(page.contains("修改成功！") && page.contains("红,绿"), page);

        // turn J13S into a sub item of J13M
        assertTrue(get("forms/FrmMarque.selectMarque?partCode=J13S").contains("FrmMarque.setSpec?marque=J13M"));
        assertTrue(get("forms/FrmMarque.setSpec?marque=J13M&partCode=J13S").contains("颜色`绿"));
        // Each _property_N is a name`value pair. The result traced: Spec_ 颜色：绿，尺寸：S, Marque_ J13M,
        // and Classify_ 2 for a sub item.
        post("forms/FrmMarque.setSpec", "opera", "save", "_property_1", "颜色`绿", "_property_2", "尺寸`S");
        assertEquals("颜色：绿，尺寸：S|J13M|2", one("select concat(Spec_,'|',Marque_,'|',Classify_) from partinfo "
                + "where CorpNo_='000000' and Code_='J13S'"));
        page = get("forms/FrmMarque.subitemList?marque=J13M");
        assertTrue(page.contains("J13S") && page.contains("颜色：绿，尺寸：S"), page);
        // the sub item's part page and the add page of a sub item show the model's attributes
        assertTrue(get("forms/TFrmPartInfo.modify?partCode=J13S").contains("<option value=\"颜色`绿\" selected>"));
        assertTrue(get("forms/TFrmPartInfo.appendBySelf?classify=2&marque=J13M").contains("value=\"尺寸\">"));

        // The name parameter is 尺寸 URL-encoded, and deleting the attribute also drops its options
        // S,M.
        page = get("forms/FrmMarque.deleteMarque?partCode=J13M&name=%E5%B0%BA%E5%AF%B8");
        assertTrue(page.contains("删除成功！") && !page.contains("S,M"), page);
        assertTrue(get("forms/FrmMarque.deleteMarque?partCode=J13M&name=XX").contains("没有找到属性为【XX】的记录，请核查！"));
        assertTrue(post("forms/FrmMarque.appendMarque", "opera", "save", "Name_", "").contains("属性名称不允许为空"));
        assertTrue(get("forms/FrmMarque.updateMarque?partCode=J13NO&marque=J13M&classify=2").contains("商品编号 J13NO 不存在"));
    }

    @Test
    void renameAttributeAndBackToOrdinary() throws Exception {
        // clean() covers only J13 codes, so this test clears its own W23B parts.
        sql("delete from partinfo where CorpNo_='000000' and Code_ like 'W23B%'");
        // Option_ is JSON whose body begins with a header row. The model lists Name_, Option_ and
        // Default_, and the sub item lists Name_ and Value_ matching its Spec_.
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Classify_,Marque_,Used_,Option_) values "
                + "('000000','W23BM','W23B型号','','PCS',1,'',1,?),('000000','W23BS','W23B型号','颜色：红，尺寸：S','PCS',2,'W23BM',1,?)",
                "{\"body\":[[\"Name_\",\"Option_\",\"Default_\"],[\"颜色\",\"红\",\"红\"],[\"尺寸\",\"S\",\"S\"]]}",
                "{\"body\":[[\"Name_\",\"Value_\"],[\"颜色\",\"红\"],[\"尺寸\",\"S\"]]}");
        get("forms/FrmMarque.modifyMarque?partCode=W23BM&name=%E9%A2%9C%E8%89%B2"); // 颜色
        String page = post("forms/FrmMarque.modifyMarque", "opera", "save", "Name_", "色彩", "Option_", "红", "DeleteOption", "",
                "ModifyOption", "", "Default_", "红");
        assertTrue(page.contains("修改成功！"), page);
        // Renaming the attribute 颜色 to 色彩 carries through to the sub item's spec text.
        assertTrue(get("forms/FrmMarque.subitemList?marque=W23BM").contains("色彩：红，尺寸：S"));
        // a renamed option is renamed in the sub items too
        get("forms/FrmMarque.modifyMarque?partCode=W23BM&name=%E8%89%B2%E5%BD%A9"); // 色彩
        post("forms/FrmMarque.modifyMarque", "opera", "save", "Name_", "色彩", "Option_", "红", "DeleteOption", "",
                "ModifyOption", "红；赤", "Default_", "红");
        assertTrue(get("forms/FrmMarque.subitemList?marque=W23BM").contains("色彩：赤，尺寸：S"));
        get("forms/FrmMarque.updateOption?code=W23BM");
        // After updateOption, neither the old attribute name 颜色 nor the old value 红 is left in the
        // model's Option_.
        String option = one("select Option_ from partinfo where CorpNo_='000000' and Code_='W23BM'");
        assertTrue(!option.contains("颜色") && !option.contains("红"), option);
        // 设置为普通商品
        sql("delete from scmsupbrand where CorpNo_='000000' and Brand_='W23B牌'"); // the part page it returns to needs a brand
        sql("insert into scmsupbrand (CorpNo_,Brand_) values ('000000','W23B牌')");
        // classify=0 without a marque turns the sub item back into an ordinary part, leaving
        // Classify_ 0 and an empty Marque_, as in 0|.
        assertTrue(get("forms/FrmMarque.updateMarque?partCode=W23BS&classify=0").contains("设置成功！"));
        assertEquals("0|", one("select concat(Classify_,'|',Marque_) from partinfo where CorpNo_='000000' and Code_='W23BS'"));
    }

    @Test
    void importModelsAndSubItems() throws Exception {
        // The first argument is the header row, and each further argument is one data row.
        byte[] models = FrmCodeClassTest.xls("商品编号,品名,规格,单位", "J13MA,J13杯子,,PCS");
        byte[] items = FrmCodeClassTest.xls("型号料号,商品编号,品名,规格,单位", "J13MA,J13MA-R,J13杯子,颜色：红,PCS",
                "J13MA,J13MA-B,J13杯子,颜色：蓝,PCS");
        String page = upload("importFile1", "file1", models);
        assertTrue(page.contains("[J13MA,J13杯子,]导入成功！"), page);
        page = upload("importFile2", "file2", items);
        assertTrue(page.contains("[J13MA-R,J13杯子,颜色：红]导入成功！"), page);
        // the model takes in the attribute values of its new sub items
        assertTrue(get("forms/FrmMarque.setMarque?marque=J13MA").contains("蓝,红"));
        page = upload("importFile2", "file2", items);
        assertTrue(page.contains("商品料号已存在：J13MA-R，不允许重复增加"), page);
        // The notice that repeats were ignored has to come before the duplicate-code message on
        // the page.
        assertTrue(page.indexOf("重复导入忽略") < page.indexOf("J13MA-R，不允许"), page);
        assertTrue(upload("importFile2", "file2", FrmCodeClassTest.xls("型号料号,商品编号,品名,规格,单位", ",J13X,J13杯子,颜色：红,PCS"))
                .contains("导入子项商品时，型号料号不允许为空！1"));
    }

    /**
     * Every upload is a single POST to FrmImpMarqueClassify. The first part is a field named after
     * the import button with value true, and the tests choose between importFile1 and importFile2
     * through it. The second part is the .xls file under the given field name.
     */
    private String upload(String button, String name, byte[] file) throws Exception {
        String b = "J13boundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + button + "\"\r\n\r\ntrue\r\n--" + b
                + "\r\nContent-Disposition: form-data; name=\"" + name + "\"; filename=\"j13.xls\"\r\nContent-Type: application/vnd.ms-excel\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // The raw workbook bytes sit between the part headers and the closing CRLF, and are not
        // encoded.
        body.write(file);
        // The boundary followed by -- closes the multipart body.
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + "forms/FrmImpMarqueClassify"))
                .header("Content-Type", "multipart/form-data; boundary=" + b)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }
}
