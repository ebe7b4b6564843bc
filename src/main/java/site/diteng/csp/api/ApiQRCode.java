/*
 * Two calls, each taking the session handle and a head row and returning a DataSet.
 */
package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiQRCode {
    DataSet create(IHandle handle, DataRow headIn);

    DataSet download(IHandle handle, DataRow headIn);
}
