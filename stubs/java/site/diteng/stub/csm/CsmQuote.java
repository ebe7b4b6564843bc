// Stand-in for the CSM warehouse system: its quotes (csm_quote) and the ERP quote numbers they were turned into.
package site.diteng.stub.csm;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class CsmQuote {

    // the CSM quotes of type tb that point at the ERP quote erpNo
    public static DataSet linked(IHandle handle, String tb, String erpNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select tb_no_,erp_corp_no_,erp_tb_no_,status_ from %s", "csm_quote");
        ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_", tb).eq("erp_tb_no_", erpNo).build();
        ds.openReadonly();
        DataSet dataOut = new DataSet();
        while (ds.fetch())
            dataOut.append().current().copyValues(ds.current());
        return dataOut.setOk();
    }
}
