// Stand-in for the outside framework cn.cerc.*: a div that groups other pieces.
package cn.cerc.ui.vcl.ext;

import cn.cerc.ui.core.UIComponent;

public class UIGroupBox extends UIComponent {

    public UIGroupBox(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("groupBox");
    }
}
