/*
 * Lets a form take part in an Excel import. ImportExcelPage casts the form to this type, calls
 * importBefore once, importExecute for each sheet row, and then importAfter with the whole data
 * set and a summary.
 */
package site.diteng.common.admin.other.excel;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.page.ResultMessage;
import site.diteng.common.admin.entity.ImportFileEntity;

// Excel 导入的处理者：导入前、逐行导入、导入后
public interface IimportExcel {
    IPage importExcel() throws Exception;

    default void importBefore(IHandle handle) {
    }

    /**
     * The returned result must not be null, because the page reads result() and message() from it
     * for every row.
     */
    ImportResult importExecute(IHandle handle, DataRow current);

    default void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFile, ResultMessage message) {
    }
}
