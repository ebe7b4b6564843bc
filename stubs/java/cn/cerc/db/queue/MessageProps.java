// Stand-in for the outside framework cn.cerc.*: facts about a queue message being consumed (its id and group).
package cn.cerc.db.queue;

public class MessageProps {
    private final String msgId;
    private final String groupCode;

    public MessageProps(String msgId, String groupCode) {
        this.msgId = msgId;
        this.groupCode = groupCode;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getGroupCode() {
        return groupCode;
    }
}
