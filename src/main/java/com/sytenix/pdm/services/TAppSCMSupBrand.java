/*
 * Lists the current company's supplier brands, narrowed by whichever optional filters the input
 * head carries, and adds the creator and updater display names to each row. A permission check
 * runs before any query.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.security.OperatorData;
import cn.cerc.mis.security.SecurityPolice;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;

/**
 * 供应商品牌
 */
@Component
@Scope("prototype")
public class TAppSCMSupBrand extends CustomService {

    @Autowired
    private UserList userList;

    public boolean Download() {

        // Callers without the base.product.manage permission get a failure that names this class
        // and method.
        if (!SecurityPolice.check(this, new OperatorData("base.product.manage")))
            return fail(String.format(Lang.as("权限不足，您不能执行 %s.%s"), getClass().getName(), "Download"));

        BuildQuery f = new BuildQuery(this);
        DataRow headIn = dataIn().head();
        f.byField("CorpNo_", getCorpNo());
        // ShareMode_ of 0 or more must match exactly; a negative value, e.g. -1, selects every
        // brand with ShareMode_ above zero.
        if (headIn.exists("ShareMode_")) {
            if (headIn.getInt("ShareMode_") > -1)
                f.byField("ShareMode_", headIn.getInt("ShareMode_"));
            else
                f.byParam("ShareMode_>0");
        }

        if (headIn.exists("Disable_")) {
            f.byField("Disable_", headIn.getBoolean("Disable_"));
        }

        if (headIn.exists("StockShare_")) {
            f.byField("StockShare_", headIn.getBoolean("StockShare_"));
        }

        if (headIn.exists("SearchText_")) {
            // The search text is matched against either the brand name or its PYCode_.
            f.byLink(new String[] { "Brand_", "PYCode_" }, headIn.getString("SearchText_"));
        }
        f.add("select * from %s", "SCMSupBrand");
        // Converting Brand_ to gbk sorts Chinese brand names by that encoding's order rather than
        // by raw string order.
        f.setOrderText("order by CorpNo_,Disable_,ShareMode_ desc, convert(Brand_ using gbk)");
        f.open();
        while (!f.dataSet().eof()) {
            dataOut().append().current().copyValues(f.dataSet().current());

            String appUser = f.dataSet().getString("AppUser_");
            dataOut().setValue("AppUserName_", userList.getName(appUser));

            String updateUser = f.dataSet().getString("UpdateUser_");
            dataOut().setValue("UpdateUserName_", userList.getName(updateUser));
            f.dataSet().next();
        }
        return true;
    }
}
