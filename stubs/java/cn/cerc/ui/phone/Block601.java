// Stand-in for the outside framework cn.cerc.*: a phone row of images.
package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class Block601 extends UIComponent {
    private final List<String> images = new ArrayList<>();
    private final String cssClass;

    public Block601(UIComponent owner) {
        this(owner, "block601");
    }

    protected Block601(UIComponent owner, String cssClass) {
        super(owner);
        this.cssClass = cssClass;
    }

    public void addImage(String url) {
        images.add(url);
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"%s images\">", cssClass);
        for (String url : images)
            html.print("<img src=\"%s\"/>", escape(url));
        html.print("</div>");
    }
}
