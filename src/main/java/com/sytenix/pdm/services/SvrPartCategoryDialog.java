/*
 * Lists every category whose parent_code_ equals the requested code. A missing code is treated as
 * an empty string, which matches the categories saved with an empty parent code, as the append
 * service stores when no parent is given.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Strict;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;

import com.sytenix.pdm.entity.PartCategoryEntity;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class SvrPartCategoryDialog
        extends CustomEntityService<SvrPartCategoryDialog.HeadInEntity, EmptyEntity, EmptyEntity, PartCategoryEntity> {

    @Strict(value = false)
    public static class HeadInEntity extends CustomEntity {
        // 分类编码
        @Column(name = "分类编码", length = 10)
        String code_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) {
        String code = headIn.code_ == null ? "" : headIn.code_;
        return EntityQuery.findDataSet(handle, PartCategoryEntity.class, where -> where.eq("parent_code_", code)).setOk();
    }

}
