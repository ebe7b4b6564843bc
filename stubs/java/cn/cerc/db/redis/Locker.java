// Stand-in for the outside framework cn.cerc.*: a lock in Redis (set-if-absent with expiry), released on close.
package cn.cerc.db.redis;

import java.util.UUID;

import cn.cerc.db.core.Lang;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class Locker implements AutoCloseable {
    private static final int EXPIRE_SECONDS = 60;
    private final String key;
    private final String token = UUID.randomUUID().toString();
    private boolean locked;
    private String message = "";

    public Locker(String group, String key) {
        this.key = "lock." + group + "." + key;
    }

    // tries until timeout (ms); the lock holds the reason so others can be told who holds it
    public boolean requestLock(String flag, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        String value = token + ":" + flag;
        try (Jedis jedis = JedisFactory.getJedis()) {
            while (true) {
                if ("OK".equals(jedis.set(key, value, SetParams.setParams().nx().ex(EXPIRE_SECONDS)))) {
                    locked = true;
                    return true;
                }
                if (System.currentTimeMillis() >= end) {
                    String holder = jedis.get(key);
                    String reason = holder == null ? "" : holder.substring(holder.indexOf(':') + 1);
                    message = String.format(Lang.as("%s 正在执行中，请稍后再试"), reason);
                    return false;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    public String message() {
        return message;
    }

    @Override
    public void close() {
        if (!locked)
            return;
        try (Jedis jedis = JedisFactory.getJedis()) {
            String v = jedis.get(key);
            if (v != null && v.startsWith(token + ":"))
                jedis.del(key);
        }
        locked = false;
    }
}
