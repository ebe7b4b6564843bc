// Stand-in for the outside framework cn.cerc.*: static access to the Spring context's beans.
package cn.cerc.db.core;

import org.springframework.context.ApplicationContext;

public class SpringBean {
    private static ApplicationContext context;

    public static void setContext(ApplicationContext context) {
        SpringBean.context = context;
    }

    public static void printStackTrace(Class<?> clazz) {
        new Throwable(clazz.getName()).printStackTrace();
    }

    public static <T> T get(Class<T> clazz) {
        if (context == null)
            throw new IllegalStateException("Spring context not set");
        return context.getBean(clazz);
    }

    public static Object get(String beanId) {
        if (context == null)
            throw new IllegalStateException("Spring context not set");
        return context.getBean(beanId);
    }

    // null when no bean has that id
    public static <T> T get(String beanId, Class<T> clazz) {
        if (context == null)
            throw new IllegalStateException("Spring context not set");
        return context.containsBean(beanId) ? context.getBean(beanId, clazz) : null;
    }
}
