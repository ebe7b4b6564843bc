// Stand-in for the outside framework cn.cerc.*: a phone title with a button on the right.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

public class Block116 extends UIComponent {
    private final UISpan title = new UISpan(this);
    private final Tag button = new Tag(this, "button").setType("button");

    public Block116(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block116");
    }

    public UISpan getTitle() {
        return title;
    }

    public Tag getButton() {
        return button;
    }
}
