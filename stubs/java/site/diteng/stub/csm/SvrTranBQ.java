// Stand-in for the CSM warehouse system: its entrusted outbound bills (outbound_entrust_h/_b): print data.
package site.diteng.stub.csm;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;

@Component
public class SvrTranBQ implements IService {

    @DataValidate("TBNo_")
    public DataSet getReportData(IHandle handle, DataRow headIn) throws WorkingException {
        return CsmBill.report(handle, "outbound_entrust", headIn.getString("TBNo_"));
    }
}
