package com.sytenix.stock.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.RemoteHandle;

// Stock of a supplier's part, read in the supplier's own book when it runs on this program.
@Component
public class TAppStockBalance implements IService {

    // PartCode_ (the supplier's code), SupCode_: the part's row with Stock_
    public DataSet Search(IHandle handle, DataRow headIn) {
        MysqlQuery sup = new MysqlQuery(handle);
        sup.add("select VineCorp_ from %s", "supinfo");
        sup.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", headIn.getString("SupCode_")).build();
        sup.openReadonly();
        IHandle book = sup.current() != null && sup.current().hasValue("VineCorp_")
                ? new RemoteHandle(handle, sup.getString("VineCorp_")) : new Handle(handle);
        return PartSearch.search(book, DataRow.of("PartCode_", headIn.getString("PartCode_")));
    }
}
