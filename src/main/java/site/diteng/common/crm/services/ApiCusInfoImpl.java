/*
 * Serves ApiCusInfo calls by reading the current company's cusinfo rows whose VineCorp_ matches
 * the CusCorpNo_ in the request head. Each read method differs only in the column list passed to
 * open, and it returns the query itself marked ok.
 */
package site.diteng.common.crm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.trade.api.ApiCusInfo;

// 本帐套客户资料中，互联帐套 CusCorpNo_ 对应的客户（供下游帐套经 ErpServer 调用）
@Component
public class ApiCusInfoImpl implements ApiCusInfo {

    private MysqlQuery open(IHandle handle, DataRow headIn, String fields) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select %s from %s", fields, "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("VineCorp_", headIn.getString("CusCorpNo_")).build();
        // Opened editable rather than read-only because updateByCusCode edits rows through this
        // same query.
        query.open();
        return query;
    }

    @Override
    public DataSet getOutUpLevelByCorpNo(IHandle handle, DataRow headIn) {
        return open(handle, headIn, "Code_,Discount_,OutUPLevel_").setOk();
    }

    @Override
    public DataSet getCusSalesCode(IHandle handle, DataRow headIn) {
        return open(handle, headIn, "Code_,SalesCode_").setOk();
    }

    @Override
    public DataSet getCusInfoByCusCorpNo(IHandle handle, DataRow headIn) {
        return open(handle, headIn, "*").setOk();
    }

    // 记下本帐套在下游帐套中的客户代码
    @Override
    public DataSet updateByCusCode(IHandle handle, DataRow headIn) {
        MysqlQuery query = open(handle, headIn, "*");
        // Every matching row gets the new DownCusCode_. With no match nothing changes, and the
        // call still returns ok.
        while (query.fetch()) {
            query.edit();
            query.setValue("DownCusCode_", headIn.getString("DownCusCode_"));
            query.post();
        }
        return new DataSet().setOk();
    }
}
