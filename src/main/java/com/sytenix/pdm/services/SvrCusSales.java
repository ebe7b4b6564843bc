/*
 * Reads and updates cussales rows, which link a customer code to salesperson codes with a level,
 * source and status, always filtered by the caller's corporation number. download fills the
 * service output with one customer's rows and adds display names looked up through userList.
 * getCusSalesMaxLevel and getCusBySalesCode return read-only DataSets for one salesperson.
 * updateCusSalesStatus marks a salesperson's rows from one source as 已停用. The methods share no
 * state except the injected userList.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.Cussales;

@Component
@Scope("prototype")
public class SvrCusSales extends CustomService {
    /**
     * Injected into each instance because the bean is prototype scoped; only download uses it, to
     * turn user codes into names.
     */
    @Autowired
    private UserList userList;

    // 查询客户主责业务内容
    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String cusCode = headIn.getString("CusCode");
        // A blank customer code stops the call before any query is built.
        DataValidateException.stopRun(Lang.as("客户代码不允许为空"), "".equals(cusCode));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "cussales");
        SqlWhere where = cdsTmp.addWhere();
        where.eq("CorpNo_", getCorpNo()).eq("CusCode_", cusCode).build();
        // Rows are sorted by level and then by source, so the lowest level comes first.
        cdsTmp.add("order by Level_,Source_");
        cdsTmp.open();
        // Each fetched row gets three name columns written into the same dataset: AppName,
        // UpdateName and SalesName_, taken from the creator, the last updater and the salesperson
        // codes.
        while (cdsTmp.fetch()) {
            // 添加员工名称
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", userList.getName(appUser));
            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", userList.getName(updateUser));
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTmp.setValue("SalesName_", userList.getName(salesCode));
        }
        // The whole dataset, including the added name columns, becomes the service output.
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 获取员工主责业务的客户记录，每个客户一条
    @DataValidate(value = "SalesCode_", message = "主责业务代码不允许为空")
    public DataSet getCusSalesMaxLevel(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s cs", "cussales");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).eq("SalesCode_", headIn.getString("SalesCode_")).build();
        // The correlated subquery keeps, for each customer, only the rows at the highest level
        // this salesperson holds for that customer. Example: rows at levels 1 and 3 for customer A
        // leave only the level-3 row. group by CusCode_ then reduces any ties to one row per
        // customer.
        query.add("and cs.Level_=(select max(c2.Level_) from %s c2", "cussales");
        query.add("where c2.CorpNo_=cs.CorpNo_ and c2.SalesCode_=cs.SalesCode_ and c2.CusCode_=cs.CusCode_)");
        query.add("group by CusCode_");
        query.openReadonly();
        return query.setOk();
    }

    // 根据员工主责业务代码获取所有客户主责业务，以dataSet形式返回
    public DataSet getCusBySalesCode(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        // Owner columns come from p_owner_info, joined on corporation and customer code, and
        // status and source come from cussales.
        query.add("select o.cus_code_, o.owner_name_, o.owner_user_code_,cs.Status_,cs.Source_");
        query.add("from %s cs", "cussales");
        query.add("inner join %s o on cs.CorpNo_ = o.corp_no_ and cs.CusCode_ = o.cus_code_", "p_owner_info");
        SqlWhere where = query.addWhere();
        where.eq("cs.CorpNo_", handle.getCorpNo()).eq("cs.SalesCode_", headIn.getString("SalesCode_"));
        // Status is filtered only when the caller supplies Status_; otherwise every status is
        // returned.
        if (headIn.hasValue("Status_")) {
            where.eq("cs.Status_", headIn.getInt("Status_"));
        }
        where.build();
        query.openReadonly();
        return query.setOk();
    }

    // 修改客户主责业务授权状态：将指定员工、指定来源的客户授权全部改为已停用
    @Description("修改客户主责业务授权状态")
    @DataValidates({
            @DataValidate(value = "SalesCode_", message = "主责业务代码不允许为空"),
            @DataValidate(value = "Source_", message = "来源不允许为空"),
    })
    public boolean updateCusSalesStatus(IHandle handle, DataRow headIn) {

        // Matches on salesperson and source only, with Source_ read as a CusSalesSource enum.
        // Every matching row is set to 已停用; when nothing matches, nothing changes and the method
        // still returns true.
        EntityMany.open(handle, Cussales.class, where -> {
            where.eq("SalesCode_", headIn.getString("SalesCode_"))
                    .eq("Source_", headIn.getEnum("Source_", Cussales.CusSalesSource.class));
        }).updateAll(item -> {
            item.setStatus_(Cussales.CusSalesStatus.已停用);
        });
        return true;
    }


}
