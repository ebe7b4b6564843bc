/*
 * A bean that supplies the report class, the report name and the rows to print for a given head
 * row; building the rows may fail with data or service errors.
 */
package site.diteng.common.admin.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceExecuteException;

// 远程打印：报表类别、名称与打印资料（FrmSendPrint 按报表类别找到此 bean）
public interface IRemotePrinter {
    DataSet getPrintData(IHandle handle, DataRow head) throws DataException, ServiceExecuteException;

    String getRptClass();

    String getRptName();
}
