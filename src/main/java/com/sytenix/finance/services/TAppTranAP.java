/*
 * Builds a one-row payable summary for one supplier over a range of months. The opening value is
 * the supinfo InitAmount_ plus the AB and BG movements with Status_ 1 dated before the range. The
 * added value sums the same movements inside the range, and the end value is the opening value
 * plus the added value. Both sums come from amount, which nets BG against AB.
 */
package com.sytenix.finance.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

// Accounts payable per supplier: opening amount plus approved receipts (AB) less returns (BG).
@Component
public class TAppTranAP implements IService {

    // SupCode_, YMFrom_, YMTo_ (yyyyMM): one row InitAmount_ (before YMFrom_), AddAmount_ (in the months), EndAmount_
    public DataSet getAPInfo(IHandle handle, DataRow headIn) {
        String supCode = headIn.getString("SupCode_");
        FastDate from = new Datetime(headIn.getString("YMFrom_")).toMonthBof().toFastDate();
        FastDate to = new Datetime(headIn.getString("YMTo_")).toMonthEof().toFastDate();
        MysqlQuery sup = new MysqlQuery(handle);
        sup.add("select InitAmount_ from %s", "supinfo");
        sup.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", supCode).build();
        sup.openReadonly();
        // A missing supplier row counts as 0, so an unknown code still returns a row. For example,
        // InitAmount_ 1000 plus earlier AB 500 and BG 200 gives init 1300.
        double init = (sup.eof() ? 0 : sup.getDouble("InitAmount_")) + amount(handle, supCode, null, from);
        double add = amount(handle, supCode, from, to);
        DataSet dataOut = new DataSet();
        dataOut.append().setValue("SupCode_", supCode).setValue("InitAmount_", init).setValue("AddAmount_", add)
                .setValue("EndAmount_", init + add);
        return dataOut.setOk();
    }

    private double amount(IHandle handle, String supCode, FastDate from, FastDate to) {
        MysqlQuery query = new MysqlQuery(handle);
        // BG amounts are negated, so they reduce the sum. For example, AB 500 and BG 200 give 300.
        query.add("select sum(case when TB_='BG' then -TOriAmount_ else TOriAmount_ end) as Amount_ from %s", "TranA2H");
        var where = query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SupCode_", supCode).eq("Status_", 1)
                .in("TB_", java.util.List.of("AB", "BG"));
        // A null from means every movement strictly before to counts; getAPInfo uses this for the
        // opening value.
        if (from == null)
            where.lt("TBDate_", to);
        else
            where.between("TBDate_", from, to);
        where.build();
        query.openReadonly();
        return query.getDouble("Amount_");
    }
}
