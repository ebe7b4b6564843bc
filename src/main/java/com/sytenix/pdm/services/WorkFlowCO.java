/*
 * Supplies workflow hooks for cost-estimate documents backed by PCostEstimateHEntity. initData
 * converts a header row into workflow data: type CO, finished only at status 1, plus a subject
 * built from the counterpart's short name, part code, quantity and total cost. onNotifyNextUser
 * and onAfterPass send messages whose link carries the document number to FrmTranCO.modify. onPass
 * sets status 1 through the local SvrTranCO.updateStatus service. onFail reverts status 2 to 0 and
 * tells the creator. No approval schemes are offered.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;

import com.sytenix.pdm.entity.PCostEstimateHEntity;

import java.util.List;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.PdmServices;

@Component
@LastModified(main = "王明", name = "王明", date = "2024-03-02")
public class WorkFlowCO extends CustomWorkflow {

    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        // No schemes are offered. This returns an immutable empty list.
        return List.of();
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        PCostEstimateHEntity entity = cdsTranH.asEntity(PCostEstimateHEntity.class);
        data.setTb(TBType.CO.name());
        // Only status 1 counts as finished. Every other status leaves the flow open.
        data.setFinish(entity.getStatus_() == 1);
        data.setTbNo(entity.getTb_no_());

        String cusCode = entity.getCus_code_();
        // Both the customer and the supplier lookups are loaded, even though each call uses only
        // one of them.
        var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        var supList = EntityQuery.findBatch(this, SupInfoEntity.class);

        String cusName;
        // A code starting with "S" is looked up among suppliers, and any other code among
        // customers. In both cases cusCode is passed as the lookup key.
        if (cusCode.startsWith("S")) {
            cusName = supList.getOrDefault(SupInfoEntity::getShortName_, cusCode);
        } else {
            cusName = cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode);
        }
        // The subject is the text approvers receive later in onNotifyNextUser as the message body.
        data.setSubject(String.format(Lang.as("适用对象：%s， 制成品料号：%s， 料品数量：%s， 总成本：%s"),
                cusName, entity.getPart_code_(), entity.getNum_(), entity.getTotal_amount_()));
        data.setRemark(entity.getRemark_());
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        // Notifies the next approver. The link repeats tbNo as both the query parameter and the
        // link text.
        new MVDefaultSender(flowUser, Lang.as("您有一条成本估价单等待审核"), subject)
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTranCO.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
	public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        // Sent to the given userCode after the document passes, with the same detail-page link as
        // the approver notice.
        new MVDefaultSender(userCode, Lang.as("成本估价单审核结果通知"),
                String.format(Lang.as("成本估价单 %s 已经审核通过"), tbNo))
                .append("<br/>")
                .append(String.format("%s<a href=\"FrmTranCO.modify?tbNo=%s\">%s</a>",
                        Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataException {
        // The status change goes through the local service call rather than a direct entity
        // update. elseThrow is applied to the call's result.
        PdmServices.SvrTranCO.updateStatus.callLocal(this, DataRow.of(
                "tb_no_", tbNo,
                "status_", 1
        )).elseThrow();
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        // A document number with no matching header raises TBNoNotFindException before anything
        // changes.
        var head = EntityOne.open(this, PCostEstimateHEntity.class, tbNo)
                        .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        // Only a document in status 2 is reset to 0. Any other status is left as it is, and no
        // rejection notice is sent.
        if(head.get().getStatus_() == 2) {
            head.update(item -> {
                item.setStatus_(0);
            });
            // A creator whose code equals this literal gets no rejection message, although the
            // status is still reset.
            if(!"99900101".equals(head.get().getCreate_user_())) {
                // The subject names the rejecting user from the current session, and the body
                // carries the check remark.
                String subject = String.format(Lang.as("成本估价单 %s 已被 %s 拒签"),
                tbNo, getSession().getUserName());
                new MVDefaultSender(head.get().getCreate_user_(), subject,
                        String.format(Lang.as("拒签原因：%s"), checkRemark))
                      .append("<br/>")
                      .append(String.format("%s<a href=\"FrmTranCO.modify?tbNo=%s\">%s</a>",
                                Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                      .send(this);
            }
        }
    }
}
