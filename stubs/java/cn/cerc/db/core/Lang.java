// Stand-in for the outside framework cn.cerc.*: one-language text helper, as() returns the text.
package cn.cerc.db.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class Lang {
    public static String as(String text) {
        return text;
    }

    // the map's labels (names of clazz's constants) in the user's language, keys and order kept
    public static <E extends Enum<E>> Map<String, String> get(Class<E> clazz, Map<String, String> map) {
        Map<String, String> items = new LinkedHashMap<>();
        map.forEach((key, name) -> items.put(key, as(name)));
        return items;
    }
}
