/*
 * Turns a document status number into a localized name and an image path.
 */
package site.diteng.common.admin.other;

import cn.cerc.db.core.Lang;

// 单据状态：-1 作废，0 草稿，1 生效，2 送签
public class TBStatus {
    private final int status;

    public TBStatus(int status) {
        this.status = status;
    }

    public String getName() {
        return switch (status) {
        case -1 -> Lang.as("已作废");
        case 1 -> Lang.as("已生效");
        case 2 -> Lang.as("已送签");
        // Any other number, such as 0 or 3, reads as not effective.
        default -> Lang.as("未生效");
        };
    }

    public String getImage() {
        // The raw number names the file, so -1 gives images/status/tb-1.png.
        return "images/status/tb" + status + ".png";
    }
}
