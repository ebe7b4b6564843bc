/*
 * Purchase return services. Each method forwards to TranBill with the TranA2H and TranA2B tables,
 * the same tables the receipts use, and tags appended documents with TB_ BG.
 */
package com.sytenix.trade.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.exception.WorkingException;

// Purchase returns (TranA2H/TranA2B, TB_ BG); approving takes the lines out of PartStock.
@Component
public class TAppTranBG implements IService {
    private static final String H = "TranA2H", B = "TranA2B";

    // head only; returns the head (TBNo_, SupCode_, Currency_...)
    public DataSet append(IHandle handle, DataRow headIn) {
        // Only the head is copied, so the new return starts with no lines.
        DataSet dataIn = new DataSet();
        dataIn.head().copyValues(headIn);
        return TranBill.append(handle, H, B, "BG", dataIn);
    }

    public DataSet getDetailData1(IHandle handle, DataRow headIn) throws WorkingException {
        return TranBill.download(handle, H, B, headIn.getString("TBNo_"));
    }

    public DataSet modify(IHandle handle, DataSet dataIn) throws WorkingException {
        return TranBill.modify(handle, H, B, dataIn);
    }

    public boolean update_status(IHandle handle, DataRow headIn) throws WorkingException {
        // Unlike the BE service, the caller's Status_ is passed through rather than fixed at 1.
        return TranBill.setStatus(handle, H, B, headIn.getString("TBNo_"), headIn.getInt("Status_"), -1);
    }
}
