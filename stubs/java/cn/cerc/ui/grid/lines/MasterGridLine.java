// Stand-in for the outside framework cn.cerc.*: the first line of a list row, one cell per column.
package cn.cerc.ui.grid.lines;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class MasterGridLine extends AbstractGridLine {

    public MasterGridLine(UIComponent owner) {
        super(owner);
    }

    public void outputHead(HtmlWriter html) {
        html.print("<tr>");
        for (RowCell cell : getCells()) {
            var f = cell.fields.get(0);
            if (f.isHidden())
                continue;
            html.print("<th");
            if (f.getWidth() > 0)
                html.print(" style=\"width:%dem\"", f.getWidth());
            html.print(">%s</th>", f.getHeadText());
        }
        html.print("</tr>");
    }

    @Override
    public void outputRow(HtmlWriter html) {
        HtmlWriter row = new HtmlWriter();
        for (RowCell cell : getCells())
            if (!cell.fields.get(0).isHidden())
                outputCell(row, cell);
        // an editable row carries its record, which updateData posts back with the edited inputs
        String data = row.toString().contains("<input name=") ? " data-row=\"" + escape(dataSet().current().json()) + "\"" : "";
        html.print("<tr id=\"tr%d\"%s>%s</tr>", dataSet().recNo(), data, row.toString());
    }
}
