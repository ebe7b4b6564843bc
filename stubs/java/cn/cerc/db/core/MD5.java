// Stand-in for the outside framework cn.cerc.*: MD5 hex digest of a text.
package cn.cerc.db.core;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public class MD5 {
    public static String get(String text) {
        return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
    }
}
