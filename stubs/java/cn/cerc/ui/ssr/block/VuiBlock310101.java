// Stand-in for the outside framework cn.cerc.*: phone card line of layout 310101.
package cn.cerc.ui.ssr.block;

import cn.cerc.ui.core.UIComponent;

public class VuiBlock310101 extends VuiBlock {

    public VuiBlock310101(UIComponent owner) {
        super(owner, "310101");
    }
}
