/*
 * Four calls of identical shape take the session handle and an input DataSet and return a DataSet;
 * the interface fixes nothing beyond these signatures.
 */
package site.diteng.csp.api;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiUserInfo {
    DataSet checkMobile(IHandle handle, DataSet headIn);

    DataSet searchAllDept(IHandle handle, DataSet headIn);

    DataSet searchDept(IHandle handle, DataSet headIn);

    DataSet searchStaff(IHandle handle, DataSet headIn);
}
