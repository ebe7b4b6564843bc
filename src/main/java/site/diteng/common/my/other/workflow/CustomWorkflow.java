/*
 * Decides whether a document needs approval and, when it does, starts an approval round. check
 * asks the subclass to fill a WorkflowData through initData. It then reads the approvers of the
 * document type from s_workflow_user and the document's steps from s_workflow. Subclasses supply
 * initData, onPass and onFail, and may override the onNotifyNextUser and onAfterPass hooks.
 */
package site.diteng.common.my.other.workflow;

import java.util.List;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.my.forms.WorkflowSchemeImpl;

// 工作流：签核人员取 s_workflow_user（按单别、序），送签记录存于 s_workflow
public abstract class CustomWorkflow extends Handle implements WorkflowImpl {

    /**
     * Returns an empty list by default; subclasses override it to declare schemes.
     */
    public List<Class<? extends WorkflowSchemeImpl>> getSchemes() {
        return List.of();
    }

    protected abstract void initData(WorkflowData data, DataRow head) throws ServiceExecuteException, DataException;

    protected abstract void onPass(String tbNo, int it, String checkRemark) throws DataException;

    protected abstract void onFail(String tbNo, int it, String checkRemark) throws DataException;

    /**
     * Empty hook, called once each time a new round is written, with the approver of lowest It_.
     */
    protected void onNotifyNextUser(String flowUser, String tbNo, String subject) throws UserNotFindException {
    }

    public void onAfterPass(String tbNo, String userCode) throws UserNotFindException {
    }

    @Override
    public boolean check(DataRow head) throws DataException {
        WorkflowData data = new WorkflowData();
        try {
            // A service failure while filling the data is rethrown as DataException, so check
            // keeps its declared exception.
            initData(data, head);
        } catch (ServiceExecuteException e) {
            throw new DataException(e.getMessage(), e);
        }
        // If the subclass marks the data finished, approval is skipped and check reports that none
        // is needed.
        if (data.isFinish())
            return true;
        MysqlQuery users = new MysqlQuery(this);
        users.add("select It_,UserCode_ from %s", "s_workflow_user");
        users.addWhere().eq("CorpNo_", getCorpNo()).eq("TB_", data.getTb()).build();
        users.add("order by It_");
        users.openReadonly();
        // With no approvers set up for the document type, no approval is needed.
        if (users.eof())
            return true;
        MysqlQuery flow = new MysqlQuery(this);
        flow.add("select * from %s", "s_workflow");
        flow.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", data.getTbNo()).build();
        // E.g. steps with statuses 1 and 0 are still waiting, so check returns false; if no step
        // is 0 or -1 it returns true; any -1 falls through to a new round.
        flow.open();
        // a flow under way (no step rejected): passed once no step waits
        if (!flow.eof() && !flow.locate("Status_", -1))
            return !flow.locate("Status_", 0);
        // a refused round goes whole, the steps agreed before the refusal too
        flow.first();
        // Also runs when no rows exist, in which case it does nothing and a first submission goes
        // straight to writing the steps.
        while (!flow.eof())
            flow.delete();
        // One step per approver, each starting at status 0 with the same subject and remark and
        // with the current user recorded as applicant.
        while (users.fetch()) {
            flow.append();
            flow.setValue("CorpNo_", getCorpNo());
            flow.setValue("TB_", data.getTb());
            flow.setValue("TBNo_", data.getTbNo());
            flow.setValue("It_", users.getInt("It_"));
            flow.setValue("Subject_", data.getSubject());
            flow.setValue("Remark_", data.getRemark());
            flow.setValue("CheckUser_", users.getString("UserCode_"));
            flow.setValue("Status_", 0);
            flow.setValue("AppUser_", getUserCode());
            flow.setValue("AppDate_", new Datetime());
            flow.post();
        }
        // Goes back to the first approver, lowest It_ because of the order by, so that only that
        // one is notified.
        users.first();
        onNotifyNextUser(users.getString("UserCode_"), data.getTbNo(), data.getSubject());
        // false tells the caller the document is now waiting for approval.
        return false;
    }
}
