/*
 * Reads the current user's four price permission options through the handle and maps each stored
 * number to a permission level. It also looks up the corp's name.
 */
package site.diteng.common.admin.other;

import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.user.ShowBottomUP;
import site.diteng.common.admin.services.options.user.ShowInUP;
import site.diteng.common.admin.services.options.user.ShowOutUP;
import site.diteng.common.admin.services.options.user.ShowWholesaleUP;
import site.diteng.common.crm.entity.CusInfoEntity.OutUPLevelEnum;
import cn.cerc.db.core.SpringBean;

// 报表显示选项：当前用户的单价权限与帐套名称
public class ReportOptions {
    private final IHandle handle;

    public ReportOptions(IHandle handle) {
        this.handle = handle;
    }

    /**
     * Out-of-range numbers hide the price: 0 gives upHide, 1 upReadonly, 2 upReadWrite, and -1 or
     * 5 give upHide.
     */
    private static UserPriceControlEnum of(int value) {
        UserPriceControlEnum[] items = UserPriceControlEnum.values();
        return value >= 0 && value < items.length ? items[value] : UserPriceControlEnum.upHide;
    }

    public String getCorpName() {
        // The corp's name is looked up on every call.
        return SpringBean.get(OurInfoList.class).getName(handle.getCorpNo());
    }

    public UserPriceControlEnum getShowInUP() {
        return of(ShowInUP.val(handle));
    }

    public UserPriceControlEnum getShowOutUP() {
        return of(ShowOutUP.val(handle));
    }

    public UserPriceControlEnum getShowWholesaleUP() {
        return of(ShowWholesaleUP.val(handle));
    }

    public UserPriceControlEnum getShowBottomUP() {
        return of(ShowBottomUP.val(handle));
    }

    // 客户取价等级对应的单价权限
    public UserPriceControlEnum getUpControl(OutUPLevelEnum level) {
        // Only OutUP2_ uses the wholesale permission, and every other level uses the sales one; a
        // null level throws NullPointerException.
        return switch (level) {
        case OutUP2_ -> getShowWholesaleUP();
        default -> getShowOutUP();
        };
    }
}
