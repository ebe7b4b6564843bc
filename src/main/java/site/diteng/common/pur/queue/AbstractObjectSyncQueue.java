/*
 * Base for queues that carry RemoteSyncQueueData messages. pushByType builds a message of the
 * subclass's type and appends it locally. consume later parses the JSON back and runs execute,
 * retrying on failure. Subclasses supply the message class and may raise maxAttempts and interval.
 */
package site.diteng.common.pur.queue;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;

// 互联同步队列：消息类别由 getClazz 给出，失败可重试 maxAttempts 次
public abstract class AbstractObjectSyncQueue<T extends RemoteSyncQueueData> extends AbstractObjectQueue<T> {
    /**
     * Maps by fields only and ignores unknown keys, so the String data field round-trips as JSON
     * text instead of going through the DataSet getter and setter.
     */
    private static final ObjectMapper mapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .setVisibility(PropertyAccessor.GETTER, Visibility.NONE)
            .setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE)
            .setVisibility(PropertyAccessor.SETTER, Visibility.NONE)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public abstract Class<T> getClazz();

    public int maxAttempts() {
        return 1;
    }

    public long interval() {
        return 0;
    }

    public String pushByType(IHandle handle, String netCorpNo, DataSet data, RemoteSyncQueueData.ConsumerType type) {
        try {
            // The message class needs a no-argument constructor; any reflection failure is
            // rethrown as a RuntimeException.
            T item = getClazz().getDeclaredConstructor().newInstance();
            item.setNetCorpNo(netCorpNo);
            item.setData(data);
            item.setConsumerType(type);
            return appendToLocal(handle, item);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    protected String consume(IHandle handle, String data, MessageProps props) throws Exception {
        T item = mapper.readValue(data, getClazz());
        boolean ok = execute(handle, item, props);
        // With maxAttempts 3 and interval 500, execute runs at most three times, with a 500 ms
        // sleep before each retry; the default of 1 means no retry.
        for (int i = 1; !ok && i < maxAttempts(); i++) {
            Thread.sleep(interval());
            ok = execute(handle, item, props);
        }
        // An empty string marks success; "fail" is returned only after every attempt has failed.
        return ok ? "" : "fail";
    }
}
