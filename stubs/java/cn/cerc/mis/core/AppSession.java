// Stand-in for the outside framework cn.cerc.*: a session as a property map (corp, user, name, connections).
package cn.cerc.mis.core;

import java.util.concurrent.ConcurrentHashMap;

import cn.cerc.db.core.ISession;

public class AppSession implements ISession {
    private final ConcurrentHashMap<String, Object> items = new ConcurrentHashMap<>();

    public AppSession() {
    }

    public AppSession(String corpNo, String userCode, String userName) {
        setProperty(CORP_NO, corpNo);
        setProperty(USER_CODE, userCode);
        setProperty(USER_NAME, userName);
    }

    @Override
    public Object getProperty(String key) {
        return items.get(key);
    }

    @Override
    public void setProperty(String key, Object value) {
        if (value == null)
            items.remove(key);
        else
            items.put(key, value);
    }

    // Closes what the session holds (e.g. its database connection).
    @Override
    public void close() {
        for (var key : items.keySet()) {
            if (items.get(key) instanceof AutoCloseable c) {
                try {
                    c.close();
                } catch (Exception e) {
                    // ignore
                }
                items.remove(key);
            }
        }
    }
}
