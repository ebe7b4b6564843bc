/*
 * Removes every line whose Genre_ is non-blank from one BOM document. The remaining lines are then
 * renumbered 1, 2, 3… in the order the entity collection holds them. Both steps commit together,
 * so either all or none of the changes are stored.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.CustomEntityService;

import jakarta.persistence.Column;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

import site.diteng.common.pdm.entity.BomL1Entity;

/**
 * 删除座芯件信息
 */
@Component
public class SvrBomRemoveAssembly extends
        CustomEntityService<SvrBomRemoveAssembly.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) {
        try (Transaction tx = new Transaction(handle)) {
            // The lines are loaded by the document number given in the request head.
            EntityMany<BomL1Entity> entity = EntityMany.open(handle, BomL1Entity.class, headIn.TBNo_);
            // 删除Genre_不为空的BOM单身项
            entity.deleteIf(item -> !Utils.isBlank(item.getGenre_()));
            // 重新编排序号
            AtomicInteger it = new AtomicInteger(0);
            entity.updateAll(item -> item.setIt_(it.incrementAndGet()));
            tx.commit();
        }
        return new DataSet().setOk();
    }

    public static class HeadInEntity extends CustomEntity {

        /**
         * Required input, up to 20 characters.
         */
        @Column(name = "单据编号", length = 20, nullable = false)
        private String TBNo_;

    }
}
