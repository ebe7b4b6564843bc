// Stand-in for the outside framework cn.cerc.*: an input box (type, name, id).
package cn.cerc.ui.vcl.ext;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UITextBox extends UIComponent {

    public UITextBox(UIComponent owner) {
        super(owner);
        setRootLabel("input");
        setCssProperty("type", "text");
    }

    public UITextBox setType(String type) {
        setCssProperty("type", type);
        return this;
    }

    public UITextBox setName(String name) {
        setCssProperty("name", name);
        return this;
    }

    @Override
    public UITextBox setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (isVisible())
            beginOutput(html);
    }
}
