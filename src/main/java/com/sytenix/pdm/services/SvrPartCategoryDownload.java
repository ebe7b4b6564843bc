/*
 * Looks up one part category by its code and returns that category's fields as the head of an
 * otherwise empty result DataSet. validateHeadIn rejects a blank code, and process queries by that
 * code, failing with a message when no row exists.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.pdm.entity.PartCategoryEntity;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;

@Component
public class SvrPartCategoryDownload extends CustomEntityService<
        SvrPartCategoryDownload.HeadInEntity,
        EmptyEntity,
        EmptyEntity,
        PartCategoryEntity> {

    @Override
    protected DataSet process(IHandle handle, HeadInEntity head, List<EmptyEntity> body) throws DataException {
        String code = head.code_;
        // findOne keys on the code alone; a missing row comes back as an empty Optional, which the
        // next check turns into an error.
        Optional<PartCategoryEntity> optional = EntityQuery.findOne(handle, PartCategoryEntity.class, code);
        if (optional.isEmpty()) {
            // The code is formatted into the message so the caller sees which category was not
            // found.
            throw new WorkingException(Lang.as("存货分类： %s 不存在！"), code);
        }

        DataSet dataOut = new DataSet();
        // Every column of the found entity is copied into the head; no body rows are added.
        dataOut.head().loadFromEntity(optional.get());
        return dataOut.setOk();
    }

    @Override
    protected void validateHeadIn(HeadInEntity head) throws DataValidateException {
        // stopRun raises when its condition is true, so a null or empty code stops the call with
        // this message.
        DataValidateException.stopRun(Lang.as("分类编码不允许为空！"), Utils.isEmpty(head.code_));
    }

    public static class HeadInEntity extends CustomEntity {
        @Column(name = "分类编码", length = 10)
        String code_;
    }
}
