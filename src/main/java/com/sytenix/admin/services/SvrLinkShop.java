/*
 * Reads the current corp's linked-shop rows in shop-code order, either every row or those of one
 * shop. search returns an empty set when nothing matches, while download requires at least one row
 * and throws otherwise.
 */
package com.sytenix.admin.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.exception.WorkingException;

// Linked online shops (t_link_shop_info).
@Component
public class SvrLinkShop implements IService {

    // rows shop_code_, shop_name_...
    public DataSet search(IHandle handle, DataRow headIn) {
        return open(handle, headIn.getString("shop_code_")).setOk();
    }

    /**
     * This is the same query as search. An empty shop_code_ returns every shop, so in that case
     * eof happens only when the corp has none.
     */
    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery query = open(handle, headIn.getString("shop_code_"));
        if (query.eof())
            throw new WorkingException(Lang.as("店铺 %s 不存在"), headIn.getString("shop_code_"));
        return query.setOk();
    }

    private static MysqlQuery open(IHandle handle, String shopCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_link_shop_info");
        // Rows are limited to the caller's corp, and an empty shop code adds no second condition.
        var where = query.addWhere().eq("corp_no_", handle.getCorpNo());
        if (!shopCode.isEmpty())
            where.eq("shop_code_", shopCode);
        where.build();
        query.add("order by shop_code_");
        query.openReadonly();
        return query;
    }
}
