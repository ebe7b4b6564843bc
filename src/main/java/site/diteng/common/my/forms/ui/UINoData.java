package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.Lang;
import cn.cerc.ui.core.UIComponent;

// Notice shown when a list has no data (the framework's notice with the program's text).
public class UINoData extends cn.cerc.ui.grid.UINoData {

    public UINoData(UIComponent owner) {
        super(owner);
        setText(Lang.as("没有找到数据"));
    }
}
