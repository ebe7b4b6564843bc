// Stand-in for the outside framework cn.cerc.*: base of the web pages: request, response, session, device, method call.
package cn.cerc.mis.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.Handle;
import cn.cerc.mis.security.Webform;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public abstract class AbstractForm extends Handle implements IForm {
    private HttpServletRequest request;
    private HttpServletResponse response;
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
    public String getCorpNo() {
        return getSession() == null ? null : getSession().getCorpNo();
    }

    @Override
    public String getUserCode() {
        return getSession() == null ? null : getSession().getUserCode();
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
            client = new AppClient(request, getSession());
        return client;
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
