/*
 * Covers several services from one signed-in admin session. It tests the product API over parts
 * and their own and entrusted stock, page image links in s_oss_link, and bundle goods with their
 * head and item rows. It also tests customer salesperson levels, plus serial-number scanning
 * against a sales order along with lot edits. Each test deletes its J18-prefixed rows, inserts
 * what it needs, drives the service, checks substrings of the JSON reply and ends with the
 * validation messages. The static part helper recreates a bare part row used by the bundle and
 * serial tests.
 */
package com.sytenix.pdm.services;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** The product API and page images, called through POST /services/<Service>.<method>. */
public class ServiceApiTest extends WebTestCase {

    /**
     * Protected, so subclasses can reuse it; it posts the JSON as dataIn to services/ plus the
     * given name.
     */
    protected String call(String service, String json) throws Exception {
        return post("services/" + service, "dataIn", json);
    }

    @BeforeEach
    void setUp() throws Exception {
        signIn("000000", "admin");
    }

    @Test
    void productApi() throws Exception {
        sql("delete from PartInfo where CorpNo_='000000' and Code_ like 'J18A%'");
        sql("delete from PartStock where CorpNo_='000000' and Code_ like 'J18A%'");
        sql("delete from t_entrust_partstock where corp_no_='000000' and code_ like 'J18A%'");
        sql("insert into PartInfo (CorpNo_,Code_,OldCode_,Desc_,Spec_,ListUP_) values ('000000','J18A','J18OLD','J18 desc','s',5)");
        sql("insert into PartStock (CorpNo_,Code_,Stock_) values ('000000','J18A',3)");
        sql("insert into t_entrust_partstock (corp_no_,code_,stock_) values ('000000','J18A',7)");
        // Only requires Total_ to start with a digit from 1 to 9, so any positive count passes,
        // whatever other parts the corp holds.
        assertTrue(call("product.total", "{}").matches(".*\"Total_\":[1-9].*"));
        assertTrue(call("product.list", "{\"head\":{\"PageNo_\":0}}").contains("\"J18A\",\"J18OLD\""));
        assertTrue(call("product.get", "{\"head\":{\"PartCode_\":\"J18A\"}}").contains("\"J18 desc\",\"s\",5"));
        // The reply must contain 7, the value seeded in t_entrust_partstock, while PartStock holds
        // 3.
        assertTrue(call("product.download", "{\"head\":{\"OldCode_\":\"J18OLD\"}}").contains("7"));
        assertTrue(call("product.get", "{\"head\":{\"PartCode_\":\"J18NONE\"}}").contains("商品信息不存在"));
        assertTrue(call("product.list", "{}").contains("PageNo_ 不允许为空"));
    }

    @Test
    void pageImages() throws Exception {
        // Clearing by key1_ matches the OwnerPage_ value used in every call below.
        sql("delete from s_oss_link where key1_='J18Page'");
        assertTrue(call("SvrImage.salesAppendUrl",
                "{\"head\":{\"Source_\":\"SaleUrl_\",\"OwnerPage_\":\"J18Page\",\"FileId_\":\"J18F1\"}}").contains("\"state\":1"));
        assertTrue(call("SvrImage.salesSearch", "{\"head\":{\"OwnerPage_\":\"J18Page\"}}").contains("\"J18F1\""));
        // a new file replaces the old one, then its extra data is changed without a file
        call("SvrImage.modify", "{\"head\":{\"Source_\":\"A\",\"SrcType_\":\"B\",\"OwnerPage_\":\"J18Page\",\"FileId_\":\"J18F1\"},"
                + "\"body\":[[\"FileId_\"],[\"J18F2\"]]}");
        call("SvrImage.modify", "{\"head\":{\"Source_\":\"A\",\"SrcType_\":\"B\",\"OwnerPage_\":\"J18Page\",\"FileId_\":\"J18F2\","
                + "\"UrlType_\":\"u\",\"Summary_\":\"J18S\"}}");
        String out = call("ApiImage.search", "{\"head\":{\"SrcType_\":\"B\",\"OwnerPage_\":\"J18Page\"}}");
        // The search reply joins SrcType_, Source_ and UrlType_ as B-A-u, and J18F1 must be gone
        // after the replacement.
        assertTrue(out.contains("\"J18F2\"") && out.contains("\"B-A-u\"") && out.contains("J18S") && !out.contains("J18F1"));
        assertTrue(call("SvrImage.salesSearch", "{}").contains("菜单代码不允许为空!"));
        assertTrue(call("ApiImage.search", "{\"head\":{\"OwnerPage_\":\"J18Page\"}}").contains("来源类型不允许为空!"));
    }

    @Test
    void bundleGoods() throws Exception {
        sql("delete from s_link_goods_bind_head where corp_no_='000000' and bind_sn_ like 'J18%'");
        sql("delete from s_link_goods_bind_body where corp_no_='000000' and bind_sn_ like 'J18%'");
        // J18G must exist in PartInfo, because importRecordByExcel rejects item codes that are
        // missing there, as the last assert shows.
        part("J18G");
        assertTrue(call("SvrGoodsBind.append", "{\"head\":{\"bind_sn_\":\"J18B1\",\"bind_name_\":\"J18 bind\",\"bind_weight_\":2}}")
                .contains("\"bind_sn_\":\"J18B1\""));
        call("SvrGoodsBind.modify", "{\"head\":{\"bind_sn_\":\"J18B1\",\"bind_name_\":\"J18 bind2\",\"bind_weight_\":3}}");
        call("SvrGoodsBind.drop", "{\"head\":{\"bind_sn_\":\"J18B1\",\"item_code_\":\"J18G\"}}");
        // save takes a body table whose first row names the columns; the download below then shows
        // J18G with quantity 4 and gift true next to the renamed head.
        call("SvrGoodsBind.save", "{\"body\":[[\"bind_sn_\",\"item_code_\",\"item_quantity_\",\"is_gift_\"],[\"J18B1\",\"J18G\",4,true]]}");
        String out = call("SvrGoodsBind.download", "{\"head\":{\"bind_sn_\":\"J18B1\"}}");
        assertTrue(out.contains("\"bind_name_\":\"J18 bind2\"") && out.contains("\"J18G\",4,true"));
        // The date range is wide enough to include a bind created during the test.
        assertTrue(call("SvrGoodsBind.search", "{\"head\":{\"SearchText_\":\"J18B\",\"TBDate_From\":\"2020-01-01\",\"TBDate_To\":\"2099-01-01\"}}")
                .contains("J18 bind2"));
        // The export text is checked for the label prefixed with the corp code.
        assertTrue(call("SvrGoodsBind.getDataExport", "{\"head\":{\"SearchText_\":\"J18B\"}}").contains("000000-组合"));
        // Creates head J18B2 and its item in one call from the head fields plus a body table.
        call("SvrGoodsBind.importRecordByExcel", "{\"head\":{\"bind_sn_\":\"J18B2\",\"bind_name_\":\"n2\",\"bind_weight_\":1},"
                + "\"body\":[[\"item_code_\",\"item_quantity_\",\"is_gift_\"],[\"J18G\",3,false]]}");
        assertTrue(call("SvrGoodsBind.download", "{\"head\":{\"bind_sn_\":\"J18B2\"}}").contains("\"J18G\",3,false"));
        // delete removes the item and deleteBind removes the head; after both, downloading J18B1
        // returns the not-exists message.
        call("SvrGoodsBind.delete", "{\"head\":{\"bind_sn_\":\"J18B1\",\"item_code_\":\"J18G\"}}");
        call("SvrGoodsBind.deleteBind", "{\"head\":{\"bind_sn_\":\"J18B1\"}}");
        assertTrue(call("SvrGoodsBind.download", "{\"head\":{\"bind_sn_\":\"J18B1\"}}").contains("当前组合商品货号不存在"));
        assertTrue(call("SvrGoodsBind.append", "{\"head\":{}}").contains("组合商品货号不允许为空"));
        assertTrue(call("SvrGoodsBind.importRecordByExcel", "{\"head\":{\"bind_sn_\":\"J18B3\",\"bind_name_\":\"n3\"},"
                + "\"body\":[[\"item_code_\"],[\"J18NONE\"]]}").contains("商品编号 J18NONE 在系统中不存在"));
    }

    @Test
    void customerSales() throws Exception {
        sql("delete from cussales where CorpNo_='000000' and CusCode_ like 'J18C%'");
        sql("delete from cusinfo where CorpNo_='000000' and Code_ like 'J18C%'");
        sql("delete from p_owner_info where corp_no_='000000' and cus_code_ like 'J18C%'");
        sql("insert into cusinfo (CorpNo_,Code_,Name_,ShortName_) values ('000000','J18C1','J18 cus','J18c')");
        sql("insert into p_owner_info (corp_no_,cus_code_,owner_name_,owner_user_code_) values ('000000','J18C1','J18 owner','admin')");
        // Each body row gives customer, salesperson, level as text and source, with J18S1 at level
        // 1 and J18S2 at level 2.
        call("SvrCusSalesAppend", "{\"head\":{\"status_\":\"0\"},\"body\":[[\"CusCode_\",\"SalesCode_\",\"Level_\",\"Source_\"],"
                + "[\"J18C1\",\"J18S1\",\"1\",0],[\"J18C1\",\"J18S2\",\"2\",0]]}");
        String out = call("SvrCusSales.download", "{\"head\":{\"CusCode\":\"J18C1\"}}");
        // J18S1 must come before J18S2 in the reply, matching their levels.
        assertTrue(out.indexOf("\"J18S1\"") < out.indexOf("\"J18S2\"") && out.contains("管理员"));
        assertTrue(call("SvrCusSales.getCusSalesMaxLevel", "{\"head\":{\"SalesCode_\":\"J18S2\"}}").contains("\"J18C1\""));
        // Moving the level-2 row to admin in SQL lets getCusBySalesCode find the customer through
        // the signed-in user and return the owner name from p_owner_info.
        sql("update cussales set SalesCode_='admin' where CorpNo_='000000' and CusCode_='J18C1' and SalesCode_='J18S2'");
        assertTrue(call("SvrCusSales.getCusBySalesCode", "{\"head\":{\"SalesCode_\":\"admin\",\"Status_\":0}}").contains("\"J18 owner\""));
        // After this status change for admin's rows with Source_ 0, the Status_ 0 query no longer
        // returns the customer.
        call("SvrCusSales.updateCusSalesStatus", "{\"head\":{\"SalesCode_\":\"admin\",\"Source_\":0}}");
        assertTrue(!call("SvrCusSales.getCusBySalesCode", "{\"head\":{\"SalesCode_\":\"admin\",\"Status_\":0}}").contains("J18 owner"));
        // deleting level 1 makes the next one level 1 and the customer's salesperson
        call("SvrCusSalesDelete", "{\"head\":{\"CusCode_\":\"J18C1\",\"SalesCode_\":\"J18S1\"}}");
        assertTrue(call("SvrCusSales.download", "{\"head\":{\"CusCode\":\"J18C1\"}}").contains("\"admin\",\"admin\",\"1\""));
        // Deleting a salesperson who is not attached to the customer returns the not-exists
        // message with that code.
        assertTrue(call("SvrCusSalesDelete", "{\"head\":{\"CusCode_\":\"J18C1\",\"SalesCode_\":\"J18S9\"}}").contains("客户主责业务 J18S9 不存在"));
        assertTrue(call("SvrCusSales.download", "{\"head\":{\"CusCode\":\"\"}}").contains("客户代码不允许为空"));
        assertTrue(call("SvrCusSales.updateCusSalesStatus", "{\"head\":{\"SalesCode_\":\"admin\"}}").contains("来源不允许为空"));
    }

    @Test
    void serialScanAndLot() throws Exception {
        // All four tables key on TBNo_, so one loop clears the lot, serial and order rows with J18
        // numbers.
        for (String t : new String[] { "BatchNumber", "PartUnique", "TranB1H", "TranB1B" })
            sql("delete from " + t + " where CorpNo_='000000' and TBNo_ like 'J18%'");
        part("J18N");
        // Lot J18LOT1 of part J18N has two serials, while sales order J18BC1 sells only 1 of that
        // part.
        sql("insert into BatchNumber (CorpNo_,PartCode_,TBNo_,ProduceDate_,Num_,AppDate_,UpdateDate_) values ('000000','J18N','J18LOT1','2026-01-01',2,now(),now())");
        sql("insert into PartUnique (CorpNo_,TBNo_,SerialNumber_,Status_,AppDate_,UpdateDate_) values "
                + "('000000','J18LOT1','J18SN1',0,now(),now()),('000000','J18LOT1','J18SN2',0,now(),now())");
        sql("insert into TranB1H (CorpNo_,TBNo_,Status_,TB_,TBDate_,CusCode_,AppDate_,UpdateDate_) values ('000000','J18BC1',1,'BC','2026-12-01','J18C1',now(),now())");
        sql("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_) values ('000000','J18BC1',1,'J18N',1)");
        // The first scan of J18SN1 succeeds, and the reply holds a field starting with order
        // number and customer joined by commas; scannedNumber then lists that serial.
        assertTrue(call("SvrBatchNumber.scanSerialNumber", "{\"head\":{\"TBNo_\":\"J18BC1\",\"SerialNumber_\":\"J18SN1\"}}")
                .contains("\"J18BC1,J18C1,"));
        assertTrue(call("SvrBatchNumber.scannedNumber", "{\"head\":{\"TBNo_\":\"J18BC1\"}}").contains("\"J18SN1\""));
        // Scanning the second serial on the same order gets the max-sales-quantity message, since
        // the order line's Num_ is 1 and one serial is already scanned.
        assertTrue(call("SvrBatchNumber.scanSerialNumber", "{\"head\":{\"TBNo_\":\"J18BC1\",\"SerialNumber_\":\"J18SN2\"}}")
                .contains("已到达最大销售数量"));
        assertTrue(call("SvrBatchNumber.scanSerialNumber", "{\"head\":{\"TBNo_\":\"J18BC9\",\"SerialNumber_\":\"J18SN2\"}}")
                .contains("没有找到【J18BC9】销售单"));
        assertTrue(call("SvrBatchNumber.scanSerialNumber", "{\"head\":{\"TBNo_\":\"J18BC1\",\"SerialNumber_\":\"J18SN9\"}}")
                .contains("序列号【J18SN9】没有找到"));
        assertTrue(call("SvrBatchNumber.scanSerialNumber", "{\"head\":{\"TBNo_\":\"J18BC1\"}}").contains("序列号不允许为空！"));
        // modify changes the lot's produce date and Num_; a lot number with no row returns
        // not-found, and a missing ProduceDate_ is rejected.
        call("SvrBatchNumber.modify", "{\"head\":{\"TBNo_\":\"J18LOT1\",\"ProduceDate_\":\"2026-02-02\",\"Num_\":5}}");
        assertTrue(call("SvrBatchNumber.modify", "{\"head\":{\"TBNo_\":\"J18LOT9\",\"ProduceDate_\":\"2026-02-02\",\"Num_\":5}}")
                .contains("没有找到【J18LOT9】的生产批号"));
        assertTrue(call("SvrBatchNumber.modify", "{\"head\":{\"TBNo_\":\"J18LOT1\"}}").contains("生产日期不允许为空！"));
    }

    /**
     * Deletes the part and then inserts it, so calling this twice for one code leaves a single row
     * with fixed description, spec and ListUP_ 5; the code goes in as a bound parameter.
     */
    static void part(String code) throws Exception {
        sql("delete from PartInfo where CorpNo_='000000' and Code_=?", code);
        sql("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,ListUP_) values ('000000',?,'J18 desc','s',5)", code);
    }
}
