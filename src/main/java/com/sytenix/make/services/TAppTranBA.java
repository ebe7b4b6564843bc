package com.sytenix.make.services;

import org.springframework.stereotype.Component;

import com.sytenix.trade.services.TranBill;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.exception.WorkingException;

// Production requisitions (BA: TranC2H/TranC2B with TB_ = BA).
@Component
public class TAppTranBA implements IService {

    // TBNo_, Status_: moves the requisition and its lines to the status (-1 voids it)
    public boolean update_status(IHandle handle, DataRow headIn) throws WorkingException {
        return TranBill.setStatus(handle, "TranC2H", "TranC2B", headIn.getString("TBNo_"), headIn.getInt("Status_"));
    }
}
