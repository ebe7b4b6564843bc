/*
 * Maps a warehouse code between this account set and the cloud warehouse, in either direction,
 * through t_csm_cw_map rows of the caller's corp. Both public methods call the same query and
 * differ only in which column they match and which they return.
 */
package site.diteng.common.stock.utils;

import java.util.Optional;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

// 本帐套仓别与云仓（CSM）仓别的对照（t_csm_cw_map）
public class CsmCommonTools {
    /**
     * Matches rows on corp_no_ and the given column, then returns the result column of the first
     * row read. When no row matches, it returns an empty Optional.
     */
    private static Optional<String> find(IHandle handle, String field, String value, String result) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_csm_cw_map");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq(field, value).build();
        query.openReadonly();
        return query.eof() ? Optional.empty() : Optional.of(query.getString(result));
    }

    // 本帐套仓别 -> 云仓仓别
    public static Optional<String> exchangeCWCode(IHandle handle, String cwCode) {
        return find(handle, "cw_code_", cwCode, "net_code_");
    }

    // 云仓仓别 -> 本帐套仓别
    public static Optional<String> exchangeNetCode(IHandle handle, String netCode) {
        return find(handle, "net_code_", netCode, "cw_code_");
    }
}
