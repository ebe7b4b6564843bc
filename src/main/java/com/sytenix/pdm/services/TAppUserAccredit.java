/*
 * Maintains the list of objects a user is authorized for, stored in UserAccredit, where object
 * code 0000 is shown as all objects. Append rewrites a user's list from the input rows inside one
 * transaction and clears that user's cached authorizations. Download lists the entries with their
 * object names. When a user has none and Tag is absent, Download first inserts a 0000 entry.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;

import java.util.function.Consumer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserAccreditEntity;
import site.diteng.common.admin.entity.UserAccreditVirautl;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.TStringList;

/**
 * 授权扩展表
 */
@Component
@Scope("prototype")
public class TAppUserAccredit extends CustomService {

    /**
     * Input rows carry ObjCode_ values; after this runs the stored set for the user equals the
     * input codes, except in the early-return case below.
     */
    public boolean Append() throws WorkingException {
        try (Transaction tx = new Transaction(this)) {
            String userCode = dataIn().head().getString("UserCode_");
            if ("".equals(userCode))
                throw new WorkingException(Lang.as("用户代码不允许为空！"));

            dataIn().first();
            while (!dataIn().eof()) {
                // With 0000 in the input and no head Tag, all of the user's entries are deleted
                // and the method commits and returns at once, so nothing, not even 0000, is
                // inserted. With Tag present, every entry except 0000 is removed and processing
                // continues.
                if (dataIn().getString("ObjCode_").equals("0000")) {
                    if (!dataIn().head().exists("Tag")) {
                        EntityMany.open(this, UserAccreditEntity.class, userCode).deleteAll();
                        UserAccreditVirautl.delCache(this, userCode);
                        tx.commit();
                        return true;
                    } else {
                        EntityMany.open(this, UserAccreditEntity.class, (Consumer<SqlWhere>) where -> {
                            where.eq("UserCode_", userCode).neq("ObjCode_", dataIn().getString("ObjCode_"));
                        }).deleteAll();
                    }
                }
                dataIn().next();
            }

            // The second pass inserts each input code that is not stored yet and records every
            // code in sl.
            TStringList sl = new TStringList();
            dataIn().first();
            while (!dataIn().eof()) {
                String objCode = dataIn().getString("ObjCode_");
                EntityOne.open(this, UserAccreditEntity.class, (Consumer<SqlWhere>) where -> {
                    where.eq("UserCode_", userCode).eq("ObjCode_", objCode);
                }).orElseInsert(item -> {
                    item.setCorpNo_(getCorpNo());
                    item.setUserCode_(userCode);
                    item.setObjCode_(objCode);
                });

                sl.add(dataIn().getString("ObjCode_"));
                dataIn().next();
            }

            // Stored codes absent from the input are removed; for example, stored {A,B} with input
            // {B,C} inserts C, keeps B and deletes A.
            EntityMany.open(this, UserAccreditEntity.class, userCode).deleteIf(item -> {
                return sl.indexOf(item.getObjCode_()) == -1;
            });

            // The cache is cleared only after all changes, so the next read sees the new list.
            UserAccreditVirautl.delCache(this, userCode);
            tx.commit();
            return true;
        }
    }

    public boolean Download() throws WorkingException {
        String UserCode = dataIn().head().getString("UserCode_");
        if ("".equals(UserCode))
            throw new WorkingException(Lang.as("用户代码不允许为空！"));

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("ua.CorpNo_", this.getCorpNo());
        f1.byField("ua.UserCode_", UserCode);
        f1.add("select ua.UserCode_,ua.ObjCode_,ot.Name_ as ObjName_ ");
        f1.add("from %s ua ", "UserAccredit");
        f1.add("left join %s ot on ua.CorpNo_=ot.CorpNo_ and ua.ObjCode_=ot.Code_", "ObjType");
        f1.open();

        // Inserts a 0000 entry for the user, then reopens the query so the new row is part of the
        // result.
        if (f1.dataSet().eof() && !dataIn().head().exists("Tag")) {// 自动追加“所有权限”
            EntityMany.open(this, UserAccreditEntity.class, (Consumer<SqlWhere>) where -> {
                where.eq("UID_", 0);
            }).insert(item -> {
                item.setCorpNo_(getCorpNo());
                item.setUserCode_(UserCode);
                item.setObjCode_("0000");
            });
            f1.open();
        }

        f1.dataSet().first();
        while (!f1.dataSet().eof()) {
            dataOut().append().current().copyValues(f1.dataSet().current());
            // The 0000 code has no object type to join, so its name is filled with the all-objects
            // label.
            if (dataOut().getString("ObjCode_").equals("0000"))
                dataOut().setValue("ObjName_", Lang.as("所有对象"));
            f1.dataSet().next();
        }
        return true;
    }
}
