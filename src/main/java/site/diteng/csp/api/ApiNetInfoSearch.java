/*
 * One call maps the session handle and an input DataSet to an output DataSet.
 */
package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiNetInfoSearch {
    DataSet execute(IHandle handle, DataSet dataIn);
}
