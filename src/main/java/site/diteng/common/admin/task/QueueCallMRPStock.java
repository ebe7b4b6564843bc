/*
 * Handles a queued row naming a part. It sums PlanNum_ and OrdNum_ over this month's StockNum rows
 * for that part in the handle's corp and writes both totals into the existing PartStock row. It
 * reports success whenever it completes.
 */
package site.diteng.common.admin.task;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.StateMessage;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.queue.AbstractDataRowQueue;

// MRP 回算：PartStock 的 PlanNum_、OrdNum_ 取本月各仓 StockNum 之和（PartCode_）
@Component
public class QueueCallMRPStock extends AbstractDataRowQueue {
    @Override
    public StateMessage execute(IHandle handle, DataRow data, MessageProps props) {
        String partCode = data.getString("PartCode_");
        MysqlQuery sum = new MysqlQuery(handle);
        sum.add("select sum(PlanNum_) as PlanNum_, sum(OrdNum_) as OrdNum_ from %s", "StockNum");
        // The month comes from the clock when the message is processed, not from the message, so a
        // message handled after month end sums the new month.
        sum.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("YM_", new Datetime().getYearMonth())
                .eq("PartCode_", partCode).build();
        sum.openReadonly();
        MysqlQuery ps = new MysqlQuery(handle);
        ps.add("select * from %s", "PartStock");
        ps.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        ps.open();
        // Unlike QueueCallPartStock, a missing PartStock row is not created, so the message then
        // changes nothing.
        if (!ps.eof()) {
            ps.edit();
            ps.setValue("PlanNum_", sum.getDouble("PlanNum_"));
            ps.setValue("OrdNum_", sum.getDouble("OrdNum_"));
            ps.post();
        }
        return new StateMessage(true, "");
    }
}
