/*
 * Adds one to the print count of each row of a document. This happens either directly through
 * update or as a queued message whose execute runs the same update. Table and field names come
 * from the message data, so the same code serves any header table.
 */
package site.diteng.common.admin.report;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;

// 更新单据打印次数（可为其它帐套的单据）
@Component
public class QueueUpdateTBPrintTimes extends AbstractObjectQueue<UpdateTBPrintTimesData> {
    private String original;

    // 单据所在帐套的版本（obm/csm），仅记录
    public void setOriginal(String original) {
        this.original = original;
    }

    public String appendToRemote(IHandle handle, IHandle token, UpdateTBPrintTimesData data) {
        return appendToRemote(token, data);
    }

    @Override
    public boolean execute(IHandle handle, UpdateTBPrintTimesData data, MessageProps props) {
        update(handle, data);
        // Always reports the message as handled, including when no row matched.
        return true;
    }

    static void update(IHandle handle, UpdateTBPrintTimesData data) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", data.getTable());
        ds.addWhere().eq(data.getCorpNoField(), data.getCorpNo()).eq(data.getTbNoField(), data.getTbNo()).build();
        ds.open();
        // Every row matching the corp and number is bumped; a count of 2 becomes 3.
        while (ds.fetch()) {
            ds.edit();
            ds.setValue(data.getPrintTimesField(), ds.getInt(data.getPrintTimesField()) + 1);
            ds.post();
        }
    }
}
