/*
 * Renders a select box from key/text pairs kept in insertion order. Its id doubles as the form
 * field name, and turning on change script wires onchange to a page function named after that id.
 */
package site.diteng.common.my.forms.ui.other;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

// A select box; with change script on, choosing calls the page's <id>_change(id).
public class UIComboBox extends UIComponent {
    /**
     * LinkedHashMap keeps options in add order; adding a key again replaces its text but keeps its
     * first position.
     */
    private final Map<String, String> items = new LinkedHashMap<>();
    private boolean changeScript;

    public UIComboBox(UIComponent owner) {
        super(owner);
    }

    public UIComboBox add(String key, String text) {
        items.put(key, text);
        return this;
    }

    public UIComboBox setChangeScript(boolean changeScript) {
        this.changeScript = changeScript;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<select id=\"%s\" name=\"%s\"", escape(getId()), escape(getId()));
        if (changeScript)
            html.print(" onchange=\"%s_change(this.id)\"", escape(getId()));
        html.print(">");
        items.forEach((k, v) -> html.print("<option value=\"%s\">%s</option>", escape(k), escape(v)));
        html.print("</select>");
    }
}
