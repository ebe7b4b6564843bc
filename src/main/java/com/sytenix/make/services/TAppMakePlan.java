/*
 * Maintains the MakeListB material rows of a production order line for the caller's company. Each
 * row is addressed by OrdNo_, OrdIt_ and PartCode_ through open. deleteMakeList removes the
 * matching rows, and updateReqNum adds to ReqNum_ on the current match and stamps the edit.
 */
package com.sytenix.make.services;

import org.springframework.stereotype.Component;

import com.sytenix.trade.services.TranBill;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.exception.WorkingException;

// Material needs of the production orders (MakeListB: OrdNo_, OrdIt_, PartCode_).
@Component
public class TAppMakePlan implements IService {

    // OrdNo_, OrdIt_, PartCode_: drops the need
    public boolean deleteMakeList(IHandle handle, DataRow headIn) {
        MysqlQuery query = open(handle, headIn);
        // The loop runs until eof, so it clears all matching rows, not just the first. If nothing
        // matches, it does nothing and still returns true.
        while (!query.eof())
            query.delete();
        return true;
    }

    // OrdNo_, OrdIt_, PartCode_, NeedNum_: adds NeedNum_ to the quantity already requested (ReqNum_)
    public boolean updateReqNum(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery query = open(handle, headIn);
        if (query.eof())
            throw new WorkingException(Lang.as("找不到 %s-%s 的材料 %s"), headIn.getString("OrdNo_"), headIn.getString("OrdIt_"),
                    headIn.getString("PartCode_"));
        // Adds rather than replaces: ReqNum_ 10 with NeedNum_ 4 becomes 14, and a negative
        // NeedNum_ lowers it.
        query.edit().setValue("ReqNum_", query.getDouble("ReqNum_") + headIn.getDouble("NeedNum_"));
        TranBill.stamp(handle, query.current(), false);
        query.post();
        return true;
    }

    /**
     * Opens an editable query filtered by company, order, order line and part. Both callers act on
     * the rows it returns.
     */
    private static MysqlQuery open(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "MakeListB");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("OrdNo_", headIn.getString("OrdNo_"))
                .eq("OrdIt_", headIn.getInt("OrdIt_")).eq("PartCode_", headIn.getString("PartCode_")).build();
        query.open();
        return query;
    }
}
