/*
 * Builds company-scoped existence checks on a table column, to tell whether a code is still
 * referenced.
 */
package site.diteng.common.admin.config;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

// 引用检查：某代码是否被资料表使用
public class AppDB {
    /**
     * Binds handle, table and column; exists matches the handle's company and the given value.
     */
    public record TableRef(IHandle handle, String table, String field) {
        public boolean exists(String value) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select UID_ from %s", table);
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq(field, value).build();
            // Reads at most one row, since only presence matters.
            query.setMaximum(1);
            query.openReadonly();
            return !query.eof();
        }
    }

    // 部门资料（按对象分类）
    public static TableRef getDeptTable(IHandle handle) {
        return new TableRef(handle, "dept", "ObjCode_");
    }

    // BOM 材料所用制程
    public static TableRef getProcTable(IHandle handle) {
        return new TableRef(handle, "BOML1", "ProcCode_");
    }
}
