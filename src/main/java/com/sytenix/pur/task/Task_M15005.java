/*
 * Emails the count of TranB1H documents of type BC that have Final_ and Status_ at 0 and have not
 * been updated for at least 24 hours. It adds a table of the first five rows, with customer,
 * salesperson name and dates. Because it extends CustomService, the query and the corp number come
 * from the service itself, while the mail is sent with the passed-in handle. With no match, it
 * returns an OK result with a message and sends no mail.
 */
package com.sytenix.pur.task;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.mail.HtmlGrid;
import cn.cerc.mis.mail.HtmlRow;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.task.TaskReport;

@Description("大于一天未生效的销售单提醒")
@Component
@Scope("prototype")
public class Task_M15005 extends CustomService implements TaskReport {
    /**
     * Resolves SalesCode_ values to display names for the table.
     */
    @Autowired
    private UserList userList;

    @Override
    public DataSet execute(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select ci.SalesCode_,ci.ShortName_,h.TBNo_,h.TBDate_,h.UpdateDate_");
        ds.add("from %s h", "TranB1H");
        ds.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_", "cusinfo");
        ds.add("where h.CorpNo_='%s' and h.TB_='BC' and h.Final_=0 and h.Status_=0", getCorpNo());
        ds.add("and h.UpdateDate_<=date_sub(Now(), INTERVAL 24 HOUR)");
        // Up to 500 rows are loaded, so the total in the mail tops out at 500 even when more
        // documents qualify.
        ds.setMaximum(500);
        ds.open();
        if (ds.eof()) {
            return new DataSet().setMessage(Lang.as("没有需要提醒的内容")).setOk();
        }
        StringBuffer body = new StringBuffer();
        body.append(String.format(Lang.as("未生效的销售单共：%d笔   %s"), ds.size(), "<br/>"));
        body.append(Lang.as("未生效的销售单（5笔明细）如下:"));
        HtmlGrid grid = new HtmlGrid(null);
        HtmlRow row = grid.addRow().setHeader(true);
        row.addCol(Lang.as("序")).setWidth(25).setAlign("center");
        row.addCol(Lang.as("客户简称")).setWidth(100);
        row.addCol(Lang.as("销售单号")).setWidth(100);
        row.addCol(Lang.as("单据日期")).setWidth(100);
        row.addCol(Lang.as("主责业务")).setWidth(100);
        row.addCol(Lang.as("更新日期")).setWidth(100);
        // fetch walks every loaded row, but only records numbered 1 to 5 are drawn; the rest are
        // read and skipped.
        while (ds.fetch()) {
            if (ds.recNo() < 6) {
                row = grid.addRow();
                row.addCol("" + ds.recNo()).setStyle("text-align:center;");
                row.addCol(ds.getString("ShortName_"));
                row.addCol(ds.getString("TBNo_"));
                row.addCol(ds.getDatetime("TBDate_").getDate());
                String salesCode = ds.getString("SalesCode_");
                row.addCol(userList.getName(salesCode));
                row.addCol(ds.getDatetime("UpdateDate_").getDate());
            }
        }
        grid.getHtml(body);
        body.append(Lang.as("请相关人员到【销售单】菜单进行相关操作，谢谢！"));
        TaskReportUtils.sendMail(this, handle, body.toString());
        return new DataSet().setOk();
    }
}
