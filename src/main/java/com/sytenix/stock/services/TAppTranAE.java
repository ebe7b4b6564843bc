/*
 * Handles stock counts in TranC2H/TranC2B: download reads one by TBNo_, and modify passes the
 * changed document to TranBill.modify.
 */
package com.sytenix.stock.services;

import org.springframework.stereotype.Component;

import com.sytenix.trade.services.TranBill;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.exception.WorkingException;

// Stock counts (TranC2H/TranC2B, TB_ AE).
@Component
public class TAppTranAE implements IService {
    /**
     * The same table pair that TAppStockCW.GetReportData2 reads.
     */
    private static final String H = "TranC2H", B = "TranC2B";

    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        return TranBill.download(handle, H, B, headIn.getString("TBNo_"));
    }

    public DataSet modify(IHandle handle, DataSet dataIn) throws WorkingException {
        return TranBill.modify(handle, H, B, dataIn);
    }
}
