// Stand-in for the outside framework cn.cerc.*: phone list; each record is a card made of the VuiBlock lines added to it.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.MutiPage;

public class VuiChunk extends UIComponent implements DataSource {
    private DataSet dataSet;

    public VuiChunk(UIComponent owner) {
        super(owner);
    }

    public VuiChunk dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    @Override
    public DataSet dataSet() {
        return dataSet;
    }

    public VuiChunk strict(boolean strict) {
        return this;
    }

    public SsrBlockStyleDefault defaultStyle() {
        return new SsrBlockStyleDefault();
    }

    public VuiChunk setPage(MutiPage page) {
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible() || dataSet == null)
            return;
        html.print("<div class=\"vuiChunk\">");
        if (dataSet.size() == 0)
            html.print("<div class=\"noData\">暂无数据</div>");
        dataSet.first();
        while (dataSet.fetch()) {
            html.print("<div class=\"card\">");
            for (UIComponent c : getComponents())
                c.output(html);
            html.print("</div>");
        }
        html.print("</div>");
    }
}
