/*
 * Builds pie-chart data for the Scm card group from SvrScmStatis.getPieData1. Each source row's
 * name_ and value_ are copied into a new row as key and value. The result is cached per corp for
 * an hour and requires conn.sup.manage.
 */
package com.sytenix.sup.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import com.sytenix.sup.services.SvrScmStatis;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.IVuiReportPie;
import site.diteng.common.my.other.CardGroup;

/**
 * 本周新增请购审核数据统计
 */
@CardGroup(value = "Scm")
@Component
@Description("本周新增请购审核数据")
@Permission("conn.sup.manage")
@ServiceCache(expire = 3600, level = ServiceCacheLevel.corp)
public class SvrCardSupWeeklyNewQuote extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardSupWeeklyNewQuote.BodyOutEntity>
        implements IVuiReportPie {
    public static final String title = "本周新增请购审核数据";

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        var origin = new SvrScmStatis().getPieData1(handle, DataRow.of());
        var dataOut = new DataSet();
        // The cursor is reset before the fetch loop so the loop walks origin from its start. If
        // origin is empty, the loop never runs and an empty OK dataset is returned.
        origin.first();
        while (origin.fetch()) {
            // The output fields are named key and value without underscores, matching
            // BodyOutEntity below. For example, a source row with name_ "A" and value_ 3 becomes
            // key "A" and value 3.
            dataOut.append().setValue("key", origin.getString("name_")).setValue("value", origin.getInt("value_"));
        }
        return dataOut.setOk();
    }

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "日期")
        String key;
        @Column(length = 20, name = "数量")
        Integer value;
    }
}
