/*
 * A single search call maps the session handle and an input DataSet to a DataSet.
 */
package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiUserLogs {
    DataSet Search(IHandle handle, DataSet headIn);
}
