/*
 * Seven DataSet calls on the session handle. Six take a head row of parameters, while
 * AppendFromSup alone takes a whole input DataSet.
 */
package site.diteng.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiPartInfo {
    DataSet download_PartInfo(IHandle handle, DataRow headIn);

    DataSet UpdateFileNum(IHandle handle, DataRow headIn);

    DataSet AppendFromSup(IHandle handle, DataSet dataIn);

    DataSet openSinglePart(IHandle handle, DataRow headIn);

    DataSet getSupPart(IHandle handle, DataRow headIn);

    DataSet getUnDownloadCusCount(IHandle handle, DataRow headIn);

    DataSet getDownloadCusCount(IHandle handle, DataRow headIn);
}
