// Stand-in for the outside framework cn.cerc.*: a phone text line.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

public class Block106 extends UIComponent {
    private final UISpan content = new UISpan(this);

    public Block106(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block106");
    }

    public UISpan getContent() {
        return content;
    }
}
