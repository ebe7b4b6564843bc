/*
 * Checks that the supplier-ad lookup for SupCorpNo_ FW6C1 answers with the file link stored under
 * that corp, not the signed-in corp 000000. The test seeds a supinfo row under 000000 whose
 * VineCorp_ is FW6C1, and two s_oss_link rows with the same key2_, one per corp. The answer must
 * contain FW6PART1 and must not contain FW6PART0.
 */
package com.sytenix.sup.services;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** ErpServer.target(ApiSupInfo, corpNo) runs under the other corp and reads its rows, not this corp's. */
class ErpServerTargetTest extends WebTestCase {

    @Test
    void supplierAdsComeFromTheUpstreamCorp() throws Exception {
        // Leftovers from an earlier run are removed first, so that the inserts below cannot
        // collide with them or add a second matching link.
        sql("delete from supinfo where CorpNo_='000000' and Code_='FW6S1'");
        sql("delete from s_oss_link where key2_='pc-FW6AD'");
        sql("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,VineCorp_,Disable_) values ('000000','FW6S1','FW6厂','FW6厂','FW6C1',0)");
        sql("insert into s_oss_link (corp_no_,file_id_,link_code_,key2_,data1_) values "
                + "('FW6C1','FW6F1','FW6C1','pc-FW6AD','FW6PART1'),('000000','FW6F0','000000','pc-FW6AD','FW6PART0')");
        signIn("000000", "admin");
        String out = post("services/TAppSupInfo.getSupCorpNoAD", "dataIn",
                "{\"head\":{\"SupCorpNo_\":\"FW6C1\",\"Source_\":\"FW6AD\",\"SrcType_\":5}}");
        // Cleanup runs before the assertion, so the seeded rows are gone even when the check
        // fails.
        sql("delete from supinfo where CorpNo_='000000' and Code_='FW6S1'");
        sql("delete from s_oss_link where key2_='pc-FW6AD'");
        assertTrue(out.contains("\"FW6PART1\"") && !out.contains("FW6PART0"), out);
    }
}
