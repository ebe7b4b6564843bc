// Stand-in for the outside framework cn.cerc.*: a proxy of a service interface for another corp of this program: each call (handle, ...) runs here on the bean implementing the interface, under a handle for the server's corp.
package cn.cerc.mis.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.RemoteHandle;

public class RemoteProxy {
    private String corpNo;

    // server: an IHandle of the target corp, or any object with getCorpNo().
    public RemoteProxy server(Object server) {
        try {
            this.corpNo = server instanceof IHandle h ? h.getCorpNo()
                    : (String) server.getClass().getMethod("getCorpNo").invoke(server);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public Object target(Class<?> api) {
        return Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] { api }, (proxy, method, args) -> {
            Object bean = Application.getBean(api);
            Object[] list = args == null ? new Object[0] : args.clone();
            RemoteHandle handle = null;
            if (list.length > 0 && list[0] instanceof IHandle h)
                list[0] = handle = new RemoteHandle(h, corpNo);
            if (bean instanceof IHandle b && handle != null)
                b.setSession(handle.getSession());
            try {
                return method.invoke(bean, list);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            } finally {
                if (handle != null)
                    handle.getSession().close();
            }
        });
    }
}
