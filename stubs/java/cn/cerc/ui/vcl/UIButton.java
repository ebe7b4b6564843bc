// Stand-in for the outside framework cn.cerc.*: a button tag.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIButton extends UIComponent {
    private String text;

    public UIButton(UIComponent owner) {
        super(owner);
        setRootLabel("button");
        setCssProperty("type", "button");
    }

    public UIButton setText(String text) {
        this.text = text;
        return this;
    }

    public UIButton setValue(String value) {
        setCssProperty("value", value);
        return this;
    }

    @Override
    public void beginOutput(HtmlWriter html) {
        super.beginOutput(html);
        if (text != null)
            html.print(text);
    }
}
