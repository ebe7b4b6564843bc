/*
 * Plain mutable holder passed to StockTotalBook.update, which adds planNum and ordNum to the
 * stored PlanNum_ and OrdNum_. These values are therefore deltas, and a negative value lowers the
 * totals.
 */
package site.diteng.common.stock.bo;

import cn.cerc.db.core.Datetime;

// 一笔 MRP 数量变动：料号、仓别、日期，计划量（预计出货）与订单量的增减
public class MrpNumStockData {
    private String partCode;
    private String cwCode;
    /**
     * StockTotalBook.update does not read this field; the month it writes comes from its own ym
     * argument.
     */
    private Datetime date;
    private double planNum;
    private double ordNum;

    public String getPartCode() {
        return partCode;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    public String getCwCode() {
        return cwCode;
    }

    public void setCwCode(String cwCode) {
        this.cwCode = cwCode;
    }

    public Datetime getDate() {
        return date;
    }

    public void setDate(Datetime date) {
        this.date = date;
    }

    public double getPlanNum() {
        return planNum;
    }

    public void setPlanNum(double planNum) {
        this.planNum = planNum;
    }

    public double getOrdNum() {
        return ordNum;
    }

    public void setOrdNum(double ordNum) {
        this.ordNum = ordNum;
    }
}
