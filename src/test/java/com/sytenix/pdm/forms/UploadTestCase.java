package com.sytenix.pdm.forms;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;

import com.sytenix.WebTestCase;

import cn.cerc.db.core.ServerConfig;

/** Pages that take a file: posts a multipart form as a browser does, builds .xls files, reads one value back. */
abstract class UploadTestCase extends WebTestCase {

    /** pairs: field, value; a file goes as file1 */
    protected String upload(String path, String fileName, byte[] file, String... pairs) throws Exception {
        String b = "----j14" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < pairs.length; i += 2)
            body.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n", b, pairs[i],
                    pairs[i + 1]).getBytes(StandardCharsets.UTF_8));
        body.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"%s\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n", b, fileName).getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write(String.format("\r\n--%s--\r\n", b).getBytes(StandardCharsets.UTF_8));
        return client.send(HttpRequest.newBuilder(URI.create(app.getUrl() + path))
                .header("Content-Type", "multipart/form-data; boundary=" + b)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /** rows split by ";", cells by "," (the first row holds the titles) */
    protected static byte[] xls(String rows) throws Exception {
        return xls(Arrays.stream(rows.split(";")).map(r -> r.split(",", -1)).toArray(String[][]::new));
    }

    /** the first column of the first row, as text ("" when none); waits up to 10s for queued work when wait is set */
    protected static String value(String wait, String text, Object... params) throws Exception {
        for (int i = 0; i < 50; i++) {
            try (var conn = DriverManager.getConnection(ServerConfig.get("db.url", ""), ServerConfig.get("db.user", ""),
                    ServerConfig.get("db.password", "")); var ps = conn.prepareStatement(text)) {
                for (int k = 0; k < params.length; k++)
                    ps.setObject(k + 1, params[k]);
                ResultSet rs = ps.executeQuery();
                String v = rs.next() ? String.valueOf(rs.getObject(1)) : "";
                if (wait == null || wait.equals(v))
                    return v;
            }
            Thread.sleep(200);
        }
        return value(null, text, params);
    }
}
