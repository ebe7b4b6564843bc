/*
 * Two lookups take the session handle plus one or two string values, each returning a DataSet.
 */
package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiMenuSyncSet {
    DataSet getPublisherInfo(IHandle handle, String value0, String value1);

    DataSet getSyncList(IHandle handle, String value0);
}
