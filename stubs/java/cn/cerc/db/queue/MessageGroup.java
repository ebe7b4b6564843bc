// Stand-in for the outside framework cn.cerc.*: a named batch of queue messages, run in order after start(); its progress is visible through SqlmqContainer while it runs.
package cn.cerc.db.queue;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.sqlmq.SqlmqContainer;
import cn.cerc.db.queue.sqlmq.SqlmqGroupData;

public class MessageGroup {
    private final IHandle handle;
    private final String subject;
    private final List<QueueItem> items = new ArrayList<>();
    private String serialNumber = Utils.getGuid();

    public MessageGroup(IHandle handle, String subject) {
        this.handle = handle;
        this.subject = subject;
    }

    public MessageGroup addItem(QueueItem item) {
        items.add(item);
        return this;
    }

    // Starts the next step; steps run one after another (all items run in order here).
    public MessageGroup next() {
        return this;
    }

    public MessageGroup setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public void start() {
        SqlmqGroupData group = SqlmqContainer.register(subject, items.size());
        String corpNo = handle.getCorpNo();
        String userCode = handle.getUserCode();
        List<QueueItem> list = new ArrayList<>(items);
        AbstractQueue.executor.submit(() -> {
            try {
                for (QueueItem item : list) {
                    String msgId = Utils.getGuid();
                    boolean ok = item.queue.run(msgId, serialNumber, item.corpNo != null ? item.corpNo : corpNo,
                            item.userCode != null ? item.userCode : userCode, item.data);
                    group.done(ok);
                }
            } finally {
                SqlmqContainer.finish(group);
            }
        });
    }
}
