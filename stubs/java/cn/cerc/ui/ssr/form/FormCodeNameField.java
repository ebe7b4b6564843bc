// Stand-in for the outside framework cn.cerc.*: a code block of a search form whose name is picked in a dialog.
package cn.cerc.ui.ssr.form;

import cn.cerc.ui.ssr.core.SsrBlock;

public class FormCodeNameField extends SsrBlock {

    public FormCodeNameField(String title, String field) {
        super("codeName", title, field);
    }

    public FormCodeNameField put(String code, String name) {
        map.put(code, name);
        return this;
    }
}
