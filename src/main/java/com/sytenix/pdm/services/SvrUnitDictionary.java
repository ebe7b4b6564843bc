/*
 * Serves lookups and edits of the per-corp unit dictionary, where each entry is keyed by its unit
 * text and holds a decimal reserve count, an enable flag and a remark. search filters the table
 * with optional conditions. append, download and modify each address a single entry through
 * EntityOne by its unit.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UnitDictionaryEntity;
import site.diteng.common.admin.other.exception.WorkingException;

@Component
public class SvrUnitDictionary implements IService {

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrUnitDictionary.class);
    }

    @Description("查询单位字典信息")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "unit_dictionary");
        SqlWhere where = query.addWhere();
        // 当前登录账套
        where.eq("corp_no_", handle.getCorpNo());
        // unit_ and SearchText_ both add a like condition on the same unit_ column; only
        // SearchText_ is trimmed first.
        if (headIn.hasValue("unit_")) {
            where.like("unit_", headIn.getString("unit_"), SqlWhere.LinkOptionEnum.All);
        }
        // The enable_ filter applies only when a value is given, so leaving it out returns enabled
        // and disabled units alike.
        if (headIn.hasValue("enable_")) {
            where.eq("enable_", headIn.getBoolean("enable_"));
        }
        if (headIn.hasValue("SearchText_")) {
            where.like("unit_", headIn.getString("SearchText_").trim(), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query.openReadonly();
        return query.setOk();
    }

    @Description("新增单位字典信息")
    public boolean append(IHandle handle, DataRow headIn) throws WorkingException {
        // The unit is trimmed before the lookup, so " kg" and "kg" address the same key; download
        // and modify pass unit_ as received, without trimming.
        String unit = headIn.getString("unit_").trim();
        // 单位已登记则不允许重复添加
        EntityOne.open(handle, UnitDictionaryEntity.class, unit)
                .isPresentThrow(() -> new WorkingException(Lang.as("该单位字典已登记，请勿重复添加")))
                .orElseInsert(item -> {
                    item.setUnit_(unit);
                    item.setDecimal_reserve_(headIn.getInt("decimal_reserve_"));
                    item.setEnable_(headIn.getBoolean("enable_"));
                    item.setRemark_(headIn.getString("remark_"));
                });
        return true;
    }

    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        String unit = headIn.getString("unit_");
        // 查询
        DataSet dataSet = EntityOne.open(handle, UnitDictionaryEntity.class, unit)
                .isEmptyThrow(() -> new WorkingException(Lang.as("该单位信息不存在")))
                .dataSet();
        return dataSet.setOk();
    }

    @Description("修改单位字典信息")
    public boolean modify(IHandle handle, DataRow headIn) throws WorkingException {
        String unit = headIn.getString("unit_");
        EntityOne.open(handle, UnitDictionaryEntity.class, unit)
                .isEmptyThrow(() -> new WorkingException(Lang.as("该单位信息不存在")))
                .update(item -> {
                    item.setDecimal_reserve_(headIn.getInt("decimal_reserve_"));
                    item.setEnable_(headIn.getBoolean("enable_"));
                    item.setRemark_(headIn.getString("remark_"));
                });
        return true;
    }
}
