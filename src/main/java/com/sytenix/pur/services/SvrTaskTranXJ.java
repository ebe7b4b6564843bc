/*
 * Pushes a purchase inquiry to linked suppliers and removes what was pushed. append loads the
 * inquiry head from tranxjh and its lines from tranxjb. For each code in the head's
 * comma-separated SupCode_ list whose supinfo row has a VineCorp_ corp, it copies every line into
 * supxjinfo and queues a message to that corp. All of this runs in one transaction. delete removes
 * every supxjinfo row of the inquiry for the current corp, whatever supplier it was written for.
 */
package com.sytenix.pur.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.ui.core.UrlRecord;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.UserTool;
import site.diteng.common.my.queue.data.MessageQueue;

@Component
@Scope("prototype")
public class SvrTaskTranXJ extends CustomService {

    public boolean append() throws DataValidateException, WorkingException {
        try (Transaction tx = new Transaction(this)) {

            DataRow headIn = this.dataIn().head();
            String tbNo = headIn.getString("TBNo_");
            // Only an empty string is rejected here; the number must then also exist in tranxjh.
            DataValidateException.stopRun(Lang.as("询价单号不允许为空！"), "".equals(tbNo));

            // 取出头档资料
            MysqlQuery dsH = new MysqlQuery(this);
            dsH.add("select * from %s", "tranxjh");
            dsH.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
            dsH.open();
            if (dsH.eof())
                throw new WorkingException(Lang.as("询价单号不存在：") + tbNo);
            // Example: SupCode_ "S1,S2" with three lines, both suppliers linked, writes six
            // supxjinfo rows and queues two messages.
            String[] supCodes = dsH.getString("SupCode_").split(",");

            // 取出表身资料
            MysqlQuery dsB = new MysqlQuery(this);
            dsB.add("select * from %s", "tranxjb");
            dsB.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
            dsB.open();

            // 按询价供应商逐个推送
            for (String supCode : supCodes) {
                // 查询供方帐套，没有供方帐套不推送
                String supCorpNo = getSupCorpNo(supCode);
                if (!"".equals(supCorpNo)) {
                    // The lines are rewound for each supplier, because the previous supplier's
                    // pass left the cursor at the end.
                    dsB.first();
                    // The line's position in the body query is passed on as It_, so each
                    // supplier's copy keeps the inquiry's line order.
                    while (dsB.fetch()) {
                        // 将询价资料推送给供方帐套
                        this.appendToSupXJInfo(dsB.current(), supCode, dsB.recNo());
                    }

                    // 发送推送消息
                    sendJiGuangPush(supCorpNo, supCode, tbNo);
                }
            }
            tx.commit();
        }
        return true;
    }

    public boolean delete() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String tbNo = headIn.getString("TBNo_");
            DataValidateException.stopRun(Lang.as("询价单号不允许为空！"), "".equals(tbNo));

            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "supxjinfo");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), tbNo);
            ds.open();
            while (ds.fetch()) {
                ds.delete();
            }

            tx.commit();
        }
        return true;
    }

    // 取得供应商帐套
    private String getSupCorpNo(String supCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select VineCorp_ from %s", "supinfo");
        ds.add("where CorpNo_='%s' and Code_='%s'", getCorpNo(), supCode);
        ds.open();
        // A missing supinfo row gives "", which append treats as unlinked and skips that supplier.
        return ds.eof() ? "" : ds.getString("VineCorp_");
    }

    // 向供方帐套的首位用户发送消息
    private void sendJiGuangPush(String supCorpNo, String supCode, String tbNo) throws DataValidateException {
        // The message goes to the user code UserTool.getFirstUserCode returns for the supplier
        // corp. Its link opens FrmCheckCusXJ.modify with tbNo and supCode, pointing the supplier
        // at the lines written for it.
        String userCode = UserTool.getFirstUserCode(this, supCorpNo, true);

        MessageQueue queue = new MessageQueue();
        queue.setCorpNo(supCorpNo);
        queue.setUserCode(userCode);

        queue.setSubject(String.format(Lang.as("下游 %s 已向您发送询价单 %s"), getCorpNo(), tbNo));
        UrlRecord url = new UrlRecord();
        url.setName(Lang.as("点击查看"));
        url.setSite("FrmCheckCusXJ.modify");
        url.putParam("tbNo", tbNo);
        url.putParam("supCode", supCode);
        queue.append(String.format("%s<a href='%s'>%s</a> ", Lang.as("订单明细："), url.getUrl(), url.getName()));
        queue.send(this);
    }

    // 将询价资料推送给供方帐套
    private void appendToSupXJInfo(DataRow record, String supCode, int it) {
        MysqlQuery ds = new MysqlQuery(this);
        // Maximum 0 opens the table without loading rows; the query serves only to append one new
        // row.
        ds.setMaximum(0);
        ds.add("select * from %s", "supxjinfo");
        ds.add("where CorpNo_='%s'", getCorpNo());
        ds.open();
        ds.append();
        // CorpNo_ is the current corp, so rows of one inquiry are told apart by SupCode_ and It_.
        // Quote fields start blank: price 0, empty remark, not final, status 0.
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("SupCode_", supCode);
        ds.setValue("It_", it);
        ds.copyRecord(record, "TBNo_", "PartCode_", "Desc_", "Spec_", "Unit_", "Num_");
        ds.setValue("OriUP_", 0);
        ds.setValue("Remark_", "");
        ds.setValue("SupFinal_", false);
        ds.setValue("Status_", 0);
        ds.post();
    }

}
