// Stand-in for the outside framework cn.cerc.*: a report card service; buildFields maps entity fields to their @Column names.
package cn.cerc.mis.core;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import jakarta.persistence.Column;

public interface IVuiReport {
    static Map<String, String> buildFields(Class<?> clazz) {
        Map<String, String> items = new LinkedHashMap<>();
        for (var f : DataRow.entityFields(clazz)) {
            Column col = f.getAnnotation(Column.class);
            items.put(f.getName(), col != null && !col.name().isEmpty() ? col.name() : f.getName());
        }
        return items;
    }
}
