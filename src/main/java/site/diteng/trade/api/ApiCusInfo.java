/*
 * Four calls, each taking the session handle and a head row of parameters and returning a DataSet.
 */
package site.diteng.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiCusInfo {
    DataSet getOutUpLevelByCorpNo(IHandle handle, DataRow headIn);

    DataSet getCusSalesCode(IHandle handle, DataRow headIn);

    DataSet getCusInfoByCusCorpNo(IHandle handle, DataRow headIn);

    DataSet updateByCusCode(IHandle handle, DataRow headIn);
}
