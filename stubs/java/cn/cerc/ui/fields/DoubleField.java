// Stand-in for the outside framework cn.cerc.*: a numeric field or column, right aligned.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class DoubleField extends AbstractField {

    public DoubleField(UIComponent owner, String name, String field) {
        super(owner, name, field);
        align = "right";
    }

    public DoubleField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
        align = "right";
    }

    @Override
    protected String formatText(String value) {
        if (value.endsWith(".0"))
            return value.substring(0, value.length() - 2);
        return value;
    }
}
