// Stand-in for the outside framework cn.cerc.*: serves /static/* (and the pages' relative /forms/images/*, /forms/jui/*)
// from the class path folder static.
package cn.cerc.mis.core;

import java.io.IOException;
import java.io.InputStream;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class StaticServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // /static/<path>, and a page's relative <path> under /forms/ (images/, jui/): the class path file static/<path>
        String path = req.getPathInfo() == null ? null
                : req.getServletPath().replaceFirst("^/(static|forms)", "") + req.getPathInfo();
        InputStream in = path == null || path.contains("..") ? null
                : StaticServlet.class.getResourceAsStream("/static" + path);
        if (in == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try (in) {
            String type = getServletContext().getMimeType(path);
            resp.setContentType(type == null ? "application/octet-stream" : type + (type.startsWith("text") || type.contains("javascript") ? ";charset=UTF-8" : ""));
            in.transferTo(resp.getOutputStream());
        }
    }
}
