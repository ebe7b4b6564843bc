/*
 * Serves a pie-chart card of product counts per brand. It takes the rows from
 * SvrPdmStatis.getPieData1 and renames each row's name_ and value_ to key and value, which match
 * the BodyOutEntity columns.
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

import site.diteng.common.my.forms.ui.IVuiReportPie;
import site.diteng.common.my.other.CardGroup;

@CardGroup("Pdm")
@Component
@Description("商品品牌统计数据")
@Permission("base.product.manage")
@ServiceCache(expire = 3600, level = ServiceCacheLevel.corp)
public class SvrCardProductBrand extends CustomEntityService<EmptyEntity, EmptyEntity,
        EmptyEntity, SvrCardProductBrand.BodyOutEntity> implements IVuiReportPie {
    public static final String title = "商品品牌统计数据";

    /**
     * Columns of the pie data: key holds the brand label and value holds its count.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "品牌")
        String key;
        @Column(length = 20, name = "数量")
        Integer value;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) {
        SvrPdmStatis svr = SpringBean.get(SvrPdmStatis.class);
        // An empty DataRow is passed, so no filter is applied to the statistics query.
        DataSet dataIn = svr.getPieData1(handle, DataRow.of());
        DataSet dataOut = new DataSet();
        // Rows map one to one, so an empty input yields an empty but OK result, with no field
        // definitions added.
        while (dataIn.fetch()) {
            dataOut.append()
                    .setValue("key", dataIn.getString("name_"))
                    .setValue("value", dataIn.getInt("value_"));
        }
        return dataOut.setOk();
    }
}
