// Stand-in for the outside framework cn.cerc.*: a phone search box with its submit button.
package cn.cerc.ui.phone;

import cn.cerc.ui.core.UIComponent;

public class Block104 extends UIComponent {
    private final Tag input = new Tag(this, "input").setType("text");
    private final Tag submit = new Tag(this, "button").setType("submit").setText("查询");

    public Block104(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block104");
    }

    public Tag getInput() {
        return input;
    }

    public Tag getSubmit() {
        return submit;
    }
}
