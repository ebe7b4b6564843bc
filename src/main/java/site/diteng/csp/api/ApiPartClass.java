/*
 * Two DataSet lookups: one needs only the session handle, the other also takes a head row.
 */
package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiPartClass {
    DataSet GetNameList(IHandle handle);

    DataSet SearchClass1(IHandle handle, DataRow headIn);
}
