// Stand-in for the outside framework cn.cerc.*: the sign-in session: a random id in cookie "sid" keyed to corp, user, name and the device asked for (device=phone/pc) kept in memory; each request gets a fresh AppSession from them (closed at the end of the request).
package cn.cerc.mis.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Utils;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class WebSession {
    public static final String COOKIE = "sid";
    private static final Map<String, String[]> store = new ConcurrentHashMap<>();

    public static String signIn(HttpServletResponse response, String corpNo, String userCode, String userName) {
        String sid = Utils.getGuid();
        store.put(sid, new String[] { corpNo, userCode, userName, null });
        Cookie cookie = new Cookie(COOKIE, sid);
        cookie.setPath("/");
        cookie.setHttpOnly(true);
        response.addCookie(cookie);
        return sid;
    }

    public static void signOut(HttpServletRequest request) {
        String sid = sid(request);
        if (sid != null)
            store.remove(sid);
    }

    // The signed-in session of this request, or null.
    public static AppSession open(HttpServletRequest request) {
        String sid = sid(request);
        String[] user = sid == null ? null : store.get(sid);
        if (user == null)
            return null;
        AppSession session = new AppSession(user[0], user[1], user[2]);
        session.setProperty("sid", sid);
        if (user[3] != null)
            session.setProperty("device", user[3]);
        session.setProperty(MultipartFiles.REQUEST, request);
        return session;
    }

    // Keeps the device a request asked for, for the next requests of this session.
    static void setDevice(ISession session, String device) {
        String[] user = store.get(String.valueOf(session.getProperty("sid")));
        if (user != null)
            user[3] = device;
    }

    static String sid(HttpServletRequest request) {
        if (request.getCookies() != null)
            for (Cookie c : request.getCookies())
                if (COOKIE.equals(c.getName()))
                    return c.getValue();
        return request.getHeader("X-Session-Id");
    }

    public static void close(ISession session) {
        session.setProperty(MultipartFiles.REQUEST, null);
        session.close();
    }
}
