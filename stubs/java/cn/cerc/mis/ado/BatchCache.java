// Stand-in for the outside framework cn.cerc.*: entities looked up by key and kept for repeated use.
package cn.cerc.mis.ado;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import cn.cerc.db.core.IHandle;

public class BatchCache<T> {
    private final IHandle handle;
    private final Class<T> clazz;
    private final Map<String, Optional<T>> items = new HashMap<>();

    public BatchCache(IHandle handle, Class<T> clazz) {
        this.handle = handle;
        this.clazz = clazz;
    }

    public Optional<T> get(String... keys) {
        return items.computeIfAbsent(String.join("\t", keys), k -> EntityQuery.findOne(handle, clazz, keys));
    }

    // the entity's value, or the key itself when there is no such entity
    public String getOrDefault(Function<T, String> getter, String key) {
        return get(key).map(getter).orElse(key);
    }
}
