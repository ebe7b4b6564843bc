package site.diteng.common.my.forms.ui;

import cn.cerc.ui.core.UIComponent;

// Document number column with status mark (newer lists).
public class TBNoFieldNew extends TBNoField {

    public TBNoFieldNew(UIComponent owner, String name, String tbNoField, String statusField) {
        super(owner, name, tbNoField, statusField);
    }
}
