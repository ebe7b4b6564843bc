// Stand-in for the outside framework cn.cerc.*: entities of one class read by a select, written back row by row.
package cn.cerc.mis.ado;

import java.lang.reflect.Field;
import java.util.function.Consumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

public class EntityHome<T> {
    protected final IHandle handle;
    protected final Class<T> clazz;
    protected final EntityMeta meta;
    protected final SqlQuery query;

    protected EntityHome(IHandle handle, Class<T> clazz, SqlText sql, boolean readonly) {
        this.handle = handle;
        this.clazz = clazz;
        this.meta = EntityMeta.of(clazz);
        this.query = new SqlQuery(handle);
        query.sql().addParams(sql.text(), sql.params()).setMaximum(sql.getMaximum()).setOffset(sql.getOffset());
        if (meta.version != null)
            query.setLockField(meta.version.getName());
        if (readonly)
            query.openReadonly();
        else
            query.open();
    }

    // select by the entity keys: corp from the handle, the rest from values
    static SqlText byKeys(IHandle handle, Class<?> clazz, Object... values) {
        return SqlWhere.create(handle, clazz, values).build();
    }

    // select by the corp key plus the caller's conditions
    static SqlText byWhere(IHandle handle, Class<?> clazz, Consumer<SqlWhere> consumer) {
        EntityMeta meta = EntityMeta.of(clazz);
        SqlText sql = meta.select();
        SqlWhere where = sql.addWhere();
        meta.corpWhere(handle, where);
        consumer.accept(where);
        where.build();
        return sql;
    }

    public SqlQuery dataSet() {
        return query;
    }

    public DataRow current() {
        return query.current();
    }

    public boolean isEmpty() {
        return query.size() == 0;
    }

    public boolean isPresent() {
        return query.size() > 0;
    }

    public int size() {
        return query.size();
    }

    protected T read(DataRow row) {
        T entity = row.asEntity(clazz);
        if (entity instanceof CustomEntity ce)
            ce.link(this, row);
        return entity;
    }

    public T newEntity() {
        T entity = new DataRow().asEntity(clazz);
        if (entity instanceof CustomEntity ce)
            ce.setEntityHome(this);
        return entity;
    }

    // the row of this home that holds the entity: its own row, else the one with its id
    private DataRow rowOf(Object entity) {
        if (entity instanceof CustomEntity ce && ce.row() != null && query.records().contains(ce.row()))
            return ce.row();
        Field id = meta.id;
        Object value = id == null ? null : meta.get(entity, id);
        if (value == null)
            return null;
        for (DataRow row : query.records())
            if (DataRow.asString(value).equals(row.getString(id.getName())))
                return row;
        return null;
    }

    public int findRecNo(Object entity) {
        return query.records().indexOf(rowOf(entity)) + 1;
    }

    protected void insert(T entity) {
        if (entity instanceof CustomEntity ce)
            ce.onInsertPost(handle);
        meta.fillDefaults(entity, handle);
        query.append();
        DataRow row = query.current();
        row.loadFromEntity(entity);
        query.post();
        readBack(entity, row);
    }

    protected void update(T entity, DataRow row) {
        if (entity instanceof CustomEntity ce)
            ce.onUpdatePost(handle);
        query.setRecNo(query.records().indexOf(row) + 1);
        query.edit();
        for (Field f : meta.fields) { // null fields keep the row's value
            Object v = meta.get(entity, f);
            if (v != null)
                row.setValue(f.getName(), v);
        }
        query.post();
        readBack(entity, row);
    }

    // generated id and new version go back into the entity
    private void readBack(T entity, DataRow row) {
        if (meta.id != null)
            meta.set(entity, meta.id, row.getValue(meta.id.getName()));
        if (meta.version != null)
            meta.set(entity, meta.version, row.getValue(meta.version.getName()));
        if (entity instanceof CustomEntity ce)
            ce.link(this, row);
    }

    protected void delete(DataRow row) {
        query.setRecNo(query.records().indexOf(row) + 1);
        query.delete();
    }

    // inserts a new entity or writes a changed one back to its row
    public T post(T entity) {
        DataRow row = rowOf(entity);
        if (row == null && this instanceof EntityOne && isPresent() // a new entity of no home is inserted
                && !(entity instanceof CustomEntity ce && ce.home() == null))
            row = query.records().get(0);
        if (row == null)
            insert(entity);
        else
            update(entity, row);
        return entity;
    }
}
