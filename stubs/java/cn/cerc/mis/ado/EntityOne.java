// Stand-in for the outside framework cn.cerc.*: one entity found by its keys or conditions, with insert/update/delete.
package cn.cerc.mis.ado;

import java.util.function.Consumer;
import java.util.function.Supplier;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

public class EntityOne<T> extends EntityHome<T> {

    private EntityOne(IHandle handle, Class<T> clazz, SqlText sql) {
        super(handle, clazz, sql, false);
    }

    public static <T> EntityOne<T> open(IHandle handle, Class<T> clazz, String... values) {
        return new EntityOne<>(handle, clazz, byKeys(handle, clazz, (Object[]) values));
    }

    public static <T> EntityOne<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        return new EntityOne<>(handle, clazz, byWhere(handle, clazz, consumer));
    }

    public static <T> EntityOne<T> open(IHandle handle, Class<T> clazz, SqlText sql) {
        return new EntityOne<>(handle, clazz, sql);
    }

    public T get() {
        return isEmpty() ? null : read(query.records().get(0));
    }

    public <X extends Throwable> T getElseThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return get();
    }

    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> EntityOne<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (isPresent())
            throw supplier.get();
        return this;
    }

    // the found entity, or a new one filled by action and inserted
    public T orElseInsert(Consumer<T> action) {
        if (isPresent())
            return get();
        T entity = newEntity();
        action.accept(entity);
        insert(entity);
        return entity;
    }

    public EntityOne<T> update(Consumer<T> action) {
        if (isPresent()) {
            T entity = get();
            action.accept(entity);
            update(entity, query.records().get(0));
        }
        return this;
    }

    public EntityOne<T> delete() {
        if (isPresent())
            delete(query.records().get(0));
        return this;
    }
}
