package com.sytenix.trade.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

// Purchase requisitions (t_tran_fa_b): the order line each requisition line went into.
@Component
public class SvrTranFA implements IService {

    // TBNo_, It_ of the order line: the requisition lines pointing at it are freed again
    public boolean clearObj(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_tran_fa_b");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("obj_no_", headIn.getString("TBNo_"))
                .eq("obj_it_", headIn.getInt("It_")).build();
        query.open();
        for (DataRow row : query) {
            row.setValue("obj_no_", "").setValue("obj_it_", 0).setValue("finish_", false);
            query.post();
        }
        return true;
    }
}
