/*
 * Reads the corp's warehouse codes and downloads receipt documents for printing. The two report
 * methods differ only in the header and body tables they pass to TranBill.download.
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

// Warehouses (PartCWList) and the warehouse entry notes printed from receipts.
@Component
public class TAppStockCW implements IService {

    // records CWCode_
    public DataSet GetPartCWList(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // distinct leaves one row per CWCode_ however many rows share it.
        query.add("select distinct CWCode_ from %s", "PartCWList");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.add("order by CWCode_");
        query.openReadonly();
        return query.setOk();
    }

    // purchase receipt (TranA2H/TranA2B)
    public DataSet GetReportData1(IHandle handle, DataRow headIn) throws WorkingException {
        // TBNo_ names the document; download takes its header from the first table and its lines
        // from the second.
        return TranBill.download(handle, "TranA2H", "TranA2B", headIn.getString("TBNo_"));
    }

    // other stock documents (TranC2H/TranC2B)
    public DataSet GetReportData2(IHandle handle, DataRow headIn) throws WorkingException {
        return TranBill.download(handle, "TranC2H", "TranC2B", headIn.getString("TBNo_"));
    }
}
