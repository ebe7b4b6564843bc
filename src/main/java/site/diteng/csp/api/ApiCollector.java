/*
 * The DataRow overload converts the row with toDataSet and delegates, so implementers supply only
 * the DataSet version.
 */
package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiCollector {
    DataSet buildQrCode(IHandle handle, DataSet dataIn);

    default DataSet buildQrCode(IHandle handle, DataRow headIn) {
        return buildQrCode(handle, headIn.toDataSet());
    }
}
