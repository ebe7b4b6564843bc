/*
 * Contract for one call that takes only the session handle and answers with a DataSet.
 */
package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiApplyLink {
    DataSet getApplyList(IHandle handle);
}
