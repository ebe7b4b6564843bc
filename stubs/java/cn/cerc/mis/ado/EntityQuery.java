// Stand-in for the outside framework cn.cerc.*: read-only entity look-ups (one, many, data set, cached batch).
package cn.cerc.mis.ado;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

public class EntityQuery<T> extends EntityHome<T> {

    EntityQuery(IHandle handle, Class<T> clazz, SqlText sql) {
        super(handle, clazz, sql, true);
    }

    public static <T> Optional<T> findOne(IHandle handle, Class<T> clazz, String... values) {
        EntityQuery<T> query = new EntityQuery<>(handle, clazz, byKeys(handle, clazz, (Object[]) values).setMaximum(1));
        return query.isEmpty() ? Optional.empty() : Optional.of(query.read(query.query.records().get(0)));
    }

    public static <T> Optional<T> findOne(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        EntityQuery<T> query = new EntityQuery<>(handle, clazz, byWhere(handle, clazz, consumer).setMaximum(1));
        return query.isEmpty() ? Optional.empty() : Optional.of(query.read(query.query.records().get(0)));
    }

    private Set<T> all() {
        Set<T> set = new LinkedHashSet<>();
        query.records().forEach(row -> set.add(read(row)));
        return set;
    }

    public static <T> Set<T> findMany(IHandle handle, Class<T> clazz, String... values) {
        return new EntityQuery<>(handle, clazz, byKeys(handle, clazz, (Object[]) values)).all();
    }

    public static <T> Set<T> findMany(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        return new EntityQuery<>(handle, clazz, byWhere(handle, clazz, consumer)).all();
    }

    public static <T> DataSet findDataSet(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        return new EntityQuery<>(handle, clazz, byWhere(handle, clazz, consumer)).dataSet();
    }

    public static <T> BatchCache<T> findBatch(IHandle handle, Class<T> clazz) {
        return new BatchCache<>(handle, clazz);
    }
}
