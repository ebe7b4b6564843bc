/*
 * Shared base for the supplier tests. Before each test it removes rows tied to J17 suppliers,
 * resets the finance start option and signs in as admin of corp 000000. It also offers helpers to
 * insert a supplier, fetch raw bytes, post multipart forms and read the first sheet of an .xls
 * file. Cleanup deletes from the child tables before supinfo, because those deletes find their
 * codes through a subquery on supinfo.
 */
package com.sytenix.sup.forms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;

import com.sytenix.WebTestCase;

import jxl.Sheet;
import jxl.Workbook;

/** Supplier tests: J17 rows cleaned, the finance start month set back (the category root 1002 is seeded), admin signed in. */
abstract class SupTestCase extends WebTestCase {

    @BeforeEach
    void prepare() throws Exception {
        // j17 is a subquery rather than a list of codes, so each delete below still finds its
        // codes only while the supinfo rows exist.
        String j17 = "(select Code_ from supinfo where CorpNo_='000000' and (Code_ like 'J17%' or ShortName_ like 'J17%'))";
        // Each template's %s is replaced by the j17 subquery through String.format.
        for (String t : new String[] { "delete from sup_bank_info where SupCode_ in %s", "delete from supcontact where SupCode_ in %s",
                "delete from supinfo_process where sup_code_ in %s", "delete from ac_cp_init where sup_code_ in %s",
                "delete from accounting_obj where CorpNo_='000000' and Code_ in %s", "delete from t_obj_option where obj_code_ in %s" })
            sql(String.format(t, j17));
        sql("delete from supinfo where CorpNo_='000000' and (Code_ like 'J17%' or ShortName_ like 'J17%')");
        sql("delete from s_oss_link where link_code_ like 'J17%'");
        // The option is deleted and re-inserted because supplierFormChecks deletes it to trigger
        // the uninitialised-finance error, and every other test needs it present.
        sql("delete from s_corp_option where CorpNo_='000000' and Code_='AccInitYearMonth'");
        sql("insert into s_corp_option (CorpNo_,Code_,Value_) values ('000000','AccInitYearMonth','202601')");
        // Removes sub-categories under root 1002 that tests add, such as 1002J17C from
        // listColumnsAndExport.
        sql("delete from objtype where CorpNo_='000000' and Code_ like '1002J17%'");
        signIn("000000", "admin");
    }

    /**
     * Inserts an enabled, final supplier in category 1002, with the code also used as ObjCode_.
     * Pass an empty vineCorp for no upstream corp, or a corp number to link one. The fixed address
     * and coordinates give the map pages a position to show.
     */
    static void supplier(String code, String shortName, String mobile, String vineCorp) throws Exception {
        sql("insert into supinfo (CorpNo_,Code_,ShortName_,Name_,Contact_,Mobile_,Address_,Longitude_,Latitude_,Disable_,Final_,"
                + "ObjType_,ObjCode_,VineCorp_,Depute_,InitAmount_,SupType_) values ('000000',?,?,?,'J17联系人',?,'广东省深圳市南山区J17路',"
                + "'113.9','22.5',0,1,'1002',?,?,0,0,0)", code, shortName, shortName + "公司", mobile, code, vineCorp);
    }

    /**
     * Fetches path as raw bytes with no status check, for downloads such as exported workbooks.
     */
    byte[] bytes(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + path)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /** A multipart form post: name, value pairs; a byte[] value is sent as a file named after its field. */
    String multipart(String path, Object... pairs) throws Exception {
        // pairs must have an even length. The boundary J17b is fixed, so no value may contain
        // --J17b.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < pairs.length; i += 2) {
            // A byte[] value gets a filename made from its field name plus .xls, so file1 becomes
            // file1.xls, the name the deleteFile check later uses.
            String head = "--J17b\r\nContent-Disposition: form-data; name=\"" + pairs[i] + "\""
                    + (pairs[i + 1] instanceof byte[] ? "; filename=\"" + pairs[i] + ".xls\"\r\nContent-Type: application/octet-stream" : "")
                    + "\r\n\r\n";
            body.write(head.getBytes(StandardCharsets.UTF_8));
            // Byte arrays are written as they are; any other value is sent through toString as
            // UTF-8.
            body.write(pairs[i + 1] instanceof byte[] b ? b : pairs[i + 1].toString().getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing boundary ends the body after the last part.
        body.write("--J17b--\r\n".getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + path))
                .header("Content-Type", "multipart/form-data; boundary=J17b")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The sheet's cells, a row a line, cells joined by '|'. */
    static String cells(byte[] file) throws Exception {
        // Only the first sheet is read. Every row is padded to the sheet's column count, and a
        // blank cell adds only its bar.
        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(file)).getSheet(0);
        StringBuilder text = new StringBuilder();
        for (int r = 0; r < sheet.getRows(); r++) {
            for (int c = 0; c < sheet.getColumns(); c++)
                text.append(sheet.getCell(c, r).getContents()).append('|');
            text.append('\n');
        }
        return text.toString();
    }
}
