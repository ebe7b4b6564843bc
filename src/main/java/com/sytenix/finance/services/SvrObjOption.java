/*
 * Reads and writes per-object option values in t_obj_option for the caller's company.
 * searchSupOption loads the stored rows of one object. Without saving them, it adds a placeholder
 * for each IObjOption bean that has no row, named by its @Description or class name. It then
 * copies the rows out, optionally keeping only one code_. ownerModify inserts or edits a single
 * option. Both methods start from open, which selects all rows of one object.
 */
package com.sytenix.finance.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.crm.other.option.IObjOption;

// Settings per customer/supplier (t_obj_option): one row per IObjOption bean (code_ = its class name).
@Component
public class SvrObjOption implements IService {

    // obj_code_ and obj_option_ or code_: rows code_, name_, value_ (unset options with an empty value)
    public DataSet searchSupOption(IHandle handle, DataRow headIn) {
        MysqlQuery query = open(handle, headIn.getString("obj_code_"));
        // Storage is disabled so that the placeholder rows appended below stay in memory and are
        // not written back.
        query.disableStorage();
        // With no Spring context, only stored rows are returned.
        if (Application.getContext() != null) {
            for (IObjOption option : Application.getContext().getBeansOfType(IObjOption.class).values()) {
                // getUserClass strips a Spring proxy subclass, so code_ matches the real class
                // name and its @Description annotation is found.
                Class<?> clazz = org.springframework.util.ClassUtils.getUserClass(option);
                if (query.locate("code_", clazz.getSimpleName()))
                    continue;
                Description desc = clazz.getAnnotation(Description.class);
                query.append().setValue("obj_code_", headIn.getString("obj_code_")).setValue("code_", clazz.getSimpleName());
                query.setValue("name_", desc != null ? desc.value() : clazz.getSimpleName()).setValue("value_", "");
                query.setValue("obj_option_", headIn.getInt("obj_option_"));
            }
        }
        DataSet dataOut = new DataSet();
        for (DataRow row : query) {
            // With code_ empty, every row is returned. Otherwise only rows whose code_ equals it
            // are kept.
            if (headIn.hasValue("code_") && !row.getString("code_").equals(headIn.getString("code_")))
                continue;
            dataOut.createDataRow().copyValues(row, "obj_code_", "code_", "name_", "value_");
        }
        // Moves the cursor back to the first row so that callers read from the start.
        dataOut.first();
        return dataOut.setOk();
    }

    // obj_code_, code_, value_ (name_ when given)
    public boolean ownerModify(IHandle handle, DataRow headIn) throws WorkingException {
        if (!headIn.hasValue("code_"))
            throw new WorkingException(Lang.as("参数代码不允许为空"));
        MysqlQuery query = open(handle, headIn.getString("obj_code_"));
        // An existing row is edited in place. A new row gets corp_no_, the object and the code,
        // and its obj_option_ is fixed to 1 whatever the input says.
        if (query.locate("code_", headIn.getString("code_")))
            query.edit();
        else
            query.append().setValue("corp_no_", handle.getCorpNo()).setValue("obj_code_", headIn.getString("obj_code_"))
                    .setValue("code_", headIn.getString("code_")).setValue("obj_option_", 1);
        // Without name_, a new row has no name set and an existing row keeps its name.
        if (headIn.hasValue("name_"))
            query.setValue("name_", headIn.getString("name_"));
        query.setValue("value_", headIn.getString("value_")).post();
        return true;
    }

    /**
     * Opens an editable query over all option rows of objCode in the caller's company. Callers
     * locate or append within it.
     */
    private static MysqlQuery open(IHandle handle, String objCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_obj_option");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("obj_code_", objCode).build();
        query.open();
        return query;
    }
}
