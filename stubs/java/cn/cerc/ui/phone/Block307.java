// Stand-in for the outside framework cn.cerc.*: a phone card: linked title and item lines.
package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.vcl.UISpan;

public class Block307 extends UIComponent {
    private final UISpan title = new UISpan(null);
    private final UrlRecord url = new UrlRecord();
    private final List<String> items = new ArrayList<>();

    public Block307(UIComponent owner) {
        super(owner);
    }

    public UISpan getTitle() {
        return title;
    }

    public void addItem(String item) {
        items.add(item);
    }

    public UrlRecord getUrl() {
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block307 card\"><a href=\"%s\">", escape(url.getUrl()));
        title.output(html);
        html.print("</a>");
        for (String item : items)
            html.print("<div>%s</div>", escape(item));
        html.print("</div>");
    }
}
