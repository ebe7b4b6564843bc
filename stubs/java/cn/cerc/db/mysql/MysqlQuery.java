// Stand-in for the outside framework cn.cerc.*: SqlQuery on the session's MariaDB connection.
package cn.cerc.db.mysql;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;

public class MysqlQuery extends SqlQuery {
    public MysqlQuery(IHandle handle) {
        super(handle);
    }
}
