// Stand-in for the outside framework cn.cerc.*: a queue whose messages are DataRows; a row carrying corp_no_ and user_code_ runs under that corp and user.
package cn.cerc.mis.queue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.queue.AbstractQueue;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.queue.QueueItem;
import cn.cerc.mis.core.AppSession;

public abstract class AbstractDataRowQueue extends AbstractQueue {

    public abstract StateMessage execute(IHandle handle, DataRow data, MessageProps props);

    public String appendToLocal(IHandle handle, DataRow data) {
        return push(handle.getCorpNo(), handle.getUserCode(), data.json());
    }

    public QueueItem getToLocal(IHandle handle, DataRow data) {
        return getToLocal(handle, data.json());
    }

    @Override
    protected String consume(IHandle handle, String data, MessageProps props) {
        DataRow row = new DataRow().setJson(data);
        if (row.hasValue("corp_no_") && row.hasValue("user_code_"))
            handle.setSession(new AppSession(row.getString("corp_no_"), row.getString("user_code_"), row.getString("user_code_")));
        StateMessage sm = execute(handle, row, props);
        return sm == null || sm.isOk() ? "" : (sm.message() == null || sm.message().isEmpty() ? "fail" : sm.message());
    }
}
