// Stand-in for the outside framework cn.cerc.*: pooled Jedis connections to the Redis of the settings (redis.host/port/db).
package cn.cerc.db.redis;

import cn.cerc.db.core.ServerConfig;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class JedisFactory {
    private static JedisPool pool;

    // a pooled connection; close() gives it back
    public static synchronized Jedis getJedis() {
        if (pool == null) {
            JedisPoolConfig config = new JedisPoolConfig();
            config.setMaxTotal(64);
            config.setJmxEnabled(false);
            pool = new JedisPool(config, ServerConfig.get("redis.host", "127.0.0.1"),
                    Integer.parseInt(ServerConfig.get("redis.port", "6379")), 2000, null,
                    Integer.parseInt(ServerConfig.get("redis.db", "0")));
        }
        return pool.getResource();
    }
}
