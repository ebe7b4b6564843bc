/*
 * Applies a purchase receipt change document. update_status checks the t_trana2_change_h head.
 * When the new status is 已生效, each t_trana2_change_b line is copied into its TranA2B receipt line,
 * and stock is adjusted for approved receipts. The head status is written next, and then the
 * WorkFlowUA result mail is sent. The private open helper reads the change tables by their
 * lower-case corp_no_ and tb_no_ columns.
 */
package com.sytenix.trade.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.my.config.WorkflowConfig;

// Purchase receipt changes (t_trana2_change_h/b): taking effect writes the new quantity and price into the receipt.
@Component
public class SvrTranUA implements IService {

    // TBNo_, Status_ (TBStatusEnum ordinal)
    public boolean update_status(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");
        MysqlQuery head = open(handle, "t_trana2_change_h", tbNo);
        if (head.eof())
            throw new WorkingException(Lang.as("找不到单据 %s"), tbNo);
        // A document already at 已生效 is refused, so its lines are applied to the receipt at most
        // once.
        if (head.getInt("status_") == TBStatusEnum.已生效.ordinal())
            throw new WorkingException(Lang.as("单据 %s 已生效"), tbNo);
        if (status == TBStatusEnum.已生效.ordinal()) {
            // The quantity and price of each change line replace the receipt line's values, and
            // the amount is recomputed. For example, num 10 at price 2.5 gives OriAmount_ 25.
            for (DataRow line : open(handle, "t_trana2_change_b", tbNo)) {
                MysqlQuery src = TranBill.open(handle, "TranA2B", line.getString("src_no_"));
                if (!src.locate("It_", line.getInt("src_it_")))
                    throw new WorkingException(Lang.as("找不到进货单 %s-%s"), line.getString("src_no_"), line.getString("src_it_"));
                // diff is taken before Num_ is overwritten. A receipt line of 8 changed to 10
                // gives diff 2, which is added to stock only when the receipt head's Status_ is 1.
                double diff = line.getDouble("num_") - src.getDouble("Num_");
                src.edit().setValue("Num_", line.getDouble("num_")).setValue("OriUP_", line.getDouble("price_"));
                src.setValue("OriAmount_", line.getDouble("num_") * line.getDouble("price_"));
                TranBill.stamp(handle, src.current(), false);
                src.post();
                if (diff != 0 && TranBill.head(handle, "TranA2H", line.getString("src_no_")).getInt("Status_") == 1)
                    TranBill.addStock(handle, src.getString("PartCode_"), diff);
            }
        }
        // The status is written for any requested value, not only 已生效.
        head.edit().setValue("status_", status).setValue("update_user_", handle.getUserCode())
                .setValue("update_time_", new Datetime()).post();
        // taking effect ends the sign-off: its result mail goes out, as SvrECNChange does for its orders
        if (status == TBStatusEnum.已生效.ordinal())
            WorkflowConfig.notifyUsers(Application.getBean(handle, "WorkFlowUA"), tbNo, handle.getUserCode());
        return true;
    }

    private static MysqlQuery open(IHandle handle, String table, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table);
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
        query.open();
        return query;
    }
}
