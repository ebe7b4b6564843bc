/*
 * Queue payload read by QueueSyncSupPart, holding the supplier code and brand as plain properties
 * with no validation.
 */
package site.diteng.common.link.task;

import cn.cerc.mis.queue.CustomMessageData;

// 同步上游供应商某品牌的商品
public class SyncSupPartData extends CustomMessageData {
    private String supCode;
    private String brand;

    public String getSupCode() {
        return supCode;
    }

    public void setSupCode(String supCode) {
        this.supCode = supCode;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }
}
