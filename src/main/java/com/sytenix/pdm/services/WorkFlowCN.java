/*
 * Connects ECN change orders to the generic sign-off flow. initData fills the workflow record from
 * the order head, the two notice hooks send in-app messages that link to the order page, and the
 * pass and fail hooks move the order's status.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityOne;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.make.entity.ECNChangeHEntity;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.PdmServices;

// ECN change order sign-off (TB CN): a pass makes the order effective, a refusal returns it to draft.
@Component
@Scope("prototype")
public class WorkFlowCN extends CustomWorkflow {

    @Override
    protected void initData(WorkflowData data, DataRow head) {
        ECNChangeHEntity entity = head.asEntity(ECNChangeHEntity.class);
        data.setTb(TBType.CN.name());
        // The flow treats an order already at status 1 as finished.
        data.setFinish(entity.getStatus_() == 1);
        data.setTbNo(entity.getTb_no_());
        data.setSubject(String.format(Lang.as("成品料号：%s， 摘要：%s"), entity.getPart_code_(), entity.getSubject_()));
        data.setRemark(entity.getRemark_());
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // Tells the next signer that an order is waiting; the link carries the order number, so
        // the page opens that order.
        new MVDefaultSender(flowUser, Lang.as("您有一张ECN变更单等待审核"), subject)
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmECNChange.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // After a pass, userCode gets a result notice with the same link.
        new MVDefaultSender(userCode, Lang.as("ECN变更单审核结果通知"),
                String.format(Lang.as("ECN变更单 %s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmECNChange.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataException {
        // Status 1 is set through the ECN service, and elseThrow turns a failed call into an
        // exception instead of letting the pass go through silently.
        PdmServices.SvrECNChange.update_status.callLocal(this, DataRow.of("tb_no_", tbNo, "status_", 1)).elseThrow();
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        // An unknown order number throws TBNoNotFindException.
        var head = EntityOne.open(this, ECNChangeHEntity.class, tbNo).isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // Only an order at status 2 goes back to 0 and produces a notice; an order at any other
        // status is left as it is.
        if (head.get().getStatus_() == 2) {
            head.update(item -> item.setStatus_(0));
            // The creator gets the refuser's name and the reason, except when the creator is the
            // one fixed code compared here.
            if (!"99900101".equals(head.get().getCreate_user_())) {
                new MVDefaultSender(head.get().getCreate_user_(),
                        String.format(Lang.as("ECN变更单 %s 已被 %s 拒签"), tbNo, getSession().getUserName()),
                        String.format(Lang.as("拒签原因：%s"), checkRemark))
                        .append("<br/>")
                        .append(String.format("%s<a href=\"FrmECNChange.modify?tbNo=%s\">%s</a>",
                                Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                        .send(this);
            }
        }
    }
}
