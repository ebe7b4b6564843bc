/*
 * Log retention levels, each carrying its month count. append writes one row into s_history.
 */
package site.diteng.common.admin.entity;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

// 日志保存期限（月，0 为永久），日志存于 s_history
public enum HistoryLevel {
    Month3(3), Year1(12), Year3(36), Forever(0);

    private final int month;

    HistoryLevel(int month) {
        this.month = month;
    }

    public int getMonth() {
        return month;
    }

    public void append(IHandle handle, String content) {
        append(handle, handle.getCorpNo(), HistoryType.操作日志, content);
    }

    /**
     * Opens an empty result set (where 1=0) to get the table layout, appends a row and posts it.
     * Level_ stores the month count, e.g. Year1 stores 12 and Forever stores 0. Type_ stores the
     * HistoryType ordinal.
     */
    public void append(IHandle handle, String corpNo, HistoryType type, String content) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s where 1=0", "s_history");
        ds.open();
        ds.append();
        ds.setValue("CorpNo_", corpNo);
        ds.setValue("UserCode_", handle.getUserCode());
        ds.setValue("Level_", month);
        ds.setValue("Type_", type.ordinal());
        ds.setValue("Log_", content);
        ds.setValue("AppDate_", new cn.cerc.db.core.Datetime());
        ds.post();
    }
}
