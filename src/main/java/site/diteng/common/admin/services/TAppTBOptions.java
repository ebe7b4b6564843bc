/*
 * Both service methods read the same TBOptions row for the corp and type. Each returns an ok data
 * set whose head holds TB_, the two flags and FlowClass_. The methods differ only in the request
 * field that carries the type: tb or TB_.
 */
package site.diteng.common.admin.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

// 单别参数（TBOptions）：是否走工作流、草稿是否允许打印；未登记的单别两者皆否
@Component
public class TAppTBOptions implements IService {
    private DataSet read(IHandle handle, String tb) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "TBOptions");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", tb).build();
        query.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("TB_", tb);
        // With no row the flags are false and FlowClass_ is empty; with several rows, the first
        // one returned is used.
        dataOut.head().setValue("WorkFlowEnabled_", !query.eof() && query.getBoolean("WorkFlowEnabled_"));
        dataOut.head().setValue("AllowDraftPrint_", !query.eof() && query.getBoolean("AllowDraftPrint_"));
        dataOut.head().setValue("FlowClass_", query.eof() ? "" : query.getString("FlowClass_"));
        return dataOut.setOk();
    }

    public DataSet workflowEnabled(IHandle handle, DataRow headIn) {
        // The type comes from the lower-case tb field here, unlike GetAllowDraftPrint, which reads
        // TB_.
        return read(handle, headIn.getString("tb"));
    }

    public DataSet GetAllowDraftPrint(IHandle handle, DataRow headIn) {
        return read(handle, headIn.getString("TB_"));
    }
}
