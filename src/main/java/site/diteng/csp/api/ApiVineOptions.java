/*
 * One call takes the session handle and a head row and returns a DataSet.
 */
package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiVineOptions {
    DataSet getAllowMallShareCorp(IHandle handle, DataRow headIn);
}
