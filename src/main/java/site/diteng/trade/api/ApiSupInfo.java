/*
 * One call takes the session handle and a head row and returns a DataSet.
 */
package site.diteng.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiSupInfo {
    DataSet getSupAD(IHandle handle, DataRow headIn);
}
