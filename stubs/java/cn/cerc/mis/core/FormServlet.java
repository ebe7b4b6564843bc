// Stand-in for the outside framework cn.cerc.*: the page dispatcher of /forms/<BeanId>[.<method>]: creates the prototype form bean, gives it request, response and session, checks @Permission, calls the method and lets its IPage write.
package cn.cerc.mis.core;

import java.io.IOException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.HtmlUtils;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class FormServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(FormServlet.class);
    // the request of the page being built on this thread, for kit parts that read it before the form hands it over
    private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();

    public static HttpServletRequest request() {
        return request.get();
    }

    // "TFrmBOM.selectProduct": where the owner form has that method, it wraps the picker bean of that name
    private static boolean owns(String path) {
        String owner = path.substring(0, path.lastIndexOf('.'));
        Class<?> type = Application.getContext().containsBean(owner) ? Application.getContext().getType(owner) : null;
        try {
            return type != null && type.getMethod(path.substring(path.lastIndexOf('.') + 1)) != null;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        req.setCharacterEncoding("UTF-8");
        resp.setCharacterEncoding("UTF-8");
        String path = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        AppSession session = WebSession.open(req);
        if (session == null) {
            SignInServlet.showPage(req, resp, null);
            return;
        }
        if (path.isEmpty()) {
            WebSession.close(session);
            resp.sendRedirect("/forms/" + cn.cerc.db.core.ServerConfig.get("app.home", "Pdm"));
            return;
        }
        try {
            // "TFrmBOM.selectProduct" may itself be a bean id; otherwise the part after the last dot is the method.
            String beanId = path;
            String funcId = "execute";
            var ctx = Application.getContext();
            if (path.lastIndexOf('.') > 0 && (!ctx.containsBean(beanId) || owns(path))) {
                beanId = path.substring(0, path.lastIndexOf('.'));
                funcId = path.substring(path.lastIndexOf('.') + 1);
            }
            if (!ctx.containsBean(beanId) || !(ctx.getBean(beanId) instanceof IForm form)) {
                error(resp, HttpServletResponse.SC_NOT_FOUND, String.format(Lang.as("页面 %s 不存在"), path));
                return;
            }
            Method method;
            try {
                method = form.getClass().getMethod(funcId);
                if (!IPage.class.isAssignableFrom(method.getReturnType()) && method.getReturnType() != String.class
                        && method.getReturnType() != void.class // void: an ajax or file endpoint writes the response
                        && method.getReturnType() != Object.class) // Object: a page or nothing
                    throw new NoSuchMethodException(funcId);
            } catch (NoSuchMethodException e) {
                error(resp, HttpServletResponse.SC_NOT_FOUND, String.format(Lang.as("页面 %s 不存在"), path));
                return;
            }
            form.setRequest(MultipartFiles.withFields(req, session));
            request.set(form.getRequest());
            form.setResponse(resp);
            form.setSession(session);
            form.setId(beanId);
            for (Permission p : new Permission[] { form.getClass().getAnnotation(Permission.class),
                    method.getAnnotation(Permission.class) }) {
                if (p != null && !SecurityPolice.check(form, p)) {
                    error(resp, HttpServletResponse.SC_FORBIDDEN,
                            String.format(Lang.as("您没有执行此功能的权限：%s"), String.join(",", p.value())));
                    return;
                }
            }
            resp.setContentType("text/html;charset=UTF-8");
            String out = form._call(funcId);
            if (out != null && !resp.isCommitted())
                resp.getWriter().write(out);
        } catch (Exception e) {
            Throwable t = e instanceof java.lang.reflect.InvocationTargetException ite ? ite.getCause() : e;
            // DataSet.elseThrow(page): that page shows the message.
            if (t instanceof cn.cerc.db.core.DataSetException dse && dse.page() instanceof IPage page && !resp.isCommitted()) {
                try {
                    page.getClass().getMethod("setMessage", String.class).invoke(page, dse.getMessage());
                    page.execute();
                    return;
                } catch (Exception e2) {
                    t = e2;
                }
            }
            log.error("{}: {}", path, t.getMessage(), t);
            if (!resp.isCommitted())
                error(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.getMessage());
        } finally {
            request.remove();
            WebSession.close(session);
        }
    }

    static void error(HttpServletResponse resp, int status, String message) throws IOException {
        resp.setStatus(status);
        resp.setContentType("text/html;charset=UTF-8");
        resp.getWriter().write("<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + Lang.as("提示")
                + "</title></head><body><div class='ui-message'>" + escape(message) + "</div></body></html>");
    }

    static String escape(String text) {
        return text == null ? "" : HtmlUtils.htmlEscape(text, "UTF-8");
    }
}
