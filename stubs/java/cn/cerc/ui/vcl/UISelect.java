// Stand-in for the outside framework cn.cerc.*: a select tag filled from enum values (ordinal keys).
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISelect extends UIComponent {
    private Enum<?>[] options = new Enum<?>[0];
    private String selected;

    public UISelect(UIComponent owner) {
        super(owner);
        setRootLabel("select");
    }

    public UISelect setName(String name) {
        setCssProperty("name", name);
        return this;
    }

    public UISelect setReadonly(boolean readonly) {
        setCssProperty("disabled", readonly);
        return this;
    }

    public UISelect setOptions(Enum<?>[] options) {
        this.options = options;
        return this;
    }

    public UISelect setSelected(String selected) {
        this.selected = selected;
        return this;
    }

    @Override
    public void beginOutput(HtmlWriter html) {
        super.beginOutput(html);
        for (Enum<?> e : options) {
            String key = String.valueOf(e.ordinal());
            html.print("<option value=\"%s\"%s>%s</option>", key,
                    key.equals(selected) || e.name().equals(selected) ? " selected" : "", escape(e.name()));
        }
    }
}
