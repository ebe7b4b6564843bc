// Stand-in for the outside framework cn.cerc.*: an input tag.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIInput extends UIComponent {

    public UIInput(UIComponent owner) {
        super(owner);
        setRootLabel("input");
    }

    private boolean named;

    public UIInput setName(String name) {
        setCssProperty("name", name);
        named = true;
        return this;
    }

    public UIInput setValue(String value) {
        setCssProperty("value", value);
        return this;
    }

    public UIInput setInputType(String type) {
        setCssProperty("type", type);
        return this;
    }

    public UIInput setHidden(boolean hidden) {
        return setInputType(hidden ? "hidden" : "text");
    }

    public UIInput setChecked(boolean checked) {
        setCssProperty("checked", checked);
        return this;
    }

    @Override
    public UIInput setId(String id) {
        super.setId(id);
        if (!named) // an input with no name of its own posts under its id
            setCssProperty("name", id);
        return this;
    }

    @Override
    public UIInput setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (isVisible())
            beginOutput(html);
    }
}
