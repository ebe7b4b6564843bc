/*
 * Updates the name, serial number length and remark of an existing part category identified by its
 * code. validateHeadIn requires a code and a serial length of at least 1. process opens the row
 * and throws if it is absent. It then refuses a new serial length once the category has issued
 * codes, and writes the three fields in a single update whose record set is returned.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.pdm.entity.PartCategoryEntity;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;

/**
 * 存货分类修改
 */
@Component
public class SvrPartCategoryModify
        extends CustomEntityService<SvrPartCategoryModify.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    @Override
    protected DataSet process(IHandle handle, HeadInEntity head, List<EmptyEntity> body) throws DataException {
        EntityOne<PartCategoryEntity> one = EntityOne
                .open(handle, PartCategoryEntity.class, head.code_)
                .isEmptyThrow(() -> new WorkingException(Lang.as("分类编号： %s 不存在！"), head.code_));

        // 判断流水号长度是否已被使用，如无使用可修改流水号长度
        PartCategoryEntity entity = one.get();
        // last_code_ of 0 means no serial number has been issued yet, so the length may still
        // change; for example, stored length 4, requested 5 and last_code_ 12 is rejected.
        if (entity.getSerial_no_length_() != head.serial_no_length_  && entity.getLast_code_() != 0) {
            throw new WorkingException(Lang.as("分类编号： %s 已经被使用，不允许修改流水号长度！"), head.code_);
        }

        // Only these three fields are written; code_ and last_code_ keep their stored values.
        return one.update(entity1 -> {
            entity1.setName_(head.name_);
            entity1.setSerial_no_length_(head.serial_no_length_);
            entity1.setRemark_(head.remark_);
        }).dataSet().disableStorage().setOk();
    }

    @Override
    protected void validateHeadIn(HeadInEntity head) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("分类编号不能为空！"), Utils.isEmpty(head.code_));
        // serial_no_length_ is an Integer, so null is tested first; otherwise the < 1 comparison
        // would unbox null and throw a NullPointerException.
        DataValidateException.stopRun(Lang.as("流水号长度不能为空和不能小于1！"), head.serial_no_length_ == null || head.serial_no_length_ < 1);
    }

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "分类编号", length = 10)
        private String code_;
        @Column(name = "分类名称", length = 30)
        private String name_;
        @Column(name = "流水号长度", length = 11)
        private Integer serial_no_length_;
        @Column(name = "备注", length = 100)
        private String remark_;
    }
}
