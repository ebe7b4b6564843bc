/*
 * A UISheet that differs from its base only by the Lang.as caption.
 */
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

// Tool bar box: 相关操作.
public class UISheetUrl extends UISheet {

    public UISheetUrl(UIComponent owner) {
        super(owner, Lang.as("相关操作"));
    }
}
