/*
 * Exercises the part model pages: adding, finding, renaming, linking a part, the model picker, the
 * delete guard and the Excel and PDF exports. find returns the first regex group from a page, with
 * &amp; turned back into &, so that a link taken from the HTML can be requested. download fetches
 * a forms path as raw bytes, so binary replies arrive intact. The first test is a chain: later
 * steps use the uid the search returns and the part linked earlier.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class TWebPartModelTest extends WebTestCase {

    private String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), text);
        // Links in HTML carry & as &amp;; without this replacement the query string would be
        // wrong.
        return m.group(1).replace("&amp;", "&");
    }

    private HttpResponse<byte[]> download(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + "forms/" + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void modelsAndTheirParts() throws Exception {
        sql("delete from PartModel where CorpNo_='000000' and Code_='J10M1'");
        sql("delete from PartInfo where CorpNo_='000000' and Code_='J10MP1'");
        sql("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Brand_,Class1_,Unit_,Used_) values('000000','J10MP1','J10件','规1','J10B','C1','PCS',0)");
        signIn("000000", "admin");
        String page = post("forms/TWebPartModel.appendModel", "opera", "append", "Code_", "J10M1", "Name_", "J10型号");
        assertTrue(page.contains("您已成功添加商品型号【J10M1】"), page);
        page = post("forms/TWebPartModel", "SearchText_", "J10M1", "submit", "search");
        // The uid is taken from the modify link in the search result.
        String uid = find(page, "TWebPartModel.modifyModel\\?uid=(\\d+)");
        // the modify form carries the model's uid in its hidden field
        page = get("forms/TWebPartModel.modifyModel?uid=" + uid);
        assertTrue(page.contains("name=\"uid\" id=\"uid\" value=\"" + uid + "\""), page);
        page = post("forms/TWebPartModel.modifyModel", "opera", "modify", "uid", uid, "Name_", "J10改名", "Remark_", "备");
        assertTrue(page.contains("商品型号【J10改名】修改成功！"), page);

        get("forms/TWebPartModel.download_PartInfo?uid=" + uid);
        // download_PartInfo was opened first with the uid, while these posts carry none. Without
        // partCode the link is refused.
        page = post("forms/TWebPartModel.append_PartModel");
        assertTrue(page.contains("请选择需要变更型号的商品！"), page);
        page = post("forms/TWebPartModel.append_PartModel", "partCode", "J10MP1");
        assertTrue(page.contains("商品型号更新成功！"), page);
        page = get("forms/TWebPartModel.downloadModel?uid=" + uid);
        assertTrue(page.contains("J10件"), page);
        // the read-only model field is filled by its picker
        page = get("forms/TWebPartModel.modifyPartModel?partCode=J10MP1");
        // The field is read-only and is followed by a span whose click opens the model dialog for
        // ModelCode_.
        assertTrue(page.contains("readonly/><span class=\"dialog\" onclick=\"showPartModeldDialog('ModelCode_')\""), page);
        // A model code that does not exist is refused.
        page = post("forms/TWebPartModel.modifyPartModel", "opera", "modify", "partCode", "J10MP1", "ModelCode_", "J10NONE");
        assertTrue(page.contains("商品型号 J10NONE 不存在！"), page);

        // a model still used by a part is kept
        page = post("forms/TWebPartModel.modifyModel", "opera", "delete", "uid", uid, "Name_", "J10改名");
        assertTrue(page.contains("当前商品型号【J10改名】还在使用，不允许删除！"), page);

        page = post("forms/TWebPartModel", "SearchText_", "J10M1", "submit", "search");
        var xls = download(find(page, "href=\"(TWebPartModel.exportExcel\\?[^\"]+)\""));
        // The Excel reply is checked by its Content-Type and a non-empty body.
        assertTrue(xls.headers().firstValue("Content-Type").orElse("").contains("excel") && xls.body().length > 0);
        var pdf = download(find(page, "href=\"(TWebPartModel.exportPdf\\?[^\"]+)\""));
        // A PDF file begins with the bytes %PDF-.
        assertTrue(new String(pdf.body(), 0, 5).equals("%PDF-"));
    }

    @Test
    void emptyFieldsAndUnknownModel() throws Exception {
        signIn("000000", "admin");
        // Each of these posts leaves one required field empty.
        String page = post("forms/TWebPartModel.appendModel", "opera", "append", "Code_", "", "Name_", "x");
        assertTrue(page.contains("型号代码不能为空！"), page);
        page = post("forms/TWebPartModel.appendModel", "opera", "append", "Code_", "J10M2", "Name_", "");
        assertTrue(page.contains("型号名称不能为空！"), page);
    }
}
