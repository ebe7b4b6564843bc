/*
 * Reminds about purchase order drafts that have stayed uneffective for over a day. It selects the
 * company's orders of type DA that are neither final nor effective, have approved lines and were
 * last updated at least 24 hours ago, grouped by number. It mails a table of the first five orders
 * showing buyer, line count, management number and remark. When none match, it returns ok with a
 * message and sends nothing.
 */
package com.sytenix.pur.task;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.mail.HtmlGrid;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.task.TaskReport;

/**
 * 采购单草稿超过一天未生效提醒
 */
@Description("采购单草稿超过一天未生效")
@Component
@Scope("prototype")
public class Task_M15002 implements TaskReport {
  @Override
  public DataSet execute(IHandle handle, DataRow headIn) {
    MysqlQuery ds = new MysqlQuery(handle);
    ds.add("select h.TBNo_,h.AppUser_,h.ManageNo_,h.Remark_,count(*) as num_");
    ds.add("from %s h", "PurH");
    ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB");
    ds.add("where h.CorpNo_='%s' and h.TB_='DA' and h.Final_=0 and h.Status_=0", handle.getCorpNo());
    // num_ counts only approved lines, and UpdateDate_ must be at or before 24 hours ago, so an
    // order saved an hour ago is not reported.
    ds.add("and b.Approval_=1 and h.UpdateDate_<=date_sub(Now(), INTERVAL 24 HOUR) group by h.TBNo_");
    ds.open();
    if (ds.eof())
      return new DataSet().setMessage(Lang.as("没有需要提醒的内容")).setOk();

    // User names are resolved through the Spring-managed user cache, which is fetched here rather
    // than injected.
    UserList userList = SpringBean.get(UserList.class);
    StringBuffer body = new StringBuffer();
    // The total counts all matching orders, while only the first five appear in the table.
    body.append(String.format(Lang.as("采购单草稿超过一天未生效共：%d笔   %s"), ds.size(), "<br/>"));
    body.append(Lang.as("采购单草稿超过一天未生效（5笔明细）如下："));
    var grid = new HtmlGrid(null);
    var row = grid.addRow().setHeader(true);
    row.addCol(Lang.as("序")).setWidth(25)
        .setAlign("center");
    row.addCol(Lang.as("单号")).setWidth(100);
    row.addCol(Lang.as("采购人员")).setWidth(70);
    row.addCol(Lang.as("笔数")).setWidth(35);
    row.addCol(Lang.as("管理编号")).setWidth(100);
    row.addCol(Lang.as("备注")).setWidth(200);
    while (ds.fetch()) {
      // Records with recNo below 6 fill the table; later ones are fetched but not shown.
      if (ds.recNo() < 6) {
        row = grid.addRow();
        row.addCol(ds.recNo() + "").setStyle("text-align:center;");
        row.addCol(ds.getString("TBNo_"));
        String appUser = ds.getString("AppUser_");
        row.addCol(userList.getName(appUser));
        row.addCol(ds.getInt("num_") + "").setStyle("text-align:center;");
        row.addCol(ds.getString("ManageNo_"));
        row.addCol(ds.getString("Remark_"));
      }
    }
    grid.getHtml(body);
    body.append(Lang.as("请相关人员及时到【采购订单】菜单进行生效动作，谢谢"));

    TaskReportUtils.sendMail(this, handle, body.toString());
    return new DataSet().setOk();
  }

}
