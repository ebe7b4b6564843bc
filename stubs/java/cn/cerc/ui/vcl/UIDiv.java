// Stand-in for the outside framework cn.cerc.*: a div with optional text.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIDiv extends UIComponent {
    private String text;

    public UIDiv(UIComponent owner) {
        super(owner);
        setRootLabel("div");
    }

    public UIDiv() {
        this(null);
    }

    public UIDiv setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public UIDiv setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public void beginOutput(HtmlWriter html) {
        super.beginOutput(html);
        if (text != null)
            html.print(text);
    }
}
