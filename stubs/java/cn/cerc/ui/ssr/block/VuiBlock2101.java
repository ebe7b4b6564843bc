// Stand-in for the outside framework cn.cerc.*: phone card line of layout 2101.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock2101 extends VuiBlock {

    public VuiBlock2101(UIComponent owner) {
        super(owner, "2101");
    }
}
