package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sytenix.WebTestCase;

// A4 quotation PDFs: header on every page, page x of y, the lines and the sign-off footer
class QuotationPdfTest extends WebTestCase {

    @BeforeEach
    void setUp() throws Exception {
        sql("delete from supinfo where CorpNo_ = '000000' and Code_ = 'J15S1'");
        sql("delete from partsupplyh where CorpNo_ = '000000' and TBNo_ like 'J15%'");
        sql("delete from partsupplyb where CorpNo_ = '000000' and TBNo_ like 'J15%'");
        sql("insert into supinfo (CorpNo_, Code_, ShortName_, Disable_) values ('000000', 'J15S1', 'J15厂', 0)");
        sql("insert into partsupplyh (CorpNo_, TB_, TBNo_, TBDate_, SupCode_, Status_, Remark_, AppUser_) values "
                + "('000000', 'CD', 'J15CD1', '2026-12-01', 'J15S1', 1, 'J15备注', 'admin'), "
                + "('000000', 'CB', 'J15CB1', '2026-12-01', 'J15S1', 1, '', 'admin')");
        for (int i = 1; i <= 60; i++)
            sql("insert into partsupplyb (CorpNo_, TBNo_, It_, PartCode_, Desc_, Spec_, Unit_, ExUP_, BoxNum_, BoxUnit_) "
                    + "values ('000000', ?, ?, 'J15P', ?, '规格', '支', 1.5, 10, '箱')", i <= 3 ? "J15CB1" : "J15CD1", i, "笔" + i);
        signIn("000000", "admin");
    }

    private String[] pages(String path) throws Exception {
        HttpResponse<byte[]> resp = client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertTrue(resp.headers().firstValue("Content-Type").orElse("").startsWith("application/pdf"),
                new String(resp.body(), StandardCharsets.UTF_8));
        PdfReader reader = new PdfReader(resp.body());
        String[] pages = new String[reader.getNumberOfPages()];
        for (int i = 0; i < pages.length; i++)
            pages[i] = PdfTextExtractor.getTextFromPage(reader, i + 1);
        return pages;
    }

    @Test
    void purchaseQuotationPdf() throws Exception {
        String[] pages = pages("forms/TFrmPartSupply.exportPdf_STD_CD24_A4_01?tbNo=J15CD1");
        assertTrue(pages.length == 2, String.join("\n", pages));
        for (int i = 0; i < 2; i++)
            assertTrue(pages[i].contains("示范公司采购报价单") && pages[i].contains("J15CD1") && pages[i].contains("供应商：J15厂")
                    && pages[i].contains(String.format("第%d页", i + 1)) && pages[i].contains("共2页"), pages[i]);
        assertTrue(pages[0].contains("笔4,规格") && pages[1].contains("笔60,规格") && pages[1].contains("制单：管理员"), pages[1]);
    }

    @Test
    void salesQuotationPdf() throws Exception {
        sql("delete from cusinfo where CorpNo_ = '000000' and Code_ = 'J15C1'");
        sql("delete from ordsupplyh where CorpNo_ = '000000' and TBNo_ = 'J15CC1'");
        sql("delete from ordsupplyb where CorpNo_ = '000000' and TBNo_ = 'J15CC1'");
        sql("insert into cusinfo (CorpNo_, Code_, ShortName_) values ('000000', 'J15C1', 'J15客户')");
        sql("insert into ordsupplyh (CorpNo_, TB_, TBNo_, TBDate_, CusCode_, Status_, AppUser_) values ('000000', 'CC', "
                + "'J15CC1', '2026-12-01', 'J15C1', 1, 'admin')");
        sql("insert into ordsupplyb (CorpNo_, TBNo_, It_, PartCode_, Desc_, Spec_, Unit_, ExUP_) values ('000000', "
                + "'J15CC1', 1, 'J15P', '圆珠笔', '蓝色', '支', 2.5)");
        String[] pages = pages("forms/TFrmTranCC.exportPdf_STD_CC24_A4_01?tbNo=J15CC1");
        // the sales quote prints the customer under the label 客户
        assertTrue(pages.length == 1 && pages[0].contains("J15CC1") && pages[0].contains("客户：J15客户")
                && pages[0].contains("圆珠笔,蓝色") && pages[0].contains("制单：管理员"), pages[0]);
    }

    @Test
    void outsourcingQuotationAndMissingNumber() throws Exception {
        String[] pages = pages("forms/FrmTranCB.exportPdf_STD_CB24_A4_01?tbNo=J15CB1");
        assertTrue(pages.length == 1 && pages[0].contains("委外采购报价单") && pages[0].contains("制程：")
                && pages[0].contains("笔3,规格"), pages[0]);
        assertTrue(get("forms/FrmTranCB.exportPdf_STD_CB24_A4_01").contains("单据号不得为空"));
    }
}
