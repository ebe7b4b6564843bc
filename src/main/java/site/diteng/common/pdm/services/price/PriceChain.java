/*
 * Finds a unit price by trying sources in the order the caller chains the or... methods. Each
 * lookup runs only while the held value is 0 or less, so the first source that gives a positive
 * price wins and later lookups return without querying. orElse and get end the chain. Example:
 * orGetCCPrice finds nothing (0), orGetLastPrice finds 8, orGetBasePrice is then skipped, and
 * orElse(5) returns 8.
 */
package site.diteng.common.pdm.services.price;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.pdm.other.PartNotFindException;

// 依序尝试各价格来源，取第一个大于 0 的单价
public class PriceChain {
    private final IHandle handle;
    private final String partCode;
    private final String objCode;
    private final String commonCode;
    private final String baseField;
    /**
     * Current price. It starts at 0 and is overwritten by each lookup that actually runs.
     */
    private double value;

    public PriceChain(IHandle handle, String partCode, String objCode, String commonCode, String baseField) {
        this.handle = handle;
        this.partCode = partCode;
        this.objCode = objCode;
        this.commonCode = commonCode;
        this.baseField = baseField;
    }

    /**
     * Shared lookup over a head and body table pair joined on company and document number. It
     * filters by company, the head's object field, the part, head Status_ 1 and the currency when
     * one is given. It takes OriUP_ from the newest document by TBDate_, then TBNo_. A null or
     * empty code skips the query.
     */
    private PriceChain tb(String tableH, String tableB, String objField, String code, String currency) {
        if (value > 0 || code == null || code.isEmpty())
            return this;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.OriUP_ from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", tableB,
                tableH);
        var where = query.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("h." + objField, code)
                .eq("b.PartCode_", partCode).eq("h.Status_", 1);
        if (currency != null && !currency.isEmpty())
            where.eq("h.CurrencyCode_", currency);
        where.build();
        // Descending order with a maximum of one row keeps only the latest matching document.
        query.add("order by h.TBDate_ desc, h.TBNo_ desc");
        query.setMaximum(1);
        query.openReadonly();
        value = query.getDouble("OriUP_");
        return this;
    }

    // 客户报价单
    public PriceChain orGetCCPrice(double num) {
        return tb("OrdSupplyH", "OrdSupplyB", "CusCode_", objCode, null);
    }

    // 通用客户的报价单
    public PriceChain orGetCommonCCPrice(double num) {
        return tb("OrdSupplyH", "OrdSupplyB", "CusCode_", commonCode, null);
    }

    // 最近一次销售单价
    public PriceChain orGetLastPrice() {
        return tb("TranB1H", "TranB1B", "CusCode_", objCode, null);
    }

    // 供应商报价单
    public PriceChain orGetCDPrice(double num) {
        return tb("PartSupplyH", "PartSupplyB", "SupCode_", objCode, null);
    }

    public PriceChain orGetCDPrice(String currency, double num) {
        return tb("PartSupplyH", "PartSupplyB", "SupCode_", objCode, currency);
    }

    // 商品资料的单价（客户为其取价等级的栏位，供应商为进价）
    public PriceChain orGetBasePrice() throws PartNotFindException {
        if (value > 0)
            return this;
        MysqlQuery query = new MysqlQuery(handle);
        // Reads the column that baseField names and exposes it as UP_.
        query.add("select %s as UP_ from %s", baseField, "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        query.openReadonly();
        // A missing part row throws PartNotFindException instead of leaving the value at 0.
        if (query.eof())
            throw new PartNotFindException(partCode);
        value = query.getDouble("UP_");
        return this;
    }

    public double orElse(double def) {
        // A chain that found no positive price returns def; get returns the held value even when
        // it is 0 or negative.
        return value > 0 ? value : def;
    }

    public double get() {
        return value;
    }
}
