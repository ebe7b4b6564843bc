// Stand-in for the central platform (CSP): the log search, answered from the history table s_history.
package site.diteng.csp.stub;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiUserLogs;

@Component
public class CspUserLogs implements ApiUserLogs {
    @Override
    public DataSet Search(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "s_history");
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("SearchText_"))
            where.like("Log_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        query.add("order by UID_ desc");
        if (headIn.hasValue("MaxRecord_"))
            query.setMaximum(headIn.getInt("MaxRecord_"));
        query.openReadonly();
        return query.setOk();
    }
}
