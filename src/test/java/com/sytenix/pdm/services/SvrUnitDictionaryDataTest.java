package com.sytenix.pdm.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** Search conditions, one-row edits and corp-keyed lookups, through POST /services/SvrUnitDictionary.* */
class SvrUnitDictionaryDataTest extends WebTestCase {

    private String call(String method, String head) throws Exception {
        return post("services/SvrUnitDictionary." + method, "dataIn", "{\"head\":{" + head + "}}");
    }

    @Test
    void searchEditAndLookupStayInTheirRowsAndCorp() throws Exception {
        sql("delete from unit_dictionary where unit_ like 'FW45%'");
        sql("insert into unit_dictionary (corp_no_,unit_,decimal_reserve_,enable_,remark_) values "
                + "('000000','FW45A',1,1,'a'),('000000','FW45B',1,0,'b'),('000000','FW45XA',1,1,'xa'),"
                + "('FW45C','FW45A',1,1,'other'),('FW45C','FW45Z',1,1,'other')");
        signIn("000000", "admin");
        // conditions: enabled only, this corp only, unit and search text must both match
        String out = call("search", "\"unit_\":\"FW45\",\"enable_\":true");
        assertTrue(out.contains("\"FW45A\"") && out.contains("\"FW45XA\""), out);
        assertFalse(out.contains("\"FW45B\"") || out.contains("other") || out.contains("FW45Z"), out);
        out = call("search", "\"unit_\":\"FW45\",\"SearchText_\":\"XA\"");
        assertTrue(out.contains("\"FW45XA\"") && !out.contains("\"FW45A\"") && !out.contains("\"FW45B\""), out);
        // an edit posts only its own row: not its neighbours, not the other corp's row of the same unit
        assertTrue(call("modify", "\"unit_\":\"FW45A\",\"decimal_reserve_\":4,\"enable_\":true,\"remark_\":\"new\"")
                .contains("\"state\":1"));
        assertEquals("FW45A:4:new,FW45B:1:b,FW45XA:1:xa", one("select group_concat(unit_,':',decimal_reserve_,':',"
                + "remark_ order by unit_) from unit_dictionary where corp_no_='000000' and unit_ like 'FW45%'"));
        assertEquals("1:other", one("select concat(decimal_reserve_,':',remark_) from unit_dictionary "
                + "where corp_no_='FW45C' and unit_='FW45A'"));
        // a keyed lookup (EntityOne) sees only the signed-in corp's rows
        assertTrue(call("download", "\"unit_\":\"FW45A\"").contains("\"new\""));
        assertTrue(call("download", "\"unit_\":\"FW45Z\"").contains("该单位信息不存在"));
    }
}
