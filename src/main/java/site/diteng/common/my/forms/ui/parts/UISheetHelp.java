/*
 * A UISheet with its caption taken from Lang.as and nothing else added.
 */
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

// Tool bar box: 操作提示.
public class UISheetHelp extends UISheet {

    public UISheetHelp(UIComponent owner) {
        super(owner, Lang.as("操作提示"));
    }
}
