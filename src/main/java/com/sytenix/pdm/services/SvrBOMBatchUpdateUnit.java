/*
 * Brings the unit on BOM material lines in line with the unit stored on each line's part record.
 * Each input row names a BOM line by document number and sequence. After a permission check, all
 * lines are handled in one transaction. Lines whose BOM row or part record is missing are skipped,
 * and a change-log entry is saved before each unit update.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.SecurityPolice;

import jakarta.persistence.Column;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.ord.services.TBChangeLog;
import site.diteng.common.pdm.entity.BomL1Entity;
import site.diteng.common.pdm.entity.PartinfoEntity;

@Component
@Description("批次修改BOM材料单位")
public class SvrBOMBatchUpdateUnit
    extends CustomEntityService<EmptyEntity, SvrBOMBatchUpdateUnit.DataInEntity, EmptyEntity, EmptyEntity> {

    /**
     * One row per BOM line; both fields are required and together form the key used to open the
     * line.
     */
    public static class DataInEntity extends CustomEntity {
        @Column(name = "单据编号", nullable = false)
        String TBNo_;
        @Column(name = "单序", nullable = false)
        String It_;
    }

    @Override
    protected DataSet process(IHandle iHandle, EmptyEntity headIn, List<DataInEntity> bodyIn) throws DataException {
        // 判断用户是否有权限修改BOM
        if (!SecurityPolice.check(iHandle, "make.base.data", "update")) {
            throw new DataValidateException(Lang.as("您没有BOM表修改权限，无法修改材料清单！"));
        }
        // The batch cache serves part lookups by part code for every line in the loop below.
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(iHandle, PartinfoEntity.class);
        try (Transaction tx = new Transaction(iHandle)) {
            for (var item : bodyIn) {
                String tbNo = item.TBNo_;
                String it = item.It_;
                EntityOne<BomL1Entity> one = EntityOne.open(iHandle, BomL1Entity.class, new String[]{tbNo, it});
                if (one.isEmpty()) {
                    continue;
                }
                BomL1Entity bomL1Entity = one.get();
                Optional<PartinfoEntity> optional = partList.get(bomL1Entity.getPartCode_());
                if (optional.isEmpty()) {
                    continue;
                }
                String newUnit = optional.get().getUnit_();
                // A part with an empty unit, or with a unit already equal to the line's, leaves
                // both the line and the log untouched.
                if (Utils.isNotEmpty(newUnit) && !newUnit.equals(bomL1Entity.getUnit_())) {
                    TBChangeLog obj = new TBChangeLog();
                    obj.setTb(TBType.OM.name());
                    obj.setTbNo(tbNo);
                    // It_ must parse as an integer; otherwise NumberFormatException leaves the
                    // loop before the commit is reached.
                    obj.setIt(Integer.parseInt(it));
                    obj.setLog(Lang.as("更新BOM使用材料单位"));
                    obj.setField("Unit_");
                    obj.setFieldName(Lang.as("单位"));
                    obj.setOldValue(bomL1Entity.getUnit_());
                    obj.setNewValue(newUnit);
                    obj.save(iHandle);
                    one.update(entity -> entity.setUnit_(newUnit));
                }
            }
            // The commit is reached only after every item is handled, so all logs and unit changes
            // go in together.
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
