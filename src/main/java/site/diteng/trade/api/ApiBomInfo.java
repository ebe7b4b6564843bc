/*
 * Mixes call shapes. Five DataSet getters take the session handle and a head row, and one of them
 * may throw DataException. Four parameterless boolean operations take no handle, and three of them
 * declare checked exceptions. GetBOMProducts alone returns a String built from a document number
 * and a show-all flag.
 */
package site.diteng.trade.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiBomInfo {
    DataSet getBOMH(IHandle handle, DataRow headIn);

    DataSet getBOMB(IHandle handle, DataRow headIn);

    DataSet getBOML1(IHandle handle, DataRow headIn);

    DataSet getBOML2(IHandle handle, DataRow headIn);

    DataSet getBomDetailData(IHandle handle, DataRow headIn) throws cn.cerc.db.core.DataException;

    String GetBOMProducts(String tbNo, boolean showAll);

    boolean AppendBOM() throws cn.cerc.mis.core.DataQueryException;

    boolean ReplaceBOML1();

    boolean EasyAppendBOM() throws cn.cerc.mis.core.DataQueryException;

    boolean batchImportBom() throws cn.cerc.db.core.DataException;
}
