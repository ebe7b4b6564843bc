/*
 * Wraps one MessageQueue addressed to userCode. The constructor sets the subject and the first
 * content, append adds more text and returns this for chaining, and send delivers it through the
 * given handle.
 */
package site.diteng.common.my.utils.sender;

import cn.cerc.db.core.IHandle;
import site.diteng.common.my.queue.data.MessageQueue;

// 发给本帐套某用户的站内消息
public class MVDefaultSender {
    private final MessageQueue queue;

    public MVDefaultSender(String userCode, String subject, String content) {
        queue = new MessageQueue(userCode);
        queue.setSubject(subject);
        queue.append(content);
    }

    public MVDefaultSender append(String text) {
        queue.append(text);
        return this;
    }

    public void send(IHandle handle) {
        queue.send(handle);
    }
}
