/*
 * Services for BA requisitions, stored as TranC2H heads and TranC2B lines. update_status passes
 * status changes to TranBill.setStatus. createByWorkPlan reads the work plan's order line to get
 * the product and quantity. It then reads the BOM materials of that product whose head status is
 * above -1 and computes a quantity for each. Finally it hands the lines to TranBill.append inside
 * a transaction that commits only after append returns.
 */
package com.sytenix.make.services;

import org.springframework.stereotype.Component;

import com.sytenix.trade.services.TranBill;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.other.exception.WorkingException;

// Production requisitions (BA: TranC2H/TranC2B with TB_ = BA).
@Component
public class TAppTranBA implements IService {

    // TBNo_, Status_: moves the requisition and its lines to the status (-1 voids it)
    public boolean update_status(IHandle handle, DataRow headIn) throws WorkingException {
        return TranBill.setStatus(handle, "TranC2H", "TranC2B", headIn.getString("TBNo_"), headIn.getInt("Status_"));
    }

    // WKNo_ (work plan): a new draft requisition with the materials of the plan's product in its BOM
    // (per process, optional materials left out); returns head TBNo_
    public DataSet createByWorkPlan(IHandle handle, DataRow headIn) throws WorkingException {
        String wkNo = headIn.getString("WKNo_");
        MysqlQuery plan = new MysqlQuery(handle);
        plan.add("select wk.OrdNo_,wk.OrdIt_,o.PartCode_,o.Num_ from %s wk", "WorkPlan");
        plan.add("inner join %s o on wk.CorpNo_=o.CorpNo_ and wk.OrdNo_=o.TBNo_ and wk.OrdIt_=o.It_", "OrdB");
        plan.addWhere().eq("wk.CorpNo_", handle.getCorpNo()).eq("wk.TBNo_", wkNo).build();
        plan.openReadonly();
        // This triggers for an unknown plan, and also when its order line is missing, because the
        // join is inner.
        if (plan.eof())
            throw new WorkingException(Lang.as("找不到派工单 %s"), wkNo);
        MysqlQuery bom = new MysqlQuery(handle);
        bom.add("select l.PartCode_,l.ProcCode_,l.AssNum_,l.BaseNum_,l.LoseRate_,l.FixedLoss_,l.Select_,p.Desc_,p.Spec_,p.Unit_");
        bom.add("from %s b", "BOMB");
        bom.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMH");
        bom.add("inner join %s l on b.CorpNo_=l.CorpNo_ and b.TBNo_=l.TBNo_", "BOML1");
        bom.add("inner join %s p on l.CorpNo_=p.CorpNo_ and l.PartCode_=p.Code_", "PartInfo");
        // Matches every BOM whose body names the product. Heads with status -1 or lower are
        // excluded.
        bom.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", plan.getString("PartCode_"))
                .gt("h.Status_", -1).build();
        // Lines are ordered by process and then by line number, so the requisition lists materials
        // grouped by process.
        bom.add("order by l.ProcCode_,l.It_");
        bom.openReadonly();
        DataSet dataIn = new DataSet();
        String cwCode = DefaultCWCode.getString(handle);
        while (bom.fetch()) {
            // Materials flagged Select_ are left out.
            if (bom.getBoolean("Select_"))
                continue;
            // A zero base quantity is treated as 1 to avoid dividing by zero.
            double base = bom.getDouble("BaseNum_") == 0 ? 1 : bom.getDouble("BaseNum_");
            // For example, order Num_ 100, AssNum_ 2, BaseNum_ 1, LoseRate_ 0.05 and FixedLoss_ 3
            // give 100*2/1*1.05+3 = 213.
            double num = plan.getDouble("Num_") * bom.getDouble("AssNum_") / base * (1 + bom.getDouble("LoseRate_"))
                    + bom.getDouble("FixedLoss_");
            dataIn.append().copyRecord(bom.current(), "PartCode_", "ProcCode_", "Desc_", "Spec_", "Unit_");
            // Each line gets the company's DefaultCWCode value and links back to the work plan and
            // the order line.
            dataIn.setValue("Num_", Utils.roundTo(num, -4)).setValue("CWCode_", cwCode).setValue("WKNo_", wkNo);
            dataIn.setValue("OrdNo_", plan.getString("OrdNo_")).setValue("OrdIt_", plan.getInt("OrdIt_"));
        }
        // An empty result means no BOM was found or every material was optional. Throwing here
        // keeps an empty bill from being created.
        if (dataIn.eof())
            throw new WorkingException(Lang.as("派工单 %s 的成品 %s 没有有效的BOM材料"), wkNo, plan.getString("PartCode_"));
        // If append throws, commit is never reached.
        try (Transaction tx = new Transaction(handle)) {
            DataSet dataOut = TranBill.append(handle, "TranC2H", "TranC2B", TBType.BA.name(), dataIn);
            tx.commit();
            return dataOut;
        }
    }
}
