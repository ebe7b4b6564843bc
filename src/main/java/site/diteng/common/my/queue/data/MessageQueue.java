/*
 * Builds a message in memory and, on send, hands it as a DataRow to the local queue of
 * QueueSendMessage. The recipient company and user default to those of the handle when not set;
 * the level is General, the process 0 and the sound empty.
 */
package site.diteng.common.my.queue.data;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.message.MessageLevel;
import site.diteng.common.my.queue.QueueSendMessage;

// 站内消息：收件帐套、用户、主题与内容，send 后由 QueueSendMessage 写入
public class MessageQueue {
    private String corpNo;
    private String userCode;
    private String subject = "";
    private final StringBuilder content = new StringBuilder();

    public MessageQueue() {
    }

    public MessageQueue(String userCode) {
        this.userCode = userCode;
    }

    public void setCorpNo(String corpNo) {
        this.corpNo = corpNo;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public void setSubject(String format, Object... args) {
        // Formats only when arguments are given, so a lone format string containing % is kept as
        // is. E.g. ("Order %s", "A1") gives "Order A1".
        this.subject = args.length == 0 ? format : String.format(format, args);
    }

    public void setContent(String content) {
        // Replaces any earlier content, whereas append adds to it.
        this.content.setLength(0);
        this.content.append(content);
    }

    public MessageQueue append(String format, Object... args) {
        content.append(args.length == 0 ? format : String.format(format, args));
        return this;
    }

    public void send(IHandle handle) {
        // A null corpNo or userCode falls back to the handle's value at send time.
        DataRow data = DataRow.of("CorpNo_", corpNo == null ? handle.getCorpNo() : corpNo, "UserCode_",
                userCode == null ? handle.getUserCode() : userCode, "Level_", MessageLevel.General, "Process_", 0,
                "Subject_", subject, "Content_", content.toString(), "Sound_", "");
        SpringBean.get(QueueSendMessage.class).appendToLocal(handle, data);
    }
}
