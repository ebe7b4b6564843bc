// Stand-in for the CSM warehouse system: its entrusted purchase returns (return_entrust_h/_b): print data, ERP BG number.
package site.diteng.stub.csm;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;

@Component
public class SvrTranIG implements IService {

    @DataValidate("TBNo_")
    public DataSet getDetailData1(IHandle handle, DataRow headIn) throws WorkingException {
        return CsmBill.report(handle, "return_entrust", headIn.getString("TBNo_"));
    }

    // BGNo_ (or BGNo) = the ERP return number, Status_ = its state (1 effective, -1 voided)
    @DataValidate("TBNo_")
    public boolean changeTargetNo(IHandle handle, DataRow headIn) throws WorkingException {
        String bgNo = headIn.hasValue("BGNo_") ? headIn.getString("BGNo_") : headIn.getString("BGNo");
        CsmBill.mark(handle, "return_entrust", headIn.getString("TBNo_"), "target_no_", bgNo,
                DataRow.of("target_status_", headIn.getInt("Status_")));
        return true;
    }
}
