/*
 * Picks one member card of the current corp, leaving out cards with Status_ 2, and returns its
 * card number and customer; the call fails when no card is left.
 */
package com.sytenix.crm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.exception.WorkingException;

// Member cards (vipcard).
@Component
public class TAppVipCard implements IService {

    // head CardNo_, CusCode_ of the default card (Default_ first, else the first card in use)
    public DataSet getDefaultVipCard(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,CusCode_ from %s", "vipcard");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).neq("Status_", 2).build();
        // Default_ descending puts a default card first, then code order decides; with two
        // non-default cards A01 and A02, A01 is taken.
        query.add("order by Default_ desc,Code_");
        // Only one row is needed, and the order above decides which one.
        query.setMaximum(1);
        query.openReadonly();
        if (query.eof())
            throw new WorkingException(Lang.as("没有可用的会员卡"));
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("CardNo_", query.getString("Code_")).setValue("CusCode_", query.getString("CusCode_"));
        return dataOut.setOk();
    }
}
