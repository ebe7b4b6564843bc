/*
 * A UISheet that only fixes its localized caption through Lang.as.
 */
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

// Tool bar box: 数据合计.
public class UISheetLine extends UISheet {

    public UISheetLine(UIComponent owner) {
        super(owner, Lang.as("数据合计"));
    }
}
