/*
 * Both methods start from pairs, which joins each part_sup row for one supplier with our own
 * PartInfo row and with the supplier's PartInfo row in the supplier's corp. syncCWCode copies the
 * supplier's storage place onto our part rows one by one and stamps each change through
 * TranBill.stamp. generalizePart compares purchase price with the supplier's price and keeps
 * part_gre in step: pairs that differ are inserted or updated there and returned, and entries for
 * pairs that now match are removed.
 */
package com.sytenix.admin.services;

import org.springframework.stereotype.Component;

import com.sytenix.trade.services.TranBill;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

// Background work on the parts paired with a linked supplier (part_sup against the supplier's PartInfo).
@Component
public class TAppTaskVineLink implements IService {

    // SupCode_: our paired parts take the supplier part's storage place (CWCode_); head Num_ = changed
    public DataSet syncCWCode(IHandle handle, DataRow headIn) {
        // The empty brand selects every paired part of the supplier.
        MysqlQuery pairs = pairs(handle, headIn.getString("SupCode_"), "");
        int num = 0;
        for (DataRow pair : pairs) {
            // Reopened for each pair as a writable query so the row can be edited, because the
            // pairs query is read-only.
            MysqlQuery own = new MysqlQuery(handle);
            own.add("select * from %s", "PartInfo");
            own.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", pair.getString("PartCode_")).build();
            own.open();
            // Parts that are gone and parts that already match are skipped, so Num_ counts only
            // real changes; for example, 3 pairs with one already equal give Num_ 2.
            if (own.eof() || own.getString("CWCode_").equals(pair.getString("SupCWCode_")))
                continue;
            own.edit().setValue("CWCode_", pair.getString("SupCWCode_"));
            // Stamped as an edit (false), while the appends elsewhere in this code pass true.
            TranBill.stamp(handle, own.current(), false);
            own.post();
            num++;
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Num_", num);
        return dataOut.setOk();
    }

    // SupCode_, Brand_: the paired parts whose purchase price (InUP_) differs from the supplier's price (OutUP_),
    // kept in part_gre for the "differences only" list
    public DataSet generalizePart(IHandle handle, DataRow headIn) {
        MysqlQuery pairs = pairs(handle, headIn.getString("SupCode_"), headIn.getString("Brand_"));
        MysqlQuery gre = new MysqlQuery(handle);
        gre.add("select * from %s", "part_gre");
        // Loaded once for the whole supplier across all brands, so locate can search it in memory
        // for each pair.
        gre.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SupCode_", headIn.getString("SupCode_")).build();
        gre.open();
        DataSet dataOut = new DataSet();
        for (DataRow pair : pairs) {
            // Pairs with unequal prices are listed and recorded; for example, InUP_ 10.5 against
            // SupUP_ 10 qualifies, and 10 against 10 does not.
            if (pair.getDouble("InUP_") != pair.getDouble("SupUP_")) {
                dataOut.append().current().copyValues(pair, "PartCode_", "SupPart_", "Desc_", "Spec_", "InUP_", "SupUP_");
                // locate also moves the cursor, so the setValue and post below act either on the
                // row found or on the row just appended.
                if (!gre.locate("PartCode_", pair.getString("PartCode_")))
                    gre.append().current().copyValues(pair, "SupCode_", "SupCorpNo_", "PartCode_", "SupPart_");
                else
                    gre.edit();
                gre.setValue("CorpNo_", handle.getCorpNo());
                gre.post();
            } else if (gre.locate("PartCode_", pair.getString("PartCode_"))) {
                gre.delete();
            }
        }
        // Num_ is the number of differing pairs returned, not the number of part_gre rows changed.
        dataOut.head().setValue("Num_", dataOut.size());
        return dataOut.setOk();
    }

    private static MysqlQuery pairs(IHandle handle, String supCode, String brand) {
        MysqlQuery query = new MysqlQuery(handle);
        // The supplier's OutUP_ and CWCode_ are aliased as SupUP_ and SupCWCode_ to keep them
        // apart from our part's columns.
        query.add("select ps.SupCode_,ps.SupCorpNo_,ps.PartCode_,ps.SupPart_,pi.Desc_,pi.Spec_,pi.InUP_,spi.OutUP_ as SupUP_,spi.CWCode_ as SupCWCode_");
        query.add("from %s ps inner join %s pi on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.PartCode_", "part_sup", "PartInfo");
        // The supplier's part is read in its own corp (SupCorpNo_), so a pair whose supplier part
        // is missing drops out of the inner join.
        query.add("inner join %s spi on spi.CorpNo_=ps.SupCorpNo_ and spi.Code_=ps.SupPart_", "PartInfo");
        SqlWhere where = query.addWhere().eq("ps.CorpNo_", handle.getCorpNo()).eq("ps.SupCode_", supCode);
        if (!brand.isEmpty())
            where.eq("pi.Brand_", brand);
        where.build();
        query.openReadonly();
        return query;
    }
}
