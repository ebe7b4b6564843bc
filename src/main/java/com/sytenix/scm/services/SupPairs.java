/*
 * Shared queries for the supplier sync services. open lists our parts paired in part_sup with the
 * given supplier, limited to supplier parts of the requested brands, and part opens one of our
 * PartInfo rows for editing.
 */
package com.sytenix.scm.services;

import java.util.List;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

// Our parts paired with a supplier's parts (part_sup) for the brands asked, with the supplier part's fields as Sup*.
final class SupPairs {

    /**
     * Holds static helpers only, so it has no instances.
     */
    private SupPairs() {
    }

    // head SupCode_; records Brand_
    static MysqlQuery open(IHandle handle, DataSet dataIn) {
        // Collects Brand_ from every input record, duplicates included, for the in filter.
        List<Object> brands = dataIn.records().stream().map(r -> (Object) r.getString("Brand_")).toList();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ps.PartCode_,ps.SupPart_,ps.SupCorpNo_,spi.Classify_ as SupClassify_,spi.Option_ as SupOption_,");
        query.add("spi.Spec_ as SupSpec_,spi.Marque_ as SupMarque_ from %s ps", "part_sup");
        query.add("inner join %s pi on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.PartCode_", "PartInfo");
        // PartInfo is joined twice: pi only requires our part to exist in our company, while spi
        // is the supplier's part under SupCorpNo_ and supplies the Sup* columns.
        query.add("inner join %s spi on spi.CorpNo_=ps.SupCorpNo_ and spi.Code_=ps.SupPart_", "PartInfo");
        query.addWhere().eq("ps.CorpNo_", handle.getCorpNo()).eq("ps.SupCode_", dataIn.head().getString("SupCode_"))
                .in("spi.Brand_", brands).build();
        query.openReadonly();
        return query;
    }

    static MysqlQuery part(IHandle handle, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        // Opened with open rather than openReadonly, because callers edit and post the row.
        query.open();
        return query;
    }
}
