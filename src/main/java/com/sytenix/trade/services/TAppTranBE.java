/*
 * Retail sales services. Each method forwards to TranBill with the TranB1H and TranB1B tables,
 * using TB_ BE when appending.
 */
package com.sytenix.trade.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.exception.WorkingException;

// Retail sales (TranB1H/TranB1B, TB_ BE); approving takes the lines out of PartStock.
@Component
public class TAppTranBE implements IService {
    private static final String H = "TranB1H", B = "TranB1B";

    // head only; returns head TBNo_
    public DataSet append(IHandle handle, DataRow headIn) {
        // Only the head is copied, so the new document starts with no lines.
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(headIn);
        return TranBill.append(handle, H, B, "BE", dataIn);
    }

    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        return TranBill.download(handle, H, B, headIn.getString("TBNo_"));
    }

    public DataSet modify(IHandle handle, DataSet dataIn) throws WorkingException {
        return TranBill.modify(handle, H, B, dataIn);
    }

    /**
     * The status requested is always 1, whatever headIn carries besides TBNo_.
     */
    public boolean update_status_1(IHandle handle, DataRow headIn) throws WorkingException {
        return TranBill.setStatus(handle, H, B, headIn.getString("TBNo_"), 1, -1);
    }
}
