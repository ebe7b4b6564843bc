// Stand-in for the outside framework cn.cerc.*: a list column holding one link per row, built by createUrl from the row.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class OperaField extends AbstractField {

    public OperaField(UIComponent owner) {
        this(owner, "操作", 3);
    }

    public OperaField(UIComponent owner, String name, int width) {
        super(owner, name, "_opera_", width);
        value = "内容";
        align = "center";
    }

    @Override
    public String getString() {
        return value == null ? "" : value;
    }
}
