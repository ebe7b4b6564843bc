// Stand-in for the outside framework cn.cerc.*: table, key, id, version and defaults of an entity class, from its annotations.
package cn.cerc.mis.ado;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Describe;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Version;

public class EntityMeta {
    private static final Map<Class<?>, EntityMeta> items = new ConcurrentHashMap<>();
    final Class<?> clazz;
    final String table;
    final List<Field> fields;
    final String[] keys;
    final boolean corpNo;
    Field id; // auto key
    Field version;

    private EntityMeta(Class<?> clazz) {
        this.clazz = clazz;
        Table t = clazz.getAnnotation(Table.class);
        table = t != null && !t.name().isEmpty() ? t.name() : clazz.getSimpleName();
        fields = DataRow.entityFields(clazz);
        for (Field f : fields) {
            if (f.isAnnotationPresent(Id.class) && (id == null || f.isAnnotationPresent(GeneratedValue.class)))
                id = f;
            if (f.isAnnotationPresent(Version.class))
                version = f;
        }
        EntityKey key = clazz.getAnnotation(EntityKey.class);
        keys = key != null ? key.fields() : id != null ? new String[] { id.getName() } : new String[0];
        corpNo = key != null && key.corpNo();
    }

    public static EntityMeta of(Class<?> clazz) {
        return items.computeIfAbsent(clazz, EntityMeta::new);
    }

    public String table() {
        return table;
    }

    // the corp key (from the handle) and the following keys from values
    public void keyWhere(IHandle handle, SqlWhere where, Object... values) {
        int i = 0;
        for (int k = 0; k < keys.length; k++) {
            if (k == 0 && corpNo)
                where.eq(keys[0], handle.getCorpNo());
            else if (i < values.length)
                where.eq(keys[k], values[i++]);
        }
    }

    public void corpWhere(IHandle handle, SqlWhere where) {
        if (corpNo)
            where.eq(keys[0], handle.getCorpNo());
    }

    SqlText select() {
        return new SqlText().add("select * from `" + table + "`");
    }

    Object get(Object entity, Field f) {
        try {
            return f.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    void set(Object entity, Field f, Object value) {
        try {
            f.set(entity, DataRow.convert(value, f.getType()));
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    Field field(String name) {
        for (Field f : fields)
            if (f.getName().equals(name))
                return f;
        return null;
    }

    // before insert: @Describe defaults and the handle's corp where still empty
    void fillDefaults(Object entity, IHandle handle) {
        for (Field f : fields) {
            Describe d = f.getAnnotation(Describe.class);
            if (get(entity, f) == null && d != null && !d.def().isEmpty())
                set(entity, f, d.def());
        }
        Field corp = corpNo ? field(keys[0]) : null;
        if (corp != null && DataRow.asString(get(entity, corp)).isEmpty())
            set(entity, corp, handle.getCorpNo());
        if (version != null && get(entity, version) == null)
            set(entity, version, 0);
    }
}
