/*
 * Reports the balance of one part. getBalanceNumDetail copies the PartStock quantities, derives
 * BalanceNum_ from them, and adds two draft totals from draft: BCNum from sales lines and BANum
 * from TranC2 lines whose head has Status_ 0.
 */
package com.sytenix.trade.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

// Balance of a part: stock and what is on its way in and out (PartStock), plus draft sales and issues.
@Component
public class TAppODToBOMDA implements IService {

    // PartCode_: one row Stock_, AvaiStock_, PurNum_, MakeNum_, OrdNum_, PlanNum_, BalanceNum_, BCNum, BANum
    public DataSet getBalanceNumDetail(IHandle handle, DataRow headIn) {
        String partCode = headIn.getString("PartCode_");
        MysqlQuery stock = new MysqlQuery(handle);
        stock.add("select Stock_,AvaiStock_,PurNum_,MakeNum_,OrdNum_,PlanNum_ from %s", "PartStock");
        stock.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        stock.openReadonly();
        DataSet dataOut = new DataSet();
        // A part with no PartStock row returns an empty dataset marked ok, not an error.
        if (stock.eof())
            return dataOut.setOk();
        DataRow row = dataOut.append().current();
        row.copyValues(stock.current());
        // BalanceNum_ = Stock_ + PurNum_ + MakeNum_ − OrdNum_ − PlanNum_. For example, 100 + 20 +
        // 5 − 30 − 10 gives 85.
        row.setValue("BalanceNum_", stock.getDouble("Stock_") + stock.getDouble("PurNum_") + stock.getDouble("MakeNum_")
                - stock.getDouble("OrdNum_") - stock.getDouble("PlanNum_"));
        row.setValue("BCNum", draft(handle, "TranB1H", "TranB1B", "BC", partCode));
        row.setValue("BANum", draft(handle, "TranC2H", "TranC2B", "BA", partCode));
        return dataOut.setOk();
    }

    /**
     * Sums Num_ over the body lines of the given part whose head has the given TB_ and Status_ 0,
     * within the handle's company.
     */
    private double draft(IHandle handle, String headTable, String bodyTable, String tb, String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(b.Num_) as Num_ from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", bodyTable,
                headTable);
        query.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode).eq("h.TB_", tb).eq("h.Status_", 0).build();
        query.openReadonly();
        return query.getDouble("Num_");
    }
}
