// Stand-in for the outside framework cn.cerc.*: plain log helper over slf4j.
package cn.cerc.db.tool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {
    private static final Logger log = LoggerFactory.getLogger(LogUtils.class);

    public static void info(String message) {
        log.info(message);
    }
}
