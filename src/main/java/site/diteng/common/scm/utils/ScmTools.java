/*
 * Produces the next counterparty code for the current corporation from the largest numeric tail
 * among its existing codes, read from supinfo for prefix S and from cusinfo for any other prefix.
 */
package site.diteng.common.scm.utils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class ScmTools {
    // 新往来对象代码：前缀 + 5 位流水（接最大的同前缀代码）
    public static synchronized String createCustomerNo(IHandle handle, String prefix) {
        String table = "S".equals(prefix) ? "supinfo" : "cusinfo";
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", table);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.openReadonly();
        int max = 0;
        while (query.fetch()) {
            String code = query.getString("Code_");
            // The tail must be all digits: with prefix C, C00012 counts as 12, while C12A and a
            // bare C are skipped.
            if (code.startsWith(prefix) && code.substring(prefix.length()).matches("\\d+")) {
                try {
                    max = Math.max(max, Integer.parseInt(code.substring(prefix.length())));
                } catch (NumberFormatException e) {
                    // 超出流水范围的代码不参与取号
                }
            }
        }
        // With no match the result is C00001; five digits is a minimum width, not a limit, so a
        // maximum of 99999 gives C100000.
        return String.format("%s%05d", prefix, max + 1);
    }
}
