// Stand-in for the outside framework cn.cerc.*: a menu link (name and URL).
package cn.cerc.ui.other;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public class UrlMenu extends UIComponent {
    private final UrlRecord url = new UrlRecord();
    private String href;

    public UrlMenu(UIComponent owner) {
        super(owner);
    }

    public UrlMenu setName(String name) {
        url.setName(name);
        return this;
    }

    public String getName() {
        return url.getName();
    }

    public UrlMenu setSite(String site) {
        url.setSite(site);
        return this;
    }

    public UrlMenu putParam(String key, String value) {
        url.putParam(key, value);
        return this;
    }

    public UrlMenu setUrl(String href) {
        this.href = href;
        return this;
    }

    public String getUrl() {
        return href != null ? href : url.getUrl();
    }

    public UrlMenu setTarget(String target) {
        url.setTarget(target);
        return this;
    }

    public String getTarget() {
        return url.getTarget();
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<a href=\"%s\"", escape(getUrl()));
        if (getTarget() != null)
            html.print(" target=\"%s\"", escape(getTarget()));
        outputPropertys(html);
        html.print(">%s</a>", escape(getName()));
    }
}
