// Stand-in for the outside framework cn.cerc.*: the sign-in page (/forms/SignIn): pick a corp (s_ourinfo) and an enabled user code of it (s_userinfo); no password. Then the "sid" cookie carries corp, user and name, and the log-in is recorded in s_currentuser.
package cn.cerc.mis.core;

import java.io.IOException;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class SignInServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (req.getParameter("logout") != null)
            WebSession.signOut(req);
        showPage(req, resp, null);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        req.setCharacterEncoding("UTF-8");
        String corpNo = req.getParameter("corpNo");
        String userCode = req.getParameter("userCode");
        var rows = SystemDb.query("select Name_ from s_userinfo where CorpNo_=? and Code_=? and Enabled_=1",
                corpNo, userCode);
        if (rows.isEmpty()) {
            showPage(req, resp, Lang.as("帐套或用户代码不存在，或用户已停用"));
            return;
        }
        Object name = rows.get(0).get("Name_");
        // the log-in, counted per corp (ParamValue_) as SystemTable.getCurrentUser() names it
        SystemDb.execute("insert into s_currentuser (CorpNo_, UserCode_, ParamValue_, LoginTime_) values (?, ?, ?, now())",
                corpNo, userCode, corpNo);
        WebSession.signIn(resp, corpNo, userCode, name == null ? userCode : name.toString());
        String back = req.getParameter("back");
        resp.sendRedirect(back != null && back.startsWith("/") && !back.startsWith("//") ? back
                : "/forms/" + ServerConfig.get("app.home", "Pdm"));
    }

    static void showPage(HttpServletRequest req, HttpServletResponse resp, String message) throws IOException {
        String back = req.getParameter("back");
        if (back == null && req.getRequestURI().startsWith("/forms/") && !req.getRequestURI().equals("/forms/SignIn"))
            back = req.getRequestURI() + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset='utf-8'>");
        sb.append("<meta name='viewport' content='width=device-width,initial-scale=1'><title>").append(Lang.as("登录"))
                .append("</title><link rel='stylesheet' href='/static/ui.css'></head><body><main class='ui-signin'>");
        sb.append("<h1>").append(Lang.as("登录")).append("</h1>");
        if (message != null)
            sb.append("<div class='ui-message'>").append(FormServlet.escape(message)).append("</div>");
        sb.append("<form method='post' action='/forms/SignIn'>");
        if (back != null)
            sb.append("<input type='hidden' name='back' value='").append(FormServlet.escape(back)).append("'>");
        sb.append("<label>").append(Lang.as("帐套")).append(" <select name='corpNo'>");
        for (var row : SystemDb.query("select CorpNo_, ShortName_ from s_ourinfo order by CorpNo_"))
            sb.append(String.format("<option value='%s'>%s %s</option>", FormServlet.escape(String.valueOf(row.get("CorpNo_"))),
                    FormServlet.escape(String.valueOf(row.get("CorpNo_"))), FormServlet.escape(String.valueOf(row.get("ShortName_")))));
        sb.append("</select></label> <label>").append(Lang.as("用户代码"))
                .append(" <input name='userCode' autofocus></label> <button type='submit'>").append(Lang.as("登录"))
                .append("</button></form></main></body></html>");
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().write(sb.toString());
    }
}
