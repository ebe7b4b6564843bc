// Stand-in for the outside framework cn.cerc.*: a head row plus records with a cursor, state/message and JSON.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

public class DataSet implements Iterable<DataRow>, java.io.Serializable {
    private final FieldDefs fields = new FieldDefs();
    private final DataRow head = new DataRow();
    private final List<DataRow> records = new ArrayList<>();
    private int recNo = 0;
    private int fetchNo = -1;
    private int state = 0;
    private boolean refused;
    private String message;
    private boolean meta;
    // when on, post()/delete() hand the record to the storage hooks below
    private boolean storage;

    public DataRow head() {
        return head;
    }

    public FieldDefs fields() {
        return fields;
    }

    public List<DataRow> records() {
        return records;
    }

    public int size() {
        return records.size();
    }

    public int recNo() {
        return recNo;
    }

    public DataSet setRecNo(int recNo) {
        this.recNo = recNo;
        return this;
    }

    public DataRow current() {
        return recNo > 0 && recNo <= records.size() ? records.get(recNo - 1) : null;
    }

    public boolean eof() {
        return records.isEmpty() || recNo > records.size();
    }

    public boolean first() {
        fetchNo = -1;
        recNo = records.isEmpty() ? 0 : 1;
        return recNo > 0;
    }

    public boolean last() {
        recNo = records.size();
        return recNo > 0;
    }

    public boolean next() {
        if (recNo <= records.size())
            recNo++;
        return recNo <= records.size();
    }

    public boolean prior() {
        if (recNo > 0)
            recNo--;
        return recNo > 0;
    }

    // moves to the next record on each call, from the first (after first() or a fresh set);
    // at the end the cursor stays on the last record (eof only when empty) until first()
    public boolean fetch() {
        if (fetchNo + 1 < records.size()) {
            fetchNo++;
            recNo = fetchNo + 1;
            return true;
        }
        return false;
    }

    public DataRow createDataRow() {
        append();
        return current();
    }

    public DataSet append() {
        postPending();
        DataRow row = new DataRow(this, fields);
        row.setState(DataRowState.Insert);
        records.add(row);
        recNo = records.size();
        return this;
    }

    public DataSet edit() {
        DataRow row = currentOrFail();
        if (row.state() == DataRowState.None)
            row.setState(DataRowState.Update);
        return this;
    }

    public DataSet post() {
        DataRow row = current();
        if (row == null)
            return this;
        if (storage && row.state() == DataRowState.Insert)
            insertStorage(row);
        else if (storage && row.state() == DataRowState.Update && !row.delta().isEmpty())
            updateStorage(row);
        row.setState(DataRowState.None);
        return this;
    }

    public DataSet delete() {
        DataRow row = currentOrFail();
        if (storage && row.state() != DataRowState.Insert) {
            row.setState(DataRowState.Delete);
            deleteStorage(row);
        }
        records.remove(recNo - 1);
        // the cursor stays on the record that followed (eof after the last one)
        if (fetchNo >= recNo - 1)
            fetchNo--;
        return this;
    }

    private void postPending() {
        DataRow row = current();
        if (storage && row != null && row.state() != DataRowState.None)
            post();
    }

    // reading with no current record (an empty set) gives empty values
    private DataRow readRow() {
        DataRow row = current();
        return row != null ? row : new DataRow();
    }

    private DataRow currentOrFail() {
        DataRow row = current();
        if (row == null)
            throw new DataSetException(Lang.as("当前记录为空"));
        return row;
    }

    // storage hooks for subclasses that keep their records in a table
    protected void insertStorage(DataRow row) {
    }

    protected void updateStorage(DataRow row) {
    }

    protected void deleteStorage(DataRow row) {
    }

    public boolean isStorage() {
        return storage;
    }

    public DataSet setStorage(boolean storage) {
        this.storage = storage;
        return this;
    }

    public DataSet disableStorage() {
        this.storage = false;
        return this;
    }

    // read-only: nothing is written back; records stay editable in memory either way
    public DataSet setReadonly(boolean readonly) {
        if (readonly)
            storage = false;
        return this;
    }

    public DataSet setMeta(boolean meta) {
        this.meta = meta;
        return this;
    }

    // removes all records, fields and head values
    public DataSet clear() {
        records.clear();
        fields.clear();
        head.clear();
        head.fields().clear();
        recNo = 0;
        fetchNo = -1;
        return this;
    }

    // finds the first record whose fields ("a;b" or "a,b") equal the values and makes it current
    public boolean locate(String fieldCodes, Object... values) {
        int i = find(fieldCodes, values);
        if (i < 0)
            return false;
        recNo = i + 1;
        return true;
    }

    private int find(String fieldCodes, Object... values) {
        String[] keys = fieldCodes.split("[;,]");
        for (int i = 0; i < records.size(); i++) {
            DataRow row = records.get(i);
            boolean ok = true;
            for (int k = 0; k < keys.length && ok; k++)
                ok = row.getString(keys[k].trim()).equals(DataRow.asString(k < values.length ? values[k] : null));
            if (ok)
                return i;
        }
        return -1;
    }

    // sorts by fields, each "Field_" or "Field_ DESC"; several may also be comma separated
    public DataSet setSort(String... sortFields) {
        Comparator<DataRow> cmp = null;
        for (String arg : sortFields)
            for (String part : arg.split(",")) {
                String[] p = part.trim().split("\\s+");
                if (p[0].isEmpty())
                    continue;
                String f = p[0];
                Comparator<DataRow> c = (a, b) -> compareValue(a.getValue(f), b.getValue(f));
                if (p.length > 1 && "DESC".equalsIgnoreCase(p[1]))
                    c = c.reversed();
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
        if (cmp != null)
            records.sort(cmp);
        first();
        return this;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compareValue(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number x && b instanceof Number y)
            return Double.compare(x.doubleValue(), y.doubleValue());
        if (a.getClass() == b.getClass() && a instanceof Comparable c)
            return c.compareTo(b);
        return DataRow.asString(a).compareTo(DataRow.asString(b));
    }

    // values of the current record
    public Object getValue(String field) {
        return readRow().getValue(field);
    }

    public String getString(String field) {
        return readRow().getString(field);
    }

    public int getInt(String field) {
        return readRow().getInt(field);
    }

    public long getLong(String field) {
        return readRow().getLong(field);
    }

    public double getDouble(String field) {
        return readRow().getDouble(field);
    }

    public boolean getBoolean(String field) {
        return readRow().getBoolean(field);
    }

    public Datetime getDatetime(String field) {
        return readRow().getDatetime(field);
    }

    public FastDate getFastDate(String field) {
        return readRow().getFastDate(field);
    }

    public <T extends Enum<T>> T getEnum(String field, Class<T> clazz) {
        return readRow().getEnum(field, clazz);
    }

    public boolean hasValue(String field) {
        return current() != null && current().hasValue(field);
    }

    public boolean isNull(String field) {
        return readRow().getValue(field) == null;
    }

    // keyField value -> valueField value of every record
    public Map<String, String> toMap(String keyField, String valueField) {
        Map<String, String> map = new LinkedHashMap<>();
        for (DataRow row : records)
            map.put(row.getString(keyField), row.getString(valueField));
        return map;
    }

    public DataSet setValue(String field, Object value) {
        currentOrFail().setValue(field, value);
        return this;
    }

    // copies values of source into the current record
    public DataSet copyRecord(DataRow source) {
        currentOrFail().copyValues(source);
        return this;
    }

    public DataSet copyRecord(DataRow source, FieldDefs defs) {
        currentOrFail().copyValues(source, defs);
        return this;
    }

    public DataSet copyRecord(DataRow source, String... fieldCodes) {
        currentOrFail().copyValues(source, fieldCodes);
        return this;
    }

    // current.targetFields[i] = source.sourceFields[i]
    public DataSet copyRecord(DataRow source, String[] sourceFields, String[] targetFields) {
        for (int i = 0; i < sourceFields.length; i++)
            currentOrFail().setValue(targetFields[i], source.getValue(sourceFields[i]));
        return this;
    }

    // appends a copy of every record of source
    public DataSet appendDataSet(DataSet source) {
        for (DataRow row : new ArrayList<>(source.records)) {
            append();
            current().copyValues(row);
            if (!storage)
                current().setState(DataRowState.None);
        }
        return this;
    }

    public DataSet appendDataSet(DataSet source, boolean withHead) {
        if (withHead)
            head.copyValues(source.head);
        return appendDataSet(source);
    }

    @Override
    public Iterator<DataRow> iterator() {
        return new Iterator<>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                return i < records.size();
            }

            @Override
            public DataRow next() {
                recNo = ++i;
                return records.get(i - 1);
            }
        };
    }

    public int state() {
        return state;
    }

    public DataSet setState(int state) {
        this.state = state;
        return this;
    }

    public boolean isOk() {
        return state > 0;
    }

    public boolean isFail() {
        return state <= 0;
    }

    // how a service hands back its answer: a direct caller then reads it from the first record, as a local or remote caller does
    public DataSet setOk() {
        state = 1;
        first();
        return this;
    }

    public DataSet setError() {
        state = 0;
        refused = true;
        return this;
    }

    // marked a failure by setError() (a fresh set is state 0 too): a refusal even without a message
    public boolean isRefused() {
        return refused && state == 0;
    }

    // returns this when ok, else throws its message
    public DataSet elseThrow() {
        if (isFail())
            throw new DataSetException(message);
        return this;
    }

    // as elseThrow(), the exception names the page that should show the message
    public DataSet elseThrow(Object page) {
        if (isFail())
            throw new DataSetException(message, page);
        return this;
    }

    public String message() {
        return message;
    }

    public DataSet setMessage(String message) {
        this.message = message;
        return this;
    }

    // {"state":1,"message":"","head":{..},"body":[["f1","f2"],[v1,v2],...],"meta":{"f1":"caption"}}
    public String json() {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("state", state);
        if (message != null)
            root.put("message", message);
        if (head.size() > 0)
            root.put("head", head.jsonMap());
        if (!records.isEmpty() || fields.size() > 0) {
            List<List<Object>> body = new ArrayList<>();
            body.add(new ArrayList<>(fields.names()));
            for (DataRow row : records) {
                List<Object> line = new ArrayList<>();
                for (FieldMeta m : fields)
                    line.add(DataRow.toJsonValue(row.getValue(m.code())));
                body.add(line);
            }
            root.put("body", body);
        }
        if (meta) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (FieldMeta f : fields)
                m.put(f.code(), f.name());
            root.put("meta", m);
        }
        try {
            return DataRow.mapper.writeValueAsString(root);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public DataSet setJson(String json) {
        clear();
        state = 0;
        message = null;
        if (json == null || json.isBlank())
            return this;
        try {
            JsonNode root = DataRow.mapper.readTree(json);
            if (root.has("state"))
                state = root.get("state").asInt();
            if (root.hasNonNull("message"))
                message = root.get("message").asText();
            if (root.has("head"))
                head.setJson(root.get("head").toString());
            JsonNode body = root.get("body");
            if (body != null && body.size() > 0) {
                List<String> names = new ArrayList<>();
                body.get(0).forEach(n -> names.add(n.asText()));
                fields.add(names.toArray(new String[0]));
                for (int i = 1; i < body.size(); i++) {
                    DataRow row = new DataRow(this, fields);
                    JsonNode line = body.get(i);
                    for (int k = 0; k < names.size(); k++)
                        row.setValue(names.get(k), DataRow.fromJsonNode(line.get(k)));
                    row.setState(DataRowState.None);
                    records.add(row);
                }
            }
            if (root.has("meta"))
                root.get("meta").properties().forEach(e -> fields.add(e.getKey()).setName(e.getValue().asText()));
            first();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    @Override
    public String toString() {
        return json();
    }
}
