package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

// Notice shown when a list has no data.
public class UINoData extends UIComponent {
    private String text = Lang.as("没有找到数据");

    public UINoData(UIComponent owner) {
        super(owner);
    }

    public UINoData setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div class='ui-nodata'>%s</div>", text);
    }
}
