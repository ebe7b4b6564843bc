// Stand-in for MongoDB (no server here), replacing cn.cerc.*'s MongoQuery: collections live in this process's memory;
// "select f1,f2|* from coll where a='x' and b=1" picks documents, post()/delete() write them back.
package cn.cerc.db.mongo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

/**
 * open compares each text condition exactly with the document's string value of that field and
 * copies the hits, all fields for * or _id plus the listed ones, with storage off; the storage
 * overrides then insert with a new _id from a counter shared by all collections, and update or
 * delete the document of the same _id, locking that collection's list.
 */
public class MongoQuery extends DataSet {
    private static final Map<String, List<DataRow>> collections = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();
    private static final Pattern SELECT = Pattern.compile("(?is)select\\s+(.+?)\\s+from\\s+(\\S+)(.*)");
    private static final Pattern COND = Pattern.compile("(\\w+)\\s*=\\s*(?:'((?:[^']|'')*)'|(-?[\\d.]+))");
    private final StringBuilder sql = new StringBuilder();
    private String collection;

    public MongoQuery(IHandle handle) {
    }

    public MongoQuery add(String text, Object... args) {
        sql.append(args.length > 0 ? String.format(text, args) : text).append(' ');
        return this;
    }

    public MongoQuery open() {
        Matcher m = SELECT.matcher(sql.toString().trim());
        if (!m.matches())
            throw new IllegalArgumentException("bad mongo query: " + sql);
        String select = m.group(1).trim();
        collection = m.group(2);
        Map<String, String> where = new LinkedHashMap<>();
        Matcher c = COND.matcher(m.group(3));
        while (c.find())
            where.put(c.group(1), c.group(2) != null ? c.group(2).replace("''", "'") : c.group(3));
        clear();
        setStorage(false);
        List<DataRow> docs = collection(collection);
        synchronized (docs) {
            for (DataRow doc : docs) {
                if (!where.entrySet().stream().allMatch(e -> doc.getString(e.getKey()).equals(e.getValue())))
                    continue;
                append();
                if ("*".equals(select))
                    current().copyValues(doc);
                else {
                    current().setValue("_id", doc.getValue("_id"));
                    for (String f : select.split(","))
                        current().setValue(f.trim(), doc.getValue(f.trim()));
                }
                post();
            }
        }
        setStorage(true);
        first();
        return this;
    }

    private static List<DataRow> collection(String name) {
        return collections.computeIfAbsent(name, k -> new ArrayList<>());
    }

    private static DataRow find(List<DataRow> docs, Object id) {
        for (DataRow d : docs)
            if (d.getString("_id").equals(String.valueOf(id)))
                return d;
        return null;
    }

    @Override
    protected void insertStorage(DataRow row) {
        row.setValue("_id", String.valueOf(ids.incrementAndGet()));
        List<DataRow> docs = collection(collection);
        synchronized (docs) {
            docs.add(new DataRow().copyValues(row));
        }
    }

    @Override
    protected void updateStorage(DataRow row) {
        List<DataRow> docs = collection(collection);
        synchronized (docs) {
            DataRow doc = find(docs, row.getValue("_id"));
            if (doc != null)
                doc.copyValues(row);
        }
    }

    @Override
    protected void deleteStorage(DataRow row) {
        List<DataRow> docs = collection(collection);
        synchronized (docs) {
            docs.remove(find(docs, row.getValue("_id")));
        }
    }

    // a nested list of documents, kept as DataSet JSON in the field
    public DataSet getChildDataSet(String field) {
        DataSet ds = new DataSet();
        if (current() != null && current().hasValue(field))
            ds.setJson(getString(field));
        return ds;
    }

    public MongoQuery setChildDataSet(String field, DataSet child) {
        setValue(field, child.json());
        return this;
    }
}
