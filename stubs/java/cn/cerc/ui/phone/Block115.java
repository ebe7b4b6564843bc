// Stand-in for the outside framework cn.cerc.*: a phone sub title.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

public class Block115 extends UIComponent {
    private final UISpan title = new UISpan(this);

    public Block115(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block115");
    }

    public UISpan getTitle() {
        return title;
    }
}
