// Stand-in for the outside framework cn.cerc.*: one message for a queue, waiting in a MessageGroup.
package cn.cerc.db.queue;

public class QueueItem {
    final AbstractQueue queue;
    final String data;
    final String corpNo;
    final String userCode;

    public QueueItem(AbstractQueue queue, String data) {
        this(queue, data, null, null);
    }

    public QueueItem(AbstractQueue queue, String data, String corpNo, String userCode) {
        this.queue = queue;
        this.data = data;
        this.corpNo = corpNo;
        this.userCode = userCode;
    }
}
