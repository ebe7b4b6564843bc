// Stand-in for the CSM warehouse system: entrust keys (csm_entrust) with their channel group and customer.
package site.diteng.stub.csm;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

@Component
public class SvrEntrustCus implements IService {

    public DataSet download(IHandle handle, DataRow headIn) {
        return find(handle, "code_", headIn.getString("code_"));
    }

    public DataSet getCusEntrust(IHandle handle, DataRow headIn) {
        return find(handle, "cus_code_", headIn.getString("cusCode"));
    }

    private DataSet find(IHandle handle, String field, String value) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select code_,name_,group_code_,cus_code_ from %s", "csm_entrust");
        ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq(field, value).build();
        ds.openReadonly();
        DataSet dataOut = new DataSet();
        while (ds.fetch())
            dataOut.append().current().copyValues(ds.current());
        return dataOut.setOk();
    }
}
