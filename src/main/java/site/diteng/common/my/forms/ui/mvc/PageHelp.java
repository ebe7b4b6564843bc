package site.diteng.common.my.forms.ui.mvc;

import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

// The help box of a page's tool bar (the page adds its lines).
public class PageHelp {

    public static UISheetHelp get(UIToolbar toolbar, String pageCode) {
        UISheetHelp help = toolbar.getSheetHelp();
        help.setId("help_" + pageCode.replace('.', '_'));
        return help;
    }
}
