// Stand-in for the outside framework cn.cerc.*: a row of values kept in Redis under a type and keys (per user or corp); close() saves.
package cn.cerc.mis.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.redis.JedisFactory;

public class MemoryBuffer implements AutoCloseable {
    private final String key;
    private final DataRow record = new DataRow();
    private final boolean found;
    private long expires = 3600;
    private boolean modified;

    public MemoryBuffer(Object type, String... keys) {
        this.key = buildKey(type, keys);
        try (var jedis = JedisFactory.getJedis()) {
            String json = jedis.get(key);
            if (json != null)
                record.setJson(json);
            found = json != null;
        }
    }

    public MemoryBuffer setValue(String field, Object value) {
        record.setValue(field, value);
        modified = true;
        return this;
    }

    public Object getValue(String field) {
        return record.getValue(field);
    }

    public String getString(String field) {
        return record.getString(field);
    }

    public int getInt(String field) {
        return record.getInt(field);
    }

    public DataRow getRecord() {
        modified = true;
        return record;
    }

    public boolean exists() {
        return found;
    }

    public boolean exists(String field) {
        return record.exists(field);
    }

    public boolean isNull() {
        return !found && !modified;
    }

    public void setExpires(long seconds) {
        this.expires = seconds;
        modified = true;
    }

    public void clear() {
        record.clear();
        try (var jedis = JedisFactory.getJedis()) {
            jedis.del(key);
        }
        modified = false;
    }

    // The Redis key of a buffer (a RedisRecord on it reads the same row).
    public static String buildKey(Object type, String... keys) {
        StringBuilder sb = new StringBuilder("buff.").append(type instanceof Enum<?> e
                ? e.getDeclaringClass().getSimpleName() + "." + e.name() : String.valueOf(type));
        for (String k : keys)
            sb.append('.').append(k);
        return sb.toString();
    }

    public static void delete(Object type, String... keys) {
        try (var jedis = JedisFactory.getJedis()) {
            jedis.del(buildKey(type, keys));
        }
    }

    // A Redis key for a class's cached object: "obj.<class>.<key>.<version>".
    public static String buildObjectKey(Class<?> clazz, String key, int version) {
        return String.format("obj.%s.%s.%d", clazz.getName(), key, version);
    }

    public void post() {
        modified = true;
        close();
    }

    @Override
    public void close() {
        if (!modified)
            return;
        try (var jedis = JedisFactory.getJedis()) {
            jedis.setex(key, expires, record.json());
        }
        modified = false;
    }
}
