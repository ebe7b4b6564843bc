/*
 * Loads the current corporation's enabled suppliers that have an address and coordinates into a
 * set of map-point records. The load is lazy and runs on the first getList or getTotal call. The
 * set and the count are kept in instance fields, which later calls reuse. Prototype scope gives
 * each injection point its own cache.
 */
package com.sytenix.sup.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.local.cn.amap.AMapInfo;

import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.pdm.utils.PdmTools;

@Component
@Scope("prototype")
public class SupInfoPosition {
    private final Set<AMapInfo> set = new HashSet<>();
    private int total = 0;

    public Set<AMapInfo> getList(IHandle handle) {
        // The cache test is a non-empty set, so a load that found no rows is repeated on every
        // call.
        if (set.size() > 0)
            return set;
        init(handle);
        return set;
    }

    /**
     * @param handle 环境
     * @return 取出数量
     */
    public int getTotal(IHandle handle) {
        if (total > 0)
            return total;
        init(handle);
        return total;
    }

    /**
     * 取出有地址与经纬度的可用供应商资料，存入列表
     *
     * @param handle 环境
     */
    private synchronized void init(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select si.Code_,si.Longitude_,si.Latitude_,si.Address_,si.Contact_,si.Name_,si.Mobile_,si.Tel1_");
        query.add("from %s si", "supinfo");
        query.add("where CorpNo_='%s'", handle.getCorpNo());
        // With user accreditation enabled, only suppliers whose ObjType_ begins with one of the
        // user's ObjCode_ entries are kept. For example, ObjCode_ "1002" admits ObjType_
        // "10021003".
        if (PdmTools.enableUserAccredit(handle))
            query.add(String.format("and exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(si.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", handle.getCorpNo(), handle.getUserCode()));
        query.add("and (si.Address_ is not null and si.Address_<>'')");
        query.add("and si.Disable_=%s", false);

        query.add("and si.Longitude_ is not null"); // 不为空
        query.add("and si.Latitude_ is not null"); // 不为空

        query.openReadonly();
        // With no rows both the set and total stay empty, and the method exits before anything is
        // filled.
        if (query.eof())
            return;

        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(query);

        // total is the row count, taken before the rows are turned into set entries.
        this.total = dataOut.size();
        while (dataOut.fetch()) {
            AMapInfo item = new AMapInfo();
            item.setLongitude(dataOut.getString("Longitude_"));
            item.setLatitude(dataOut.getString("Latitude_"));
            item.setCode(dataOut.getString("Code_"));
            item.setAddress(dataOut.getString("Address_"));
            item.setContact(dataOut.getString("Contact_"));
            // Mobile_ and Tel1_ are joined with a space, so a missing value leaves a leading or
            // trailing space.
            item.setMobile(dataOut.getString("Mobile_") + " " + dataOut.getString("Tel1_"));
            item.setName(dataOut.getString("Name_"));
            this.set.add(item);
        }
    }
}
