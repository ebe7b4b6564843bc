/*
 * Connects the purchase-receipt change document (type UA) to the generic workflow. initData fills
 * the workflow record from the head row and its change lines, and the on* callbacks react to each
 * approval step. A pass sets the document to effective through a local service call. A rejection
 * returns a document that is still sent-for-signing to not-effective and mails its creator. Each
 * notification is an internal message with a link to the document's edit page.
 */
package com.sytenix.pur.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.pur.entity.Trana2ChangeBEntity;
import com.sytenix.pur.entity.Trana2ChangeHEntity;

import java.util.Set;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.sign.TradeServices;

@Component
public class WorkFlowUA extends CustomWorkflow {

  @Override
  protected void initData(WorkflowData data, DataRow cdsTranH)
      throws ServiceExecuteException, DataException {
    String tbNo = cdsTranH.getString("tb_no_");
    // Loads all change lines for this document number; each one adds a line to the subject,
    // separated by <br>.
    Set<Trana2ChangeBEntity> trana2ChangeB =
        EntityQuery.findMany(this, Trana2ChangeBEntity.class, tbNo);
    StringBuilder subject = new StringBuilder();
    trana2ChangeB.forEach(item -> {
      // Quantities print with no decimals and prices with two, so a price of 3.456 shows as 3.46.
      subject.append(String.format(
          Lang.as("单号 %s， 序 %d， 数量 %.0f， 价格 %.2f， 原数量 %.0f， 原价格 %.2f"),
          item.getSrc_no_(), item.getSrc_it_(), item.getNum_(), item.getPrice_(),
          item.getSrc_num_(), item.getSrc_price_())).append("<br>");
    });

    data.setTb(TBType.UA.name());
    data.setTbNo(tbNo);
    data.setSubject(subject.toString());
    // The workflow counts as finished only when the head status is already effective.
    data.setFinish(
        cdsTranH.getEnum("status_", TBStatusEnum.class) == TBStatusEnum.已生效);
    data.setRemark(cdsTranH.getString("remark_"));
  }

  // 通知下一个员工
  @Override
  protected void onNotifyNextUser(String flowUser, String tbNo, String subject)
      throws UserNotFindException {
    // The flow user gets the same text as both title and body, followed by a link built from the
    // document number.
    new MVDefaultSender(flowUser,
        Lang.as("您有一张进货单变更单等待审核"),
        Lang.as("您有一张进货单变更单等待审核")).append("<br/>")
            .append("<br/>")
            .append(String.format("%s<a href=\"FrmTranUA.modify?tbNo=%s\">%s</a>",
                Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
            .send(this);
  }

  // 审核完成-同意（发信通知）
  @Override
  public void onAfterPass(String tbNo, String userCode)
      throws UserNotFindException {
    new MVDefaultSender(userCode, Lang.as("进货单变更单审核结果通知"),
        String.format(Lang.as("进货单变更单%s已经审核通过"), tbNo)).append("<br/>")
            .append(String.format("%s<a href=\"FrmTranUA.modify?tbNo=%s\">%s</a>",
                Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
            .send(this);
  }

  // 审核通过 更新进货单变更单状态为已生效
  @Override
  protected void onPass(String tbNo, int it, String checkRemark)
      throws DataException {
    //更新状态
    ServiceSign svr = TradeServices.SvrTranUA.update_status.callLocal(this,
        DataRow.of("Status_", TBStatusEnum.已生效, "TBNo_", tbNo));
    // A failed status update throws with the service's own message, so the pass step cannot end as
    // if it had succeeded.
    DataValidateException.stopRun(svr.message(), svr.isFail());
  }

  // 审核未通过-退回为未生效（发信通知）
  @Override
  protected void onFail(String tbNo, int it, String checkRemark)
      throws DataException {

    EntityOne<Trana2ChangeHEntity> head =
        EntityOne.open(this, Trana2ChangeHEntity.class, tbNo);
    Trana2ChangeHEntity headEntity = head.get();
    // Only a document still in the sent-for-signing state is reverted; any other status leaves the
    // head unchanged and sends no mail.
    if (headEntity.getStatus_() == TBStatusEnum.已送签) {
      head.update(item -> item.setStatus_(TBStatusEnum.未生效));
      // The creator is not mailed when its user code equals this fixed literal.
      if (!"99900101".equals(headEntity.getCreate_user_())) {
        String subject = String.format(Lang.as("进货单变更单 %s 已被 %s 拒签"), tbNo,
            getSession().getUserName());
        new MVDefaultSender(headEntity.getCreate_user_(), subject,
            String.format(Lang.as("拒签原因：%s"), checkRemark)).append("<br/>")
                .append(String.format("%s<a href=\"FrmTranUA.modify?tbNo=%s\">%s</a>",
                    Lang.as("点击单号可进入单据明细页面："), tbNo, tbNo))
                .send(this);
      }
    }
  }
}
