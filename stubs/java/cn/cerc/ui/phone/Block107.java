// Stand-in for the outside framework cn.cerc.*: a phone input line with caption and a list of choices.
package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

public class Block107 extends UIComponent {
    private final UISpan caption = new UISpan(this);
    private final Tag input = new Tag(this, "input").setType("text");
    private final List<String> items = new ArrayList<>();

    public Block107(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block107");
    }

    public UISpan getCaption() {
        return caption;
    }

    public Tag getInput() {
        return input;
    }

    public List<String> getItems() {
        return items;
    }

    @Override
    public void endOutput(HtmlWriter html) {
        String listId = (getId() != null ? getId() : "b107") + "_items";
        if (!items.isEmpty()) {
            html.print("<div class=\"items\" id=\"%s\">", escape(listId));
            for (String item : items)
                html.print("<a href=\"javascript:void(0)\" onclick=\"pickItem(this)\">%s</a>", escape(item));
            html.print("</div>");
        }
        super.endOutput(html);
    }
}
