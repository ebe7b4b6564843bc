/*
 * Keeps strings in insertion order in an ArrayList, and duplicates are allowed. Strings throws
 * IndexOutOfBoundsException outside 0..count()-1. indexOf gives the first match or -1.
 */
package site.diteng.common.admin.utils;

import java.util.ArrayList;
import java.util.List;

// 字串清单
public class TStringList {
    private final List<String> items = new ArrayList<>();

    public void add(String value) {
        items.add(value);
    }

    public String Strings(int index) {
        return items.get(index);
    }

    public int count() {
        return items.size();
    }

    public int indexOf(String value) {
        return items.indexOf(value);
    }
}
