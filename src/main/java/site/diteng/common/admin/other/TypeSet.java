/*
 * Gives the product types as code and name pairs, in the order 0, 1, 2.
 */
package site.diteng.common.admin.other;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.Lang;

// 商品类型（PartInfo.Classify_）
public class TypeSet {
    public static Map<String, String> getClassify() {
        // A LinkedHashMap keeps the order in which the pairs were inserted, so lists built from it
        // show them in that order.
        Map<String, String> items = new LinkedHashMap<>();
        items.put("0", Lang.as("普通件"));
        items.put("1", Lang.as("型号件"));
        items.put("2", Lang.as("子件"));
        return items;
    }
}
