/*
 * Queue consumer that inserts one s_message row for each queued data row. It copies the seven
 * message fields, marks the row unread with the current time, and reports success.
 */
package site.diteng.common.my.queue;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractDataRowQueue;

// 站内消息：写入 s_message（CorpNo_, UserCode_, Level_, Process_, Subject_, Content_, Sound_）
@Component
public class QueueSendMessage extends AbstractDataRowQueue {
    @Override
    public StateMessage execute(IHandle handle, DataRow data, MessageProps props) {
        MysqlQuery ds = new MysqlQuery(handle);
        // The where 1=0 condition opens an empty result that still carries the table's columns, so
        // append can build a new row without reading existing ones.
        ds.add("select * from %s where 1=0", "s_message");
        ds.open();
        ds.append();
        for (String field : new String[] { "CorpNo_", "UserCode_", "Level_", "Process_", "Subject_", "Content_",
                "Sound_" })
            ds.setValue(field, data.getValue(field));
        ds.setValue("Read_", false);
        ds.setValue("AppDate_", new Datetime());
        ds.post();
        return new StateMessage(true, "");
    }
}
