package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jxl.Sheet;
import jxl.Workbook;

class TFrmBOMExcelTest extends BomTestCase {

    @BeforeEach
    void setUpImport() throws Exception {
        sql("delete from partinfo where CorpNo_='000000' and Code_='J11BR'");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_) values ('000000','J11BR','J11批量品','r','PCS')");
    }

    // posts the import form as the browser does: its fields and the chosen file
    private String upload(String path, byte[] file, String... fields) throws Exception {
        String b = "J11boundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2)
            body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1]
                    + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"j11.xls\"\r\n"
                + "Content-Type: application/vnd.ms-excel\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + path))
                .header("Content-Type", "multipart/form-data; boundary=" + b)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void importMaterials() throws Exception {
        String page = get("forms/TFrmBOM.createBom?partCode=J11BP");
        String tbNo = page.replaceAll("(?s).*id=\"TBNo_\" name=\"TBNo_\" value=\"(OM\\d+)\".*", "$1");
        byte[] file = xls(new String[] { "商品编号", "制程", "底数", "组成用量" }, new String[] { "J11B3", "J11组装", "1", "6" });
        page = upload("forms/TFrmBOM.importExcel", file, "tbNo", tbNo, "importFile", "true");
        assertTrue(page.contains("材料清单导入完成"), page);
        assertEquals("6.0000", one("select AssNum_ from boml1 where TBNo_=? and PartCode_='J11B3'", tbNo));
        page = upload("forms/TFrmBOM.importExcel", file, "tbNo", tbNo, "importFile", "true");
        assertTrue(page.contains("当前材料清单不为空，不允许导入"), page);
    }

    @Test
    void importManyBoms() throws Exception {
        String page = upload("forms/TFrmBOM.batchImportBom", xls(
                new String[] { "管理编号", "产品编号", "产品制程", "商品编号", "制程", "底数", "组成用量" },
                new String[] { "J11MN", "J11BR", "J11组装", "J11B1", "J11组装", "1", "2" },
                new String[] { "J11MN", "J11BR", "J11组装", "J11B2", "J11包装", "1", "3" }), "importFile", "true");
        String tbNo = one("select TBNo_ from bomb where PartCode_='J11BR'");
        assertTrue(tbNo != null && page.contains(tbNo), page);
        assertEquals("2", one("select count(*) from boml1 where TBNo_=?", tbNo));
    }

    private byte[] bytes(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    private static String cells(byte[] file) throws Exception {
        StringBuilder sb = new StringBuilder();
        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(file)).getSheet(0);
        for (int r = 0; r < sheet.getRows(); r++)
            for (var cell : sheet.getRow(r))
                sb.append(cell.getContents()).append('|');
        return sb.toString();
    }

    @Test
    void exportAndPrint() throws Exception {
        String tbNo = newBom("J11BP");
        addProcesses(tbNo);
        assertTrue(cells(bytes("forms/TFrmBOM.exportDetail?tbNo=" + tbNo)).contains("J11BP"));
        String list = get("forms/TFrmBOM");
        String link = list.replaceAll("(?s).*href=\"(TFrmBOM.batchExportBomDetail\\?[^\"]*)\".*", "$1").replace("&amp;", "&");
        String text = cells(bytes("forms/" + link));
        assertTrue(text.contains("J11B1") && text.contains("J11B2"), text);
        assertTrue(new String(bytes("forms/TFrmBOM.exportPdf?tbNo=" + tbNo), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        get("forms/TFrmBOM.sendPrint2?tbNo=" + tbNo + "&printClassName=TRptTranBOM3");
        String json = post("forms/FrmSendPrint.print", "RptNum_", "1");
        assertTrue(json.contains("BOM清单") && json.contains("J11B1") && json.contains("J11组装"), json);
        assertEquals("1", one("select PrintTimes_ from bomh where TBNo_=?", tbNo));
        assertTrue(post("forms/TFrmBOM.sendPrint", "opera", "class1").contains("请先勾选需要打印的明细"));
    }
}
