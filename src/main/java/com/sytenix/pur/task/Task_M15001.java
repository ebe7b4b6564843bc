/*
 * Builds a reminder of purchase orders awaiting approval. It groups the company's status-0 orders
 * by number, counting their body lines that are not yet approved, and mails an HTML table of at
 * most the first five orders. When no such orders exist, it returns ok with a message and sends
 * nothing.
 */
package com.sytenix.pur.task;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.mail.HtmlGrid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.task.TaskReport;

/**
 * 需要审核的采购订单做出提醒
 */
@Description("需要审核的采购订单提醒")
@Component
@Scope("prototype")
public class Task_M15001 implements TaskReport {
  @Autowired
  private UserList userList;

  @Override
  public DataSet execute(IHandle handle, DataRow headIn) {
    MysqlQuery ds = new MysqlQuery(handle);
    ds.add("select h.TBNo_,h.AppUser_,count(*) as num_");
    ds.add("from %s h", "PurH");
    ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
        "PurB");
    // Only orders with at least one unapproved line appear, and num_ counts those lines for each
    // order.
    ds.add("where h.CorpNo_='%s' and h.Status_=0 and b.Approval_=0 group by h.TBNo_",
        handle.getCorpNo());
    ds.open();
    if (ds.eof())
      return new DataSet().setMessage(Lang.as("没有需要提醒的内容")).setOk();
    StringBuffer body = new StringBuffer();
    // This count covers all orders found, not just the five listed below.
    body.append(String.format(Lang.as("需要审核的采购订单共：%s笔   %s"), ds.size(), "<br/>"));
    body.append(Lang.as("需要审核的采购订单（5笔明细）如下："));
    var grid = new HtmlGrid(null);
    var row = grid.addRow().setHeader(true);
    row.addCol(Lang.as("序")).setWidth(30)
        .setAlign("center");
    row.addCol(Lang.as("单号")).setWidth(100);
    row.addCol(Lang.as("请购人员")).setWidth(60);
    row.addCol(Lang.as("笔数")).setWidth(35);
    row.addCol(Lang.as("备注")).setWidth(200);
    while (ds.fetch()) {
      // A recNo below 6 keeps the first five records, matching the five-row heading; later records
      // are read but skipped.
      if (ds.recNo() < 6) {
        row = grid.addRow();
        row.addCol(ds.recNo() + "").setStyle("text-align:center;");
        row.addCol().append(ds.getString("TBNo_"));
        String appUser = ds.getString("AppUser_");
        // The requester code is shown as a name looked up through the injected user cache.
        row.addCol().append(userList.getName(appUser));
        row.addCol(ds.getInt("num_") + "").setStyle("text-align:right;");
        row.addCol().append("");
      }
    }
    grid.getHtml(body);
    body.append(Lang.as("请相关人员及时到【请购审核】菜单进行审核，谢谢"));

    TaskReportUtils.sendMail(this, handle, body.toString());
    return new DataSet().setOk();
  }

}
