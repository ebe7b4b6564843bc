// Stand-in for the outside framework cn.cerc.*: base of the in-process queues: messages are consumed on one background thread under a session for the message's corp and user; each outcome is kept in Redis ("queue.result.<msgId>", one day).
package cn.cerc.db.queue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.AppSession;

public abstract class AbstractQueue {
    static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "queue");
        t.setDaemon(true);
        return t;
    });

    public String getTopic() {
        return getClass().getSimpleName();
    }

    // Parses data and runs the consumer; returns the outcome text ("" = ok) or throws.
    protected abstract String consume(IHandle handle, String data, MessageProps props) throws Exception;

    public QueueItem getToLocal(IHandle handle, String data) {
        return new QueueItem(this, data, handle.getCorpNo(), handle.getUserCode());
    }

    protected String push(String corpNo, String userCode, String data) {
        String msgId = Utils.getGuid();
        executor.submit(() -> run(msgId, null, corpNo, userCode, data));
        return msgId;
    }

    boolean run(String msgId, String groupCode, String corpNo, String userCode, String data) {
        DataRow result = DataRow.of("topic", getTopic(), "corp_no_", corpNo, "user_code_", userCode, "data", data);
        boolean ok;
        try (AppSession session = new AppSession(corpNo, userCode, userCode)) {
            String msg = consume(new Handle(session), data, new MessageProps(msgId, groupCode));
            ok = msg == null || msg.isEmpty();
            result.setValue("state", ok ? 1 : 0).setValue("message", msg);
        } catch (Throwable e) {
            ok = false;
            result.setValue("state", 0).setValue("message", e.getMessage());
            org.slf4j.LoggerFactory.getLogger(getClass()).error("{}: {}", getTopic(), e.getMessage(), e);
        }
        try (var jedis = JedisFactory.getJedis()) {
            jedis.setex("queue.result." + msgId, 86400, result.json());
        } catch (Throwable e) {
            org.slf4j.LoggerFactory.getLogger(getClass()).warn("queue result not saved: {}", e.getMessage());
        }
        return ok;
    }

    // The stored outcome of a message (state, message, topic, corp, user, data), or null while not consumed.
    public static DataRow getResult(String msgId) {
        try (var jedis = JedisFactory.getJedis()) {
            String json = jedis.get("queue.result." + msgId);
            return json == null ? null : new DataRow().setJson(json);
        }
    }
}
