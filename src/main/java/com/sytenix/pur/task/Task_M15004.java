/*
 * Emails a table of up to ten TranA2H headers of type AB, with supplier short names, that have
 * Final_ and Status_ at 0 and were last updated at least 24 hours ago. A single query fills the
 * grid row by row. With no match, it returns an OK result with a message and sends no mail.
 */
package com.sytenix.pur.task;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.mail.HtmlGrid;
import cn.cerc.mis.mail.HtmlRow;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.task.TaskReport;

@Description("进货单草稿大于一天未生效提醒")
@Component
@Scope("prototype")
public class Task_M15004 implements TaskReport {

    @Override
    public DataSet execute(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select si.ShortName_,h.TBNo_,h.TBDate_ from %s h", "TranA2H");
        ds.add("inner join %s si on h.CorpNo_=si.CorpNo_ and h.SupCode_=si.Code_", "supinfo");
        ds.add("where h.CorpNo_='%s' and h.TB_='AB' and h.Final_=0 and h.Status_=0", handle.getCorpNo());
        // The cutoff uses the database clock. For a run at 10:00 today, a draft updated at 09:00
        // yesterday is listed, but one updated at 11:00 yesterday is not.
        ds.add("and h.UpdateDate_<=date_sub(Now(), INTERVAL 24 HOUR)");
        // At most ten drafts are listed. With no ORDER BY, which ten is left to the database.
        ds.setMaximum(10);
        ds.open();
        if (ds.eof()) {
            return new DataSet().setMessage(Lang.as("没有需要提醒的内容")).setOk();
        }
        StringBuffer body = new StringBuffer();
        body.append(Lang.as("进货单草稿大于一天未生效提醒："));
        HtmlGrid grid = new HtmlGrid(null);
        grid.setBorder(1);
        HtmlRow row = grid.addRow().setHeader(true);
        row.addCol(Lang.as("序")).setWidth(25).setAlign("center");
        row.addCol(Lang.as("供应商简称")).setWidth(100);
        row.addCol(Lang.as("进货单号")).setWidth(100);
        row.addCol(Lang.as("单据日期")).setWidth(100);
        while (!ds.eof()) {
            row = grid.addRow();
            row.addCol("" + ds.recNo()).setStyle("text-align:center;");
            row.addCol(ds.getString("ShortName_"));
            row.addCol(ds.getString("TBNo_"));
            row.addCol(ds.getDatetime("TBDate_").getDate());
            ds.next();
        }
        grid.getHtml(body);
        body.append(Lang.as("请相关人员到【进货单】菜单进行相关操作，谢谢！"));
        TaskReportUtils.sendMail(this, handle, body.toString());
        return new DataSet().setOk();
    }
}
