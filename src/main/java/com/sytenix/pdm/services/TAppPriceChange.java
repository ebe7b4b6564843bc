/*
 * Lists this company's price-change records, newest first, each joined with its part's brand,
 * description, spec, classes and unit, and gives each the updater's display name; the filters come
 * from the request head.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;

// 商品调价记录（PriceChange，由同步上游价格等写入）查询
@Component
@Scope("prototype")
public class TAppPriceChange extends CustomService {

    public boolean download() {
        DataRow headIn = this.dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select pc.PartCode_,pi.Brand_,pi.Desc_,pi.Spec_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Unit_,");
        ds.add("pc.OldInUP_,pc.NewInUP_,pc.OldOutUP_,pc.NewOutUP_,pc.OldOutUP2_,pc.NewOutUP2_,");
        ds.add("pc.OldListUP_,pc.NewListUP_,pc.UpdateUser_,pc.UpdateDate_");
        ds.add("from %s pc", "PriceChange");
        ds.add("inner join %s pi on pi.CorpNo_=pc.CorpNo_ and pi.Code_=pc.PartCode_", "PartInfo");
        // The where clause is created over headIn, and the company filter is always added, so rows
        // of other companies never come back.
        SqlWhere where = ds.addWhere(headIn);
        where.eq("pc.CorpNo_", this.getCorpNo());
        // dateFrom is inclusive and dateTo exclusive: dateFrom D1 with dateTo D2 returns changes
        // from D1 up to, but not on, D2.
        if (headIn.hasValue("dateFrom"))
            where.gte("pc.UpdateDate_", headIn.getFastDate("dateFrom"));
        if (headIn.hasValue("dateTo"))
            where.lt("pc.UpdateDate_", headIn.getFastDate("dateTo"));
        where.eq("pi.Brand_").eq("pi.Class1_").eq("pi.Class2_").eq("pi.Class3_");
        if (headIn.hasValue("PushMonth_"))
            where.eq("pi.PushMonth_", headIn.getInt("PushMonth_"));
        // The search text is trimmed, then matched against the part code, description or spec.
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_").trim();
            where.AND().like("pc.PartCode_", text).or().like("pi.Desc_", text).or().like("pi.Spec_", text);
        }
        where.build();
        ds.add("order by pc.UpdateDate_ desc");
        // Without MaxRecord_ at most 1000 rows are read, and the descending date order makes these
        // the newest ones.
        ds.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 1000);
        ds.openReadonly();
        UserList userList = SpringBean.get(UserList.class);
        DataSet dataOut = this.dataOut();
        while (ds.fetch()) {
            dataOut.append().current().copyValues(ds.current());
            // UpdateUser_ holds a user code; UserList turns it into the name returned as
            // UpdateName_.
            dataOut.setValue("UpdateName_", userList.getName(ds.getString("UpdateUser_")));
        }
        return true;
    }
}
