// Stand-in for the outside framework cn.cerc.*: a queue whose messages are objects, carried as JSON and rebuilt for execute().
package cn.cerc.mis.queue;

import org.springframework.core.GenericTypeResolver;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.AbstractQueue;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.db.queue.QueueItem;

public abstract class AbstractObjectQueue<T extends CustomMessageData> extends AbstractQueue {
    static final ObjectMapper mapper = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
            .setVisibility(PropertyAccessor.GETTER, Visibility.NONE).setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public abstract boolean execute(IHandle handle, T data, MessageProps props);

    public String appendToLocal(IHandle handle, T data) {
        return push(handle.getCorpNo(), handle.getUserCode(), toJson(data));
    }

    // The message carries its own corp and user.
    public String appendToLocal(T data) {
        return push(data.getCorpNo(), data.getUserCode(), toJson(data));
    }

    // For another corp of this program: runs here under that corp (the token's).
    public String appendToRemote(IHandle token, T data) {
        return appendToLocal(token, data);
    }

    public QueueItem getToLocal(IHandle handle, T data) {
        return getToLocal(handle, toJson(data));
    }

    private String toJson(T data) {
        try {
            return mapper.writeValueAsString(data);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    protected String consume(IHandle handle, String data, MessageProps props) throws Exception {
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) GenericTypeResolver.resolveTypeArgument(getClass(), AbstractObjectQueue.class);
        return execute(handle, mapper.readValue(data, type), props) ? "" : "fail";
    }
}
