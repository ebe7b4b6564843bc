/*
 * Saves the display text of one table field in the field dictionary, keyed by table name and field
 * name. A missing entry is inserted with both names, the text and a default when one is given. An
 * existing entry gets only its text updated, and the entity's data set is returned.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.diteng.common.pdm.entity.FieldDictionaryEntity;

@LastModified(name = "王明", date = "2023-12-13")
@Component
public class SvrFieldDictionary implements IService {

    @DataValidates({
            @DataValidate(value = "table", message = "表名不允许为空！"),
            @DataValidate(value = "field", message = "字段名不允许为空！")
    })
    public DataSet modify(IHandle handle, DataRow headIn) {

        String table = headIn.getString("table");
        String field = headIn.getString("field");

        EntityOne<FieldDictionaryEntity> open = EntityOne.open(handle, FieldDictionaryEntity.class,
                new String[] {table, field});

        if (open.isEmpty()) {
            open.orElseInsert(item -> {
                item.setField_code_(field);
                item.setTable_name_(table);
                // The default is written only on insert and only when the input has a value for
                // it; the update branch leaves it unchanged.
                if (headIn.hasValue("default")) item.setDefault_(headIn.getString("default"));
                item.setText_(headIn.getString("text"));
            });
        } else {
            open.update(item -> item.setText_(headIn.getString("text")));
        }

        return open.dataSet().setOk();
    }
}
