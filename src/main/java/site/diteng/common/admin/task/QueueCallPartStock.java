/*
 * Recomputes one part's stock total for the month given in the message. It sums StockNum.Stock_
 * for the corp, month and part, then writes the total to PartStock, appending the row if there is
 * none.
 */
package site.diteng.common.admin.task;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractObjectQueue;

// 重算商品库存：PartStock.Stock_ = 该月各仓 StockNum.Stock_ 之和
@Component
public class QueueCallPartStock extends AbstractObjectQueue<CallStockData> {
    @Override
    public boolean execute(IHandle handle, CallStockData data, MessageProps props) {
        MysqlQuery sum = new MysqlQuery(handle);
        sum.add("select sum(Stock_) as Stock_ from %s", "StockNum");
        sum.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("YM_", data.getYm()).eq("PartCode_", data.getPartCode())
                .build();
        sum.openReadonly();
        MysqlQuery ps = new MysqlQuery(handle);
        ps.add("select * from %s", "PartStock");
        ps.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", data.getPartCode()).build();
        ps.open();
        // Insert-or-update: a new row gets only its key fields and Stock_, and its other columns
        // are left unset here.
        if (ps.eof()) {
            ps.append();
            ps.setValue("CorpNo_", handle.getCorpNo());
            ps.setValue("Code_", data.getPartCode());
        } else
            ps.edit();
        ps.setValue("Stock_", sum.getDouble("Stock_"));
        ps.post();
        // Returns true after posting; any exception from the queries or the post propagates to the
        // caller.
        return true;
    }
}
