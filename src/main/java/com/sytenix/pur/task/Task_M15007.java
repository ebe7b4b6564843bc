/*
 * Emails the count of PurH documents of type DA, with Final_ and Status_ at 1, whose ReceiveDate_
 * falls within the next 48 hours. It adds a table of the first ten, with buyer name and line
 * count. One grouped query supplies both the total and the rows. With no match, it returns an OK
 * result with a message and sends no mail.
 */
package com.sytenix.pur.task;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.mail.HtmlGrid;
import cn.cerc.mis.mail.HtmlRow;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.task.TaskReport;

@Description("采购交期不足两天提醒")
@Component
@Scope("prototype")
public class Task_M15007 implements TaskReport {
    @Autowired
    private UserList userList;

    @Override
    public DataSet execute(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TBNo_,h.TBDate_,h.UpdateDate_,h.AppUser_,h.ManageNo_,h.Remark_,count(*) as Num_");
        ds.add("from %s h", "PurH");
        // Joining PurB and grouping by TBNo_ yields one row per document, with Num_ as its number
        // of PurB lines.
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
        ds.add("where h.CorpNo_='%s' and h.TB_='DA' and h.Final_=1 and h.Status_=1", handle.getCorpNo());
        // The window starts now, so past dates drop out. For a run at 10:00 today, a date at 15:00
        // tomorrow is listed, but one at 11:00 the day after tomorrow is not.
        ds.add("and h.ReceiveDate_ between Now() and date_Add(Now(), INTERVAL 48 HOUR) group by h.TBNo_");
        ds.setMaximum(500);
        ds.open();
        if (ds.eof()) {
            return new DataSet().setMessage(Lang.as("没有需要提醒的内容")).setOk();
        }
        StringBuffer body = new StringBuffer();
        // ds.size() counts the loaded rows, so with the 500 cap the total never shows more than
        // 500.
        body.append(String.format(Lang.as("距采购交期不足两天单据总笔数%d %s  "), ds.size(), "<br/>"));
        body.append(Lang.as("距采购交期不足两天的单据如下(仅显示10张单据，请到系统里查看，谢谢):"));
        HtmlGrid grid = new HtmlGrid(null);
        HtmlRow row = grid.addRow().setHeader(true);
        row.addCol(Lang.as("序")).setWidth(25).setAlign("center");
        row.addCol(Lang.as("单号")).setWidth(100);
        row.addCol(Lang.as("采购人员")).setWidth(70);
        row.addCol(Lang.as("笔数")).setWidth(35);
        row.addCol(Lang.as("管理编号")).setWidth(100);
        row.addCol(Lang.as("备注")).setWidth(200);
        while (ds.fetch()) {
            // Only records numbered 1 to 10 are drawn, matching the ten promised in the heading.
            if (ds.recNo() < 11) {
                row = grid.addRow();
                row.addCol("" + ds.recNo()).setStyle("text-align:center;");
                row.addCol(ds.getString("TBNo_"));
                String appUser = ds.getString("AppUser_");
                row.addCol(userList.getName(appUser));
                row.addCol("" + ds.getDouble("Num_")).setStyle("text-align:center;");
                row.addCol(ds.getString("ManageNo_"));
                row.addCol(ds.getString("Remark_"));
            }
        }
        grid.getHtml(body);
        body.append(Lang.as("请相关人员注意，谢谢"));
        TaskReportUtils.sendMail(this, handle, body.toString());
        return new DataSet().setOk();
    }
}
