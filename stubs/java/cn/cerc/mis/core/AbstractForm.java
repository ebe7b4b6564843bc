// Stand-in for the outside framework cn.cerc.*: base of the web pages: request, response, session, device, method call.
package cn.cerc.mis.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.ISession;
import cn.cerc.mis.security.Webform;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public abstract class AbstractForm implements IForm {
    private HttpServletRequest request;
    private HttpServletResponse response;
    private ISession session;
    private String id;
    private String name;
    private AppClient client;
    private final Map<String, String> params = new HashMap<>();

    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    @Override
    public void setRequest(HttpServletRequest request) {
        this.request = request;
        this.client = null;
    }

    @Override
    public HttpServletResponse getResponse() {
        return response;
    }

    @Override
    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    @Override
    public String getCorpNo() {
        return session == null ? null : session.getCorpNo();
    }

    @Override
    public String getUserCode() {
        return session == null ? null : session.getUserCode();
    }

    @Override
    public String getId() {
        return id != null ? id : getClass().getSimpleName();
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        if (name != null)
            return name;
        Webform wf = getClass().getAnnotation(Webform.class);
        return wf != null ? wf.name() : getClass().getSimpleName();
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public AppClient getClient() {
        if (client == null)
            client = new AppClient(request, session);
        return client;
    }

    @Override
    public boolean isPhone() {
        return getClient().isPhone();
    }

    @Override
    public String getParam(String key, String def) {
        return params.getOrDefault(key, def);
    }

    @Override
    public void setParam(String key, String value) {
        params.put(key, value);
    }

    public IPage execute() throws Exception {
        return null;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return callDefault(funcId);
    }

    // Runs the public no-arg method funcId; a returned IPage writes the response.
    public String callDefault(String funcId) throws Exception {
        Method method = getClass().getMethod(funcId);
        if (isPhone()) // a phone is served by funcId_phone where the form has one (not an interface's empty default)
            for (Method m : getClass().getMethods())
                if (m.getName().equals(funcId + "_phone") && m.getParameterCount() == 0 && !m.isDefault())
                    method = m;
        Object result;
        try {
            result = method.invoke(this);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception ex)
                throw ex;
            throw e;
        }
        if (result instanceof IPage page)
            return page.execute();
        return result instanceof String s ? s : null;
    }
}
