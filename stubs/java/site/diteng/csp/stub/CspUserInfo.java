// Stand-in for the central platform (CSP): users and departments, answered from s_userinfo and dept.
package site.diteng.csp.stub;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.csp.api.ApiUserAccesss;
import site.diteng.csp.api.ApiUserInfo;

@Component
public class CspUserInfo implements ApiUserInfo, ApiUserAccesss {
    @Override
    public DataSet checkMobile(IHandle handle, DataSet headIn) {
        return CspStore.find(handle, "s_userinfo", "Mobile_", headIn.head().getString("Mobile_"));
    }

    @Override
    public DataSet searchAllDept(IHandle handle, DataSet headIn) {
        return dept(handle, null);
    }

    @Override
    public DataSet searchDept(IHandle handle, DataSet headIn) {
        return dept(handle, headIn.head().getString("DeptCode_"));
    }

    private DataSet dept(IHandle handle, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ as DeptCode_, Name_ as DeptName_, Code_, Name_ from %s", "dept");
        var where = query.addWhere().eq("CorpNo_", handle.getCorpNo());
        if (code != null && !code.isEmpty())
            where.eq("Code_", code);
        where.build();
        query.openReadonly();
        return query.setOk();
    }

    @Override
    public DataSet searchStaff(IHandle handle, DataSet headIn) {
        String corpNo = headIn.head().hasValue("CorpNo_") ? headIn.head().getString("CorpNo_") : handle.getCorpNo();
        return CspStore.find(handle, "s_userinfo", "CorpNo_", corpNo, "DeptCode_", headIn.head().getString("DeptCode_"));
    }

    @Override
    public DataSet getUserByAccess(IHandle handle, DataSet headIn) {
        return CspStore.find(handle, "s_userinfo", "CorpNo_", handle.getCorpNo(), "Enabled_", true);
    }
}
