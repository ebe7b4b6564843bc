/*
 * Records a sign-off decision on a document and passes it on to the document's own workflow. check
 * runs decide inside one transaction. decide creates or edits the WorkFlowH head, appends a
 * WorkFlowB decision row, updates the matching s_workflow step, and then calls onPass or onFail on
 * the bean named "WorkFlow" plus TB_. download and getAuditRecord read the same tables back and
 * render the decision history through record.
 */
package com.sytenix.trade.services;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Datetime.DateType;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.CustomWorkflow;

// Signing of documents: WorkFlowH (one per document) and WorkFlowB (one row per decision).
@Component
public class SvrMyWorkFlow implements IService {

    // head IsAgree_, CheckRemark_, TB_; record TBNo_, It_ (flow step). The document's own workflow bean
    // ("WorkFlow" + TB_, e.g. WorkFlowUA) then moves the document by its onPass/onFail.
    public boolean check(IHandle handle, DataSet dataIn) throws Exception {
        // the decision stands only together with the document's pass or refusal
        try (Transaction tx = new Transaction(handle)) {
            // commit is reached only when decide returns normally. A rejected signature or an
            // exception from onPass or onFail leaves the transaction uncommitted.
            decide(handle, dataIn);
            tx.commit();
        }
        // The result is always true, and failures arrive as exceptions.
        return true;
    }

    private void decide(IHandle handle, DataSet dataIn) throws Exception {
        DataRow headIn = dataIn.head();
        // TBNo_ and It_ are read from dataIn's current record, while TB_, IsAgree_, CheckRemark_
        // and the signature fields come from its head.
        String tbNo = dataIn.getString("TBNo_");
        MysqlQuery head = TranBill.open(handle, "WorkFlowH", tbNo);
        // The first decision on a document creates the head with a generated subject. Later
        // decisions only edit it.
        if (head.eof()) {
            head.append().setValue("CorpNo_", handle.getCorpNo()).setValue("TBNo_", tbNo).setValue("TB_", headIn.getString("TB_"));
            head.setValue("Subject_", String.format(Lang.as("单据 %s 签核"), tbNo)).setValue("Remark_", "");
            TranBill.stamp(handle, head.current(), true);
        } else
            head.edit();
        // Status_ is 1 for agree and -1 for refuse. Each decision overwrites it, so the head shows
        // only the latest decision.
        head.setValue("Status_", headIn.getBoolean("IsAgree_") ? 1 : -1);
        head.post();
        MysqlQuery body = TranBill.open(handle, "WorkFlowB", tbNo);
        // append() runs before body.size() is read, so the new row is already counted. With 2
        // earlier decisions, the new row gets It_ 3.
        body.append().setValue("CorpNo_", handle.getCorpNo()).setValue("TBNo_", tbNo).setValue("It_", body.size());
        // FlowIt_ keeps the flow step's It_, which is separate from the row number set above.
        body.setValue("FlowIt_", dataIn.getInt("It_")).setValue("CheckUser_", handle.getUserCode());
        body.setValue("IsAgree_", headIn.getBoolean("IsAgree_")).setValue("CheckRemark_", headIn.getString("CheckRemark_"));
        body.setValue("CheckDate_", new Datetime());
        // EnableWorkFlowSign: the drawn signature (sign_), or with choose the signer's kept one; with isReuse it is
        // kept for reuse for expiration_time_ days
        String sign = headIn.getBoolean("choose") ? WorkflowConfig.keptSign(handle) : headIn.getString("sign_");
        // When the signer chooses a kept signature but has none, the call throws before the body
        // row is posted, and nothing is committed.
        if (headIn.getBoolean("choose") && Utils.isEmpty(sign))
            throw new DataValidateException(Lang.as("没有可重复使用的签名，请重新签名！"));
        body.setValue("Sign_", sign);
        // SignExpire_ is now plus expiration_time_ days, so 30 gives thirty days from now. Without
        // isReuse, SignExpire_ is left unset.
        if (headIn.getBoolean("isReuse"))
            body.setValue("SignExpire_", new Datetime().inc(DateType.Day, headIn.getInt("expiration_time_")));
        body.post();
        MysqlQuery step = new MysqlQuery(handle); // the step in s_workflow (CustomWorkflow)
        step.add("select * from %s", "s_workflow");
        step.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("It_", dataIn.getInt("It_")).build();
        step.open();
        // The step row is updated only if it exists. A missing step is skipped silently.
        if (!step.eof())
            step.edit().setValue("Status_", headIn.getBoolean("IsAgree_") ? 1 : -1)
                    .setValue("CheckRemark_", headIn.getString("CheckRemark_")).setValue("CheckDate_", new Datetime()).post();
        // A TB_ of UA gives the bean name WorkFlowUA.
        String bean = "WorkFlow" + headIn.getString("TB_");
        // The document is not moved when there is no application context, no bean with that name,
        // or a bean that is not a CustomWorkflow.
        if (Application.getContext() != null && Application.getContext().containsBean(bean)
                && Application.getBean(handle, bean) instanceof CustomWorkflow flow) {
            // onPass/onFail are protected in CustomWorkflow
            Method m = CustomWorkflow.class.getDeclaredMethod(headIn.getBoolean("IsAgree_") ? "onPass" : "onFail", String.class,
                    int.class, String.class);
            m.setAccessible(true);
            try {
                m.invoke(flow, tbNo, dataIn.getInt("It_"), headIn.getString("CheckRemark_"));
            } catch (InvocationTargetException e) {
                // The exception is unwrapped so callers see the workflow's own exception. A cause
                // that is not an Exception, such as an Error, is rethrown as the
                // InvocationTargetException.
                throw e.getCause() instanceof Exception ex ? ex : e;
            }
        }
    }

    // head Subject_, Remark_, Remark (the signing record); empty head when never sent
    public DataSet download(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        MysqlQuery head = TranBill.open(handle, "WorkFlowH", headIn.getString("TBNo_"));
        // A document never sent for signing has no WorkFlowH row and gets an empty head.
        if (!head.eof()) {
            dataOut.head().copyValues(head.current(), "TBNo_", "TB_", "Subject_", "Remark_", "Status_");
            // Remark holds the rendered history, while Remark_ is the head's own column.
            dataOut.head().setValue("Remark", record(handle, headIn.getString("TBNo_")));
        }
        return dataOut.setOk();
    }

    // head result: the signing record, lines joined by <br>
    public DataSet getAuditRecord(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("result", record(handle, headIn.getString("TBNo_")));
        return dataOut.setOk();
    }

    /**
     * The history has one line per WorkFlowB row, in query order, joined by <br>. The free-text
     * remark is escaped before it goes into this HTML. With no rows, the result is an empty
     * string.
     */
    private String record(IHandle handle, String tbNo) {
        StringBuilder sb = new StringBuilder();
        for (DataRow row : TranBill.open(handle, "WorkFlowB", tbNo)) {
            if (sb.length() > 0)
                sb.append("<br>");
            sb.append(String.format("%s %s %s %s", row.getDatetime("CheckDate_"), row.getString("CheckUser_"),
                    row.getBoolean("IsAgree_") ? Lang.as("同意") : Lang.as("拒签"), UIComponent.escape(row.getString("CheckRemark_"))));
        }
        return sb.toString();
    }
}
