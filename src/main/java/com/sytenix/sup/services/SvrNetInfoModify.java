/*
 * Updates an existing NetInfoEntity found by code_. It first rejects a short name already used by
 * a different code, then requires the target row to exist. Name, short name and used status are
 * always overwritten, while the optional fields change only when the input is non-empty.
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
 * @description: 修改平台所对接网货公司数据
 */
@Component
@Description("修改平台所对接网货公司表数据")
public class SvrNetInfoModify extends CustomEntityService<SvrNetInfoModify.HeadInEntity, EmptyEntity, EmptyEntity, NetInfoEntity> {

    @Override
    protected DataSet process(IHandle handle, SvrNetInfoModify.HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        // 简称不可与其他网货公司重复
        EntityOne.open(handle,
                        NetInfoEntity.class,
                        (where) -> where.neq("code_", headIn.code_).eq("short_name_", headIn.short_name_)
                ).isPresentThrow(() -> new DataQueryException(Lang.as("%s 简称已存在"), headIn.short_name_));

        // isEmptyThrow aborts before any write when the code is unknown, so update only ever runs
        // on an existing row.
        var entityOne = EntityOne.open(handle, NetInfoEntity.class, headIn.code_)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("编号为 %s 第三平台不存在"), headIn.code_));
        entityOne.update(ent -> {
            ent.setName_(headIn.name_);
            ent.setShort_name_(headIn.short_name_);
            // Because blank inputs are skipped, this service cannot clear an optional field.
            // Sending an empty remark_, for example, keeps the stored remark.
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
            // used_ is written on every call, so callers must always send the current status.
            // Otherwise the status is overwritten with whatever arrives.
            ent.setUsed_(headIn.used_);
        });
        return entityOne.dataSet().setOk();
    }

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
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
        @Column(name = "使用状态", length = 1, nullable = false)
        UsedEnum used_;
    }
}
