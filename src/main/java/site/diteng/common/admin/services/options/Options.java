/*
 * Reads one option value per call straight from the database through the caller's handle; on and
 * num then turn the raw string into a boolean or an int. corp filters by a corp number, and user
 * filters by the handle's corp and user code.
 */
package site.diteng.common.admin.services.options;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

// 参数值：帐套参数存于 s_corp_option，用户参数存于 s_user_option；未设置时返回 null
public class Options {
    public static String corp(IHandle handle, String code) {
        return corp(handle, handle.getCorpNo(), code);
    }

    public static String corp(IHandle handle, String corpNo, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", "s_corp_option");
        query.addWhere().eq("CorpNo_", corpNo).eq("Code_", code).build();
        query.openReadonly();
        return query.eof() ? null : query.getString("Value_");
    }

    public static String user(IHandle handle, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", "s_user_option");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode()).eq("Code_", code)
                .build();
        query.openReadonly();
        return query.eof() ? null : query.getString("Value_");
    }

    /**
     * Null or empty gives def; otherwise only on or true (in any case) or 1 count as true. So "0",
     * "yes" and "ON " with a trailing space all give false.
     */
    public static boolean on(String value, boolean def) {
        return value == null || value.isEmpty() ? def : "on".equalsIgnoreCase(value) || "1".equals(value)
                || "true".equalsIgnoreCase(value);
    }

    /**
     * The value is trimmed before parsing: " 30 " gives 30, while "abc" or a blank " " throws
     * NumberFormatException and returns def.
     */
    public static int num(String value, int def) {
        try {
            return value == null || value.isEmpty() ? def : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
