/*
 * Collects s_oss_link link values under their column names, in insertion order. MyOss reads the
 * map to set columns on insert or update and to add filter conditions.
 */
package site.diteng.common.my.services;

import java.util.LinkedHashMap;
import java.util.Map;

// 文件与业务资料的关联栏位：key1_、key2_ 用于查找（"*" 为不限），data0_..data3_ 为附加资料
public class FileLink {
    /**
     * Package-visible so MyOss can iterate it. Setting a key twice keeps the last value at the
     * key's first position.
     */
    final Map<String, String> values = new LinkedHashMap<>();

    private FileLink put(String field, String value) {
        values.put(field, value);
        return this;
    }

    public FileLink key1(String value) {
        return put("key1_", value);
    }

    public FileLink key2(String value) {
        return put("key2_", value);
    }

    public FileLink data0(String value) {
        return put("data0_", value);
    }

    public FileLink data1(String value) {
        return put("data1_", value);
    }

    public FileLink data2(String value) {
        return put("data2_", value);
    }

    public FileLink data3(String value) {
        return put("data3_", value);
    }
}
