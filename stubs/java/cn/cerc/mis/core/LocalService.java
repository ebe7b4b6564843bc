// Stand-in for the outside framework cn.cerc.*: runs a service bean's method ("Bean.method") here with data in and out.
package cn.cerc.mis.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.MD5;
import cn.cerc.db.redis.JedisFactory;

public class LocalService extends Handle {
    private final String service;
    private DataSet dataIn = new DataSet();
    private DataSet dataOut = new DataSet();
    private String message = "";

    public LocalService(IHandle handle, String service) {
        super(handle);
        this.service = service;
    }

    public LocalService(IHandle handle, cn.cerc.mis.client.ServiceSign sign) {
        this(handle, sign.id());
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public LocalService setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
        return this;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public String message() {
        return message;
    }

    public String getExportKey() {
        return cn.cerc.mis.client.ServiceExport.exportKey(this, dataIn);
    }

    public String service() {
        return service;
    }

    public boolean exec(Object... args) {
        for (int i = 0; i + 1 < args.length; i += 2)
            dataIn.head().setValue(String.valueOf(args[i]), args[i + 1]);
        try {
            call();
            dataOut.setState(1);
            return true;
        } catch (Throwable e) {
            Throwable t = e instanceof InvocationTargetException ite && ite.getCause() != null ? ite.getCause() : e;
            message = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
            if (t instanceof RuntimeException || t instanceof Error)
                org.slf4j.LoggerFactory.getLogger(LocalService.class).warn("{}: {}", service, message, t);
            dataOut.setState(0);
            dataOut.setMessage(message);
            return false;
        }
    }

    // runs in handle's session with headIn as the head of the data in; the data out tells isOk()
    public DataSet exec(IHandle handle, DataRow headIn) {
        setSession(handle.getSession());
        dataIn.head().copyValues(headIn);
        exec();
        return dataOut;
    }

    private void call() throws Exception {
        int dot = service.indexOf('.');
        String beanId = dot < 0 ? service : service.substring(0, dot);
        String funcId = dot < 0 ? "execute" : service.substring(dot + 1);
        Object bean = Application.getBean(this, beanId);
        // CustomService keeps dataIn/dataOut: each call gets its own instance.
        if (bean instanceof CustomService && Application.getContext().isSingleton(beanId))
            bean = Application.getContext().getAutowireCapableBeanFactory().createBean(bean.getClass());
        if (bean == null)
            throw new ServiceNotFoundException(String.format("service %s not found", beanId));
        Method method = findMethod(bean.getClass(), funcId);
        if (method == null && bean instanceof CustomEntityService)
            method = findMethod(bean.getClass(), "execute");
        if (method == null)
            throw new ServiceNotFoundException(String.format("service %s has no method %s", beanId, funcId));
        checkInput(method);
        ServiceCache cache = method.getAnnotation(ServiceCache.class);
        if (cache == null)
            cache = bean.getClass().getAnnotation(ServiceCache.class);
        String key = null;
        if (cache != null) {
            key = String.format("svc.%s.%s.%s", service, cache.level() == ServiceCacheLevel.user
                    ? getCorpNo() + "." + getUserCode() : getCorpNo(), MD5.get(dataIn.json()));
            try (var jedis = JedisFactory.getJedis()) {
                String json = jedis.get(key);
                if (json != null) {
                    dataOut = new DataSet().setJson(json);
                    return;
                }
            }
        }
        invoke(bean, method);
        if (key != null) {
            try (var jedis = JedisFactory.getJedis()) {
                jedis.setex(key, cache.expire(), dataOut.json());
            }
        }
    }

    private void invoke(Object bean, Method method) throws Exception {
        Class<?>[] types = method.getParameterTypes();
        if (bean instanceof CustomService svr) {
            svr.setSession(getSession());
            svr.setDataIn(dataIn);
            svr.setDataOut(dataOut);
            svr.setMessage("");
        }
        Object result;
        if (types.length == 0)
            result = method.invoke(bean);
        else if (types.length == 2 && types[0] == DataSet.class)
            result = method.invoke(bean, dataIn, dataOut);
        else if (types.length == 2 && types[1] == DataRow.class)
            result = method.invoke(bean, this, dataIn.head());
        else
            result = method.invoke(bean, this, dataIn);
        String msg = bean instanceof CustomService svr ? svr.getMessage() : null;
        if (result instanceof DataSet ds)
            dataOut = ds;
        else if (result instanceof DataRow row)
            dataOut.head().copyValues(row);
        else if (result instanceof Boolean ok && !ok)
            throw new ServiceExecuteFail(msg != null && !msg.isEmpty() ? msg : dataOut.message());
        else if (result instanceof IStatus st && !st.getResult())
            throw new ServiceExecuteFail(st.getMessage());
        if (result instanceof DataSet ds && ds.state() == 0 && (ds.isRefused() || ds.message() != null && !ds.message().isEmpty()))
            throw new ServiceExecuteFail(ds.message() == null ? "" : ds.message());
        if (msg != null && !msg.isEmpty())
            dataOut.setMessage(msg);
        dataOut.first(); // as after the trip through JSON: the reader starts at the first record
    }

    // @DataValidate checks: each named head field must have a value.
    private void checkInput(Method method) throws DataValidateException {
        DataValidate[] list = method.getAnnotationsByType(DataValidate.class);
        for (DataValidate item : list) {
            if (!dataIn.head().hasValue(item.value())) {
                String name = item.name().isEmpty() ? item.value() : item.name();
                throw new DataValidateException(item.message().contains("%s") ? String.format(item.message(), name) : item.message());
            }
        }
    }

    static Method findMethod(Class<?> clazz, String name) {
        Method found = null;
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(name) && m.getDeclaringClass() != Object.class) {
                int n = m.getParameterCount();
                Class<?>[] p = m.getParameterTypes(); // a service takes data in: (handle, DataRow/DataSet) or (dataIn, dataOut)
                if ((n == 0 || n == 2 && (p[0] == DataSet.class || p[1] == DataRow.class || p[1] == DataSet.class))
                        && (found == null || rank(m) >= rank(found)))
                    found = m;
            }
        }
        return found;
    }

    // the service's own method goes before CustomEntityService's, that before IService's defaults
    private static int rank(Method m) {
        return m.getDeclaringClass() == IService.class ? 0 : m.getDeclaringClass() == CustomEntityService.class ? 1 : 2;
    }

    static class ServiceExecuteFail extends Exception {
        private static final long serialVersionUID = 1L;

        ServiceExecuteFail(String message) {
            super(message);
        }
    }

    static class ServiceNotFoundException extends Exception {
        private static final long serialVersionUID = 1L;

        ServiceNotFoundException(String message) {
            super(message);
        }
    }
}
