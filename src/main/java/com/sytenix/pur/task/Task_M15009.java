/*
 * Warns about confirmed sales orders whose delivery date falls within the next ten days. The query
 * returns one row per order, with Num_ counting how many body lines the order has, joined to the
 * customer's short name. An empty result returns an OK message without sending. Otherwise a count
 * line, a table of the first ten orders and a closing note are handed to TaskReportUtils.sendMail.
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

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.task.TaskReport;

@Description("销售交期不足十天提醒")
@Component
@Scope("prototype")
public class Task_M15009 extends CustomService implements TaskReport {

    @Override
    public DataSet execute(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBNo_,h.CusCode_,h.OutDate_,h.ManageNo_,h.Remark_,count(*) as Num_,ci.ShortName_");
        ds.add("from %s h", "OrdH");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        ds.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_", "cusinfo");
        ds.add("where h.CorpNo_='%s' and h.TB_='OD' and h.Final_=1 and h.Status_=1", getCorpNo());
        // BETWEEN includes both ends, so an OutDate_ exactly ten days from now still qualifies,
        // while dates already past are left out.
        ds.add("and h.OutDate_ between now() and date_add(now(), interval 10 day)");
        // Grouping by order number turns the header-to-body join into one row per order, so
        // count(*) is its line count; an order with three lines gives Num_ 3.
        ds.add("group by h.TBNo_");
        ds.setMaximum(500);
        ds.open();
        if (ds.eof()) {
            return new DataSet().setMessage(Lang.as("没有需要提醒的内容")).setOk();
        }

        StringBuffer build = new StringBuffer();
        // ds.size() is the number of orders loaded, at most the 500 set above.
        build.append( String.format( Lang.as("距销售交期不足十天单据总笔数 %d %s  ") , ds.size(), "<br/>"));
        build.append(Lang.as("距销售交期不足十天的单据如下(仅显示10张单据，请到系统里查看，谢谢)："));
       HtmlGrid grid = new HtmlGrid(null);
        HtmlRow row = grid.addRow().setHeader(true);
        row.addCol(Lang.as("序")).setWidth(25).setAlign("center");
        row.addCol(Lang.as("单号")).setWidth(100);
        row.addCol(Lang.as("客户简称")).setWidth(70);
        row.addCol(Lang.as("销售交期")).setWidth(100);
        row.addCol(Lang.as("管理编号")).setWidth(100);
        row.addCol(Lang.as("笔数")).setWidth(35);
        row.addCol(Lang.as("备注")).setWidth(200);
        while(ds.fetch()) {
            // Only records 1 through 10 are drawn; the loop still walks the rest.
            if (ds.recNo() < 11) {
                row = grid.addRow();
                row.addCol("" + ds.recNo()).setStyle("text-align:center;");
                row.addCol(ds.getString("TBNo_"));
                row.addCol(ds.getString("ShortName_"));
                row.addCol(ds.getFastDate("OutDate_"));
                row.addCol(ds.getString("ManageNo_"));
                row.addCol("" + ds.getDouble("Num_")).setStyle("text-align:right;");
                row.addCol(ds.getString("Remark_"));
            }
        }
        grid.getHtml(build);
        build.append(Lang.as("请相关人员注意，谢谢！"));
         TaskReportUtils.sendMail(this, handle, build.toString());
        return new DataSet().setOk();
    }
}
