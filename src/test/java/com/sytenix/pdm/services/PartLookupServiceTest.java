/*
 * Tests TAppPartInfo lookups by IDCode, barcode, old barcode and description, along with
 * default-location updates. It also covers supplier-side queries of parts that a customer corp has
 * or has not mapped. setUp rebuilds two parts of one brand that share an IDCode, with stock only
 * on the first, and maps the first to a customer part in part_cus.
 */
package com.sytenix.pdm.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** Part lookups and the supplier-side part download through POST /services/TAppPartInfo.<method>. */
public class PartLookupServiceTest extends WebTestCase {

    /**
     * This wrapper fixes the service to TAppPartInfo and takes only the method name.
     */
    String call(String method, String json) throws Exception {
        return post("services/TAppPartInfo." + method, "dataIn", json);
    }

    // parts J18L1 (barcode, image) and J18L2 of brand J18L牌 sharing the IDCode J18LID; J18L1 is mapped to customer book J18LCC
    @BeforeEach
    void setUp() throws Exception {
        for (String t : new String[] { "partinfo", "partstock" })
            sql("delete from " + t + " where CorpNo_='000000' and Code_ like 'J18L%'");
        // The mapping is cleared by customer corp, so the single part_cus row is removed before it
        // is inserted again.
        sql("delete from part_cus where CorpNo_='000000' and CusCorpNo_='J18LCC'");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Brand_,Used_,Classify_,UPControl_,IDCode_,Barcode_,OldBarcode_,FileNum_) values "
                + "('000000','J18L1','J18L甲','s1','PCS','J18L牌',0,0,0,'J18LID','J18LB1','J18LOB1',1),"
                + "('000000','J18L2','J18L乙','s2','PCS','J18L牌',0,0,0,'J18LID','J18LB2','',0)");
        sql("insert into partstock (CorpNo_,Code_,Stock_) values ('000000','J18L1',3),('000000','J18L2',0)");
        sql("insert into part_cus (CorpNo_,CusCorpNo_,CusCode_,PartCode_,CusPart_) values ('000000','J18LCC','J18LC','J18L1','J18LCP1')");
        signIn("000000", "admin");
    }

    @Test
    void lookups() throws Exception {
        // Both parts carry IDCode J18LID, so the repeat count for the corp is 2.
        assertTrue(call("getAllRepeatBarcode", "{\"head\":{\"IDCode_\":\"J18LID\"}}").contains("[\"000000\",\"J18LID\",2]"));
        String out = call("getCorpBarcode", "{\"head\":{\"CorpNo_\":\"000000\",\"IDCode_\":\"J18LID\"}}");
        assertTrue(out.contains("\"J18L1\"") && out.contains("\"J18L2\""), out);
        assertTrue(call("getAllBarcode", "{\"head\":{\"IDCode_\":\"J18LID\",\"Brand_\":\"J18L牌\"}}").contains("\"J18L2\""));
        assertTrue(call("existsPartInfo", "{\"head\":{\"Brand_\":\"J18L牌\",\"Desc_\":\"J18L甲\",\"Spec_\":\"s1\"}}").contains("\"Code_\":\"J18L1\""));
        // The body holds one part code and one old barcode; J18LOB1 resolves to J18L1, so both
        // parts come back.
        out = call("searchByOldBarCodeOrCodes", "{\"body\":[[\"PartCode_\"],[\"J18L2\"],[\"J18LOB1\"]]}");
        assertTrue(out.contains("\"J18L1\"") && out.contains("\"J18L2\""), out);
        // The assert reads DefaultCW_ back through SQL rather than through the service.
        call("updateDefaultCW", "{\"head\":{\"Code_\":\"J18L1\",\"DefaultCW_\":\"J18CW\"}}");
        assertEquals("J18CW", one("select DefaultCW_ from partinfo where CorpNo_='000000' and Code_='J18L1'"));
        assertTrue(call("openSinglePart", "{\"head\":{\"PartCode_\":\"J18L1\"}}").contains("\"J18L牌\""));
        assertTrue(call("updateDefaultCW", "{}").contains("商品编码不允许为空！"));
        assertTrue(call("existsPartInfo", "{}").contains("品牌不允许为空"));
    }

    @Test
    void supplierSideDownload() throws Exception {
        // Without NotExists, both brand parts matching the code prefix are listed. With NotExists
        // true, J18L1 drops out because it already has a part_cus mapping for J18LCC.
        assertTrue(call("getUnDownloadParts", "{\"head\":{\"Brand_\":\"J18L牌\",\"CusCorpNo_\":\"J18LCC\",\"PartCode_\":\"J18L\"}}")
                .contains("[\"Code_\"],[\"J18L1\"],[\"J18L2\"]"));
        assertTrue(call("getUnDownloadParts", "{\"head\":{\"Brand_\":\"J18L牌\",\"CusCorpNo_\":\"J18LCC\",\"PartCode_\":\"J18L\",\"NotExists\":true}}")
                .contains("[\"Code_\"],[\"J18L2\"]]"));
        sql("update partinfo set DefaultCW_='J18CW' where CorpNo_='000000' and Code_='J18L1'");
        // The customer part J18LCP1 is paired with the DefaultCW_ set just above on its mapped
        // part J18L1.
        assertTrue(call("getCusPartAndDefaultCW", "{\"head\":{\"Brand_\":\"J18L牌\",\"CusCorpNo_\":\"J18LCC\"}}").contains("[\"J18LCP1\",\"J18CW\"]"));
        assertTrue(call("getSupImageParts", "{\"head\":{\"Brand_\":\"J18L牌\",\"CusCorpNo_\":\"J18LCC\",\"CusParts\":\"J18LCP1\"}}").contains("\"J18LCP1\""));
        // These counts are keyed by supplier corp and brand; with the seeded data they come to 2
        // and 0.
        assertTrue(call("getUnDownloadCusCount", "{\"head\":{\"Brand_\":\"J18L牌\",\"SupCorpNo_\":\"000000\"}}").contains("\"Num_\":2"));
        assertTrue(call("getDownloadCusCount", "{\"head\":{\"Brand_\":\"J18L牌\",\"SupCorpNo_\":\"000000\"}}").contains("\"Num_\":0"));
        assertTrue(call("getSupImageParts", "{}").contains("CusCorpNo_ 不允许为空"));
        assertTrue(call("getUnDownloadParts", "{}").contains("商品品牌不允许为空"));
    }
}
