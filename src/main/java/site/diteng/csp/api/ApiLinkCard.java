/*
 * Five lookups share one shape: the session handle and a head row of parameters go in, and a
 * DataSet comes out.
 */
package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiLinkCard {
    DataSet getRedLinkCard(IHandle handle, DataRow headIn);

    DataSet getGreenAndRedLink(IHandle handle, DataRow headIn);

    DataSet getLinkByDownCusCode(IHandle handle, DataRow headIn);

    DataSet getLinkCard(IHandle handle, DataRow headIn);

    DataSet getLinkInfo(IHandle handle, DataRow headIn);
}
