// Stand-in for the outside framework cn.cerc.*: a check box input.
package cn.cerc.ui.vcl.ext;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UICheckBox extends UIComponent {

    public UICheckBox(UIComponent owner) {
        super(owner);
        setRootLabel("input");
        setCssProperty("type", "checkbox");
    }

    public UICheckBox setName(String name) {
        setCssProperty("name", name);
        return this;
    }

    public UICheckBox setValue(String value) {
        setCssProperty("value", value);
        return this;
    }

    public UICheckBox setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    public UICheckBox setChecked(boolean checked) {
        setCssProperty("checked", checked);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (isVisible())
            beginOutput(html);
    }
}
