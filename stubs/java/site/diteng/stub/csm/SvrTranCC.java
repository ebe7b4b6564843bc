// Stand-in for the CSM warehouse system: which CSM sales quotes were turned into an ERP quote (CC).
package site.diteng.stub.csm;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

@Component
public class SvrTranCC implements IService {

    @DataValidate("ccNo")
    public DataSet checkCsmCCNo(IHandle handle, DataRow headIn) {
        return CsmQuote.linked(handle, "CC", headIn.getString("ccNo"));
    }
}
