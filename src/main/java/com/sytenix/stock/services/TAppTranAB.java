/*
 * Handles purchase receipts stored in TranA2H/TranA2B through TranBill. It covers download, a view
 * of the lines with box counts, append with computed amounts and status changes, and it drops
 * production receipt details tied to a purchase order's part.
 */
package com.sytenix.stock.services;

import org.springframework.stereotype.Component;

import com.sytenix.trade.services.TranBill;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.exception.WorkingException;

// Purchase receipts (TranA2H/TranA2B, TB_ AB); approving adds the lines to PartStock.
@Component
public class TAppTranAB implements IService {
    /**
     * The header and body tables passed to every TranBill call here.
     */
    private static final String H = "TranA2H", B = "TranA2B";

    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        return TranBill.download(handle, H, B, headIn.getString("TBNo_"));
    }

    public DataSet GetDetailData1(IHandle handle, DataRow headIn) throws WorkingException {
        // Returns the same result as download.
        return download(handle, headIn);
    }

    // lines with their box count (Num_ / PartInfo.BoxNum_)
    public DataSet GetDetailDataBox(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = download(handle, headIn);
        MysqlQuery part = new MysqlQuery(handle);
        for (DataRow row : dataOut) {
            part.clear();
            part.add("select BoxNum_ from %s", "PartInfo");
            part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", row.getString("PartCode_")).build();
            part.openReadonly();
            // A missing part or a BoxNum_ of 0 gives 0 boxes and avoids dividing by zero;
            // otherwise boxes are rounded up, so Num_ 25 with BoxNum_ 12 gives 3.
            double box = part.eof() ? 0 : part.getDouble("BoxNum_");
            row.setValue("BoxNum_", box).setValue("Boxes_", box > 0 ? Math.ceil(row.getDouble("Num_") / box) : 0);
        }
        // Puts the cursor back on the first line for the caller.
        dataOut.first();
        return dataOut;
    }

    // a line's OriAmount_ is Num_ x OriUP_, the head's TOriAmount_ the sum of its lines
    public DataSet append(IHandle handle, DataSet dataIn) {
        for (DataRow row : dataIn)
            row.setValue("OriAmount_", row.getDouble("Num_") * row.getDouble("OriUP_"));
        dataIn.head().setValue("TOriAmount_", dataIn.records().stream().mapToDouble(row -> row.getDouble("OriAmount_")).sum());
        return TranBill.append(handle, H, B, "AB", dataIn);
    }

    public boolean update_status(IHandle handle, DataRow headIn) throws WorkingException {
        return TranBill.setStatus(handle, H, B, headIn.getString("TBNo_"), headIn.getInt("Status_"), 1);
    }

    // drops the production receipt details of the purchase order's part
    public boolean deleteProdayDetail(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_proday_detail");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("pur_no_", headIn.getString("TBNo_"))
                .eq("part_code_", headIn.getString("PartCode_")).build();
        query.open();
        // The loop relies on delete moving to the next row, so every matching detail row goes.
        while (!query.eof())
            query.delete();
        return true;
    }
}
