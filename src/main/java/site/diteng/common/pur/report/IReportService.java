/*
 * Contract for a report: a title, and a method that turns input into a result DataSet.
 */
package site.diteng.common.pur.report;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

// 定期报表：由 ReportRunner 每日运行，结果以站内消息发给用户
public interface IReportService {
    String title();

    DataSet execute(IHandle handle, DataSet dataIn);
}
