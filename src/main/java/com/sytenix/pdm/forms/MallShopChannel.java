/*
 * Lists four shop channels and uses each constant's ordinal as its numeric key. getName turns a
 * key back into a name, getItems returns every key-name pair in declaration order, and main logs
 * each pair.
 */
package com.sytenix.pdm.forms;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum MallShopChannel {
	淘宝,
	天猫,
	京东,
    拼多多;

    private static final Logger log = LoggerFactory.getLogger(MallShopChannel.class);

    public static void main(String[] args) {
        for (var k : values()) {
            log.info("{}-{}", k.ordinal(), k.name());
        }
    }

    /**
     * A key outside 0 to 3 finds no match and returns an empty string.
     */
    public static String getName(int key) {
        var name = "";
        for (var k : values()) {
            if (k.ordinal() == key) {
                name = k.name();
                break;
            }
        }
        return name;
    }

    public static Map<Integer, String> getItems() {
        var items = new LinkedHashMap<Integer, String>();
        for (var item : values())
            items.put(item.ordinal(), item.name());
        return items;
    }
}
