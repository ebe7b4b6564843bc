/*
 * Seeds three fleet rows in fpl_dept, two under the signed-in corp and one under another corp. It
 * then checks that getFleets keeps only this corp's rows, filtered either by search text or by an
 * exact code_.
 */
package com.sytenix.pdm.services;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** The FPL stand-in (FplServices.SvrDept.download) through TAppDept.getFleets: this corp's fleets by the filters. */
class FleetServiceTest extends WebTestCase {

    @Test
    void fleetsOfThisCorpByFilter() throws Exception {
        // Clearing every FW6-prefixed code first lets the test rerun without leftover rows from an
        // earlier run.
        sql("delete from fpl_dept where code_ like 'FW6%'");
        sql("insert into fpl_dept (corp_no_,code_,name_) values ('000000','FW6D1','FW6车队'),('000000','FW6D2','FW6二队'),"
                + "('FW6C1','FW6D3','FW6别家')");
        signIn("000000", "admin");
        String out = post("services/TAppDept.getFleets", "dataIn", "{\"head\":{\"SearchText_\":\"FW6\"}}");
        assertTrue(out.contains("[\"FW6D1\",\"FW6车队\"") && out.contains("\"FW6D2\"") && !out.contains("FW6D3"), out);
        out = post("services/TAppDept.getFleets", "dataIn", "{\"head\":{\"code_\":\"FW6D2\"}}");
        assertTrue(out.contains("\"FW6D2\"") && !out.contains("FW6D1"), out);
    }
}
