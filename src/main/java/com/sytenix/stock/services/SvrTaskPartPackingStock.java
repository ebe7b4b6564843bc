/*
 * Stores imported sales lines: each incoming record becomes one new t_part_sale_detail row under
 * the head's CusCode_. Its code is first looked up as a Sku_ in t_part_sku and, when found,
 * replaced by the mapped part code.
 */
package com.sytenix.stock.services;

import org.springframework.stereotype.Component;

import com.sytenix.trade.services.TranBill;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

// Background imports of the selling sites' data.
@Component
public class SvrTaskPartPackingStock implements IService {

    // head CusCode_; records PartCode_ (or a Sku_ of t_part_sku), TBDate_, CWCode_, Num_, OriUP_, ManageNo_
    public boolean importSaleDetailExcel(IHandle handle, DataSet dataIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "t_part_sale_detail");
        // A maximum of 0 opens the table with no rows, only to append to it.
        ds.setMaximum(0);
        ds.open();
        // One query is reused; clear() before each lookup rebuilds its SQL for the current record.
        MysqlQuery sku = new MysqlQuery(handle);
        for (DataRow row : dataIn) {
            sku.clear();
            sku.add("select PartCode_ from %s", "t_part_sku");
            sku.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Sku_", row.getString("PartCode_")).build();
            sku.openReadonly();
            ds.append().setValue("CorpNo_", handle.getCorpNo()).setValue("CusCode_", dataIn.head().getString("CusCode_"));
            // TBDate_ arrives as text and is stored as a FastDate.
            ds.setValue("TBDate_", new FastDate(row.getString("TBDate_")));
            // With no sku match the code is kept as sent; a Sku_ A1 mapped to part P9 is stored as
            // P9.
            ds.setValue("PartCode_", sku.eof() ? row.getString("PartCode_") : sku.getString("PartCode_"));
            ds.setValue("CWCode_", row.getString("CWCode_")).setValue("Num_", row.getDouble("Num_"));
            ds.setValue("OriUP_", row.getDouble("OriUP_")).setValue("ManageNo_", row.getString("ManageNo_"));
            // Stamped with true after append, as every new row is in these files; edited rows use
            // false.
            TranBill.stamp(handle, ds.current(), true);
            ds.post();
        }
        return true;
    }
}
