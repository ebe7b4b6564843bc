// Stand-in for the outside framework cn.cerc.*: phone card line of layout 3101.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock3101 extends VuiBlock {

    public VuiBlock3101(UIComponent owner) {
        super(owner, "3101");
    }
}
