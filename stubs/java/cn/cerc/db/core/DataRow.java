// Stand-in for the outside framework cn.cerc.*: one row of named values with typed getters, JSON and entity mapping.
package cn.cerc.db.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class DataRow implements java.io.Serializable {
    static final ObjectMapper mapper = new ObjectMapper();
    private final FieldDefs fields;
    private final Map<String, Object> items = new HashMap<>();
    // original values of the fields changed since the last post (for update by key)
    private final Map<String, Object> delta = new HashMap<>();
    private DataRowState state = DataRowState.None;
    private DataSet dataSet;

    public DataRow() {
        this.fields = new FieldDefs();
    }

    public DataRow(FieldDefs fields) {
        this.fields = fields;
    }

    DataRow(DataSet dataSet, FieldDefs fields) {
        this.dataSet = dataSet;
        this.fields = fields;
    }

    public static DataRow of(Object... pairs) {
        DataRow row = new DataRow();
        for (int i = 0; i + 1 < pairs.length; i += 2)
            row.setValue(String.valueOf(pairs[i]), pairs[i + 1]);
        return row;
    }

    public DataSet dataSet() {
        return dataSet;
    }

    public FieldDefs fields() {
        return fields;
    }

    public DataRowState state() {
        return state;
    }

    public DataRow setState(DataRowState state) {
        this.state = state;
        if (state == DataRowState.None || state == DataRowState.Insert)
            delta.clear();
        return this;
    }

    // values of the changed fields before the change
    public Map<String, Object> delta() {
        return delta;
    }

    public Object getOldValue(String field) {
        return delta.containsKey(field) ? delta.get(field) : items.get(field);
    }

    public DataRow setValue(String field, Object value) {
        if (value instanceof Enum<?> e)
            value = e.ordinal();
        else if (value instanceof LocalDateTime v)
            value = new Datetime(v);
        else if (value instanceof LocalDate v)
            value = new FastDate(v);
        else if (value instanceof java.sql.Date v)
            value = new FastDate(v.toLocalDate());
        else if (value instanceof java.util.Date v)
            value = new Datetime(v);
        fields.add(field);
        Object old = items.put(field, value);
        if (dataSet != null && state != DataRowState.Insert && !delta.containsKey(field)
                && !asString(old).equals(asString(value))) {
            delta.put(field, old);
            if (state == DataRowState.None)
                state = DataRowState.Update;
        }
        return this;
    }

    public Object getValue(String field) {
        return items.get(field);
    }

    public boolean exists(String field) {
        return fields.exists(field);
    }

    public boolean isNull(String field) {
        return items.get(field) == null;
    }

    // a value other than null, "" or an empty date (false is a value)
    public boolean hasValue(String field) {
        Object v = items.get(field);
        return v != null && !"".equals(v) && !(v instanceof Datetime d && d.isEmpty());
    }

    public int size() {
        return fields.size();
    }

    public String getString(String field) {
        return asString(items.get(field));
    }

    public int getInt(String field) {
        Object v = items.get(field);
        return v instanceof Number n ? n.intValue() : (int) asDouble(v);
    }

    public long getLong(String field) {
        Object v = items.get(field);
        return v instanceof Number n ? n.longValue() : (long) asDouble(v);
    }

    public double getDouble(String field) {
        return asDouble(items.get(field));
    }

    // rounded half-up to 10^scale (scale -2: two decimals)
    public double getDouble(String field, int scale) {
        return Utils.roundTo(getDouble(field), scale);
    }

    public Map<String, Object> items() {
        return items;
    }

    public boolean getBoolean(String field) {
        return asBoolean(items.get(field));
    }

    public Datetime getDatetime(String field) {
        return asDatetime(items.get(field));
    }

    public FastDate getFastDate(String field) {
        return asDatetime(items.get(field)).toFastDate();
    }

    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        return asEnum(items.get(field), clazz);
    }

    public String getText(String field) {
        FieldMeta meta = fields.get(field);
        return meta == null ? getString(field) : meta.getText(this);
    }

    public DataRow copyValues(DataRow source) {
        return copyValues(source, source.fields());
    }

    // copies the fields of defs that source has
    public DataRow copyValues(DataRow source, FieldDefs defs) {
        for (FieldMeta meta : defs)
            if (source.exists(meta.code()))
                setValue(meta.code(), source.getValue(meta.code()));
        return this;
    }

    public DataRow copyValues(DataRow source, String... fieldCodes) {
        if (fieldCodes.length == 0) // no names: every field
            return copyValues(source);
        for (String f : fieldCodes)
            setValue(f, source.getValue(f));
        return this;
    }

    public DataRow remove(String field) {
        items.remove(field);
        fields.remove(field);
        return this;
    }

    public DataRow clear() {
        items.clear();
        delta.clear();
        return this;
    }

    // a DataSet whose head holds a copy of this row
    public DataSet toDataSet() {
        DataSet ds = new DataSet();
        ds.head().copyValues(this);
        return ds;
    }

    // field -> value as the JSON holds it
    Map<String, Object> jsonMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (FieldMeta meta : fields)
            map.put(meta.code(), toJsonValue(items.get(meta.code())));
        return map;
    }

    public String json() {
        try {
            return mapper.writeValueAsString(jsonMap());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public DataRow setJson(String json) {
        items.clear();
        fields.clear();
        if (json == null || json.isBlank())
            return this;
        try {
            JsonNode node = mapper.readTree(json);
            node.properties().forEach(e -> setValue(e.getKey(), fromJsonNode(e.getValue())));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    @Override
    public String toString() {
        return json();
    }

    // copies the row into a new entity object, field by field (entity field name = row field name)
    public <T> T asEntity(Class<T> clazz) {
        try {
            var cons = clazz.getDeclaredConstructor();
            cons.setAccessible(true);
            T obj = cons.newInstance();
            for (Field f : entityFields(clazz)) {
                if (fields.exists(f.getName()))
                    f.set(obj, convert(items.get(f.getName()), f.getType()));
            }
            return obj;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public DataRow loadFromEntity(Object entity) {
        try {
            for (Field f : entityFields(entity.getClass()))
                setValue(f.getName(), f.get(entity));
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    // the data fields of an entity class and its own superclasses (framework classes skipped)
    public static List<Field> entityFields(Class<?> clazz) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.getName().startsWith("cn.cerc."))
                break;
            List<Field> own = new ArrayList<>();
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                        || f.isAnnotationPresent(jakarta.persistence.Transient.class))
                    continue;
                f.setAccessible(true);
                own.add(f);
            }
            list.addAll(0, own);
        }
        return list;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object convert(Object v, Class<?> type) {
        if (type == String.class)
            return v == null ? null : asString(v);
        if (type == int.class || type == Integer.class)
            return v == null && type == Integer.class ? null : (Object) (int) asDouble(v);
        if (type == long.class || type == Long.class)
            return v == null && type == Long.class ? null : (Object) (v instanceof Number n ? n.longValue() : (long) asDouble(v));
        if (type == double.class || type == Double.class)
            return v == null && type == Double.class ? null : (Object) asDouble(v);
        if (type == float.class || type == Float.class)
            return v == null && type == Float.class ? null : (Object) (float) asDouble(v);
        if (type == short.class || type == Short.class)
            return v == null && type == Short.class ? null : (Object) (short) asDouble(v);
        if (type == boolean.class || type == Boolean.class)
            return v == null && type == Boolean.class ? null : (Object) asBoolean(v);
        if (type == BigDecimal.class)
            return v == null ? null : v instanceof BigDecimal b ? b : new BigDecimal(asString(v));
        if (type == FastDate.class)
            return v == null ? null : asDatetime(v).toFastDate();
        if (type == Datetime.class)
            return v == null ? null : asDatetime(v);
        if (type.isEnum())
            return v == null ? null : asEnum(v, (Class) type);
        return v;
    }

    static Object toJsonValue(Object v) {
        if (v instanceof Datetime || v instanceof Enum<?>)
            return v.toString();
        return v;
    }

    static Object fromJsonNode(JsonNode n) {
        if (n == null || n.isNull())
            return null;
        if (n.isBoolean())
            return n.booleanValue();
        if (n.isInt())
            return n.intValue();
        if (n.isIntegralNumber())
            return n.longValue();
        if (n.isNumber())
            return n.doubleValue();
        if (n.isTextual())
            return n.textValue();
        return n.toString();
    }

    public static String asString(Object v) {
        if (v == null)
            return "";
        if (v instanceof String s)
            return s;
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
                return String.valueOf((long) d);
            return BigDecimal.valueOf(d).toPlainString();
        }
        if (v instanceof BigDecimal b)
            return b.signum() == 0 ? "0" : b.stripTrailingZeros().toPlainString();
        if (v instanceof java.util.Date || v instanceof LocalDateTime)
            return asDatetime(v).toString();
        if (v instanceof LocalDate d)
            return d.toString();
        if (v instanceof byte[] b)
            return new String(b, java.nio.charset.StandardCharsets.UTF_8);
        return v.toString();
    }

    public static double asDouble(Object v) {
        if (v == null)
            return 0;
        if (v instanceof Number n)
            return n.doubleValue();
        if (v instanceof Boolean b)
            return b ? 1 : 0;
        String s = v.toString().trim();
        if (s.isEmpty())
            return 0;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean asBoolean(Object v) {
        if (v == null)
            return false;
        if (v instanceof Boolean b)
            return b;
        if (v instanceof Number n)
            return n.doubleValue() != 0;
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s) || "on".equalsIgnoreCase(s);
    }

    public static Datetime asDatetime(Object v) {
        if (v instanceof Datetime d)
            return d;
        if (v instanceof java.util.Date d)
            return new Datetime(d);
        if (v instanceof LocalDateTime d)
            return new Datetime(d);
        if (v instanceof LocalDate d)
            return new FastDate(d);
        return new Datetime(v == null ? null : v.toString());
    }

    public static <T extends Enum<T>> T asEnum(Object v, Class<T> clazz) {
        if (v == null)
            return null;
        if (clazz.isInstance(v))
            return clazz.cast(v);
        T[] all = clazz.getEnumConstants();
        if (v instanceof Number n)
            return n.intValue() >= 0 && n.intValue() < all.length ? all[n.intValue()] : null;
        String s = v.toString().trim();
        if (s.isEmpty())
            return null;
        for (T t : all)
            if (t.name().equals(s))
                return t;
        int i = (int) asDouble(s);
        return i >= 0 && i < all.length ? all[i] : null;
    }
}
