/*
 * One call maps the session handle and an input DataSet to a DataSet.
 */
package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiUserAccesss {
    DataSet getUserByAccess(IHandle handle, DataSet headIn);
}
