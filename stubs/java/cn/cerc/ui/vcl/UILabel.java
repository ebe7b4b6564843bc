// Stand-in for the outside framework cn.cerc.*: a label with text.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UILabel extends UIComponent {
    private String text;

    public UILabel(UIComponent owner) {
        super(owner);
        setRootLabel("label");
    }

    public UILabel setText(String text) {
        this.text = text;
        return this;
    }

    public UILabel setFor(String id) {
        setCssProperty("for", id);
        return this;
    }

    @Override
    public void beginOutput(HtmlWriter html) {
        super.beginOutput(html);
        if (text != null)
            html.print(text);
    }
}
