// Stand-in for the outside framework cn.cerc.*: raw HTML text.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIText extends UIComponent {
    private String text;

    public UIText(UIComponent owner) {
        super(owner);
    }

    public UIText() {
        this(null);
    }

    public UIText setText(String text) {
        this.text = text;
        return this;
    }

    public String getText() {
        return text;
    }

    @Override
    public void output(HtmlWriter html) {
        if (isVisible() && text != null)
            html.print(text);
    }
}
