// Stand-in for the outside framework cn.cerc.*: a phone row of images.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;

public class Block602 extends Block601 {

    public Block602(UIComponent owner) {
        super(owner, "block602");
    }
}
