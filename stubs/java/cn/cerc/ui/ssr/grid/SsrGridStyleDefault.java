// Stand-in for the outside framework cn.cerc.*: makes the columns of a VuiGrid.
package cn.cerc.ui.ssr.grid;

import cn.cerc.ui.ssr.core.SsrBlock;

public class SsrGridStyleDefault {

    public SsrBlock getIt() {
        return new SsrBlock("it", "序").width(2);
    }

    public SsrBlock getString(String title, String field, int width) {
        return new SsrBlock("string", title, field).hideTitle(true).width(width);
    }

    public SsrBlock getNumber(String title, String field, int width) {
        return new SsrBlock("number", title, field).hideTitle(true).width(width);
    }

    public SsrBlock getBoolean(String title, String field, int width) {
        return new SsrBlock("check", title, field).width(width);
    }

    public SsrBlock getOption(String title, String field, int width, Enum<?>[] values) {
        return new SsrBlock("string", title, field).hideTitle(true).toMap(values).width(width);
    }

    public SsrBlock getOpera(int width) {
        return new SsrBlock("opera", "操作").width(width);
    }
}
