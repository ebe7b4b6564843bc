/*
 * Reads one company's PartStock row for a part, opening a fresh read-only query on each call, and
 * returns either its stock count or its available quantity.
 */
package site.diteng.common.stock.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

// 帐套的商品库存（PartStock）
public class GetStockTotal {
    private static MysqlQuery open(IHandle handle, String corpNo, String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "PartStock");
        query.addWhere().eq("CorpNo_", corpNo).eq("Code_", partCode).build();
        query.openReadonly();
        return query;
    }

    public static double getStockNum(IHandle handle, String corpNo, String partCode) {
        return open(handle, corpNo, partCode).getDouble("Stock_");
    }

    // 可用库存 = 库存 - 待出货 - 待领料
    public static double getAvaiNum(IHandle handle, String corpNo, String partCode) {
        MysqlQuery query = open(handle, corpNo, partCode);
        // Example: Stock_ 100, OrdNum_ 30 and PlanNum_ 20 give 50. The company comes from the
        // corpNo argument, not from the handle.
        return query.getDouble("Stock_") - query.getDouble("OrdNum_") - query.getDouble("PlanNum_");
    }
}
