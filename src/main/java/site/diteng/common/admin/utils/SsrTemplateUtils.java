/*
 * Formats an order number, with its line number when present, as cell text. The text becomes an
 * HTML link when ShoppingConfig has a page for the number's prefix.
 */
package site.diteng.common.admin.utils;

import cn.cerc.db.core.DataRow;
import site.diteng.common.admin.other.TBRecord;
import site.diteng.common.admin.other.mall.ShoppingConfig;

public class SsrTemplateUtils {
    // 单号-序，单别有单据页时加上链接
    public static String getTBlinkField(DataRow row, String tbNoField, String itField) {
        String tbNo = row.getString(tbNoField);
        String text = row.hasValue(itField) ? tbNo + "-" + row.getString(itField) : tbNo;
        // The regex cuts from the first digit to the end, so "AB123" looks up "AB".
        TBRecord page = ShoppingConfig.get(tbNo.replaceAll("\\d.*$", ""));
        return page == null ? text : String.format("<a href=\"%s?tbNo=%s\">%s</a>", page.getModifyPage(), tbNo, text);
    }
}
