// Stand-in for the outside framework cn.cerc.*: one-language text helper, as() returns the text.
package cn.cerc.db.core;

public class Lang {
    public static String as(String text) {
        return text;
    }
}
