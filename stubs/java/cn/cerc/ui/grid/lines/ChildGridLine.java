// Stand-in for the outside framework cn.cerc.*: an extra line under a list row (cells may span columns).
package cn.cerc.ui.grid.lines;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class ChildGridLine extends AbstractGridLine {

    private final int index;

    public ChildGridLine(UIComponent owner, int index) {
        super(owner);
        this.index = index;
    }

    @Override
    public void outputRow(HtmlWriter html) {
        // Row id tr<recNo>_<line> lets displaySwitchID('tr1_1') show a hidden line.
        html.print("<tr class=\"child\" id=\"tr%d_%d\"%s>", dataSet().recNo(), index,
                isVisible() ? "" : " style=\"display:none\"");
        for (RowCell cell : getCells())
            if (!cell.fields.get(0).isHidden())
                outputCell(html, cell);
        html.print("</tr>");
    }
}
