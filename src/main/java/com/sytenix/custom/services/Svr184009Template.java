/*
 * Returns the current corp's rows from t_184009_template in UID_ order, either every row or only
 * the rows of one part code.
 */
package com.sytenix.custom.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

// Product templates of corp 184009 (t_184009_template: TemplateType_ 1 drip wheel, 2 spinning wheel, 3 oxygen pump).
@Component
public class Svr184009Template implements IService {

    // PartCode_ (optional): rows UID_, PartCode_, TemplateType_...
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_184009_template");
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo());
        // Without PartCode_, every template of the corp is returned.
        if (headIn.hasValue("PartCode_"))
            where.eq("PartCode_", headIn.getString("PartCode_"));
        where.build();
        query.add("order by UID_");
        query.openReadonly();
        return query.setOk();
    }
}
