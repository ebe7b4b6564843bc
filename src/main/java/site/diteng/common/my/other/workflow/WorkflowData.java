/*
 * Holder that initData fills and check reads. The document type and number key the workflow rows,
 * subject and remark are copied onto each step, and finish skips approval. Subject and remark
 * default to empty strings, while tb and tbNo start as null.
 */
package site.diteng.common.my.other.workflow;

// 送签单据的摘要
public class WorkflowData {
    private String tb;
    private String tbNo;
    private String subject = "";
    private String remark = "";
    private boolean finish;

    public String getTb() {
        return tb;
    }

    public void setTb(String tb) {
        this.tb = tb;
    }

    public String getTbNo() {
        return tbNo;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }
}
