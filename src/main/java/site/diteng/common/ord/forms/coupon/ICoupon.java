/*
 * pass receives the document's body query. process and updateStatus identify a coupon by its code
 * plus an int it.
 */
package site.diteng.common.ord.forms.coupon;

import cn.cerc.db.mysql.MysqlQuery;

// 商券：验证单身是否符合优惠条件、使用与状态更新
public interface ICoupon {
    boolean pass(String couponCode, MysqlQuery body);

    void process(String couponCode, int it, String remark, String value, String tbNo);

    void updateStatus(String couponCode, int it, int status);
}
