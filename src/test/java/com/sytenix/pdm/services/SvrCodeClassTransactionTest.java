/*
 * Seeds code class FW45K with two inventory lines and posts a change that fails on its second main
 * material. It then checks that neither the head nor any line changed, so what the service wrote
 * before the failure was rolled back.
 */
package com.sytenix.pdm.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** A service whose transaction fails part-way leaves no change (SvrCodeClass.modifyCodeClass). */
class SvrCodeClassTransactionTest extends WebTestCase {

    @Test
    void failedTransactionLeavesNoChange() throws Exception {
        // Cleanup by the FW45 prefix lets the test rerun from the same rows.
        sql("delete from codeclass where CorpNo_='000000' and Code_ like 'FW45%'");
        sql("delete from code_class_inventory where CorpNo_='000000' and Code_ like 'FW45%'");
        sql("insert into codeclass (CorpNo_,Code_,Name_,UpdateDate_,AppDate_) values ('000000','FW45K','FW45旧',now(),now())");
        sql("insert into code_class_inventory (CorpNo_,Code_,Type_,It_,PartCode_,Remark_) values "
                + "('000000','FW45K',0,1,'FW45P1','r1'),('000000','FW45K',0,2,'FW45P2','r2')");
        signIn("000000", "admin");
        // the head and line 1 are written, then line 3 is a second main material: the whole call fails
        String out = post("services/SvrCodeClass.modifyCodeClass", "dataIn", "{\"head\":{\"Code_\":\"FW45K\",\"Name_\":\"FW45新\"},"
                + "\"body\":[[\"It_\",\"PartCode_\",\"Remark_\",\"MainMaterial_\"],[1,\"FW45P1\",\"changed\",true],[3,\"FW45P3\",\"x\",true]]}");
        assertTrue(out.contains("材料清单中只允许一个材料为主材！"), out);
        // The name stays FW45旧 even though the head was written before the failing line.
        assertEquals("FW45旧", one("select Name_ from codeclass where CorpNo_='000000' and Code_='FW45K'"));
        assertEquals("1:r1,2:r2", one("select group_concat(It_,':',Remark_ order by It_) from code_class_inventory "
                + "where CorpNo_='000000' and Code_='FW45K'"));
    }
}
