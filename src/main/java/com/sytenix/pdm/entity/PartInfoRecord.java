/*
 * Wraps a DataRow of part data. init() swaps in the row and copies its ObjType_ and sales_ values
 * into fields. The column getters each read one named column live through the typed helpers s, i,
 * d and b. getAudit, getUsed_name and getPartClass turn raw columns into display text. Because the
 * column getters read the row on every call, their results follow whatever row init last set.
 * objType and sales are snapshots taken at init, and their setters can change them without
 * touching the row.
 */
package com.sytenix.pdm.entity;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;

import site.diteng.common.pdm.entity.PartinfoEntity;

// One PartInfo row as the part pages read it: init() takes the row, the getters name its columns.
public class PartInfoRecord {
    /**
     * Starts as an empty DataRow so the getters have something to read before init. init replaces
     * it with the caller's row object itself, not a copy.
     */
    private DataRow row = new DataRow();
    /**
     * objType and sales are copied once, in init. Their setters change only these fields and never
     * the row, and later changes to the row do not reach them.
     */
    private String objType;
    private int sales;

    public void init(DataRow row) {
        this.row = row;
        this.objType = row.getString("ObjType_");
        this.sales = row.getInt("sales_");
    }

    /**
     * Readers for String, int, double and boolean columns. Every column getter goes through one of
     * them, so all reads use the row init set last.
     */
    private String s(String field) {
        return row.getString(field);
    }

    private int i(String field) {
        return row.getInt(field);
    }

    private double d(String field) {
        return row.getDouble(field);
    }

    private boolean b(String field) {
        return row.getBoolean(field);
    }

    public String getPartCode() { return s("Code_"); }
    public String getDesc() { return s("Desc_"); }
    public String getSpec() { return s("Spec_"); }
    public String getUnit() { return s("Unit_"); }
    public String getBrand() { return s("Brand_"); }
    public String getClass1() { return s("Class1_"); }
    public String getClass2() { return s("Class2_"); }
    public String getClass3() { return s("Class3_"); }
    public String getDeptCode() { return s("DeptCode_"); }
    public String getSupCode() { return s("SupCode_"); }
    public String getOldCode() { return s("OldCode_"); }
    public String getEnDesc() { return s("EnDesc_"); }
    public String getEnSpec() { return s("EnSpec_"); }
    public String getCwCode() { return s("CWCode_"); }
    public String geteShopDesc() { return s("EShopDesc_"); }
    public String getBarCode() { return s("Barcode_"); }
    public String getOldBarCode() { return s("OldBarcode_"); }
    public String getBoxCode() { return s("BoxCode_"); }
    public String getModelCode() { return s("ModelCode_"); }
    public String getPartType() { return s("PartType_"); }
    public String getBoxUnit() { return s("BoxUnit_"); }
    public String getDefaultCW() { return s("DefaultCW_"); }
    public String getRemark() { return s("Remark_"); }
    public String getReadMeUrl() { return s("ReadmeUrl_"); }
    public String getPyCode() { return s("PYCode_"); }
    public String getLogisticsNo() { return s("LogisticsNo_"); }
    public String getIdCode() { return s("IDCode_"); }
    public int getUsed() { return i("Used_"); }
    public int getClassify() { return i("Classify_"); }
    public int getDeliveryCycle() { return i("DeliveryCycle_"); }
    public int getPushMonth() { return i("PushMonth_"); }
    public int getAllowDiscount() { return i("AllowDiscount_"); }
    public int getPartSource() { return i("PartSource_"); }
    public int warrantyDay() { return i("WarrantyDay_"); }
    public int getPartViewTop() { return i("PartViewTop_"); }
    public int getPurFrontDay() { return i("PurFrontDay_"); }
    public int getMakeCycle() { return i("MakeCycle_"); }
    public int getQcCycle() { return i("QCCycle_"); }
    public int getForecastCountMonth() { return i("ForecastCountMonth_"); }
    public int getBomLevel() { return i("BomLevel_"); }
    public int getSalesStatus() { return i("SalesStatus_"); }
    public int getOnlineSale() { return i("OnlineSale_"); }
    public double getInUP() { return d("InUP_"); }
    public double getOutUP() { return d("OutUP_"); }
    public double getOutUP2() { return d("OutUP2_"); }
    public double getListUP() { return d("ListUP_"); }
    public double getVipUP() { return d("VipUP_"); }
    public double getInitStock() { return d("InitStock_"); }
    public double getStock() { return d("Stock_"); }
    public double getWeight() { return d("Weight_"); }
    public double getVolume() { return d("Volume_"); }
    public double getVirtualStock() { return d("VirtualStock_"); }
    public double getOverScale() { return d("OverScale_"); }
    public double getGoodsValue() { return d("GoodsValue_"); }
    public double getBoxNum() { return d("BoxNum_"); }
    public double getWarnNum() { return d("WarnNum_"); }
    public double getMaxStock() { return d("MaxStock_"); }
    public double getDullStock() { return d("DullStock_"); }
    public double getShareRate() { return d("ShareRate_"); }
    public boolean isUseLotNumber() { return b("UseLotNumber_"); }
    public boolean getBoxSales() { return b("BoxSales_"); }
    public boolean getBoxPurchase() { return b("BoxPurchase_"); }
    public boolean isLowerShelf() { return b("LowerShelf_"); }
    public boolean isForbidPur() { return b("ForbidPur_"); }
    public boolean isForecastCountMRP() { return b("ForecastCountMRP_"); }
    public boolean isExchange() { return b("Exchange_"); }

    // Audit_ holds the ordinal of PartinfoEntity.PartAudit; the pages compare its name.
    public String getAudit() {
        // The stored int indexes values() directly, so 0 yields the name of the first declared
        // constant. A value below 0, or one at least equal to the constant count, throws
        // ArrayIndexOutOfBoundsException.
        return PartinfoEntity.PartAudit.values()[i("Audit_")].name();
    }

    // Used_: 0 not used yet, 1 in use, 2 stopped.
    public String getUsed_name() {
        // Any value other than 0 and 1, negatives included, falls to the default label. For
        // example, 2, 5 and -1 all read as 已停用.
        return switch (getUsed()) {
        case 0 -> Lang.as("未使用");
        case 1 -> Lang.as("使用中");
        default -> Lang.as("已停用");
        };
    }

    // The three classes joined as "A->B->C", empty ones left out.
    public String getPartClass() {
        // Class1 seeds the builder without the empty check that Class2 and Class3 get. Class1 "A",
        // Class2 "", Class3 "C" gives "A->C". Class1 "" with Class2 "B" gives "->B".
        StringBuilder sb = new StringBuilder(getClass1());
        for (String c : new String[] { getClass2(), getClass3() })
            if (!c.isEmpty())
                sb.append("->").append(c);
        return sb.toString();
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    public int getSales() {
        return sales;
    }

    public void setSales(int sales) {
        this.sales = sales;
    }
}
