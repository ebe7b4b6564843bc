// Stand-in for the central platform (CSP) behind CspServer: reads and writes its data in MariaDB tables.
package site.diteng.csp.stub;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

public class CspStore {
    // pairs: field, value; empty values add no condition. An answer: what the caller changes in it stays with the caller
    public static MysqlQuery find(IHandle handle, String table, Object... pairs) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table);
        SqlWhere where = query.addWhere();
        for (int i = 0; i + 1 < pairs.length; i += 2)
            if (pairs[i + 1] != null && !"".equals(pairs[i + 1]))
                where.eq((String) pairs[i], pairs[i + 1]);
        where.build();
        query.openReadonly();
        query.setOk();
        return query;
    }

    public static DataSet insert(IHandle handle, String table, DataRow row) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s where 1=0", table);
        query.open();
        query.append();
        for (String field : row.fields().names())
            query.setValue(field, row.getValue(field));
        query.post();
        DataSet result = new DataSet();
        result.append().copyRecord(row);
        return result.setOk();
    }
}
