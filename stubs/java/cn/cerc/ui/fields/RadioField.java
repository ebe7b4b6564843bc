// Stand-in for the outside framework cn.cerc.*: a choice among texts whose position (0, 1, …) is stored.
package cn.cerc.ui.fields;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class RadioField extends AbstractField {
    private final List<String> items = new ArrayList<>();

    public RadioField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public RadioField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public RadioField add(String... items) {
        this.items.addAll(List.of(items));
        return this;
    }

    public RadioField add(List<String> items) {
        this.items.addAll(items);
        return this;
    }

    public RadioField add(Enum<?>[] items) {
        for (Enum<?> e : items)
            this.items.add(e.name());
        return this;
    }

    @Override
    protected String formatText(String value) {
        try {
            int i = (int) Double.parseDouble(value);
            return i >= 0 && i < items.size() ? items.get(i) : value;
        } catch (NumberFormatException e) {
            return value;
        }
    }

    @Override
    protected void outputEditor(HtmlWriter html) {
        String cur = getString();
        html.print("<select id=\"%s\" name=\"%s\"%s>", escape(getId()), escape(field), isReadonly() ? " disabled" : "");
        for (int i = 0; i < items.size(); i++)
            html.print("<option value=\"%d\"%s>%s</option>", i, String.valueOf(i).equals(cur) ? " selected" : "",
                    escape(items.get(i)));
        html.print("</select>");
    }
}
