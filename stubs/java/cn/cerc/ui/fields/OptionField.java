// Stand-in for the outside framework cn.cerc.*: a drop-down list field; keys are stored, texts are shown.
package cn.cerc.ui.fields;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class OptionField extends AbstractField {
    protected final Map<String, String> items = new LinkedHashMap<>();

    public OptionField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public OptionField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public OptionField put(String key, String text) {
        items.put(key, text);
        return this;
    }

    public OptionField copyValues(Map<String, String> values) {
        items.putAll(values);
        return this;
    }

    public OptionField copyValues(Enum<?>[] values) {
        for (Enum<?> e : values)
            items.put(String.valueOf(e.ordinal()), e.name());
        return this;
    }

    public int getInt() {
        try {
            return Integer.parseInt(getString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected String formatText(String value) {
        return items.getOrDefault(value, value);
    }

    @Override
    protected void outputEditor(HtmlWriter html) {
        String cur = getString();
        html.print("<select id=\"%s\" name=\"%s\"", escape(getId()), escape(field));
        if (onclick != null)
            html.print(" onchange=\"%s\"", escape(onclick));
        if (isReadonly())
            html.print(" disabled");
        if (required)
            html.print(" required");
        html.print(">");
        if (placeholder != null && !items.containsKey(""))
            html.print("<option value=\"\">%s</option>", escape(placeholder));
        items.forEach((k, v) -> html.print("<option value=\"%s\"%s>%s</option>", escape(k),
                k.equals(cur) ? " selected" : "", escape(v)));
        html.print("</select>");
        if (isReadonly())
            html.print("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>", escape(field), escape(cur));
    }
}
