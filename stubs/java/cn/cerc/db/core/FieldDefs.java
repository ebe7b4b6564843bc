// Stand-in for the outside framework cn.cerc.*: ordered field list of a DataSet or DataRow.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class FieldDefs implements Iterable<FieldMeta> {
    private final LinkedHashMap<String, FieldMeta> items = new LinkedHashMap<>();

    public FieldMeta add(String code) {
        return items.computeIfAbsent(code, FieldMeta::new);
    }

    public FieldDefs add(String... codes) {
        for (String c : codes)
            add(c);
        return this;
    }

    public FieldMeta get(String code) {
        return items.get(code);
    }

    public FieldMeta get(int index) {
        return new ArrayList<>(items.values()).get(index);
    }

    public boolean exists(String code) {
        return items.containsKey(code);
    }

    public FieldDefs remove(String code) {
        items.remove(code);
        return this;
    }

    public List<String> names() {
        return new ArrayList<>(items.keySet());
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }

    @Override
    public Iterator<FieldMeta> iterator() {
        return items.values().iterator();
    }

    @Override
    public String toString() {
        return items.keySet().toString();
    }
}
