// Stand-in for the outside framework cn.cerc.*: a service bean; its public methods take (IHandle, DataRow), or it overrides execute.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface IService {
    default DataSet execute(IHandle handle, DataSet dataIn) throws Exception {
        throw new UnsupportedOperationException(getClass().getSimpleName() + ".execute");
    }

    default DataSet execute(IHandle handle, DataRow headIn) throws Exception {
        return execute(handle, headIn.toDataSet());
    }
}
