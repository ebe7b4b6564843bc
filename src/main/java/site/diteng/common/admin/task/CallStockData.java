/*
 * Message payload that adds a year-month and a part code to the corp and user set through the
 * inherited setters; QueueCallPartStock reads both fields.
 */
package site.diteng.common.admin.task;

import cn.cerc.mis.queue.CustomMessageData;

// 重算某月某商品库存的请求
public class CallStockData extends CustomMessageData {
    private String ym;
    private String partCode;

    /**
     * Leaves ym and partCode null.
     */
    public CallStockData() {
    }

    public CallStockData(String corpNo, String userCode, String ym, String partCode) {
        setCorpNo(corpNo);
        setUserCode(userCode);
        this.ym = ym;
        this.partCode = partCode;
    }

    public String getYm() {
        return ym;
    }

    public String getPartCode() {
        return partCode;
    }
}
