// Stand-in for the outside framework cn.cerc.*: phone card line of layout 1101.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock1101 extends VuiBlock {

    public VuiBlock1101(UIComponent owner) {
        super(owner, "1101");
    }
}
