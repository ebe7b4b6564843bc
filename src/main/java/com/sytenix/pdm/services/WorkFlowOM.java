/*
 * Connects BOM bills to the generic sign-off flow. The subject shows the bill number and date, a
 * pass sets Status_ 1 through the BOM service, and a refusal resets a status-2 bill to 0 without
 * sending any notice.
 */
package com.sytenix.pdm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityOne;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.pdm.entity.BomHEntity;
import site.diteng.common.sign.PdmServices;

// BOM sign-off (TB OM): a pass makes the BOM effective, a refusal returns it to draft.
@Component
@Scope("prototype")
public class WorkFlowOM extends CustomWorkflow {

    @Override
    protected void initData(WorkflowData data, DataRow head) {
        data.setTb(TBType.OM.name());
        // A bill already at Status_ 1 counts as finished.
        data.setFinish(head.getInt("Status_") == 1);
        data.setTbNo(head.getString("TBNo_"));
        data.setSubject(String.format(Lang.as("产品BOM表：%s， 日期：%s"), head.getString("TBNo_"), head.getString("TBDate_")));
        data.setRemark(head.getString("Remark_"));
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataException {
        // elseThrow turns a failed status update into an exception.
        PdmServices.TAppBOM.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 1)).elseThrow();
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        var head = EntityOne.open(this, BomHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // Bills at any status other than 2 are left unchanged.
        if (head.get().getStatus_() == 2)
            head.update(item -> item.setStatus_(0));
    }
}
