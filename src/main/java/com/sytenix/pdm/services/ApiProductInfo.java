/*
 * Answers product queries for the caller's company by reading part records inner-joined to stock
 * rows, always filtered on the caller's corporation number. Each method runs one read-only MySQL
 * query and returns it with state 1 and storage disabled. list pages through rows, while get and
 * download each look up parts by the current or the old code and add OutUP2_ set to 0 on every
 * returned row.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

@Description("此服务为示例客户定制")
@Component("product")
public class ApiProductInfo implements IService {

    @Description("获取商品总数量")
    public DataSet total(IHandle handle, DataSet dataIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // The inner join drops parts that have no stock row, so the count covers only parts with
        // stock for the company.
        query.add("select count(*) as Total_ from %s pi", "PartInfo");
        query.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        query.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).build();
        query.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Total_", query.getInt("Total_"));
        return dataOut.setMessage("success").setState(1).disableStorage();
    }

    @Description("分页获取商品信息")
    @DataValidate("PageNo_")
    public DataSet list(IHandle handle, DataSet dataIn) {
        DataRow conditions = dataIn.head();
        int pageNo = conditions.getInt("PageNo_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Code_,pi.OldCode_,pi.Desc_,pi.Spec_,pi.ListUP_,ps.Stock_");
        query.add("from %s pi", "PartInfo");
        query.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        query.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).build();
        // Pages hold 99 rows and PageNo_ counts from 0: page 0 reads rows 0 to 98, and page 2
        // starts at offset 198.
        query.sql().setOffset(pageNo * 99);
        query.sql().setMaximum(99);
        query.openReadonly();
        // PageNo_ is echoed in the result head so the caller can tell which page it received.
        query.head().setValue("PageNo_", pageNo);
        while (query.fetch()) {
            query.setValue("OutUP2_", 0);
        }
        return query.setMessage("success").setState(1).disableStorage();
    }

    @Description("使用标准料号获取单个商品信息")
    @DataValidate("PartCode_")
    public DataSet get(IHandle handle, DataSet dataIn) {
        DataRow conditions = dataIn.head();
        String partCode = conditions.getString("PartCode_");

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Code_,pi.OldCode_,pi.Desc_,pi.Spec_,pi.ListUP_,ps.stock_ as Stock_");
        query.add("from %s pi", "PartInfo");
        query.add("inner join %s ps on ps.corp_no_=pi.CorpNo_ and ps.code_=pi.Code_", "t_entrust_partstock");
        query.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).eq("pi.Code_", partCode).build();
        query.openReadonly();
        // A part code with no joined stock row ends here with a failure message, but the state is
        // still set to 1, so callers must read the message to tell this case apart.
        if (query.eof()) {
            return query.setMessage(Lang.as("failure 商品信息不存在")).setState(1).disableStorage();
        }
        // fetch walks the rows from the first, so every matching row gets OutUP2_ set to 0 before
        // the return.
        while (query.fetch()) {
            query.setValue("OutUP2_", 0);
        }
        return query.setMessage("success").setState(1).disableStorage();
    }

    @Description("使用旧的料号获取单个商品信息")
    @DataValidate("OldCode_")
    public DataSet download(IHandle handle, DataSet dataIn) {
        DataRow conditions = dataIn.head();
        String oldCode = conditions.getString("OldCode_");

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.Code_,pi.OldCode_,pi.Desc_,pi.Spec_,pi.ListUP_,ps.stock_ as Stock_");
        query.add("from %s pi", "PartInfo");
        query.add("inner join %s ps on ps.corp_no_=pi.CorpNo_ and ps.code_=pi.Code_", "t_entrust_partstock");
        query.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).eq("pi.OldCode_", oldCode).build();
        query.openReadonly();
        // Same not-found handling as get, keyed on the old code instead of the current one.
        if (query.eof()) {
            return query.setMessage(Lang.as("failure 商品信息不存在")).setState(1).disableStorage();
        }
        while (query.fetch()) {
            query.setValue("OutUP2_", 0);
        }
        return query.setMessage("success").setState(1).disableStorage();
    }

    /**
     * Prints the JSON form of a request head asking for page 0, the input that list expects.
     */
    public static void main(String[] args) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("PageNo_", 0);
        System.out.println(dataIn.json());
    }
}
