/*
 * Two independent callbacks with no shared state; neither returns a status nor declares checked
 * exceptions.
 */
package site.diteng.common.crm.other.option;

import site.diteng.common.my.forms.ui.parts.UIFormVertical;

// 往来对象参数：把存档值转为显示文字，并在设置页加入编辑栏位
public interface IObjOption {
    String getFieldName(String value);

    void setField(UIFormVertical form);
}
