package com.sytenix.stock.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

// Stock of the selling sites (warehouse groups).
@Component
public class SvrPartPackingStock implements IService {

    // records Group_: the sites known from the targets, site stock and location pairs
    public DataSet getGroups(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CWGroup_ as Group_ from %s where CorpNo_=? and CWGroup_<>''", "t_part_day_target");
        query.add("union select CWCode_ from %s where CorpNo_=? and CWCode_<>''", "t_part_cw_stock");
        query.add("union select CWCode_ from %s where CorpNo_=? and CWCode_<>''", "t_part_cw_compare");
        query.sql().addParams("order by Group_", java.util.List.of(handle.getCorpNo(), handle.getCorpNo(), handle.getCorpNo()));
        query.openReadonly();
        return query.setOk();
    }
}
