// Stand-in for the outside framework cn.cerc.*: a list (ul) whose items are li tags with text.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UIUl extends UIComponent {

    public UIUl(UIComponent owner) {
        super(owner);
        setRootLabel("ul");
    }

    public UIDiv addItem() {
        UIDiv li = new UIDiv(this);
        li.setRootLabel("li");
        return li;
    }
}
