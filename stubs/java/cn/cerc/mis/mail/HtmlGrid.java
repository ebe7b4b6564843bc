// Stand-in for the outside framework cn.cerc.*: an HTML table for message/mail bodies.
package cn.cerc.mis.mail;

import java.util.ArrayList;
import java.util.List;

public class HtmlGrid {
    private final List<HtmlRow> rows = new ArrayList<>();
    private int border;

    public HtmlGrid(Object owner) {
    }

    public HtmlRow addRow() {
        HtmlRow row = new HtmlRow();
        rows.add(row);
        return row;
    }

    public HtmlGrid setBorder(int border) {
        this.border = border;
        return this;
    }

    public void getHtml(StringBuffer html) {
        html.append(String.format("<table border=\"%d\" style=\"border-collapse:collapse\">", border));
        for (HtmlRow row : rows)
            row.getHtml(html);
        html.append("</table>");
    }
}
