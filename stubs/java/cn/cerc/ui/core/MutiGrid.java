// Stand-in for the outside framework cn.cerc.*: maps the records of a data set into objects of a class.
package cn.cerc.ui.core;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.other.BuildRecord;
import jakarta.servlet.http.HttpServletRequest;

public class MutiGrid<T> {
    private final DataSet dataSet;
    private final List<T> list = new ArrayList<>();

    public MutiGrid(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public int map(HttpServletRequest request, Class<T> clazz, BuildRecord build, boolean clear) {
        if (clear)
            list.clear();
        dataSet.first();
        while (dataSet.fetch()) {
            try {
                T obj = clazz.getDeclaredConstructor().newInstance();
                build.build(obj, dataSet.current());
                list.add(obj);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        return list.size();
    }

    public List<T> getList() {
        return list;
    }

    public void add(T item) {
        list.add(item);
    }
}
