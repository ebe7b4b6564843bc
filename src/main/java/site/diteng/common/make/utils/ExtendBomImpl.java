/*
 * A prototype bean, so each instance keeps its own handle and part code, and init must be called
 * before open. open first picks one BOM number, then returns that BOM's BOML1 lines with part
 * details from PartInfo, ordered by It_.
 */
package site.diteng.common.make.utils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

// 产品已生效 BOM 的材料（含商品资料），客户专用 BOM 优先于通用 BOM
@Component
@Scope("prototype")
public class ExtendBomImpl {
    private IHandle handle;
    private String partCode;

    public void init(IHandle handle, String partCode) {
        this.handle = handle;
        this.partCode = partCode;
    }

    // 资料一律取自数据库（fromDB 不影响结果）
    public void setFromDB(boolean fromDB) {
    }

    public DataSet open(String cusCode) {
        MysqlQuery bom = new MysqlQuery(handle);
        bom.add("select h.TBNo_ from %s h inner join %s bb on bb.CorpNo_=h.CorpNo_ and bb.TBNo_=h.TBNo_", "BOMH",
                "BOMB");
        // A null customer becomes empty, so only generic BOMs match; for customer C01, both C01
        // and generic BOMs match.
        bom.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("bb.PartCode_", partCode).eq("h.Final_", true)
                .in("h.CusCode_", java.util.List.of(cusCode == null ? "" : cusCode, "")).build();
        // Descending order puts C01 before the empty code, and setMaximum(1) keeps only that first
        // row.
        bom.add("order by h.CusCode_ desc");
        bom.setMaximum(1);
        bom.openReadonly();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select l1.*,pi.Desc_,pi.Spec_,pi.InUP_,pi.CWCode_,pi.Class1_,pi.Class2_,pi.Class3_,pi.BoxNum_");
        query.add("from %s l1 left join %s pi on pi.CorpNo_=l1.CorpNo_ and pi.Code_=l1.PartCode_", "BOML1", "PartInfo");
        query.addWhere().eq("l1.CorpNo_", handle.getCorpNo()).eq("l1.TBNo_", bom.getString("TBNo_")).build();
        query.add("order by l1.It_");
        query.openReadonly();
        return query;
    }
}
