// Stand-in for the outside framework cn.cerc.*: a table whose columns are blocks, one row per record.
package cn.cerc.ui.ssr.grid;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.IHandle;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

public class VuiGrid extends UIComponent implements DataSource {
    private DataSet dataSet;
    private final List<SsrBlock> blocks = new ArrayList<>();

    public VuiGrid(UIComponent owner) {
        super(owner);
    }

    public VuiGrid dataSet(DataSet dataSet) {
        this.dataSet = dataSet;
        return this;
    }

    @Override
    public DataSet dataSet() {
        return dataSet;
    }

    public VuiGrid templateId(String templateId) {
        return this;
    }

    public VuiGrid loadConfig(IHandle handle) {
        return this;
    }

    public SsrGridStyleDefault defaultStyle() {
        return new SsrGridStyleDefault();
    }

    public <T extends SsrBlock> T addBlock(T block) {
        blocks.add(block);
        return block;
    }

    @Override
    public void output(HtmlWriter html) {
        if (!isVisible())
            return;
        html.print("<table class=\"dbgrid\"");
        outputPropertys(html);
        html.print("><tr>");
        for (SsrBlock b : blocks)
            html.print("<th%s>%s</th>", b.width() > 0 ? " style=\"width:" + b.width() + "em\"" : "",
                    escape(b.title() == null ? "" : b.title()));
        html.print("</tr>");
        if (dataSet != null) {
            dataSet.first();
            while (dataSet.fetch()) {
                html.print("<tr>");
                for (SsrBlock b : blocks)
                    html.print("<td>%s</td>", b.cellText(dataSet.current(), dataSet));
                html.print("</tr>");
            }
        }
        html.print("</table>");
    }
}
