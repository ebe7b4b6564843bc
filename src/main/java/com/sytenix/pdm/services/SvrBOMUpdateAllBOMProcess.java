/*
 * Sets the department of every BOML2 row in the current corporation that uses a given process code
 * to the department recorded on that process. The process is looked up first, and a missing
 * process raises an error. A process with an empty department returns an error data set without
 * updating anything.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.pdm.entity.BomProcessEntity;

@Component
@Description("回写BOM表没有部门的制程")
public class SvrBOMUpdateAllBOMProcess
        extends CustomEntityService<SvrBOMUpdateAllBOMProcess.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "制程代码", nullable = false)
        String Code_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        BomProcessEntity bomProcess = EntityOne.open(handle, BomProcessEntity.class, headIn.Code_)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到制程代码：%s"), headIn.Code_))
                .get();

        // Stops before the update so rows are never overwritten with an empty department.
        if (Utils.isEmpty(bomProcess.getDeptCode_())) {
            return new DataSet().setMessage(Lang.as("制程基本资料部门为空，更新失败")).setError();
        }

        BatchScript batchScript = new BatchScript(handle);
        String deptCode = quoteText(bomProcess.getDeptCode_());
        // Rows that already carry the target department are skipped; null departments are matched
        // explicitly because `<>` does not match NULL in SQL.
        batchScript.add("update %s set DeptCode_='%s' where CorpNo_='%s' and ProcCode_='%s' and (DeptCode_<>'%s' or DeptCode_ is null)",
                "BOML2", deptCode, quoteText(handle.getCorpNo()), quoteText(headIn.Code_), deptCode);
        batchScript.exec();
        return new DataSet().setOk();
    }

    /**
     * Doubles backslashes and single quotes before values go into the SQL text, e.g. a'b becomes
     * a''b; null is returned unchanged.
     */
    private static String quoteText(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
