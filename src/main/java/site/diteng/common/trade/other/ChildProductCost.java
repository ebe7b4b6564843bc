/*
 * Computes a semi-finished part's processing fee. It adds up MakeUP_ over the BOML2 process lines
 * of every effective BOM (h.Final_ true) whose body names the part, for the handle's corp.
 */
package site.diteng.common.trade.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

// 半成品的加工费：其已生效 BOM 各制程加工单价之和
public class ChildProductCost {
    private final IHandle handle;

    public ChildProductCost(IHandle handle) {
        this.handle = handle;
    }

    public double getMakeUP(String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        // The sum has no grouping, so the query gives back one aggregate row, which is read as a
        // double.
        query.add("select sum(l2.MakeUP_) as MakeUP_ from %s l2", "BOML2");
        query.add("inner join %s h on h.CorpNo_=l2.CorpNo_ and h.TBNo_=l2.TBNo_", "BOMH");
        query.add("inner join %s bb on bb.CorpNo_=h.CorpNo_ and bb.TBNo_=h.TBNo_", "BOMB");
        query.addWhere().eq("l2.CorpNo_", handle.getCorpNo()).eq("bb.PartCode_", partCode).eq("h.Final_", true).build();
        query.openReadonly();
        return query.getDouble("MakeUP_");
    }
}
