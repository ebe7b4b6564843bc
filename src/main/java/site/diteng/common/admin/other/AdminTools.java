/*
 * Helpers for department codes and the corp image. getDeptCodeByName scans the corp's departments
 * once, returning a name match or the next free D-number. getBookImage falls back to a default
 * value.
 */
package site.diteng.common.admin.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.services.options.Options;

public class AdminTools {
    // 部门名称对应的代码；没有该部门时给出新代码（D + 3 位流水）
    public static String getDeptCodeByName(IHandle handle, String deptName) {
        MysqlQuery query = new MysqlQuery(handle);
        // Reads every department of the current corp, so the scan below can both match names and
        // find the highest number.
        query.add("select Code_,Name_ from %s", "dept");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.openReadonly();
        int max = 0;
        while (query.fetch()) {
            // The first department whose name matches is returned, before the numbering is
            // finished.
            if (query.getString("Name_").equals(deptName))
                return query.getString("Code_");
            String code = query.getString("Code_");
            // Only codes of D followed by digits count: D007 and D012 give D013, and no such codes
            // give D001; after D999 the result grows to D1000.
            if (code.matches("D\\d+"))
                max = Math.max(max, Integer.parseInt(code.substring(1)));
        }
        return String.format("D%03d", max + 1);
    }

    // 帐套形象图（帐套参数 BookImage），未设定时用 def
    public static String getBookImage(IHandle handle, String corpNo, String def) {
        String value = Options.corp(handle, corpNo, "BookImage");
        // Both a null and an empty option value give def.
        return value == null || value.isEmpty() ? def : value;
    }
}
