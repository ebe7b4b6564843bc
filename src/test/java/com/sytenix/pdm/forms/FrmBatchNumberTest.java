/*
 * Signs in as admin of corp 000000 after clearing batch, serial and scan rows keyed by J14 and
 * recreating part J14BN1. The tests register a batch through the form and read, then void, its
 * serials. They follow the dealer-scan link of a seeded serial and look that serial up as a phone
 * would. They also check the refusals for an empty, duplicate or unknown batch number and for an
 * empty part code.
 */
package com.sytenix.pdm.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Batches and serial numbers of a part (FrmBatchNumber) and the phone lookup of a serial (FrmSearchSerialNumber). */
class FrmBatchNumberTest extends UploadTestCase {

    @BeforeEach
    void data() throws Exception {
        // The same delete runs on both tables; partunique holds the serials of a batch and is
        // counted by TBNo_ in the tests.
        for (String t : new String[] { "batchnumber", "partunique" })
            sql("delete from " + t + " where CorpNo_='000000' and TBNo_ like 'J14%'");
        // Scan rows are matched by serial number alone, not by corp.
        sql("delete from scanrecord where SerialNumber_ like 'J14%'");
        sql("delete from partinfo where CorpNo_='000000' and Code_='J14BN1'");
        // The part's Desc_ and Spec_ come back joined as 标识品,S1 on the list, scan and lookup
        // pages.
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Classify_,Used_) values ('000000','J14BN1','标识品','S1',0,0)");
        signIn("000000", "admin");
    }

    @Test
    void registerBatchAndVoidSerial() throws Exception {
        // the list's 增加 link brings the part into the read-only 商品编号, which the save posts back
        String page = get("forms/FrmBatchNumber.append?PartCode_=J14BN1");
        assertTrue(page.contains("name=\"PartCode_\" value=\"J14BN1\" readonly"), page);
        // Num_ 2 makes the batch with two serials, as the count below checks.
        page = post("forms/FrmBatchNumber.append", "opera", "append", "PartCode_", "J14BN1", "ProduceDate_",
                "2026-12-01", "TBNo_", "J14LOT1", "Num_", "2");
        assertTrue(page.contains("添加成功！"), page);
        page = get("forms/FrmBatchNumber?partCode=J14BN1");
        // The link's ampersand is escaped as &amp; in the page, so the check looks for that text.
        assertTrue(page.contains("FrmBatchNumber.serialNumber?tbNo=J14LOT1&amp;partCode=J14BN1"), page);
        assertTrue(page.contains("name=\"DescSpec\" value=\"标识品,S1\""), page);
        assertEquals("2", value(null, "select count(*) from partunique where CorpNo_='000000' and TBNo_='J14LOT1'"));

        // Takes the serial of the batch with the lowest UID_.
        String serial = value(null, "select SerialNumber_ from partunique where TBNo_='J14LOT1' order by UID_ limit 1");
        page = get("forms/FrmBatchNumber.serialNumber?tbNo=J14LOT1&partCode=J14BN1");
        // A new serial shows as not sold (未销售).
        assertTrue(page.contains(serial) && page.contains("未销售"), page);
        page = get("forms/FrmBatchNumber.cancelSerialNumber?tbNo=J14LOT1&serialNumber=" + serial);
        assertTrue(page.contains("作废成功！") && page.contains("已作废"), page);
        // After voiding, the serial's Status_ is 2.
        assertEquals("2", value(null, "select Status_ from partunique where SerialNumber_=?", serial));
    }

    @Test
    void scanRecordsAndPhoneLookup() throws Exception {
        // The batch and its single serial are inserted directly, so the serial J14SN1 is known in
        // advance.
        sql("insert into batchnumber (CorpNo_,PartCode_,TBNo_,ProduceDate_,Num_,AppDate_,UpdateDate_) "
                + "values ('000000','J14BN1','J14LOT3','2026-12-01',1,now(),now())");
        sql("insert into partunique (CorpNo_,TBNo_,SerialNumber_) values ('000000','J14LOT3','J14SN1')");
        // One scan of Type_ 1 gives the count 1 that the serial page shows as a link.
        sql("insert into scanrecord (CorpNo_,SerialNumber_,Type_,AppUser_,AppDate_) values ('000000','J14SN1',1,'admin',now())");
        // the dealer count links to the scan records
        String page = get("forms/FrmBatchNumber.serialNumber?tbNo=J14LOT3&partCode=J14BN1");
        assertTrue(page.contains("FrmBatchNumber.scanDetail?type=1&amp;partCode=J14BN1&amp;serialNumber=J14SN1\">1</a>"), page);
        page = get("forms/FrmBatchNumber.scanDetail?type=1&partCode=J14BN1&serialNumber=J14SN1");
        assertTrue(page.contains("经销商扫描记录") && page.contains("标识品,S1") && page.contains("管理员"), page);

        // a computer only gets the notice; a phone looks the serial up, which is itself a dealer scan
        assertTrue(get("forms/FrmSearchSerialNumber").contains("查询商品标识码请使用手机版！"));
        // device=phone and submit=search make the page run the lookup instead of showing the
        // notice.
        page = get("forms/FrmSearchSerialNumber?device=phone&submit=search&SerialNumber=J14SN1");
        assertTrue(page.contains("标识品,S1") && page.contains("未销售") && page.contains("示范公司"), page);
        // The seeded scan plus the lookup itself make two Type_ 1 rows.
        assertEquals("2", value(null, "select count(*) from scanrecord where SerialNumber_='J14SN1' and Type_=1"));
        // An empty serial is refused.
        page = get("forms/FrmSearchSerialNumber?device=phone&submit=search&SerialNumber=");
        assertTrue(page.contains("序列号不允许为空！"), page);
    }

    @Test
    void batchRulesAndDelete() throws Exception {
        // An empty TBNo_ is refused.
        String page = post("forms/FrmBatchNumber.append", "opera", "append", "PartCode_", "J14BN1", "ProduceDate_",
                "2026-12-01", "TBNo_", "", "Num_", "1");
        assertTrue(page.contains("生产批号不允许为空！"), page);
        post("forms/FrmBatchNumber.append", "opera", "append", "PartCode_", "J14BN1", "ProduceDate_", "2026-12-01",
                "TBNo_", "J14LOT2", "Num_", "1");
        // Posting TBNo_ J14LOT2 a second time is refused as a duplicate.
        page = post("forms/FrmBatchNumber.append", "opera", "append", "PartCode_", "J14BN1", "ProduceDate_",
                "2026-12-01", "TBNo_", "J14LOT2", "Num_", "1");
        assertTrue(page.contains("J14LOT2 生产批号重复请核查！"), page);
        assertTrue(get("forms/FrmBatchNumber?partCode=").contains("商品编号不允许为空！"));

        // list, batch page, its delete button; the list comes back with the message
        get("forms/FrmBatchNumber?partCode=J14BN1");
        // The modify page of a batch carries its delete link.
        page = get("forms/FrmBatchNumber.modify?TBNo_=J14LOT2&PartCode_=J14BN1");
        assertTrue(page.contains("FrmBatchNumber.delete?tbNo=J14LOT2"), page);
        // An unknown batch number is reported instead of deleted.
        assertTrue(get("forms/FrmBatchNumber.delete?tbNo=J14NONE").contains("没有找到【J14NONE】的生产批号，请核查！"));
        assertTrue(get("forms/FrmBatchNumber.delete?tbNo=J14LOT2").contains("删除成功！"));
        // Deleting the batch removes its serials as well.
        assertEquals("0", value(null, "select count(*) from partunique where TBNo_='J14LOT2'"));
    }
}
