/*
 * Serves a product summary card by returning SvrPdmStatis.getData directly when it has rows.
 * Otherwise it returns a new empty set, so callers always receive an OK result.
 */
package com.sytenix.pdm.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import com.sytenix.pdm.services.SvrPdmStatis;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.IVuiReportGroup;
import site.diteng.common.my.other.CardGroup;

@CardGroup("Pdm")
@Component
@Description("产品数据摘要")
@Permission("base.product.manage")
@ServiceCache(expire = 1800, level = ServiceCacheLevel.corp)
public class SvrCardProductSummary extends
        CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardProductSummary.BodyOutEntity>
        implements IVuiReportGroup {
    public static final String title = "产品数据摘要";

    /**
     * Declares key/value columns for the summary, but process does not reshape the service rows to
     * match them.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "键")
        String key_;
        @Column(length = 20, name = "值")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) {
        DataSet dataOut = new DataSet();
        SvrPdmStatis svr = SpringBean.get(SvrPdmStatis.class);
        DataSet ds = svr.getData(handle, DataRow.of());
        // A non-empty service result replaces dataOut wholesale, so its own fields and head pass
        // through untouched.
        if (!ds.eof()) {
            dataOut = ds;
        }
        return dataOut.setOk();
    }
}
