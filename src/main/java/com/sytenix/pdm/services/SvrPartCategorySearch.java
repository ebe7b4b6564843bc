/*
 * Lists part categories, optionally narrowed by one search text, and returns them sorted by code.
 * When the text is present, a row is kept if its code, name or remark matches; when it is absent,
 * no condition is added.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;

import com.sytenix.pdm.entity.PartCategoryEntity;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 存货分类查询
 */
@Component
public class SvrPartCategorySearch extends CustomEntityService<
        SvrPartCategorySearch.HeadInEntity,
        EmptyEntity,
        EmptyEntity,
        PartCategoryEntity> {

    @Override
    protected DataSet process(IHandle handle, HeadInEntity head, List<EmptyEntity> body) {
        String search_text_ = head.search_text_;
        DataSet cursor = EntityQuery.findDataSet(handle, PartCategoryEntity.class, where -> {
            // With a null or empty text the where clause stays empty, so every category is
            // returned.
            if (!Utils.isEmpty(search_text_)) {
                where.AND()
                        .like("code_", search_text_)
                        .or().like("name_", search_text_)
                        .or().like("remark_", search_text_);
            }
        });
        // Rows are ordered by code_ before the set is marked OK and returned.
        cursor.setSort("code_");
        return cursor.setOk();
    }

    public static class HeadInEntity extends CustomEntity {
        @Column(name = "查询条件", length = 100)
        String search_text_;
    }
}
