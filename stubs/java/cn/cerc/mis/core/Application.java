// Stand-in for the outside framework cn.cerc.*: holds the Spring context and hands out beans.
package cn.cerc.mis.core;

import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.IHandle;

public class Application {
    private static ApplicationContext context;

    public static void setContext(ApplicationContext ctx) {
        context = ctx;
        cn.cerc.db.core.SpringBean.setContext(ctx);
    }

    public static ApplicationContext getContext() {
        return context;
    }

    public static <T> T getBean(Class<T> clazz) {
        return context.getBean(clazz);
    }

    public static Object getBean(String beanId) {
        return context.containsBean(beanId) ? context.getBean(beanId) : null;
    }

    // A bean that is an IHandle gets the caller's session.
    public static <T> T getBean(IHandle handle, Class<T> clazz) {
        return withSession(handle, context.getBean(clazz));
    }

    @SuppressWarnings("unchecked")
    public static <T> T getBean(IHandle handle, String beanId) {
        return (T) withSession(handle, getBean(beanId));
    }

    private static <T> T withSession(IHandle handle, T bean) {
        if (bean instanceof IHandle h && handle != null)
            h.setSession(handle.getSession());
        return bean;
    }
}
