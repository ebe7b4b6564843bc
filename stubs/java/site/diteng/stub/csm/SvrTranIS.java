// Stand-in for the CSM warehouse system: its purchase-in bills (inbound_h/_b): print data and the ERP AB number.
package site.diteng.stub.csm;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;

@Component
public class SvrTranIS implements IService {

    @DataValidate("TBNo_")
    public DataSet GetReportData(IHandle handle, DataRow headIn) throws WorkingException {
        return CsmBill.report(handle, "inbound", headIn.getString("TBNo_"));
    }

    @DataValidate("ISNo")
    public boolean updateTraNo(IHandle handle, DataRow headIn) throws WorkingException {
        CsmBill.mark(handle, "inbound", headIn.getString("ISNo"), "tra_no_", headIn.getString("ABNo_"), null);
        return true;
    }
}
