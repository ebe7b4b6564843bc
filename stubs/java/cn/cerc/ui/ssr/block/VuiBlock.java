// Stand-in for the outside framework cn.cerc.*: one line of a phone card with up to four slots side by side.
package cn.cerc.ui.ssr.block;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.DataSource;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

public abstract class VuiBlock extends UIComponent {
    private final SsrBlock[] slots = new SsrBlock[4];
    private final String layout;

    public VuiBlock(UIComponent owner, String layout) {
        super(owner);
        this.layout = layout;
    }

    // Width shares of slot0 and slot1 (0 = natural width).
    public VuiBlock ratio(int first, int second) {
        setCssProperty("style", String.format("grid-template-columns:%s %s", first == 0 ? "auto" : first + "fr",
                second == 0 ? "auto" : second + "fr"));
        return this;
    }

    public VuiBlock option(String key, String value) {
        setCssProperty("data" + key, value);
        return this;
    }

    protected VuiBlock slot(int i, SsrBlock block) {
        slots[i] = block;
        return this;
    }

    public VuiBlock slot0(SsrBlock block) {
        return slot(0, block);
    }

    public VuiBlock slot1(SsrBlock block) {
        return slot(1, block);
    }

    public VuiBlock slot2(SsrBlock block) {
        return slot(2, block);
    }

    @Override
    public void output(HtmlWriter html) {
        DataSource ds = DataSource.of(getOwner());
        html.print("<div class=\"vuiBlock b%s\"", layout);
        outputPropertys(html);
        html.print(">");
        for (SsrBlock block : slots)
            if (block != null)
                html.print("<span class=\"slot %s\">%s</span>", block.kind(),
                        block.cellText(ds == null ? null : ds.current(), ds == null ? null : ds.dataSet()));
        html.print("</div>");
    }
}
