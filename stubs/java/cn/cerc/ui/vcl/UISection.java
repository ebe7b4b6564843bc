// Stand-in for the outside framework cn.cerc.*: a section tag.
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;

public class UISection extends UIComponent {

    public UISection(UIComponent owner) {
        super(owner);
        setRootLabel("section");
    }
}
