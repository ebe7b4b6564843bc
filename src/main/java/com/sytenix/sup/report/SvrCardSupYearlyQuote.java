/*
 * Produces bar-chart data for the Scm card group. Configured sample data for "CardSupYearlyQuote"
 * is returned first when it exists. Otherwise rows from SvrScmStatis.getLineData1 are mapped into
 * key_ and value_, and field metadata taken from BodyOutEntity is attached. The result is cached
 * per corp for an hour behind conn.sup.manage.
 */
package com.sytenix.sup.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.IVuiReport;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import com.sytenix.sup.services.SvrScmStatis;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

/**
 * 本年请购审核数据
 */
@CardGroup(value = "Scm")
@Component
@Description("本年请购审核数据")
@Permission("conn.sup.manage")
@ServiceCache(expire = 3600, level = ServiceCacheLevel.corp)
public class SvrCardSupYearlyQuote extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardSupYearlyQuote.BodyOutEntity>
        implements IVuiReportBar {
    public static final String title = "本年请购审核数据";

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // When sample data is present, the statistics query is never run.
        var sampleData = new SysMenuList().getSampleData(handle, "CardSupYearlyQuote");
        if (sampleData.isPresent()) {
            return sampleData.get().setOk();
        }
        DataSet origin = new SvrScmStatis().getLineData1(handle, DataRow.of());
        // An empty origin is returned as it is, so that response carries no metadata fields built
        // below.
        if (origin.eof())
            return origin.setOk();

        // setMeta(true) makes the field definitions travel with the data, which the buildFields
        // step below depends on.
        DataSet dataOut = new DataSet().setMeta(true);
        origin.first();
        while (origin.fetch()) {
            dataOut.append();
            dataOut.setValue("key_", origin.getString("name_"))
                    .setValue("value_", origin.getInt("value_"));
        }

        // Runs after the rows are filled and registers each BodyOutEntity field with its display
        // name from the field-to-name map.
        IVuiReport.buildFields(BodyOutEntity.class)
                .forEach((field, name) -> dataOut.fields().add(field).setName(name));

        return dataOut.setOk();
    }

    /**
     * This class is the source of the field metadata. Its field names must stay key_ and value_ to
     * match the columns written in the loop above.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "日期")
        String key_;
        @Column(length = 20, name = "数量")
        Integer value_;
    }
}
