// Stand-in for the outside framework cn.cerc.*: a phone row of images.
package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class Block602 extends UIComponent {
    private final List<String> images = new ArrayList<>();

    public Block602(UIComponent owner) {
        super(owner);
    }

    public void addImage(String url) {
        images.add(url);
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block602 images\">");
        for (String url : images)
            html.print("<img src=\"%s\"/>", escape(url));
        html.print("</div>");
    }
}
