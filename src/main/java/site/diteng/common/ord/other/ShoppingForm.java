/*
 * A page that accepts selected items and is itself an IHandle. appendBody gets the dialog page, a
 * ShoppingHandle for the outcome and messages, and the ShopRecord list, and may fail with
 * WorkingException or IOException.
 */
package site.diteng.common.ord.other;

import java.io.IOException;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IPage;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.my.forms.ui.page.JspPageDialog;

// 可接收选购商品的单据页
public interface ShoppingForm extends IHandle {
    void appendBody(JspPageDialog jspPage, ShoppingHandle sh, List<ShopRecord> items)
            throws WorkingException, IOException;

    // 手机版的选购页，没有时为 null
    default IPage execute_phone() throws WorkingException {
        return null;
    }
}
