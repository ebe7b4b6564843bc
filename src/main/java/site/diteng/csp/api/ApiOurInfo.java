/*
 * Two DataSet calls: one takes a whole input DataSet, the other a single string value.
 */
package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiOurInfo {
    DataSet Append(IHandle handle, DataSet headIn);

    DataSet checkManagerPhone(IHandle handle, String value0);
}
