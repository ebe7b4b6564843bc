// Stand-in for the CSM warehouse system: its purchase quotes and the ERP quote (CD) made from each.
package site.diteng.stub.csm;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;

@Component
public class SvrTranCD implements IService {

    @DataValidate("cdNo")
    public DataSet checkCsmCDNo(IHandle handle, DataRow headIn) {
        return CsmQuote.linked(handle, "CD", headIn.getString("cdNo"));
    }

    // tbNo = the CSM quote, cdNo = the ERP quote made from it ("" when it was withdrawn)
    @DataValidate("tbNo")
    public boolean callBackCsmCDNo(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "csm_quote");
        ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", headIn.getString("tbNo")).build();
        ds.open();
        if (ds.eof())
            throw new WorkingException(String.format(Lang.as("云仓报价单 %s 不存在！"), headIn.getString("tbNo")));
        ds.edit();
        ds.setValue("erp_tb_no_", headIn.getString("cdNo"));
        ds.setValue("status_", headIn.hasValue("cdNo") ? 1 : 0);
        ds.setValue("update_date_", new Datetime());
        ds.post();
        return true;
    }
}
