// Stand-in for the outside framework cn.cerc.*: phone card line of layout 3201.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock3201 extends VuiBlock {

    public VuiBlock3201(UIComponent owner) {
        super(owner, "3201");
    }
}
