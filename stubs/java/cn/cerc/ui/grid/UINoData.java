// Stand-in for the outside framework cn.cerc.*: the "no data" notice of an empty list.
package cn.cerc.ui.grid;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UINoData extends UIComponent {
    private String text = "暂无数据";

    public UINoData(UIComponent owner) {
        super(owner);
    }

    public UINoData setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (isVisible())
            html.print("<div class=\"noData\">%s</div>", text);
    }
}
