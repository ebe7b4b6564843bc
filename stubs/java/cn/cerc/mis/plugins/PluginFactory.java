// Stand-in for the outside framework cn.cerc.*: finds the plugin beans of an interface that serve the handle's corp. A class serves a corp when its simple name ends with "_<corpNo>", when setting plugin.<SimpleName> lists the corp, or when it implements/extends such a class.
package cn.cerc.mis.plugins;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.core.Application;

public class PluginFactory {
    public static boolean enabled(Object owner, Class<?> clazz) {
        String corpNo = owner instanceof IHandle handle ? handle.getCorpNo() : null;
        if (corpNo == null || corpNo.isEmpty())
            return false;
        String name = clazz.getSimpleName();
        if (name.endsWith("_" + corpNo))
            return true;
        return Arrays.asList(ServerConfig.get("plugin." + name, "").split(",")).contains(corpNo);
    }

    private static boolean serves(Object handle, Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            if (enabled(handle, c))
                return true;
            for (Class<?> i : c.getInterfaces())
                if (enabled(handle, i))
                    return true;
        }
        return false;
    }

    // owner: the caller (an IHandle gives the corp; anything else finds no plugin).
    public static <T> List<T> getPlugins(Object owner, Class<T> clazz) {
        if (!(owner instanceof IHandle handle))
            return new ArrayList<>();
        List<T> list = new ArrayList<>();
        for (T bean : Application.getContext().getBeansOfType(clazz).values()) {
            if (serves(handle, bean.getClass())) {
                if (bean instanceof IHandle h)
                    h.setSession(handle.getSession());
                list.add(bean);
            }
        }
        return list;
    }

    public static <T> Optional<T> getPlugin(Object handle, Class<T> clazz) {
        return getPlugins(handle, clazz).stream().findFirst();
    }
}
