/*
 * Contract for daily task beans; ReportRunner calls execute with an empty DataRow and ignores the
 * result.
 */
package site.diteng.common.admin.task;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

// 定时提醒任务（主题取 @Description），由 ReportRunner 每日运行
public interface TaskReport {
    DataSet execute(IHandle handle, DataRow headIn);
}
