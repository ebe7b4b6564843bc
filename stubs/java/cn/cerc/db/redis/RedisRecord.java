// Stand-in for the outside framework cn.cerc.*: a row of values kept as JSON in Redis under a key, with expiry; close() saves changes.
package cn.cerc.db.redis;

import cn.cerc.db.core.DataRow;
import redis.clients.jedis.Jedis;

public class RedisRecord implements AutoCloseable {
    private final String key;
    private final DataRow record = new DataRow();
    private int expires = 3600;
    private boolean modified;

    public RedisRecord(String key) {
        this.key = key;
        try (Jedis jedis = JedisFactory.getJedis()) {
            String json = jedis.get(key);
            if (json != null)
                record.setJson(json);
        }
    }

    public String getString(String field) {
        return record.getString(field);
    }

    public RedisRecord setValue(String field, Object value) {
        record.setValue(field, value);
        modified = true;
        return this;
    }

    public RedisRecord setExpires(int seconds) {
        this.expires = seconds;
        return this;
    }

    @Override
    public void close() {
        if (!modified)
            return;
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.setex(key, expires, record.json());
        }
        modified = false;
    }
}
