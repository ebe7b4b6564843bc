/*
 * Runs one read-only query over the corp's PartInfo rows joined with their PartStock quantity.
 * Each filter is added only when the head row carries it. PartCode_ picks a single part; otherwise
 * only rows with Used_ below 2 are kept. After opening, a given CWCode_ is copied into every row
 * and the cursor goes back to the first row.
 */
package com.sytenix.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

// Product picker query on PartInfo with its stock (PartStock): the filters the pickers send.
public final class PartSearch {

    /**
     * Only the static search is used, so no instance is ever made.
     */
    private PartSearch() {
    }

    public static DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // The left join keeps parts that have no PartStock row, and ifnull reports their stock as
        // 0 rather than null; PartCode_, OriUP_, GoodUP_ and CWCode_ are aliases of PartInfo
        // columns.
        query.add("select pi.*,pi.Code_ as PartCode_,ifnull(ps.Stock_,0) as Stock_,pi.InUP_ as OriUP_,pi.ListUP_ as GoodUP_,");
        query.add("pi.DefaultCW_ as CWCode_ from %s pi left join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartInfo",
                "PartStock");
        SqlWhere where = query.addWhere().eq("pi.CorpNo_", handle.getCorpNo());
        // A lookup by code ignores Used_, so a part with Used_ 2 or more is still found by its
        // code but left out of every broader search.
        if (headIn.hasValue("PartCode_"))
            where.eq("pi.Code_", headIn.getString("PartCode_"));
        else
            where.lt("pi.Used_", 2);
        // The isNull branch keeps parts with a null Classify_, because a plain neq compares null
        // as unknown and would drop them.
        if (headIn.getInt("Classify_") == 1) // the pickers' Classify_ 1: model heads are not picked
            where.AND().neq("pi.Classify_", 1).or().isNull("pi.Classify_", true);
        for (String f : new String[] { "Brand_", "Class1_", "Class2_", "Class3_", "SupCode_" }) {
            // SupCode_ is skipped when PartCode_ is given, so a lookup by code is never narrowed
            // by supplier.
            if (headIn.hasValue(f) && !(f.equals("SupCode_") && headIn.hasValue("PartCode_")))
                where.eq("pi." + f, headIn.getValue(f));
        }
        if (headIn.hasValue("PriceFm"))
            where.gte("pi.ListUP_", headIn.getDouble("PriceFm"));
        if (headIn.hasValue("PriceTo"))
            where.lte("pi.ListUP_", headIn.getDouble("PriceTo"));
        // Only the presence of Stock_ matters, not its value; parts with no PartStock row have a
        // null ps.Stock_ and fail gt, so they drop out.
        if (headIn.hasValue("Stock_"))
            where.gt("ps.Stock_", 0);
        // SearchText_ wins when both spellings are sent.
        String text = headIn.hasValue("SearchText_") ? headIn.getString("SearchText_") : headIn.getString("search_text_");
        if (!text.isBlank()) {
            // The five like tests are OR'ed inside one AND group, so the free text narrows the
            // other filters instead of widening them; blank text adds nothing.
            SqlWhere sub = where.AND();
            for (String f : new String[] { "pi.Code_", "pi.Desc_", "pi.Spec_", "pi.OldCode_", "pi.PYCode_" })
                sub.or().like(f, text.trim());
        }
        if (headIn.hasValue("Desc_"))
            where.like("pi.Desc_", headIn.getString("Desc_"));
        if (headIn.hasValue("Spec_"))
            where.like("pi.Spec_", headIn.getString("Spec_"));
        where.build();
        query.add("order by pi.Code_");
        // Without MaxRecord_ at most 500 rows come back.
        query.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        query.openReadonly();
        if (headIn.hasValue("CWCode_")) {
            for (DataRow row : query)
                row.setValue("CWCode_", headIn.getString("CWCode_"));
            query.first();
        }
        return query.setOk();
    }
}
