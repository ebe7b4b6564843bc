/*
 * Subclasses name the header table. updatePrintTimes bumps the count immediately in the caller's
 * database, using the default field names and not the queue.
 */
package site.diteng.common.admin.report;

import cn.cerc.db.core.IHandle;

// 打印后把单头（getTable）的打印次数加一
public abstract class UpdateReportPrintTimes {
    public abstract String getTable();

    public void updatePrintTimes(IHandle handle, String corpNo, String tbNo) {
        UpdateTBPrintTimesData data = new UpdateTBPrintTimesData(corpNo, tbNo, getTable());
        QueueUpdateTBPrintTimes.update(handle, data);
    }
}
