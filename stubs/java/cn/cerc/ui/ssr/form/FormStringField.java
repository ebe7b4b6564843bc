// Stand-in for the outside framework cn.cerc.*: a text block of a search form (a select when it has a map).
package cn.cerc.ui.ssr.form;

import java.util.Map;

import cn.cerc.ui.ssr.core.SsrBlock;

public class FormStringField extends SsrBlock {

    public FormStringField(String title, String field) {
        super("string", title, field);
    }

    @Override
    public FormStringField toMap(String key, String value) {
        super.toMap(key, value);
        return this;
    }

    @Override
    public FormStringField toMap(Map<String, String> values) {
        super.toMap(values);
        return this;
    }
}
