/*
 * Records one row in s_sync_erp per upload call, holding the caller's data set as JSON tagged with
 * a type, company, user and time. Nothing is written unless the company's EnableSyncERP option is
 * on.
 */
package site.diteng.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;

// 同步资料到外部 ERP：启用时（帐套参数 EnableSyncERP）记入 s_sync_erp 待外部系统取用
public class SyncERP {
    private final IHandle handle;

    public SyncERP(IHandle handle) {
        this.handle = handle;
    }

    public void upload(DataSet dataIn, String type, DataSet data) {
        if (!EnableSyncERP.isOn(handle))
            return;
        MysqlQuery ds = new MysqlQuery(handle);
        // The where 1=0 clause opens the table with no rows, giving a dataset to append to without
        // reading existing records.
        ds.add("select * from %s where 1=0", "s_sync_erp");
        ds.open();
        ds.append();
        ds.setValue("CorpNo_", handle.getCorpNo());
        ds.setValue("Type_", type);
        ds.setValue("Data_", data.json());
        ds.setValue("AppUser_", handle.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
    }
}
