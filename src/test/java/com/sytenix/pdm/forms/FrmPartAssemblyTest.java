/*
 * Builds a part assembly through its head and line pages, saves it as JSON, deletes a line, and
 * copies it under a product, which a second copy must reject. It also imports an assembly from an
 * Excel sheet in which one row names a missing part. setUp clears J11Y rows, inserts three parts
 * and signs in as 000000 admin.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class FrmPartAssemblyTest extends WebTestCase {

    @BeforeEach
    void setUp() throws Exception {
        // Lines are cleared before heads so that no line is left pointing at a removed head.
        sql("delete from part_assembly_b where code_ like 'J11Y%'");
        sql("delete from part_assembly_h where code_ like 'J11Y%'");
        sql("delete from partinfo where CorpNo_='000000' and Code_ like 'J11Y%'");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('000000','J11Y1','J11件一','y1','PCS'),"
                + "('000000','J11Y2','J11件二','y2','PCS'),('000000','J11YP','J11整机','yp','PCS')");
        signIn("000000", "admin");
    }

    @Test
    void assemblyLinesSaveDeleteCopy() throws Exception {
        assertTrue(post("forms/FrmPartAssembly.appendHead", "opera", "append", "code_", "J11YA", "name_", "")
                .contains("组件名称 不允许为空"));
        String page = post("forms/FrmPartAssembly.appendHead", "opera", "append", "code_", "J11YA", "name_", "J11组件Y");
        assertTrue(page.contains("J11组件Y"), page);
        // Each repeated checkBoxName adds one part to the assembly that appendHead just opened.
        page = post("forms/FrmPartAssembly.appendBody", "checkBoxName", "J11Y1", "checkBoxName", "J11Y2");
        assertTrue(page.contains("J11件一") && page.contains("J11件二"), page);
        // The body's first row names the columns, and only J11Y1 is saved, with quantity 4 and a
        // remark.
        String json = post("forms/FrmPartAssembly.saveData", "data", "{\"head\":{\"code_\":\"J11YA\",\"name_\":\"J11组件Y\"},"
                + "\"body\":[[\"part_code_\",\"ass_num_\",\"remark_\"],[\"J11Y1\",4,\"J11备注\"]]}");
        assertTrue(json.contains("保存成功"), json);
        page = get("forms/FrmPartAssembly.deleteBody?code=J11YA&partCode=J11Y2");
        assertTrue(page.contains("删除成功") && page.contains("J11备注") && !page.contains("J11件二"), page);
        // a copy under a product keeps the source and takes its lines
        page = get("forms/FrmPartAssembly.copyAssembly?copyCode=J11YA&partCode=J11YP");
        assertTrue(page.contains("J11整机,yp") && page.contains("J11件一"), page);
        // J11YP already has a copied assembly from the call above, so a second copy is refused.
        page = get("forms/FrmPartAssembly.copyAssembly?copyCode=J11YA&partCode=J11YP");
        assertTrue(page.contains("已存在重复的料品组件：J11YP"), page);
        page = get("forms/FrmPartAssembly");
        assertTrue(page.contains("J11组件Y") && page.contains("J11整机,yp"), page);
        // A head without a code or name is refused.
        assertFalse(post("forms/FrmPartAssembly.saveData", "data", "{\"head\":{}}").contains("保存成功"));
    }

    @Test
    void importFromExcel() throws Exception {
        // The header marks required columns with *. The second data row names the part J11NONE,
        // which setUp never inserts.
        String[][] rows = { { "组件编码", "组件品名*", "组件规格", "材料料号*", "用量*" }, { "J11YI", "J11导入组件", "", "J11Y1", "2" },
                { "J11YI", "J11导入组件", "", "J11NONE", "1" } };
        sql("delete from part_assembly_b where code_='J11YI'");
        sql("delete from part_assembly_h where code_='J11YI'");
        String page = new MultipartBody().file("file1", "j11.xls", xls(rows))
                .post(client, app.getUrl() + "forms/FrmPartAssembly.importExcel");
        // The import is partial: the valid row is saved while the missing part is reported on the
        // same page.
        assertTrue(page.contains("导入成功") && page.contains("商品 J11NONE 不存在"), page);
        assertTrue(get("forms/FrmPartAssembly.modify?code=J11YI").contains("J11件一"));
    }
}
