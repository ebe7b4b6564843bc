/*
 * Base for end-to-end tests. One application instance is started during the first test class's
 * setup and kept for the whole run. Tests reach it through an HttpClient that keeps cookies and
 * follows redirects, so the session from signIn carries into later get and post calls. Static
 * helpers use the db.url, db.user and db.password settings to reach the test database directly
 * over JDBC, to arrange or read rows around those requests. xls builds spreadsheet bytes for
 * upload tests.
 */
package com.sytenix;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import cn.cerc.db.core.ServerConfig;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/** Starts the program on a free port and talks to it as a browser does: cookies, form posts, redirects. */
public abstract class WebTestCase {
    /**
     * Static, so every subclass shares the one running application; startApp fills it only once.
     */
    protected static WebApplication app;
    /**
     * An instance field: under JUnit's default per-method lifecycle each test gets a fresh client
     * with an empty cookie jar, so each test signs in itself.
     */
    protected HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    @BeforeAll
    static void startApp() throws Exception {
        // Port 0 lets the program take a free port, and the null check skips the start for every
        // later test class.
        if (app == null)
            app = WebApplication.start(0);
    }

    @AfterAll
    static void keepApp() {
        // one program serves every test class of the run
    }

    /**
     * Posts the sign-in form; the session cookie it receives stays in this client for all later
     * requests.
     */
    protected void signIn(String corpNo, String userCode) throws Exception {
        post("forms/SignIn", "corpNo", corpNo, "userCode", userCode);
    }

    /**
     * The path is appended to app.getUrl() unchanged, as in "forms/PartInfo?code=W22PI1". Because
     * redirects are followed, the body of the final page is returned.
     */
    protected String get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    protected String post(String path, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        // pairs alternate name and value, and a name may repeat. For example, ("a","1","b","x y")
        // gives a=1&b=x+y. An odd count makes pairs[i + 1] run past the end of the array.
        for (int i = 0; i < pairs.length; i += 2)
            body.append(i > 0 ? "&" : "").append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Runs SQL with parameters on the test database, to set up or clean up rows. */
    protected static void sql(String text, Object... params) throws Exception {
        // Each call opens and closes its own connection, and with JDBC's default auto-commit each
        // statement is committed at once. Parameters bind to the ? marks starting at index 1.
        try (Connection conn = DriverManager.getConnection(ServerConfig.get("db.url", ""),
                ServerConfig.get("db.user", ""), ServerConfig.get("db.password", ""));
                PreparedStatement ps = conn.prepareStatement(text)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            ps.execute();
        }
    }

    /** An .xls file of one sheet: a row per array (the first row holds the titles). */
    protected static byte[] xls(String[]... rows) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableWorkbook book = Workbook.createWorkbook(out);
        WritableSheet sheet = book.createSheet("s", 0);
        // jxl's Label takes column then row, so rows[r][c] lands in row r, column c of the single
        // sheet.
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length; c++)
                sheet.addCell(new Label(c, r, rows[r][c]));
        // Nothing reaches out before write, and the bytes are read only after close.
        book.write();
        book.close();
        return out.toByteArray();
    }

    /** The first column of the query's first row, null when there is none. */
    protected static String one(String query, Object... params) throws Exception {
        try (Connection conn = DriverManager.getConnection(ServerConfig.get("db.url", ""),
                ServerConfig.get("db.user", ""), ServerConfig.get("db.password", ""));
                PreparedStatement ps = conn.prepareStatement(query)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            ResultSet rs = ps.executeQuery();
            // Only the first row is read and any further rows are ignored. A SQL NULL in that
            // column also yields null.
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
