// Stand-in for the outside framework cn.cerc.*: a span with text.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UISpan extends UIComponent {
    private String text;
    private String url;

    public UISpan(UIComponent owner) {
        super(owner);
        setRootLabel("span");
    }

    public UISpan() {
        this(null);
    }

    public UISpan setText(String text) {
        this.text = text;
        return this;
    }

    public UISpan setText(String format, Object... args) {
        return setText(String.format(format, args));
    }

    // Makes the text a link.
    public UISpan setUrl(String url) {
        this.url = url;
        return this;
    }

    public UISpan setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    @Override
    public UISpan setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public void beginOutput(HtmlWriter html) {
        super.beginOutput(html);
        if (text != null)
            html.print(url == null ? text : "<a href=\"" + escape(url) + "\">" + text + "</a>");
    }
}
