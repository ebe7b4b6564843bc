// Stand-in for the outside framework cn.cerc.*: a phone section title.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

public class Block102 extends UIComponent {
    private final UISpan title = new UISpan(this);

    public Block102(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block102");
    }

    public UISpan getTitle() {
        return title;
    }
}
