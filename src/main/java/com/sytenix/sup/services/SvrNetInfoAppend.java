/*
 * Inserts a NetInfoEntity record from the head-in fields. The short name is checked through the
 * UK_Corp_ShortName key and the code through the primary key, and either existing match aborts
 * with a DataQueryException. When both checks pass, the new row gets the required fields, each
 * optional field that is non-empty, and the in-use status.
 */
package com.sytenix.sup.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import com.sytenix.sup.entity.NetInfoEntity;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

/**
 * @description: 新增平台所对接网货公司数据
 */
@Component
@Description("新增平台所对接网货公司表数据")
public class SvrNetInfoAppend extends CustomEntityService<SvrNetInfoAppend.HeadInEntity, EmptyEntity, EmptyEntity, NetInfoEntity> {

    @Override
    protected DataSet process(IHandle handle, SvrNetInfoAppend.HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // 网货公司简称不可重复
        var entityOne = EntityOne.open(handle,
                NetInfoEntity.UK_Corp_ShortName.class,
                headIn.short_name_
        ).isPresentThrow(() -> new DataQueryException(Lang.as("当前第三方平台简称 %s 已存在"), headIn.short_name_));
        // isPresentThrow stops the call when the code already exists. As a result, the
        // orElseInsert lambda only runs for a code with no row.
        EntityOne.open(handle, NetInfoEntity.class, headIn.code_)
                .isPresentThrow(() -> new DataQueryException(Lang.as("当前第三方平台代码 %s 已存在"), headIn.code_))
                .orElseInsert(ent -> {
                    ent.setCode_(headIn.code_);
                    ent.setName_(headIn.name_);
                    ent.setShort_name_(headIn.short_name_);
                    // Each optional field is written only when non-empty, so a blank input leaves
                    // the new entity's default in place instead of storing an empty string.
                    if (!Utils.isEmpty(headIn.credit_code_)) {
                        ent.setCredit_code_(headIn.credit_code_);
                    }
                    if (!Utils.isEmpty(headIn.net_url_)) {
                        ent.setNet_url_(headIn.net_url_);
                    }
                    if (!Utils.isEmpty(headIn.contact_)) {
                        ent.setContact_(headIn.contact_);
                    }
                    if (!Utils.isEmpty(headIn.mobile_)) {
                        ent.setMobile_(headIn.mobile_);
                    }
                    if (!Utils.isEmpty(headIn.address_)) {
                        ent.setAddress_(headIn.address_);
                    }
                    if (!Utils.isEmpty(headIn.remark_)) {
                        ent.setRemark_(headIn.remark_);
                    }
                    // Every record created here starts with the in-use status, whatever the caller
                    // sends.
                    ent.setUsed_(UsedEnum.使用中);
                });
        return entityOne.dataSet().setOk();
    }

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        /**
         * code_, name_ and short_name_ are declared non-nullable and are written unconditionally.
         * The fields below them are optional.
         */
        @Column(name = "网货公司代码", length = 10, nullable = false)
        String code_;
        @Column(name = "第三方平台全称", length = 30, nullable = false)
        String name_;
        @Column(name = "第三方平台简称", length = 30, nullable = false)
        String short_name_;
        @Column(name = "网货公司信用代码", length = 30)
        String credit_code_;
        @Column(name = "网货公司访问地址", length = 200)
        String net_url_;
        @Column(name = "联系人", length = 30)
        String contact_;
        @Column(name = "手机号码", length = 30)
        String mobile_;
        @Column(name = "网货公司企业地址信息", length = 200)
        String address_;
        @Column(name = "备注", length = 100)
        String remark_;

    }
}
