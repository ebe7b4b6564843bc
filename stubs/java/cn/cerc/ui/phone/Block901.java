// Stand-in for the outside framework cn.cerc.*: a phone notice with text lines.
package cn.cerc.ui.phone;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class Block901 extends UIComponent {
    private final List<String> lines = new ArrayList<>();

    public Block901(UIComponent owner) {
        super(owner);
    }

    public void addLine(String line) {
        lines.add(line);
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class=\"block901\">");
        for (String line : lines)
            html.print("<p>%s</p>", escape(line));
        html.print("</div>");
    }
}
