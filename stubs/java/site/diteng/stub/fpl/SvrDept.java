// Stand-in for the FPL (fleet) platform: the departments/fleets it keeps for each corp (fpl_dept).
package site.diteng.stub.fpl;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

@Component
public class SvrDept implements IService {

    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select code_,name_,remark_ from %s", "fpl_dept");
        SqlWhere where = ds.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        String code = headIn.hasValue("code_") ? headIn.getString("code_") : headIn.getString("Code_");
        if (!code.isEmpty())
            where.eq("code_", code);
        if (headIn.hasValue("SearchText_"))
            where.AND().like("code_", headIn.getString("SearchText_")).or().like("name_", headIn.getString("SearchText_"));
        where.build();
        ds.add("order by code_");
        ds.openReadonly();
        DataSet dataOut = new DataSet();
        while (ds.fetch())
            dataOut.append().current().copyValues(ds.current());
        return dataOut.setOk();
    }
}
