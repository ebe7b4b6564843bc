// Stand-in for the outside framework cn.cerc.*: the hint shown under a form field.
package cn.cerc.ui.mvc;

import cn.cerc.ui.vcl.UIText;

public class FieldMark {
    public static UIText get(String text) {
        return new UIText().setText(text);
    }
}
