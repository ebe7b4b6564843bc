/*
 * A single call taking the session handle and a head row, returning a DataSet.
 */
package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiLinkCard2 {
    DataSet Append(IHandle handle, DataRow headIn);
}
