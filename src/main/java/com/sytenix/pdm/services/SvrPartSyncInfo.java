/*
 * Lists part sync records from part_sync_info for the caller's company, newest first. Shop code
 * and part code narrow the search only when they are given, and the row count is capped.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Description("电商库存同步商品服务")
@Component
@Scope("prototype")
public class SvrPartSyncInfo extends CustomService {

    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "part_sync_info");

        SqlWhere sqlWhere = query.addWhere();
        sqlWhere.eq("corp_no_", handle.getCorpNo());
        // 查询电商编码
        if (headIn.hasValue("shop_code_")) {
            sqlWhere.eq("shop_code_", headIn.getString("shop_code_"));
        }
        // 查询料号
        if (headIn.hasValue("code_")) {
            sqlWhere.eq("code_", headIn.getString("code_"));
        }
        sqlWhere.build();

        query.add("order by create_time_ desc");
        // 指定查询记录的最大数量，如果没指定则为100
        query.setMaximum(headIn.hasValue("maxRecord") ? headIn.getInt("maxRecord") : 100);
        query.open().disableStorage();
        // State 1 marks the returned dataset as a success.
        return query.setState(1);
    }

    public static void main(String[] args) {
        // Calls ServiceSign.buildSourceCode for this service class.
        ServiceSign.buildSourceCode(SvrPartSyncInfo.class);
    }

}
