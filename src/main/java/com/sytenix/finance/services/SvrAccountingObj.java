/*
 * Creates or updates one accounting_obj row per code for the caller's company, then, for
 * department and supplier types, writes that code into the matching dept or supinfo row. Both
 * lookups filter on handle.getCorpNo(), so the same code in two companies stays separate.
 */
package com.sytenix.finance.services;

import org.springframework.stereotype.Component;

import com.sytenix.trade.services.TranBill;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.accounting.entity.AccountingObjEntity.ObjTypeEnum;

// Accounting objects (accounting_obj): departments, suppliers, banks... that vouchers can name.
@Component
public class SvrAccountingObj implements IService {

    // code_, name_, obj_type_: adds the object once; a department or supplier gets it as its ObjCode_
    public boolean append(IHandle handle, DataRow headIn) {
        String code = headIn.getString("code_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "accounting_obj");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.open();
        // A new row starts with Used_ 0 and takes ObjType_ from the input. An existing row keeps
        // its stored type, yet the owner step below still uses the input's obj_type_.
        if (query.eof()) {
            query.append().setValue("CorpNo_", handle.getCorpNo()).setValue("Code_", code).setValue("Used_", 0);
            query.setValue("ObjType_", headIn.getInt("obj_type_"));
            TranBill.stamp(handle, query.current(), true);
        } else {
            query.edit();
            TranBill.stamp(handle, query.current(), false);
        }
        // Name_ is set on both the insert and the edit path, so sending a known code again renames
        // it.
        query.setValue("Name_", headIn.getString("name_")).post();

        int type = headIn.getInt("obj_type_");
        // Any other type yields null, and the owner step is skipped.
        String table = type == ObjTypeEnum.部门.ordinal() ? "dept" : type == ObjTypeEnum.供应商.ordinal() ? "supinfo" : null;
        if (table != null) {
            MysqlQuery owner = new MysqlQuery(handle);
            owner.add("select * from %s", table);
            owner.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
            owner.open();
            // An ObjCode_ that is already filled is never overwritten. A missing dept or supinfo
            // row is passed over without error.
            if (!owner.eof() && !owner.current().hasValue("ObjCode_"))
                owner.edit().setValue("ObjCode_", code).post();
        }
        return true;
    }
}
