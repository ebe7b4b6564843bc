// Stand-in for the CSM warehouse system: suppliers pushed by an ERP corp (csm_sup) and their code in that corp.
package site.diteng.stub.csm;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;

@Component
public class SvrCsmSupInfo implements IService {

    // rows: the ERP corp's supinfo (Code_, Name_, ShortName_); head net_corp_no_
    @DataValidate("net_corp_no_")
    public DataSet asyncSupInfo(IHandle handle, DataSet dataIn) {
        String netCorpNo = dataIn.head().getString("net_corp_no_");
        int count = 0;
        dataIn.first();
        while (dataIn.fetch()) {
            String code = dataIn.getString("Code_");
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s", "csm_sup");
            ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq("net_corp_no_", netCorpNo).eq("net_sup_code_", code).build();
            ds.open();
            if (ds.eof()) {
                ds.append();
                ds.setValue("corp_no_", handle.getCorpNo());
                ds.setValue("net_corp_no_", netCorpNo);
                ds.setValue("net_sup_code_", code);
                ds.setValue("sup_code_", code);
            } else
                ds.edit();
            ds.setValue("name_", dataIn.getString("Name_"));
            ds.setValue("short_name_", dataIn.getString("ShortName_"));
            ds.setValue("update_date_", new Datetime());
            ds.post();
            count++;
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("count_", count);
        return dataOut.setOk();
    }

    // the ERP corp's own code of the CSM supplier sup_code_
    @DataValidate("net_corp_no_")
    @DataValidate("sup_code_")
    public DataSet syncSupToOBM(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select net_sup_code_,sup_code_,name_,short_name_ from %s", "csm_sup");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("corp_no_", handle.getCorpNo()).eq("net_corp_no_").eq("sup_code_").build();
        ds.openReadonly();
        if (ds.eof())
            throw new WorkingException(String.format(Lang.as("供应商 %s 尚未同步至托管企业 %s！"),
                    headIn.getString("sup_code_"), headIn.getString("net_corp_no_")));
        DataSet dataOut = new DataSet();
        dataOut.append().current().copyValues(ds.current());
        return dataOut.setOk();
    }
}
