/*
 * Serves the supplier summary card for the Scm card group by delegating to SvrScmStatis.getData
 * with an empty request row. The result is cached per corp for 3600 seconds, and callers need the
 * conn.sup.manage permission.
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

import site.diteng.common.my.forms.ui.IVuiReportGroup;
import site.diteng.common.my.other.CardGroup;

/**
 * 供应商数据统计摘要
 */
@CardGroup(value = "Scm")
@Component
@Description("供应商数据摘要")
@Permission("conn.sup.manage")
@ServiceCache(expire = 3600, level = ServiceCacheLevel.corp)
public class SvrCardSupSummary extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardSupSummary.BodyOutEntity>
        implements IVuiReportGroup {
    public static final String title = "供应商数据摘要";

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // If the statistics set has no rows, this fresh empty DataSet is returned instead of
        // origin. No head values from origin reach the caller in that case.
        DataSet dataOut = new DataSet();
        DataSet origin = new SvrScmStatis().getData(handle, DataRow.of());
        if (!origin.eof()) {
            dataOut = origin;
        }
        return dataOut.setOk();
    }

    /**
     * This class only supplies the output type parameter of the service, and process never
     * references it. The rows actually returned are whatever getData produces.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "键")
        String key_;
        @Column(length = 20, name = "值")
        Integer value_;
    }
}
