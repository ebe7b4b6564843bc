// Stand-in for the outside framework cn.cerc.*: the service endpoint POST /services/<Service>.<method>: a DataSet as JSON in (body, or parameter dataIn), the service's DataSet as JSON out (state, message, head, body), under the caller's session.
package cn.cerc.mis.core;

import java.io.IOException;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class ServiceServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        req.setCharacterEncoding("UTF-8");
        resp.setContentType("application/json;charset=UTF-8");
        String id = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        AppSession session = WebSession.open(req);
        if (session == null) {
            resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            resp.getWriter().write(new DataSet().setError().setMessage(Lang.as("您尚未登录")).json());
            return;
        }
        try {
            String type = req.getContentType();
            String json = type != null && type.startsWith("application/x-www-form-urlencoded") ? req.getParameter("dataIn")
                    : new String(req.getInputStream().readAllBytes(), "UTF-8");
            if (json == null)
                json = "";
            DataSet dataIn = json.isBlank() ? new DataSet() : new DataSet().setJson(json);
            ServiceSign svr = new ServiceSign(id).callLocal(new cn.cerc.db.core.Handle(session), dataIn);
            DataSet out = svr.dataOut();
            if (svr.isFail())
                out.setError().setMessage(svr.message());
            resp.getWriter().write(out.json());
        } finally {
            WebSession.close(session);
        }
    }
}
