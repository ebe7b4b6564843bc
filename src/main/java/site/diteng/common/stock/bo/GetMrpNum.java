/*
 * Loads a part's PartStock row for the handle's company once per part code and keeps it in a map.
 * It then derives a projected balance and a suggested replenishment quantity from that row.
 */
package site.diteng.common.stock.bo;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

// 物料需求数量（PartStock：Stock_、PurNum_、MakeNum_、OrdNum_、PlanNum_、WarnNum_、MaxStock_）
public class GetMrpNum {
    private final IHandle handle;
    /**
     * Cache keyed by part code. A part with no row is stored as an empty DataRow, so lookup
     * returns a row rather than null, and later database changes are not seen by this instance.
     */
    private final Map<String, DataRow> items = new HashMap<>();

    public GetMrpNum(IHandle handle) {
        this.handle = handle;
    }

    public void prepare(String partCode) {
        items.computeIfAbsent(partCode, code -> {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "PartStock");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
            query.openReadonly();
            return query.eof() ? new DataRow() : query.current();
        });
    }

    public DataRow lookup(String partCode) {
        prepare(partCode);
        return items.get(partCode);
    }

    // 预计结余 = 库存 + 待进货 + 待生产 - 待出货 - 待领料
    public double getBalanceNum(DataRow row) {
        return row.getDouble("Stock_") + row.getDouble("PurNum_") + row.getDouble("MakeNum_")
                - row.getDouble("OrdNum_") - row.getDouble("PlanNum_");
    }

    // 建议补货量：结余低于安全库存时补到安全库存
    public double getReqNum(DataRow row) {
        // Example: Stock 100, PurNum 20, MakeNum 10, OrdNum 50 and PlanNum 30 give a balance of
        // 50. With WarnNum 80 the result is 30; with WarnNum 40 it is max(0, -10) = 0.
        return Math.max(0, row.getDouble("WarnNum_") - getBalanceNum(row));
    }
}
