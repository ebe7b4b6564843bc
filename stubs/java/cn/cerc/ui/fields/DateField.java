// Stand-in for the outside framework cn.cerc.*: a date field (yyyy-MM-dd).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class DateField extends AbstractField {

    public DateField(UIComponent owner, String name, String field) {
        super(owner, name, field);
    }

    public DateField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    protected String formatText(String value) {
        return value.length() > 10 ? value.substring(0, 10) : value;
    }
}
