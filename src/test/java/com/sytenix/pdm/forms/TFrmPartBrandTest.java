/*
 * Tests the part brand form: adding a brand with a logo, changing it, removing the logo, listing,
 * Excel exports, barcode listing and the rules that refuse bad input or deleting a brand in use.
 * setUp clears brands starting with J10, their file links and the part J10BP1. Every form
 * submission is sent as multipart, even without a file, through MultipartBody. find pulls an href
 * from the page and contentType requests it, so the export links are checked by their response
 * type.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class TFrmPartBrandTest extends WebTestCase {

    @BeforeEach
    void setUp() throws Exception {
        sql("delete from scmsupbrand where CorpNo_='000000' and Brand_ like 'J10%'");
        sql("delete from s_oss_link where corp_no_='000000' and link_code_ like 'J10BR%'");
        sql("delete from PartInfo where CorpNo_='000000' and Code_='J10BP1'");
        signIn("000000", "admin");
    }

    /**
     * Returns capture group 1 of the first match, with &amp; turned back into &, so
     * href="TFrmPartBrand.export?a=1&amp;b=2" becomes TFrmPartBrand.export?a=1&b=2; a pattern
     * without a group makes group(1) throw.
     */
    private String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), text);
        return m.group(1).replace("&amp;", "&");
    }

    /**
     * Sends a GET for a path under forms/ and keeps only the Content-Type header, giving "" when
     * the header is absent.
     */
    private String contentType(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + "forms/" + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).headers().firstValue("Content-Type").orElse("");
    }

    @Test
    void brandWithLogoAndBarcodes() throws Exception {
        // A 4x4 RGB image, all black by default, is encoded as PNG in memory so no fixture file is
        // needed for the logo.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        String page = new MultipartBody().field("opera", "append").field("Brand_", "J10BR").field("ShareMode_", "0")
                .field("Remark_", "J10备").file("file1", "logo.png", png.toByteArray())
                .post(client, app.getUrl() + "forms/TFrmPartBrand.append");
        // An img under /files/ on the page shows that the logo was stored and linked.
        assertTrue(page.contains("增加品牌成功！") && page.contains("<img src=\"/files/"), page);
        // Modify is sent without a file part, so it changes the share mode, display order and
        // remark while the logo link stays.
        page = new MultipartBody().field("opera", "modify").field("Brand_", "J10BR").field("ShareMode_", "1")
                .field("It_", "3").field("Remark_", "J10改").post(client, app.getUrl() + "forms/TFrmPartBrand.modify");
        assertTrue(page.contains("商品品牌修改成功！") && page.contains("J10改"), page);
        // After the logo is deleted, no /files/ image may remain on the page.
        page = get("forms/TFrmPartBrand.delImageUrl?brand=J10BR");
        assertTrue(page.contains("【J10BR】品牌Logo删除成功！") && !page.contains("<img src=\"/files/"), page);

        page = get("forms/TFrmPartBrand?submit=search");
        // Share mode 1, set by the modify above, is listed with its customer-sharing label.
        assertTrue(page.contains("J10BR") && page.contains("允许指定客户"), page);
        // The export href taken from the list must answer with an Excel content type.
        assertTrue(contentType(find(page, "href=\"(TFrmPartBrand.export\\?[^\"]+)\"")).contains("excel"));

        // A part using the brand, with a barcode and price, feeds the barcode listing and also
        // blocks the first delete below.
        sql("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Brand_,Class1_,Unit_,Used_,Barcode_,ListUP_) values('000000','J10BP1','J10品牌件','b1','J10BR','C1','PCS',0,'J10690123',12)");
        page = get("forms/TFrmPartBrand.exportBarCode?brand=J10BR");
        assertTrue(page.contains("J10品牌件") && page.contains("J10690123"), page);
        assertTrue(contentType(find(page, "href=\"(TFrmPartBrand.export1\\?[^\"]+)\"")).contains("excel"));

        // a brand in use stays
        page = get("forms/TFrmPartBrand.delete?brand=J10BR");
        assertTrue(page.contains("该品牌已有商品使用，不允许删除：J10BR"), page);
        // With the only using part removed, the second delete succeeds.
        sql("delete from PartInfo where CorpNo_='000000' and Code_='J10BP1'");
        page = get("forms/TFrmPartBrand.delete?brand=J10BR");
        assertTrue(page.contains("商品品牌J10BR删除成功！"), page);
    }

    @Test
    void brandFormMistakes() throws Exception {
        String page = new MultipartBody().field("opera", "append").field("Brand_", "").field("ShareMode_", "0")
                .field("Remark_", "").post(client, app.getUrl() + "forms/TFrmPartBrand.append");
        assertTrue(page.contains("商品品牌不能为空！"), page);
        // Share mode 1 together with Disable_ 1 is refused, since a brand shared with customers
        // may not be disabled.
        page = new MultipartBody().field("opera", "append").field("Brand_", "J10BR2").field("ShareMode_", "1")
                .field("Remark_", "").field("Disable_", "1").post(client, app.getUrl() + "forms/TFrmPartBrand.append");
        assertTrue(page.contains("已分享于客户的品牌不允许停用！"), page);
        // A valid J10BR2 is added without checking the page, so the modify below has a row to
        // change.
        new MultipartBody().field("opera", "append").field("Brand_", "J10BR2").field("ShareMode_", "0").field("Remark_", "")
                .post(client, app.getUrl() + "forms/TFrmPartBrand.append");
        // A non-numeric display order "x" triggers the input error for that field.
        page = new MultipartBody().field("opera", "modify").field("Brand_", "J10BR2").field("ShareMode_", "0")
                .field("It_", "x").field("Remark_", "").post(client, app.getUrl() + "forms/TFrmPartBrand.modify");
        assertTrue(page.contains("【显示次序】输入错误"), page);
    }
}
