/*
 * Serves two searches. Search_Super_BC_Detiles crosses company books: it reads the approved BC
 * sales that a linked supplier's company made out to us, and maps each of their part codes to ours
 * through part_sup. searchSaleLog lists rows of t_tb_change_log joined to the document line and to
 * the user who made the change. Both return read-only results built from the optional filters in
 * headIn.
 */
package com.sytenix.trade.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.exception.WorkingException;

// Sales (TranB1H/TranB1B, TB_ BC) seen from the buyer, and the price change log of documents.
@Component
public class TAppTranBC implements IService {

    // SupCode_ (+ TBNo_, TBDate_From/To, state "0" paired / "1" unpaired): the approved sales lines the supplier's
    // book made out to us, with SupPart_ (their code) and PartCode_ (ours, from part_sup)
    public DataSet Search_Super_BC_Detiles(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery sup = new MysqlQuery(handle);
        sup.add("select VineCorp_ from %s", "supinfo");
        sup.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", headIn.getString("SupCode_")).build();
        sup.openReadonly();
        // The supplier must have VineCorp_, the company it is linked to. Otherwise there is no
        // other book to read from.
        if (sup.eof() || !sup.current().hasValue("VineCorp_"))
            throw new WorkingException(Lang.as("供应商 %s 没有与系统联接"), headIn.getString("SupCode_"));
        String supCorp = sup.getString("VineCorp_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.TBNo_,h.TBDate_,b.It_,b.PartCode_ as SupPart_,b.Desc_,b.Spec_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,");
        query.add("ifnull(ps.PartCode_,'') as PartCode_ from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_",
                "TranB1H", "TranB1B");
        query.add("inner join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        query.add("left join %s ps on ps.CorpNo_=c.VineCorp_ and ps.SupCorpNo_=h.CorpNo_ and ps.SupPart_=b.PartCode_", "part_sup");
        // The rows come from the supplier's company (h.CorpNo_ = supCorp), limited to sales whose
        // customer in that book is linked back to our company. The left join keeps lines that have
        // no part_sup mapping and gives them an empty PartCode_.
        SqlWhere where = query.addWhere().eq("h.CorpNo_", supCorp).eq("c.VineCorp_", handle.getCorpNo()).eq("h.TB_", "BC")
                .eq("h.Status_", 1);
        if (headIn.hasValue("TBNo_"))
            where.like("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("TBDate_From"))
            where.gte("h.TBDate_", headIn.getFastDate("TBDate_From"));
        if (headIn.hasValue("TBDate_To"))
            where.lte("h.TBDate_", headIn.getFastDate("TBDate_To"));
        // A state of "0" keeps only lines with a mapped part, and "1" keeps only unmapped lines.
        // Any other value keeps both.
        if ("0".equals(headIn.getString("state")))
            where.isNull("ps.PartCode_", false);
        else if ("1".equals(headIn.getString("state")))
            where.isNull("ps.PartCode_", true);
        where.build();
        query.add("order by h.TBNo_,b.It_");
        query.openReadonly();
        return query.setOk();
    }

    // TB_, Field_ (+ SearchText_, TBNo_, AppUser_, DateFrom_/DateTo_): rows of t_tb_change_log with the line's part
    public DataSet searchSaleLog(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select l.*,b.PartCode_,b.Desc_,b.Spec_,u.Name_ as AppName_ from %s l", "t_tb_change_log");
        // TB_ CD joins its lines from PartSupplyB. Every other TB_ joins TranB1B.
        query.add("left join %s b on b.CorpNo_=l.CorpNo_ and b.TBNo_=l.TBNo_ and b.It_=l.It_",
                "CD".equals(headIn.getString("TB_")) ? "PartSupplyB" : "TranB1B");
        query.add("left join %s u on u.CorpNo_=l.CorpNo_ and u.Code_=l.AppUser_", "s_userinfo");
        SqlWhere where = query.addWhere().eq("l.CorpNo_", handle.getCorpNo()).eq("l.TB_", headIn.getString("TB_"))
                .eq("l.Field_", headIn.getString("Field_"));
        if (headIn.hasValue("TBNo_"))
            where.like("l.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("AppUser_"))
            where.eq("l.AppUser_", headIn.getString("AppUser_"));
        // The dates are widened to whole days, so DateFrom_ and DateTo_ both include their own
        // day.
        if (headIn.hasValue("DateFrom_"))
            where.gte("l.AppDate_", headIn.getFastDate("DateFrom_").toDayStart());
        if (headIn.hasValue("DateTo_"))
            where.lte("l.AppDate_", headIn.getFastDate("DateTo_").toDayEnd());
        // SearchText_ may match the part code, the description or the log text. That OR group is
        // ANDed with the other conditions.
        if (headIn.hasValue("SearchText_"))
            where.AND().or().like("b.PartCode_", headIn.getString("SearchText_")).like("b.Desc_", headIn.getString("SearchText_"))
                    .like("l.Log_", headIn.getString("SearchText_"));
        where.build();
        query.add("order by l.AppDate_ desc");
        // At most the 1000 newest log rows are returned.
        query.setMaximum(1000);
        query.openReadonly();
        return query.setOk();
    }
}
