/*
 * A single hook that receives the modify page and its sheet-URL section for implementations to
 * extend; it returns nothing.
 */
package site.diteng.common.custom.plugin;

import cn.cerc.mis.plugins.Plugin;
import site.diteng.common.my.forms.ui.CustomModifyDocument;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;

// 定制：BOM 修改页加入链接
public interface Plugin_TFrmBOM_modify extends Plugin {
    void modify_addSheetUrl(CustomModifyDocument page, UISheetUrl section);
}
