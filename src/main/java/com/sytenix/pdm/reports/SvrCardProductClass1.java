/*
 * Serves a bar-chart card of product counts per major class. Sample data registered as
 * CardProductClass1 takes priority; otherwise it maps the rows from SvrPdmStatis.getLineData1 to
 * key_ and value_ and attaches field definitions built from BodyOutEntity.
 */
package com.sytenix.pdm.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.IVuiReport;
import cn.cerc.mis.core.ServiceCache;
import cn.cerc.mis.core.ServiceCacheLevel;
import cn.cerc.mis.security.Permission;

import com.sytenix.pdm.services.SvrPdmStatis;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.SysMenuList;
import site.diteng.common.my.forms.ui.IVuiReportBar;
import site.diteng.common.my.other.CardGroup;

@CardGroup("Pdm")
@Component
@Description("商品大类统计数据")
@Permission("base.product.manage")
@ServiceCache(expire = 3600, level = ServiceCacheLevel.corp)
public class SvrCardProductClass1
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardProductClass1.BodyOutEntity>
        implements IVuiReportBar {
    public static final String title = "商品大类统计数据";

    /**
     * Field names here are read by IVuiReport.buildFields to produce the column definitions, so
     * renaming them changes the output keys.
     */
    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "大类")
        String key_;
        @Column(length = 20, name = "商品数")
        Integer value_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) {
        // 判断是否存在演示数据
        Optional<DataSet> sample = new SysMenuList().getSampleData(handle, "CardProductClass1");
        // When sample data exists, the statistics service is never called and the sample is
        // returned unchanged.
        if (sample.isPresent()) {
            return sample.get().setOk();
        }
        // 开始生成统计图
        SvrPdmStatis svr = SpringBean.get(SvrPdmStatis.class);
        DataSet used = svr.getLineData1(handle, DataRow.of());
        // An empty result is returned as is, so it carries no field definitions.
        if (used.eof()) {
            return used.setOk();
        }
        DataSet dataIn = used;
        // Meta mode keeps the field definitions added below in the returned data.
        DataSet dataOut = new DataSet().setMeta(true);
        // 添加相关数据
        while (dataIn.fetch()) {
            dataOut.append();
            dataOut.setValue("key_", dataIn.getString("name_")).setValue("value_", dataIn.getInt("value_"));
        }
        // 添加字段定义
        IVuiReport.buildFields(SvrCardProductClass1.BodyOutEntity.class)
                .forEach((key, value) -> dataOut.fields().add(key).setName(value));
        return dataOut.setOk();
    }
}
