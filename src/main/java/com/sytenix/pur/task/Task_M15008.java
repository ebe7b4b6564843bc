/*
 * Reports sales order lines that are ready to ship. It selects unfinished, confirmed lines of OD
 * orders dated in the last 72 hours for the current corporation, then builds an HTML body with a
 * total count and a table of the first ten lines. Salesperson codes are turned into names through
 * the UserList bean. When nothing matches, it returns an OK message and sends nothing; otherwise
 * the body is handed to TaskReportUtils.sendMail.
 */
package com.sytenix.pur.task;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.mail.HtmlGrid;
import cn.cerc.mis.mail.HtmlRow;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.task.TaskReport;

@Description("可发货销售订单提醒")
@Component
@Scope("prototype")
public class Task_M15008 extends CustomService implements TaskReport {

    @Override
    public DataSet execute(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBNo_,b.It_,ci.ShortName_,h.ManageNo_,h.Remark_,h.SalesCode_");
        ds.add("from %s b", "OrdB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        ds.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_", "cusinfo");
        // Finish_=0 keeps lines not yet finished and Final_=1 keeps confirmed ones. The
        // corporation comes from the service context, not from the handle argument.
        ds.add("where b.CorpNo_='%s' and h.TB_='OD' and b.Finish_=0 and b.Final_=1", getCorpNo());
        ds.add("and h.TBDate_<now() and h.TBDate_>=date_sub(now(), INTERVAL 72 HOUR)");
        // The cap also bounds the total written into the body, since ds.size() counts only loaded
        // rows, so at most 500 is reported.
        ds.setMaximum(500);
        ds.open();
        if (ds.eof()) {
            return new DataSet().setMessage(Lang.as("没有需要提醒的内容")).setOk();
        }

        UserList userList = SpringBean.get(UserList.class);
        StringBuffer body = new StringBuffer();
        body.append(String.format(Lang.as("可发货的销售订单总笔数：%d笔   %s"), ds.size(), "<br/>"));
        body.append(Lang.as("可发货销售订单如下(仅显示10张单据，请到系统里查看，谢谢):"));

        HtmlGrid grid = new HtmlGrid(null);
        HtmlRow row = grid.addRow().setHeader(true);
        row.addCol(Lang.as("序")).setWidth(25).setAlign("center");
        row.addCol(Lang.as("单号")).setWidth(100);
        row.addCol(Lang.as("订单序")).setWidth(45);
        row.addCol(Lang.as("客户简称")).setWidth(70);
        row.addCol(Lang.as("主责业务")).setWidth(70);
        row.addCol(Lang.as("管理编号")).setWidth(100);
        row.addCol(Lang.as("备注")).setWidth(200);
        while (ds.fetch()) {
            // recNo starts at 1, so records 1 to 10 become table rows. Later records are still
            // fetched but skipped, which matches the ten-row note in the text.
            if (ds.recNo() < 11) {
                row = grid.addRow();
                row.addCol("" + ds.recNo()).setStyle("text-align:center;");
                row.addCol(ds.getString("TBNo_"));
                row.addCol("" + ds.getInt("It_")).setStyle("text-align:center;");
                row.addCol(ds.getString("ShortName_"));
                String salesCode = ds.getString("SalesCode_");
                row.addCol(userList.getName(salesCode));
                row.addCol(ds.getString("ManageNo_"));
                row.addCol(ds.getString("Remark_"));
            }
        }

        grid.getHtml(body);
        body.append( Lang.as("请相关人员注意，谢谢"));
        TaskReportUtils.sendMail(this, handle, body.toString());
        return new DataSet().setOk();
    }
}
