/*
 * Seeds the coupon product W22Q1 and the brand 其它 in book 000000, plus a user of corp W22CP, then
 * signs in as that user and calls TAppCoupon.InputCoupon. It checks the part, its stock control
 * and the brand share that were copied into W22CP. Taking the same code again, or a code book
 * 000000 lacks, must add nothing.
 */
package com.sytenix.pdm.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** A coupon product of the manage book (000000) copied into the corp W22CP that takes it. */
public class TAppCouponTest extends WebTestCase {

    @Test
    void couponProductComesFromTheManageBook() throws Exception {
        // Deletes W22Q1 in every corp, because the copy lands in W22CP.
        for (String t : new String[] { "partinfo", "partstock" })
            sql("delete from " + t + " where Code_='W22Q1'");
        sql("delete from scmsupbrand where CorpNo_='W22CP' or (CorpNo_='000000' and Brand_='其它')");
        sql("delete from s_userinfo where CorpNo_='W22CP'");
        sql("insert into s_userinfo (CorpNo_,Code_,Name_,Enabled_,Permissions_) values ('W22CP','w22c','W22券',1,'*')");
        sql("insert into scmsupbrand (CorpNo_,BrandCorpNo_,Brand_,ShareMode_) values ('000000','000000','其它',1)");
        sql("insert into partinfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Brand_,CusCode_,OutUP_) values ('000000','W22Q1','W22券品','q','PCS','其它','W22C',8)");
        // UPControl_ 2 is checked again on the copy below.
        sql("insert into partstock (CorpNo_,Code_,UPControl_) values ('000000','W22Q1',2)");
        signIn("W22CP", "w22c");
        String out = post("services/TAppCoupon.InputCoupon", "dataIn", "{\"head\":{\"ProductCode\":\"W22Q1\"}}");
        assertTrue(out.contains("\"state\":1"), out);
        // OutUP_ 8 reads back from the database as 8.0000.
        assertEquals("W22券品|W22C|8.0000", one("select concat(Desc_,'|',CusCode_,'|',OutUP_) from partinfo where CorpNo_='W22CP' and Code_='W22Q1'"));
        assertEquals("2", one("select UPControl_ from partstock where CorpNo_='W22CP' and Code_='W22Q1'"));
        // The copied brand row still names 000000 as its brand corp.
        assertEquals("000000", one("select BrandCorpNo_ from scmsupbrand where CorpNo_='W22CP' and Brand_='其它'"));
        // taken again: nothing more is copied; a code the manage book lacks copies nothing
        post("services/TAppCoupon.InputCoupon", "dataIn", "{\"head\":{\"ProductCode\":\"W22Q1\"}}");
        post("services/TAppCoupon.InputCoupon", "dataIn", "{\"head\":{\"ProductCode\":\"W22Q9\"}}");
        // After three calls W22CP holds one part, so only the first call copied anything.
        assertEquals("1", one("select count(*) from partinfo where CorpNo_='W22CP'"));
    }
}
