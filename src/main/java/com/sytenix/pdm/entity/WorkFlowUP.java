/*
 * Runs the approval workflow for the UP document type through the hooks of CustomWorkflow.
 * initData fills WorkflowData from a header row, reading status_, tb_no_, src_code_, tb_date_,
 * create_user_ and remark_, and looks up the assembly name for the subject. onNotifyNextUser
 * messages the next approver with a link to FrmAssemblyChange.modify. onPass sets the status to
 * 已生效 through the local update_status service, and onAfterPass tells a user the document was
 * approved. onFail reloads the header, moves a document that is in 已送签 back to 未生效, and messages
 * its creator with the reason.
 */
package com.sytenix.pdm.entity;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.TBStatusEnum;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.forms.WorkflowSchemeImpl;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowData;
import site.diteng.common.my.utils.sender.MVDefaultSender;
import site.diteng.common.pdm.entity.PartAssemblyHEntity;
import site.diteng.common.sign.PdmServices;

/**
 * Prototype scope makes Spring build a new instance on each lookup, so separate workflow runs
 * never share one object.
 */
@Component
@Scope("prototype")
public class WorkFlowUP extends CustomWorkflow {
    /**
     * Returns an immutable empty list, so this workflow declares no scheme classes.
     */
    @Override
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        return List.of();
    }

    @Override
    protected void initData(WorkflowData data, DataRow cdsTranH) throws ServiceExecuteException, DataException {
        data.setTb(TBType.UP.name());
        // The finish flag is true only when status_ is exactly 1; every other value leaves the
        // workflow unfinished.
        data.setFinish(cdsTranH.getInt("status_") == 1);
        data.setTbNo(cdsTranH.getString("tb_no_"));

        // Looks up the assembly header by the src_code_ value through a batch cache. If no header
        // is found, the subject shows an empty name instead of failing.
        BatchCache<PartAssemblyHEntity> partAssembly = EntityQuery.findBatch(this, PartAssemblyHEntity.class);
        Optional<PartAssemblyHEntity> assembly = partAssembly.get(cdsTranH.getString("src_code_"));
        String srcCodeName = assembly.isPresent() ? assembly.get().getName_() : "";

        var userList = SpringBean.get(UserList.class);
        // The template is passed through Lang.as before formatting, and the create_user_ code is
        // shown as a display name from the UserList cache.
        data.setSubject(String.format(Lang.as("组件名称：%s， 日期：%s， 制单人：%s"),srcCodeName, cdsTranH.getString("tb_date_"), userList.getName(cdsTranH.getString("create_user_"))));
        data.setRemark(cdsTranH.getString("remark_"));
    }

    @Override
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
        //已送签，通知下一请核人他有一张新单据需要处理
        var sb = new StringBuffer();
        // The document number appears both in the link's query string and as its text. The
        // trailing <br/> puts the subject on its own line under the link.
        sb.append(String.format("%s <a href=\"FrmAssemblyChange.modify?tbNo=%s\">%s</a> %s",
                Lang.as("料品组件变更单"), tbNo, tbNo, Lang.as("等待审核"))).append("<br/>");
        sb.append(subject);

        new MVDefaultSender(flowUser,
                Lang.as("您有一条料品组件变更单等待审核"),
                sb.toString())
                .send(this);
    }

    @Override
    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
        var sb = new StringBuffer();
        // Notifies the given userCode. Unlike the next-approver message, no subject line is
        // appended.
        sb.append(String.format("%s <a href=\"FrmAssemblyChange.modify?tbNo=%s\">%s</a> %s",
                Lang.as("料品组件变更单"), tbNo, tbNo, Lang.as("已经审核通过"))
        );

        new MVDefaultSender(userCode,
                Lang.as("料品组件变更单审核结果通知"),
                sb.toString())
                .send(this);
    }

    @Override
    protected void onPass(String tbNo, int it, String checkRemark) throws DataException {
        // Status is sent as the ordinal of 已生效. elseThrow turns a failed service result into an
        // exception, so a failed update stops the pass instead of being ignored.
        PdmServices.SvrAssemblyChange.update_status.callLocal(
                this,
                DataRow.of("tb_no_", tbNo, "status_", TBStatusEnum.已生效.ordinal()))
                .elseThrow();
    }

    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        // isEmptyThrow raises TBNoNotFindException when no header matches tbNo, so the later
        // head.get calls always have a record.
        EntityOne<AssemblyChangeHEntity> head = EntityOne.open(this, AssemblyChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
        int status = head.get().getStatus_();

        // 保护策略，如单据不是已送签状态，则不处理
        if (status != TBStatusEnum.已送签.ordinal()) {
            // Because of this check, a repeated rejection, or one on a document already back in
            // 未生效, changes nothing and sends no message.
            return;
        }
        // The status is written as an ordinal, like the comparison above, so reordering
        // TBStatusEnum would change what stored values mean.
        head.update(item ->
                item.setStatus_(TBStatusEnum.未生效.ordinal())
        );
        // The creator gets the rejection message unless the creator code equals this fixed code;
        // in that case the status still changes but no message is sent.
        if(!"99900101".equals(head.get().getCreate_user_())){
            var sb = new StringBuffer();
            // The message names the rejecting user from the current session and puts the rejection
            // reason on the next line.
            sb.append(String.format(Lang.as("料品组件变更单 %s%s%s 已被 %s 拒签"), String.format("<a href=\"FrmAssemblyChange.modify?tbNo=%s\">", tbNo), tbNo, "</a>", getSession().getUserName()))
                    .append("<br/>");
            sb.append(String.format(Lang.as("拒签原因：%s"), checkRemark));
            new MVDefaultSender(
                    head.get().getCreate_user_(),
                    Lang.as("料品组件变更单审核拒绝"),
                    sb.toString())
                    .send(this);
        }
    }


}
