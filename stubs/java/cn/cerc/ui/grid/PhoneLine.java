// Stand-in for the outside framework cn.cerc.*: a line of a list card on phones; its items show side by side.
package cn.cerc.ui.grid;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.lines.AbstractGridLine;

public class PhoneLine extends AbstractGridLine {
    public PhoneLine(UIComponent owner) {
        super(owner);
    }

    @Override
    public PhoneLine addItem(AbstractField... items) {
        super.addItem(items);
        return this;
    }

    @Override
    public PhoneLine setTable(boolean table) {
        super.setTable(table);
        return this;
    }

    @Override
    public void outputRow(HtmlWriter html) {
        html.print("<div class=\"%s\">", table ? "line table" : "line");
        for (AbstractField f : getFields()) {
            if (f.isHidden())
                continue;
            html.print("<span>");
            if (table && f.getShortName() != null && !f.getShortName().isEmpty())
                html.print("<em>%s</em>", escape(f.getShortName()));
            f.outputCell(html);
            html.print("</span>");
        }
        html.print("</div>");
    }
}
