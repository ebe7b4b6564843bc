// Stand-in for the outside framework cn.cerc.*: one row of an HtmlGrid; its cells take width, align and style.
package cn.cerc.mis.mail;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.util.HtmlUtils;

public class HtmlRow {
    private final List<Col> cols = new ArrayList<>();
    private boolean header;

    public HtmlRow setHeader(boolean header) {
        this.header = header;
        return this;
    }

    public Col addCol() {
        Col col = new Col();
        cols.add(col);
        return col;
    }

    public Col addCol(Object text) {
        return addCol().append(text == null ? "" : String.valueOf(text));
    }

    void getHtml(StringBuffer html) {
        String tag = header ? "th" : "td";
        html.append("<tr>");
        for (Col col : cols) {
            html.append('<').append(tag);
            if (col.width > 0)
                html.append(" width=\"").append(col.width).append('"');
            if (col.align != null)
                html.append(" align=\"").append(col.align).append('"');
            if (col.style != null)
                html.append(" style=\"").append(col.style).append('"');
            html.append('>').append(HtmlUtils.htmlEscape(col.text.toString(), "UTF-8"))
                    .append("</").append(tag).append('>');
        }
        html.append("</tr>");
    }

    public static class Col {
        private final StringBuilder text = new StringBuilder();
        private int width;
        private String align;
        private String style;

        public Col append(String value) {
            text.append(value == null ? "" : value);
            return this;
        }

        public Col setWidth(int width) {
            this.width = width;
            return this;
        }

        public Col setAlign(String align) {
            this.align = align;
            return this;
        }

        public Col setStyle(String style) {
            this.style = style;
            return this;
        }
    }
}
