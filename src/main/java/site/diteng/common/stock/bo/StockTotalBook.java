/*
 * update opens the matching row in each table with an editable query and passes it to add,
 * PartStock first and StockNum second. Each table gets its own post.
 */
package site.diteng.common.stock.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

// 库存总帐：把 MRP 变动累加到 PartStock（料号合计）与 StockNum（月份 + 仓别）的 PlanNum_、OrdNum_
public class StockTotalBook {
    public void update(IHandle handle, String ym, MrpNumStockData data) {
        MysqlQuery ps = new MysqlQuery(handle);
        ps.add("select * from %s", "PartStock");
        ps.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", data.getPartCode()).build();
        ps.open();
        add(ps, data, null);
        MysqlQuery sn = new MysqlQuery(handle);
        sn.add("select * from %s", "StockNum");
        sn.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("YM_", ym).eq("CWCode_", data.getCwCode())
                .eq("PartCode_", data.getPartCode()).build();
        sn.open();
        add(sn, data, ym);
    }

    private void add(MysqlQuery ds, MrpNumStockData data, String ym) {
        // When no row matches, a new one is appended and given the same key values the query
        // searched on. A null ym is what tells add that the dataset is PartStock, where only Code_
        // is set as the key.
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", ds.getHandle().getCorpNo());
            if (ym == null)
                ds.setValue("Code_", data.getPartCode());
            else {
                ds.setValue("YM_", ym);
                ds.setValue("CWCode_", data.getCwCode());
                ds.setValue("PartCode_", data.getPartCode());
            }
        } else
            ds.edit();
        // Existing totals are read back and the deltas added. For example, PlanNum_ 5 plus a
        // planNum of 3 stores 8.
        ds.setValue("PlanNum_", ds.getDouble("PlanNum_") + data.getPlanNum());
        ds.setValue("OrdNum_", ds.getDouble("OrdNum_") + data.getOrdNum());
        ds.post();
    }
}
