// Stand-in for the outside framework cn.cerc.*: a list column or form line whose content is written by createText.
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class CustomField extends AbstractField {

    public CustomField(UIComponent owner, String name, int width) {
        super(owner, name, "_custom_" + System.identityHashCode(owner), width);
    }

    public CustomField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }
}
