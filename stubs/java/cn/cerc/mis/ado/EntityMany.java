// Stand-in for the outside framework cn.cerc.*: the entities found by keys or conditions, with batch insert/update/delete.
package cn.cerc.mis.ado;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

public class EntityMany<T> extends EntityHome<T> implements Iterable<T> {

    private EntityMany(IHandle handle, Class<T> clazz, SqlText sql) {
        super(handle, clazz, sql, false);
    }

    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, String... values) {
        return new EntityMany<>(handle, clazz, byKeys(handle, clazz, (Object[]) values));
    }

    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> consumer) {
        return new EntityMany<>(handle, clazz, byWhere(handle, clazz, consumer));
    }

    public static <T> EntityMany<T> open(IHandle handle, Class<T> clazz, SqlText sql) {
        return new EntityMany<>(handle, clazz, sql);
    }

    public List<T> toList() {
        List<T> list = new ArrayList<>();
        for (DataRow row : query.records())
            list.add(read(row));
        return list;
    }

    @Override
    public Iterator<T> iterator() {
        return toList().iterator();
    }

    public Stream<T> stream() {
        return toList().stream();
    }

    public <X extends Throwable> EntityMany<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> EntityMany<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (isPresent())
            throw supplier.get();
        return this;
    }

    public EntityMany<T> setSort(String... fields) {
        query.setSort(fields);
        return this;
    }

    public T get(int index) {
        return read(query.records().get(index));
    }

    public <K> LinkedHashMap<K, T> map(Function<T, K> key) {
        LinkedHashMap<K, T> map = new LinkedHashMap<>();
        for (T item : this)
            map.put(key.apply(item), item);
        return map;
    }

    public EntityMany<T> insert(Consumer<T> action) {
        T entity = newEntity();
        action.accept(entity);
        insert(entity);
        return this;
    }

    public EntityMany<T> insert(List<T> list) {
        list.forEach(this::insert);
        return this;
    }

    public EntityMany<T> updateAll(Consumer<T> action) {
        for (DataRow row : new ArrayList<>(query.records())) {
            T entity = read(row);
            action.accept(entity);
            update(entity, row);
        }
        return this;
    }

    public EntityMany<T> deleteAll() {
        for (DataRow row : new ArrayList<>(query.records()))
            delete(row);
        return this;
    }

    public EntityMany<T> deleteAll(List<T> list) {
        for (T entity : list) {
            int recNo = findRecNo(entity);
            if (recNo > 0)
                delete(query.records().get(recNo - 1));
        }
        return this;
    }

    public EntityMany<T> deleteIf(Predicate<T> predicate) {
        for (DataRow row : new ArrayList<>(query.records()))
            if (predicate.test(read(row)))
                delete(row);
        return this;
    }
}
