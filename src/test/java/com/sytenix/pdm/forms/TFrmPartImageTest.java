/*
 * Exercises the part image and attachment pages, both as the admin and as a user with view rights
 * only. Uploads go through MultipartBody, and files are fetched back with the raw HTTP client so
 * their bytes can be compared. setUp rebuilds part J10IP1 with no files, clears its file links and
 * change requests, recreates the view-only user J10V, and renders the PNG each upload sends. find
 * pulls a link out of a returned page, so later steps follow URLs the server rendered instead of
 * building them by hand.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class TFrmPartImageTest extends WebTestCase {
    /**
     * These PNG bytes are rebuilt in setUp before every test. Uploads send this exact array, and
     * the first test compares its download against it.
     */
    private byte[] png;

    @BeforeEach
    void setUp() throws Exception {
        sql("delete from PartInfo where CorpNo_='000000' and Code_='J10IP1'");
        // Links are removed both where the part is the link code and where it sits in data0_, so
        // no file of J10IP1 from an earlier run survives into the counts and lists.
        sql("delete from s_oss_link where corp_no_='000000' and (link_code_='J10IP1' or data0_='J10IP1')");
        sql("delete from t_change_apply where corp_no_='000000' and code_='J10IP1'");
        sql("delete from s_userinfo where CorpNo_='000000' and Code_='J10V'");
        sql("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Brand_,Class1_,Unit_,Used_,FileNum_) values('000000','J10IP1','J10图件','i1','J10B','C1','PCS',0,0)");
        // J10V holds only the view right of product management. The second test uses it to reach
        // the change-request path and the delete refusals.
        sql("insert into s_userinfo(CorpNo_,Code_,Name_,Enabled_,Permissions_) values('000000','J10V','只读',1,'base.product.manage#view')");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 4x4 RGB image is written as real PNG bytes, which the upload accepts. The
        // failure test instead posts text bytes under a .png name, and that upload is rejected.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
        png = out.toByteArray();
    }

    /**
     * Returns group 1 of the first match of regex, and fails the test with the whole page as the
     * message when nothing matches. The &amp; is turned back into & because hrefs in HTML carry
     * their query separators escaped.
     */
    private String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), text);
        return m.group(1).replace("&amp;", "&");
    }

    /**
     * Sends a GET for a path relative to the app URL and keeps the body as raw bytes, so binary
     * files are not decoded as text.
     */
    private HttpResponse<byte[]> download(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void imagesAndAttachments() throws Exception {
        signIn("000000", "admin");
        // FileNum_=0 narrows the search to parts with no files, so J10IP1 is listed before the
        // upload. The search with FileNum_=1 lists it after the upload.
        String page = get("forms/TFrmPartImage?submit=search&SearchText_=J10IP1&FileNum_=0");
        assertTrue(page.contains("J10图件") && page.contains("TFrmPartImage.listPartImages?partCode=J10IP1"), page);
        get("forms/TFrmPartImage.listPartImages?partCode=J10IP1");
        page = new MultipartBody().field("partCode", "J10IP1").file("file1", "j10.png", png)
                .post(client, app.getUrl() + "forms/TFrmPartImage.uploadsImg");
        assertTrue(page.contains("图片上传成功！"), page);
        // The img src is site-relative with a leading slash, which the capture leaves out so the
        // path appends to the app URL. The downloaded bytes must equal the PNG that was sent.
        assertArrayEquals(png, download(find(page, "<img src=\"/([^\"]+)\"")).body());
        page = get("forms/TFrmPartImage?submit=search&SearchText_=J10IP1&FileNum_=1");
        assertTrue(page.contains("J10图件"), page);
        // The delete link is taken from a freshly loaded image list, so the test deletes the image
        // it just uploaded without knowing its file id.
        page = get("forms/" + find(get("forms/TFrmPartImage.listPartImages?partCode=J10IP1"),
                "href=\"(TFrmPartImage.delete\\?[^\"]+)\""));
        assertTrue(page.contains("该图片已删除！") && !page.contains("<img src="), page);

        // The attachment goes through upload rather than uploadsImg, with stepCode posted blank.
        page = new MultipartBody().field("partCode", "J10IP1").field("stepCode", "")
                .file("file3", "j10.txt", "J10 附件".getBytes("UTF-8")).post(client, app.getUrl() + "forms/TFrmPartImage.upload");
        // the list is the #grid the page's picture viewer (modifyDocument-7.js) is put on
        assertTrue(page.contains("附件上传成功！") && page.contains("j10.txt") && page.contains("<table id=\"grid\"")
                && page.contains("/static/js/modifyDocument-7.js"), page);
        // The download link and the deleteFile link both come from the page the attachment upload
        // returns, which lists the new file.
        var file = download("forms/" + find(page, "href=\"(TFrmPartImage.download\\?[^\"]+)\""));
        assertTrue(new String(file.body(), "UTF-8").equals("J10 附件"));
        page = get("forms/" + find(page, "href=\"(TFrmPartImage.deleteFile\\?[^\"]+)\""));
        assertTrue(page.contains("j10.txt已删除！"), page);
        // checkFiles answers JSON, and only its result flag is checked.
        assertTrue(get("forms/TFrmPartImage.checkFiles").contains("\"result\":true"));
    }

    @Test
    void mistakesAndNoUpdatePermission() throws Exception {
        signIn("000000", "admin");
        // A post with no file part at all gets the choose-a-file message. A .png name holding text
        // bytes is then refused as not an image.
        String page = new MultipartBody().field("partCode", "J10IP1").post(client, app.getUrl() + "forms/TFrmPartImage.uploadsImg");
        assertTrue(page.contains("请先选择需要上传的图片，并且后缀为.jpg！"), page);
        page = new MultipartBody().field("partCode", "J10IP1").file("file1", "j10.png", "not an image".getBytes())
                .post(client, app.getUrl() + "forms/TFrmPartImage.uploadsImg");
        assertTrue(page.contains("上传失败,请确认上传的文件存在并且类型是图片!"), page);
        page = new MultipartBody().field("partCode", "J10IP1").field("stepCode", "").post(client, app.getUrl() + "forms/TFrmPartImage.upload");
        assertTrue(page.contains("请先选择需要上传的附件！"), page);
        // The fileField parameter must be a supported field name. J10 is refused, and the message
        // names it.
        page = get("forms/TFrmPartImage.delete?fileId=x&partCode=J10IP1&fileField=J10");
        assertTrue(page.contains("不支持的字段名称：J10"), page);
        page = get("forms/TFrmPartImage.listPartImages?partCode=");
        assertTrue(page.contains("商品编号不允许为空"), page);

        // without the update right an upload becomes a change request, and deleting is refused
        signIn("000000", "J10V");
        page = new MultipartBody().field("partCode", "J10IP1").file("file1", "j10.png", png)
                .post(client, app.getUrl() + "forms/TFrmPartImage.uploadsImg");
        assertTrue(page.contains("已自动生成文件变更申请单"), page);
        // The delete calls use a made-up fileId of x. The refusal for lacking the update right
        // comes back even though no such file exists.
        page = get("forms/TFrmPartImage.delete?fileId=x&partCode=J10IP1&fileField=mainImages");
        assertTrue(page.contains("您没有商品资料修改权限，不允许删除图片！"), page);
        page = get("forms/TFrmPartImage.deleteFile?fileId=x&fileName=j10.txt&partCode=J10IP1&stepCode=");
        assertTrue(page.contains("您没有商品资料修改权限，不允许删除附件！"), page);
    }

    /** The notice queue tells the supplier's sales person of an open purchase line for the part. */
    @Test
    void imageChangeNotifiesTheSuppliersSalesPerson() throws Exception {
        // The card links customer 000000 to supplier corp J10SUP, whose customer record gets sales
        // code J10SALE9. Purchase order DAJ10I1 from supplier J10S9 holds an unfinished line
        // (Finish_=0) of J10IP1, which is the open line the notice reports.
        TFrmSynchronizPartCodeTest.linkSupplier();
        sql("delete from csp_link_card where CardNo_='J10CARD9'");
        sql("delete from PurH where CorpNo_='000000' and TBNo_='DAJ10I1'");
        sql("delete from PurB where CorpNo_='000000' and TBNo_='DAJ10I1'");
        sql("delete from s_message where UserCode_='J10SALE9'");
        sql("insert into csp_link_card(CardNo_,SupCorpNo_,SupCode_,CusCorpNo_,CusCode_,UpSupCode_,Final_) values('J10CARD9','J10SUP','J10SUP','000000','J10C9','J10S9',1)");
        sql("update s_ourinfo set IndustryCode_='ZZ003' where CorpNo_='J10SUP'");
        sql("update cusinfo set SalesCode_='J10SALE9' where CorpNo_='J10SUP'");
        sql("insert into PurH(CorpNo_,TBNo_,TB_,Status_,SupCode_,Final_) values('000000','DAJ10I1','DA',1,'J10S9',1)");
        sql("insert into PurB(CorpNo_,TBNo_,It_,PartCode_,Num_,Finish_,Desc_,Spec_) values('000000','DAJ10I1',1,'J10IP1',5,0,'J10图件','i1')");
        signIn("000000", "admin");
        new MultipartBody().field("partCode", "J10IP1").file("file1", "j10.png", png)
                .post(client, app.getUrl() + "forms/TFrmPartImage.uploadsImg");
        // The notice comes through a queue after the upload returns, so the loop polls every 100
        // ms for at most 50 tries, about 5 seconds. Objects.toString turns a null result into an
        // empty string, so the loop keeps running while no row exists yet.
        String content = "";
        for (int i = 0; i < 50 && content.isEmpty(); i++) {
            Thread.sleep(100);
            content = Objects.toString(one("select Content_ from s_message where UserCode_='J10SALE9'"), "");
        }
        assertTrue(content.contains("DAJ10I1") && content.contains("J10IP1") && content.contains("新增"), content);
    }
}
