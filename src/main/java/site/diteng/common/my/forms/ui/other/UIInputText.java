/*
 * Renders one text input whose value is escaped, followed by the component's own attributes. It is
 * created without an owner, so the caller decides where it is placed.
 */
package site.diteng.common.my.forms.ui.other;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

// A plain text input.
public class UIInputText extends UIComponent {
    private String value = "";

    public UIInputText() {
        super(null);
    }

    public UIInputText setValue(String value) {
        this.value = value;
        return this;
    }

    public UIInputText setStyle(String style) {
        setCssStyle(style);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type='text' value=\"%s\"", escape(value));
        // Writes the component's common attributes inside the input tag, before it closes.
        outputPropertys(html);
        html.print("/>");
    }
}
