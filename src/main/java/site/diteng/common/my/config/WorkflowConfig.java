package site.diteng.common.my.config;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.other.workflow.CustomWorkflow;
import site.diteng.common.my.other.workflow.WorkflowImpl;

// 工作流记录（s_workflow）的页面按钮与状态维护
public class WorkflowConfig {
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
            if (flow.getInt("Status_") != 0)
                continue;
            if (handle.getUserCode().equals(flow.getString("CheckUser_"))) {
                String it = flow.getString("It_");
                footer.addButton(Lang.as("同意"), String.format("%s?flowTBNo=%s&flowIt=%s&isAgree=1", action, tbNo, it));
                footer.addButton(Lang.as("拒签"), String.format("%s?flowTBNo=%s&flowIt=%s&isAgree=0", action, tbNo, it));
                if (EnableWorkFlowSign.isOn(handle))
                    new UIText(footer).setText(String.format("<template id='workflowSign'><div id='signPad'>"
                            + "<div id='signature' style='width:30em;border:1px solid #ccc'></div>"
                            + "<a href='javascript:clearSign()'>%s</a> <label><input type='checkbox' id='isReuse'/>%s</label>"
                            + " %s<input id='expirationTime' size='4'/></div></template>", Lang.as("重写"),
                            Lang.as("重复使用签名"), Lang.as("使用天数")));
            }
            return;
        }
    }

    // 单据生效后通知送签人
    public static void notifyUsers(WorkflowImpl obj, String tbNo, String userCode) throws DataException {
        if (obj instanceof CustomWorkflow flow)
            flow.onAfterPass(tbNo, userCode);
    }

    // 撤销未完成的签核记录
    public static void updateFlowH_B(IHandle handle, String tbNo) {
        MysqlQuery flow = open(handle, tbNo);
        while (!flow.eof()) {
            if (flow.getInt("Status_") == 0)
                flow.delete();
            else
                flow.next();
        }
    }

    // 单据撤销生效时清除全部签核记录
    public static void updateFlowStatus(IHandle handle, String tbNo) {
        MysqlQuery flow = open(handle, tbNo);
        while (!flow.eof())
            flow.delete();
    }
}
