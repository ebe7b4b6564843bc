/*
 * A UISheet whose caption is fixed to the Lang.as text; it adds no behaviour of its own.
 */
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

// Tool bar box: 数据导出.
public class UISheetExportUrl extends UISheet {

    public UISheetExportUrl(UIComponent owner) {
        super(owner, Lang.as("数据导出"));
    }
}
