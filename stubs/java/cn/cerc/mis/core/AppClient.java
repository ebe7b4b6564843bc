// Stand-in for the outside framework cn.cerc.*: the client's device (phone, pc, kanban) from the user agent or device param.
package cn.cerc.mis.core;

import cn.cerc.db.core.ISession;
import jakarta.servlet.http.HttpServletRequest;

public class AppClient {
    public static final String phone = "phone";
    public static final String pc = "pc";
    public static final String kanban = "kanban";
    private final String device;

    public AppClient(HttpServletRequest request, ISession session) {
        String dev = request == null ? null : request.getParameter("device");
        if (dev == null && session != null && session.getProperty("device") != null)
            dev = String.valueOf(session.getProperty("device"));
        if (dev == null) {
            String ua = request == null ? null : request.getHeader("User-Agent");
            dev = ua != null && (ua.contains("Android") || ua.contains("iPhone") || ua.contains("Mobile")) ? phone : pc;
        } else if (session != null) {
            session.setProperty("device", dev);
            WebSession.setDevice(session, dev);
        }
        this.device = dev;
    }

    public boolean isPhone() {
        return phone.equals(device);
    }

    public boolean isKanban() {
        return kanban.equals(device);
    }
}
