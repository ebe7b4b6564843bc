// Stand-in for the outside framework cn.cerc.*: makes the slot blocks of a phone card.
package cn.cerc.ui.ssr.block;

import java.util.function.Supplier;

import cn.cerc.ui.ssr.core.SsrBlock;

public class SsrBlockStyleDefault {

    public SsrBlock getIt() {
        return new SsrBlock("it", null);
    }

    public SsrBlock getString(String title, String field) {
        return new SsrBlock("string", title, field);
    }

    public SsrBlock getRowString(String title, String field) {
        return new SsrBlock("string", title, field).row();
    }

    public SsrBlock getNumber(String title, String field) {
        return new SsrBlock("number", title, field);
    }

    public SsrBlock getRowNumber(String title, String field) {
        return new SsrBlock("number", title, field).row();
    }

    public SsrBlock getBoolean(String title, String field) {
        return new SsrBlock("boolean", title, field);
    }

    public SsrBlock getRowBoolean(String title, String field) {
        return new SsrBlock("boolean", title, field).row();
    }

    public SsrBlock getOpera(Supplier<String> url) {
        return new SsrBlock("opera", null).url(url);
    }

    public SsrBlock getCheckboxIt(String name, String field) {
        return new SsrBlock("checkboxIt", name, field);
    }

    public SsrBlock getCheckboxIt(String name, Supplier<String> value) {
        return new SsrBlock("checkboxIt", name).value(value);
    }
}
