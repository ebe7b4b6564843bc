/*
 * Removes one customer-salesperson link and renumbers that customer's remaining links inside one
 * transaction. After it deletes the record keyed by customer and salesperson code, it visits every
 * remaining cussales row of the customer and sets Level_ to the row's position. The first row's
 * salesperson becomes the customer's salesperson through SvrCusSalesAppend.updateCusSalesCode.
 * Customer rows changed that way are pushed after the commit.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Strict;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;

import jakarta.persistence.Column;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.PushMallB2C;
import site.diteng.common.crm.entity.Cussales;
import site.diteng.common.crm.other.CusNotFindException;

/**
 * 1.根据客户代码和业务代码删除客户主责业务
 * 2.判断是否是第一条客户主责业务，如果是则更新客户信息表的业务代码
 * 3.更新所有记录的Level字段
 * 4.返回处理结果
 */
@Component
@Scope("prototype")
@Description("删除客户主责业务")
public class SvrCusSalesDelete
        extends CustomEntityService<SvrCusSalesDelete.HeadInEntity
        , EmptyEntity, EmptyEntity, EmptyEntity> {

    /**
     * 头部实体类，包含客户代码和业务代码字段
     */
    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        // 客户代码字段
        @Column(name = "客户代码", length = 10, nullable = false)
        private String CusCode_;
        // 业务代码字段
        @Column(name = "业务代码", length = 30, nullable = false)
        private String SalesCode_;
    }

    @Override
    protected DataSet process(
            IHandle handle,
            HeadInEntity headIn,
            List<EmptyEntity> bodyIn) throws DataException {
        List<DataRow> pushList = new ArrayList<>();
        try (Transaction tx = new Transaction(handle)) {
            // 删除客户主责业务并更新Level字段
            EntityOne<Cussales> cusSales = EntityOne.open(handle, Cussales.class, new String[]{headIn.CusCode_, headIn.SalesCode_})
                    .isEmptyThrow(() -> new DataValidateException(String.format(Lang.as("客户主责业务 %s 不存在，请核查"), headIn.SalesCode_)));
            cusSales.delete();
            // Rows are opened by customer code alone, and their order sets the new levels.
            // Example: remaining rows A and B give A level 1, and A becomes the customer's
            // salesperson, while B gets level 2. When no rows remain, the customer's salesperson
            // code is left unchanged.
            EntityMany.open(handle, Cussales.class, new String[]{headIn.CusCode_})
                    .updateAll(item -> {
                        int recNo = item.findRecNo();
                        if (recNo == 1) {
                            try {
                                // A plain instance is enough because updateCusSalesCode works only
                                // with its arguments and pushList.
                                new SvrCusSalesAppend()
                                        .updateCusSalesCode(handle, headIn.CusCode_, item.getSalesCode_(), pushList);
                            } catch (CusNotFindException e) {
                                // The update lambda cannot throw the checked exception, so it is
                                // rethrown unchecked, which still ends the call before the commit.
                                throw new RuntimeException(e.getMessage(), e);
                            }
                        }
                        item.setLevel_(String.valueOf(recNo));
                    });
            // The pushes follow the commit, as in SvrCusSalesAppend.
            tx.commit();
            for (DataRow cus : pushList) {
                PushMallB2C.updateCusInfo(handle.getSession(), cus);
            }
        }
        return new DataSet().setOk();
    }
}
