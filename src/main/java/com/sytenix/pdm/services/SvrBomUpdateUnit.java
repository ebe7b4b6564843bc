/*
 * Copies each part's unit from the part master data onto every line of one BOM document belonging
 * to the caller's company. An unknown document number is refused with a validation error. All line
 * updates commit in one transaction.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.pdm.entity.BomL1Entity;
import site.diteng.common.pdm.entity.PartinfoEntity;

/**
 * 更新物料清单中的单位字段问题
 */
@Component
public class SvrBomUpdateUnit extends CustomEntityService<SvrBomUpdateUnit.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // 获取数据
        try (Transaction tx = new Transaction(handle)) {
            EntityMany<BomL1Entity> many = EntityMany.open(handle, BomL1Entity.class, sql -> {
                sql.eq("CorpNo_", handle.getCorpNo());
                sql.eq("TBNo_", headIn.TBNo_);
            });
            // If no lines match, the call stops with a validation error, so a nonexistent document
            // number never reports success.
            DataValidateException.stopRun(String.format(Lang.as("%s 不是一个有效的单据编号"), headIn.TBNo_),
                    many.isEmpty());

            // The batch cache looks parts up by part code. When a code is not found, ifPresent
            // does nothing and that line keeps its existing unit.
            BatchCache<PartinfoEntity> batch = EntityQuery.findBatch(handle, PartinfoEntity.class);
            
            many.updateAll(item -> batch.get(item.getPartCode_())
                    .ifPresent(part -> item.setUnit_(part.getUnit_())));
            tx.commit();
        }
        return new DataSet().setOk();
    }

    public static class HeadInEntity extends CustomEntity {

        @Column(name = "单据编号", length = 20, nullable = false)
        private String TBNo_;

    }
}
