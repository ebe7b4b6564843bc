/*
 * Adds or refreshes customer-salesperson links from a list of body rows inside one transaction.
 * For each row, an existing cussales record keyed by customer and salesperson code only has its
 * status changed; otherwise a new record is inserted. When a row's level works out as 1,
 * updateCusSalesCode writes that salesperson onto the customer record and queues the changed row.
 * Queued rows are pushed through PushMallB2C only after the commit. SvrCusSalesDelete also calls
 * updateCusSalesCode with its own push list.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;

import jakarta.persistence.Column;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.PushMallB2C;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.entity.Cussales;
import site.diteng.common.crm.other.CusNotFindException;

/**
 * 1.添加客户主责业务人员，层级为1时在客户信息表更新业务代码
 * 2.如果记录已存在，则更新对应记录的状态字段
 * 3.返回处理结果
 */
@Component
@Scope("prototype")
@Description("添加客户主责业务")
public class SvrCusSalesAppend
        extends CustomEntityService<SvrCusSalesAppend.HeadInEntity,
        SvrCusSalesAppend.BodyInEntity, EmptyEntity, EmptyEntity> {

    /**
     * 头部实体类，用于接收头部数据
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        //状态字段
        @Column(name = "状态", nullable = false)
        String status_;
    }

    /**
     * 主体实体类，用于接收主体数据
     */
    @Strict(false)
    public static class BodyInEntity extends CustomEntity {
        //客户代码字段
        @Column(name = "客户代码", length = 10, nullable = false)
        String CusCode_;
        //主责业务代码字段
        @Column(name = "业务代码", length = 30, nullable = false)
        String SalesCode_;
        //层级字段
        @Column(name = "层级", length = 2, nullable = false)
        String Level_;
        //来源字段
        @Column(name = "来源", length = 4, nullable = false)
        int Source_;
        //备注字段
        @Column(name = "备注", length = 100)
        String Remark_;
        //创建用户字段
        @Column(name = "创建用户", length = 10)
        String AppUser_;
    }

    @Override
    protected DataSet process(
            IHandle handle,
            HeadInEntity headIn,
            List<BodyInEntity> bodyIn) throws DataException {
        // A missing or non-numeric status becomes 0. Example: "2" gives 2 and "" gives 0.
        int status = Utils.strToIntDef(headIn.status_, 0);
        // Customers changed inside the loop are collected here so that pushes happen only after
        // the commit.
        List<DataRow> pushList = new ArrayList<>();
        try (Transaction tx = new Transaction(handle)) {
            for (BodyInEntity item : bodyIn) {
                // Level "0" counts as 1, and a non-numeric level becomes 0, which never updates
                // the customer record. Example: "0" gives 1, "2" gives 2, "x" gives 0.
                int level = "0".equals(item.Level_) ? 1 : Utils.strToIntDef(item.Level_, 0);
                // If a record with this key exists, only its status changes and its level, source
                // and creator stay as they are.
                EntityOne.open(handle, Cussales.class, new String[]{item.CusCode_, item.SalesCode_})
                        .update(entity -> entity.setStatus_(status))
                        .orElseInsert(entity -> {
                            entity.setCusCode_(item.CusCode_);
                            entity.setSalesCode_(item.SalesCode_);
                            // An input level of "0" is stored as "1", and the level check below
                            // treats it as 1 too.
                            entity.setLevel_("0".equals(item.Level_) ? "1" : item.Level_);
                            entity.setSource_(item.Source_);
                            entity.setStatus_(status);
                            entity.setSource_(item.Source_);
                            // The creator is set only when one is supplied.
                            if (!Utils.isEmpty(item.AppUser_)) {
                                entity.setAppUser_(item.AppUser_);
                            }
                        });

                // This runs for both updated and inserted records, so re-sending an existing
                // level-1 link still checks the customer's salesperson.
                if (level == 1) {
                    updateCusSalesCode(handle, item.CusCode_, item.SalesCode_, pushList);
                }
            }
            // The commit comes before the pushes, so only saved changes are sent out. A failure
            // during a push comes after the data is already committed.
            tx.commit();
            for (DataRow cus : pushList) {
                PushMallB2C.updateCusInfo(handle.getSession(), cus);
            }
        }
        return new DataSet().setOk();
    }


    //更新客户信息表的业务代码，推送由调用者在提交后执行
    void updateCusSalesCode(
            IHandle handle,
            String cusCode,
            String salesCode,
            List<DataRow> pushList) throws CusNotFindException {
        // A missing customer raises CusNotFindException, which leaves process before the commit.
        EntityOne<CusInfoEntity> cdsCus = EntityOne.open(handle, CusInfoEntity.class, new String[]{cusCode});
        CusInfoEntity cusInfo = cdsCus.getElseThrow(
                () -> new CusNotFindException(cusCode)
        );
        // Nothing is written or queued when the customer already has this salesperson.
        if (!salesCode.equals(cusInfo.getSalesCode_())) {
            cdsCus.update(item -> item.setSalesCode_(salesCode));
            // The row is queued after the update, so current() already carries the new
            // salesperson code.
            pushList.add(cdsCus.current());
        }
    }
}
