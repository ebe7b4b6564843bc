/*
 * Builds a search field on the given field with four choices, -2 first, labelled as valid
 * documents, then 0 draft, 1 effective and -1 voided.
 */
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.Lang;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormStringField;

// Search block choosing the document status (-2: all but voided).
public class StatusField {

    public static SsrBlock get(String field) {
        return new FormStringField(Lang.as("单据状态"), field).toMap("-2", Lang.as("有效单据"))
                .toMap("0", Lang.as("草稿"))
                .toMap("1", Lang.as("已生效"))
                .toMap("-1", Lang.as("已作废"));
    }
}
