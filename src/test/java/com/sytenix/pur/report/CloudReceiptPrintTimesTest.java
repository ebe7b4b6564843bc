/*
 * Printing a cloud receipt or receipt application through FrmSendPrint raises print_times_ on its
 * table. The test seeds one bill in inbound_h and one in inbound_apply_h, requests each print, and
 * checks that an unknown number is refused. It then polls each table until the count leaves 0,
 * because the increment arrives later.
 */
package com.sytenix.pur.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.sytenix.WebTestCase;

/** Printing a cloud receipt (TRptTranIS) or receipt application (TRptTranIW) raises its print count through the queue. */
class CloudReceiptPrintTimesTest extends WebTestCase {

    @Test
    void printRaisesPrintTimes() throws Exception {
        signIn("000000", "admin");
        // Each entry gives the table, the document type and the number; the type completes the
        // print class name, for example TRptTranIS.
        String[][] bills = { { "inbound_h", "IS", "W25IS1" }, { "inbound_apply_h", "IW", "W25IW1" } };
        for (String[] bill : bills) {
            sql("delete from " + bill[0] + " where corp_no_='000000' and tb_no_=?", bill[2]);
            sql("insert into " + bill[0] + " (corp_no_,tb_,tb_no_,tb_date_,status_) values ('000000',?,?,'2026-12-01',1)", bill[1], bill[2]);
            String json = get("forms/FrmSendPrint.print?printClassName=TRptTran" + bill[1] + "&TBNo_=" + bill[2]);
            assertTrue(json.contains("\"result\":true"), json);
        }
        assertTrue(get("forms/FrmSendPrint.print?printClassName=TRptTranIS&TBNo_=W25NONE").contains("云仓单据 W25NONE 不存在！"));
        for (String[] bill : bills) {
            String times = "0";
            // Up to 50 polls, 100 ms apart; the loop stops once the value is no longer "0", so a
            // double increment would also end it and then fail the assertion.
            for (int i = 0; i < 50 && "0".equals(times); i++) {
                Thread.sleep(100);
                times = one("select print_times_ from " + bill[0] + " where corp_no_='000000' and tb_no_=?", bill[2]);
            }
            assertEquals("1", times, bill[0]);
        }
    }
}
