/*
 * Runs system-table queries that are either unfiltered or filtered by one field, opening a fresh
 * AppSession on each call so results never depend on a caller's corp. list turns every row into
 * the requested entity class, and exists and one are built on it.
 */
package site.diteng.common.admin.services.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.AppSession;

// 不分帐套读取系统表（帐套、用户、行业）
class SysQuery {
    /**
     * A null field reads the whole table. The try-with-resources closes the session only after all
     * rows have been converted.
     */
    static <T> List<T> list(Class<T> clazz, String table, String field, Object value) {
        try (AppSession session = new AppSession()) {
            MysqlQuery query = new MysqlQuery(new Handle(session));
            query.add("select * from %s", table);
            if (field != null)
                query.addWhere().eq(field, value).build();
            query.openReadonly();
            List<T> items = new ArrayList<>();
            for (DataRow row : query)
                items.add(row.asEntity(clazz));
            return items;
        }
    }

    static boolean exists(String table, String field, Object value) {
        return !list(Object.class, table, field, value).isEmpty();
    }

    /**
     * Loads every matching row and keeps the first one the query returns.
     */
    static <T> Optional<T> one(Class<T> clazz, String table, String field, Object value) {
        return list(clazz, table, field, value).stream().findFirst();
    }
}
