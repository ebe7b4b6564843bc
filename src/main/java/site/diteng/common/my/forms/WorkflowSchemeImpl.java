package site.diteng.common.my.forms;

// 签核方案（按条件决定签核人员）的基类
public abstract class WorkflowSchemeImpl {
}
