/*
 * Works on a document's approval steps in s_workflow for the handle's company, always read through
 * open in It_ order. addWorkflowButton finds the first pending step; when it is the current
 * user's, it adds approve and reject buttons and the sign pad, taking any kept signature from
 * keptSign. The two update methods delete the steps so approval starts over. notifyUsers hands a
 * passed document to the workflow object.
 */
package site.diteng.common.my.config;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowImpl;

// 工作流记录（s_workflow）的页面按钮与状态维护
public class WorkflowConfig {
    /**
     * Opened writable because updateFlowStatus deletes through the returned query.
     */
    private static MysqlQuery open(IHandle handle, String tbNo) {
        MysqlQuery flow = new MysqlQuery(handle);
        flow.add("select * from %s", "s_workflow");
        flow.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        flow.add("order by It_");
        flow.open();
        return flow;
    }

    // 当前用户是该单下一位签核人时，加上同意、拒签按钮（提交到 action，带 flowTBNo、flowIt、isAgree）；
    // 启用工作流电子签名时另附签名板，同意时显示于签核备注框（ui.js 的 showSignPad）
    public static void addWorkflowButton(IHandle handle, String tbNo, String flowIt, UIFooter footer, UIForm form,
            String action) {
        MysqlQuery flow = open(handle, tbNo);
        while (flow.fetch()) {
            // Status_ other than 0 marks a signed step; skipping those reaches the first pending
            // one.
            if (flow.getInt("Status_") != 0)
                continue;
            // A user assigned to a later step gets no buttons until the earlier steps are signed.
            if (handle.getUserCode().equals(flow.getString("CheckUser_"))) {
                String it = flow.getString("It_");
                // With action FrmX, tbNo T01 and step It_ 3, the link is
                // FrmX?flowTBNo=T01&flowIt=3&isAgree=1.
                footer.addButton(Lang.as("同意"), String.format("%s?flowTBNo=%s&flowIt=%s&isAgree=1", action, tbNo, it));
                footer.addButton(Lang.as("拒签"), String.format("%s?flowTBNo=%s&flowIt=%s&isAgree=0", action, tbNo, it));
                // the signer's kept signature (重复使用签名, within its days) is offered instead of drawing anew
                String kept = EnableWorkFlowSign.isOn(handle) ? keptSign(handle) : "";
                // The kept signature is escaped because it goes into an img src attribute.
                String choose = kept.isEmpty() ? "" : String.format(" <label><input type='checkbox' id='choose' checked/>%s"
                        + "<img id='keptSign' src=\"%s\" style='height:3em'/></label>", Lang.as("使用已存签名"),
                        UIComponent.escape(kept));
                if (EnableWorkFlowSign.isOn(handle))
                    new UIText(footer).setText(String.format("<template id='workflowSign'><div id='signPad'>"
                            + "<div id='signature' style='width:30em;border:1px solid #ccc'></div>"
                            + "<a href='javascript:clearSign()'>%s</a> <label><input type='checkbox' id='isReuse'/>%s</label>"
                            + " %s<input id='expirationTime' size='4'/>%s</div></template>", Lang.as("重写"),
                            Lang.as("重复使用签名"), Lang.as("使用天数"), choose));
            }
            // Returns after the first pending step whether or not it was the user's, so at most
            // one pair of buttons is added.
            return;
        }
    }

    // 当前用户签核时勾选重复使用、仍在使用天数内的最近一次签名（workflowb.Sign_），没有时为空
    public static String keptSign(IHandle handle) {
        MysqlQuery sign = new MysqlQuery(handle);
        sign.add("select Sign_ from %s", "workflowb");
        // Only signatures whose SignExpire_ is now or later count; descending UID_ with
        // setMaximum(1) takes the newest.
        sign.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CheckUser_", handle.getUserCode())
                .gte("SignExpire_", new Datetime()).build();
        sign.add("order by UID_ desc");
        sign.setMaximum(1);
        sign.openReadonly();
        return sign.eof() ? "" : sign.getString("Sign_");
    }

    // 单据生效后通知送签人
    public static void notifyUsers(WorkflowImpl obj, String tbNo, String userCode) throws DataException {
        // Only CustomWorkflow objects are notified; any other WorkflowImpl is passed over without
        // error.
        if (obj instanceof CustomWorkflow flow)
            flow.onAfterPass(tbNo, userCode);
    }

    // 撤销签核中的单据（尚有未签步骤）：清除全部签核记录，再送签时从头签核
    public static void updateFlowH_B(IHandle handle, String tbNo) {
        // Clears only while some step is still at status 0; a fully signed document keeps its
        // steps.
        if (open(handle, tbNo).locate("Status_", 0))
            updateFlowStatus(handle, tbNo);
    }

    // 单据撤销生效时清除全部签核记录
    public static void updateFlowStatus(IHandle handle, String tbNo) {
        MysqlQuery flow = open(handle, tbNo);
        // The loop ends once no rows remain, so every step of the document is removed.
        while (!flow.eof())
            flow.delete();
    }
}
