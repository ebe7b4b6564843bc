// Stand-in for the outside framework cn.cerc.*: a link (a tag) built from site and parameters.
package cn.cerc.ui.vcl;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public class UIUrl extends UIComponent {
    private final UrlRecord url = new UrlRecord();
    private String href;
    private String text;

    public UIUrl(UIComponent owner) {
        super(owner);
        setRootLabel("a");
    }

    public UIUrl() {
        this(null);
    }

    public UIUrl setSite(String site) {
        url.setSite(site);
        return this;
    }

    public UIUrl setSite(String format, Object... args) {
        url.setSite(String.format(format, args));
        return this;
    }

    public UIUrl putParam(String key, String value) {
        url.putParam(key, value);
        return this;
    }

    public UIUrl setHref(String href) {
        this.href = href;
        return this;
    }

    public UIUrl setText(String text) {
        this.text = text;
        return this;
    }

    public UIUrl setOnclick(String onclick) {
        setCssProperty("onclick", onclick);
        return this;
    }

    public UIUrl setTarget(String target) {
        setCssProperty("target", target);
        return this;
    }

    public String getHref() {
        return getUrl();
    }

    public String getUrl() {
        return href != null ? href : url.getUrl();
    }

    @Override
    public void beginOutput(HtmlWriter html) {
        setCssProperty("href", getUrl());
        super.beginOutput(html);
        if (text != null)
            html.print(text);
    }
}
