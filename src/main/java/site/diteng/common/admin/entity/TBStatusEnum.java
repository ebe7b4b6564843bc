/*
 * Maps each document state's ordinal, as a string key, to its name, in declaration order.
 */
package site.diteng.common.admin.entity;

import java.util.LinkedHashMap;
import java.util.Map;

// 单据状态，按序号存档
public enum TBStatusEnum {
    未生效, 已生效, 已送签, 已作废;

    public static final Map<String, String> statusMap = new LinkedHashMap<>();

    static {
        // The LinkedHashMap keeps key order, so "0" to "3" come out in sequence.
        for (TBStatusEnum item : values())
            statusMap.put(String.valueOf(item.ordinal()), item.name());
    }
}
