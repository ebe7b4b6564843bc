// Stand-in for the outside framework cn.cerc.*: a phone product card: image, title, quantity input with +/- buttons, description and remark.
package cn.cerc.ui.phone;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UISpan;

public class Block402 extends UIComponent {
    private final Tag product = new Tag(null, "img");
    private final Tag input = new Tag(null, "input").setType("text");
    private final Tag add = new Tag(null, "button").setType("button").setText("+");
    private final Tag diff = new Tag(null, "button").setType("button").setText("-");
    private final UISpan describe = new UISpan(null);
    private final UISpan remark = new UISpan(null);
    private String title = "";

    public Block402(UIComponent owner) {
        super(owner);
        setRootLabel("div");
        setCssClass("block402 card");
    }

    public Block402 setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    public Block402 setDataName(String name) {
        setCssProperty("data-name", name);
        return this;
    }

    public Block402 setDataJson(String json) {
        setCssProperty("data-json", json);
        return this;
    }

    public Block402 setTitle(String title) {
        this.title = title;
        return this;
    }

    public Tag getProduct() {
        return product;
    }

    public Tag getInput() {
        return input;
    }

    public Tag getAdd() {
        return add;
    }

    public Tag getDiff() {
        return diff;
    }

    public UISpan getDescribe() {
        return describe;
    }

    public UISpan getRemark() {
        return remark;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        product.output(html);
        html.print("<div class=\"title\">%s</div><div class=\"num\">", escape(title));
        diff.output(html);
        input.output(html);
        add.output(html);
        html.print("</div><div>");
        describe.output(html);
        html.print("</div><div>");
        remark.output(html);
        html.print("</div>");
        endOutput(html);
    }
}
