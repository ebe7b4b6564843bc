/*
 * Tests the part catalogue, the shopping cart built from it and the product and promotion detail
 * pages. setUp seeds part J10CP1 at list price 20 with stock 7, and empties admin's cart and
 * promotion SPJ10C1 so that amounts start from zero. Parts are added with FrmShoppingAppend into
 * the cart document PC0000, the detail page lists each line with its UID_, and saveData changes a
 * line by that UID_. The amounts asserted along the way follow from quantity times list price.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

class TFrmPartCatalogTest extends WebTestCase {

    @BeforeEach
    void setUp() throws Exception {
        sql("delete from PartInfo where CorpNo_='000000' and Code_='J10CP1'");
        sql("delete from PartStock where CorpNo_='000000' and Code_='J10CP1'");
        sql("delete from ShoppingCart where CorpNo_='000000' and UserCode_='admin'");
        sql("delete from SalesPromotionH where CorpNo_='000000' and TBNo_='SPJ10C1'");
        sql("delete from SalesPromotionB where CorpNo_='000000' and TBNo_='SPJ10C1'");
        // ListUP_ 20 is the unit price behind the 40 and 100 totals asserted later.
        sql("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Brand_,Class1_,Unit_,Used_,ListUP_,PartViewTop_) values('000000','J10CP1','J10目录件','c1','J10B','C1','PCS',0,20,1)");
        sql("insert into PartStock(CorpNo_,Code_,Stock_) values('000000','J10CP1',7)");
        signIn("000000", "admin");
    }

    @Test
    void catalogueCartAndOrder() throws Exception {
        // The searched card must carry a checkbox holding the part code and the footer call with
        // document type PC.
        String page = get("forms/TFrmPartCatalog?submit=search&searchText=J10CP1");
        assertTrue(page.contains("J10目录件") && page.contains("name=\"chkPartCode\" value=\"J10CP1\"")
                && page.contains("postPartCode(false, false, 'PC')"), page);
        // the card without a picture shows the placeholder; it and the pages' relative icons (status, 促销) are images
        assertTrue(page.contains("src=\"/static/images/block301_left.png\""), page);
        // Each path must be served as image/png, and the path is used as the failure message.
        for (String png : new String[] { "static/images/block301_left.png", "forms/images/status/tb1.png",
                "forms/jui/phone/block401_003.png" })
            assertEquals("image/png", client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + png)).build(),
                    BodyHandlers.discarding()).headers().firstValue("Content-Type").orElse(""), png);
        // the footer's "add" posts the checked parts to the catalogue's cart
        page = post("forms/FrmShoppingAppend", "tb", "PC", "chkPartCode", "J10CP1", "num", "2");
        assertTrue(page.contains("\"result\":true") && page.contains("已添加商品至订单 PC0000"), page);
        page = get("forms/TFrmPartCatalog.detail");
        // The UID is taken either from the HTML-escaped data (UID_&quot;:) or from the cell after
        // row number 1 in the table; group 1 holds the digits.
        Matcher m = Pattern.compile("(?:UID_&quot;:|<td align=\"center\">1</td><td>)(\\d+)").matcher(page);
        assertTrue(page.contains("J10目录件") && m.find() && page.contains("id=\"totalAmount\">40<"), page);
        // data is a table whose first row holds column names and whose second row sets Num_ 5 on
        // the matched UID.
        page = post("forms/TFrmPartCatalog.saveData", "data",
                "{\"body\":[[\"UID_\",\"Num_\",\"IsFree_\",\"Rate1_\"],[" + m.group(1) + ",5,false,1]]}");
        assertTrue(page.contains("保存成功！"), page);
        // 5 at price 20 makes the 100 expected on the phone detail of PC0000.
        page = get("forms/TFrmPartCatalog.detail_phone?tbNo=PC0000");
        assertTrue(page.contains("J10目录件") && page.contains("100"), page);

        // Both pages are checked only for the React mount element they render.
        assertTrue(get("forms/TFrmPartCatalog.createOrder?tb=OD").contains("data-react=\"FrmDeptOrderAppend\""));
        assertTrue(get("forms/TFrmPartCatalog.execute_phone").contains("data-react=\"TFrmPartCatalog\""));
    }

    @Test
    void cartAmountsKeepFourDecimals() throws Exception {
        // Price 0.4 times quantity 3 must show as 1.2, so a fractional amount is kept and not
        // rounded to a whole number.
        sql("update PartInfo set ListUP_=0.4 where CorpNo_='000000' and Code_='J10CP1'");
        assertTrue(post("forms/FrmShoppingAppend", "tb", "PC", "chkPartCode", "J10CP1", "num", "3").contains("\"result\":true"));
        String page = get("forms/TFrmPartCatalog.detail");
        assertTrue(page.contains("role=\"OriAmount_\" align=\"right\">1.2<"), page);
    }

    @Test
    void productDetailAndPromotion() throws Exception {
        // The product page shows the list price 20 for this part.
        String page = get("forms/TFrmTranSP.productDetail?partCode=J10CP1&tb=PC");
        assertTrue(page.contains("J10目录件") && page.contains("20"), page);
        page = get("forms/TFrmTranSP.productDetail_phone?partCode=J10CP1&tb=PC");
        assertTrue(page.contains("J10目录件"), page);
        // The phone detail still renders when no document type is given.
        page = get("forms/TFrmTranSP.productDetail_phone?partCode=J10CP1");
        assertTrue(page.contains("J10目录件"), page);
        // The promotion runs from today for nine days, so it is current whenever the test runs.
        sql("insert into SalesPromotionH(CorpNo_,TB_,TBNo_,Subject_,BeginDate_,EndDate_,SPType_,PriceType_,Status_,Final_) "
                + "values('000000','SP','SPJ10C1','J10促销',curdate(),date_add(curdate(),interval 9 day),0,2,1,1)");
        // OriUP_ 16 equals GoodUP_ 20 times Discount_ 0.8, and it is the 16 checked on the
        // promotion page.
        sql("insert into SalesPromotionB(CorpNo_,TBNo_,It_,PartCode_,GoodUP_,Discount_,OriUP_,Num_,IsSpare_,Final_) "
                + "values('000000','SPJ10C1',1,'J10CP1',20,0.8,16,1,0,1)");
        page = get("forms/TFrmTranSP.spDetail?tbNo=SPJ10C1&tb=PC");
        assertTrue(page.contains("J10目录件") && page.contains("16"), page);
    }

    @Test
    void aNewCartLineLeavesTheOtherLines() throws Exception {
        // a cart line numbered like the added part's own record stays as it is
        sql("insert into ShoppingCart(UID_,CorpNo_,UserCode_,PartCode_,Desc_,Num_) select UID_,'000000','admin','J10CPX','J10旧行',1 "
                + "from PartInfo where CorpNo_='000000' and Code_='J10CP1'");
        // After the add, both the old line and the new part must still be listed.
        assertTrue(post("forms/FrmShoppingAppend", "tb", "PC", "chkPartCode", "J10CP1", "num", "2").contains("\"result\":true"));
        String page = get("forms/TFrmPartCatalog.detail");
        assertTrue(page.contains("J10旧行") && page.contains("J10目录件"), page);
    }

    @Test
    void modelDetailListsItsOwnItems() throws Exception {
        // J10CM is a Classify_ 1 model with an Option_ table, and J10CM1 is a Classify_ 2 item
        // whose Marque_ points to it.
        sql("delete from PartInfo where CorpNo_='000000' and Code_ in ('J10CM','J10CM1')");
        sql("insert into PartInfo(CorpNo_,Code_,Desc_,Spec_,Unit_,Used_,Classify_,Marque_,Option_) values"
                + "('000000','J10CM','J10型号','m','PCS',0,1,'','{\"body\":[[\"Name_\",\"Option_\"],[\"色\",\"红\"]]}'),"
                + "('000000','J10CM1','J10型号','红','PCS',0,2,'J10CM','')");
        String page = get("forms/TFrmTranSP.productDetail?partCode=J10CM&tb=PC");
        // The model's detail lists its own item, and not J10CP1, which is not linked to it.
        assertTrue(page.contains("J10CM1") && !page.contains("J10目录件"), page);
    }

    @Test
    void mistakes() throws Exception {
        // A UID that no cart line has gives the not-found message quoting that number.
        String page = post("forms/TFrmPartCatalog.saveData", "data", "{\"body\":[[\"UID_\",\"Num_\"],[999999999,5]]}");
        assertTrue(page.contains("找不到序号为 999999999 的记录"), page);
        // Without chkPartCode, the add asks for parts to be checked first.
        page = post("forms/FrmShoppingAppend", "tb", "PC");
        assertTrue(page.contains("请先勾选商品"), page);
        // An unknown promotion number gives the message that the document does not exist.
        page = get("forms/TFrmTranSP.spDetail?tbNo=J10NONE&tb=PC");
        assertTrue(page.contains("该单 J10NONE 不存在！"), page);
    }
}
