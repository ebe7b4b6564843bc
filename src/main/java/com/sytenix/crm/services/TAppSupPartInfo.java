/*
 * Lists the parts that a linked supplier keeps in its own corp, each with the code of our part
 * paired to it, if any. The supplier must be linked through supinfo.VineCorp_. Its parts are then
 * read from that corp and left-joined to our part_sup rows, so unpaired parts still appear with
 * empty codes.
 */
package com.sytenix.crm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.exception.WorkingException;

// A supplier's parts (its own book) with our paired code (part_sup).
@Component
public class TAppSupPartInfo implements IService {

    // SupCode_ (+ SearchText_, Brand_, MaxRecord_): PartCode_ = the supplier's code; Code_ / CusPart_ = ours ("" unpaired)
    public DataSet getSupPartList(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery sup = new MysqlQuery(handle);
        sup.add("select VineCorp_ from %s", "supinfo");
        sup.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", headIn.getString("SupCode_")).build();
        sup.openReadonly();
        // A supplier with no VineCorp_ has no book to read, so the call fails instead of returning
        // an empty list.
        if (sup.eof() || !sup.current().hasValue("VineCorp_"))
            throw new WorkingException(Lang.as("供应商 %s 没有与系统联接"), headIn.getString("SupCode_"));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Code_ as PartCode_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,pi.Unit_,pi.FileNum_,");
        query.add("ifnull(ps.PartCode_,'') as Code_,ifnull(ps.PartCode_,'') as CusPart_ from %s pi", "PartInfo");
        // Our corp is part of the join condition, so only our own pairings match, and supplier
        // parts without one are kept by the left join.
        query.add("left join %s ps on ps.CorpNo_=? and ps.SupCorpNo_=pi.CorpNo_ and ps.SupPart_=pi.Code_", "part_sup");
        // This fills the ? placeholder in the join text above.
        query.sql().params().add(handle.getCorpNo());
        SqlWhere where = query.addWhere().eq("pi.CorpNo_", sup.getString("VineCorp_")).lt("pi.Used_", 2);
        if (headIn.hasValue("Brand_"))
            where.eq("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().or().eq("pi.Code_", text).like("pi.Desc_", text).like("pi.Spec_", text);
        }
        where.build();
        query.add("order by pi.Code_");
        // For example, MaxRecord_ 50 returns at most 50 rows; without it, the limit is 500.
        query.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        query.openReadonly();
        return query.setOk();
    }
}
