/*
 * Emails a table of up to five parts whose stock is below a positive safety stock, with part
 * details joined from PartInfo. A single capped query fills the grid. With no match, it returns an
 * OK result with a message and sends no mail.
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

@Description("商品库存小于安全库存提醒")
@Component
@Scope("prototype")
public class Task_M15006 implements TaskReport {

    @Override
    public cn.cerc.db.core.DataSet execute(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        // The cap takes effect when the query opens, so it can be set before the SQL. The mail
        // heading promises the same five rows.
        ds.setMaximum(5);
        ds.add("select ps.Code_ as PartCode_,ps.Stock_,ps.WarnNum_ as SafeStock_,pi.Desc_,pi.Spec_,pi.Unit_");
        ds.add("from %s ps", "PartStock");
        ds.add("inner join %s pi on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartInfo");
        // WarnNum_>0 skips parts with no safety stock set. A part with WarnNum_ 10 and Stock_ 3 is
        // listed, while one with WarnNum_ 0 is never listed, even with negative stock.
        ds.add("where ps.CorpNo_='%s' and ps.WarnNum_>0 and ps.Stock_<ps.WarnNum_", handle.getCorpNo());
        ds.add("and pi.Used_<2 and pi.UPControl_>=0");
        ds.open();
        if (ds.eof()) {
            return new DataSet().setMessage(Lang.as("没有需要提醒的内容")).setOk();
        }
        StringBuffer body = new StringBuffer();
        body.append(Lang.as("商品库存小于安全库存如下表(明细仅显示五笔)所示: ") + "<br/>");
        HtmlGrid grid = new HtmlGrid(null);
        grid.setBorder(1);
        HtmlRow row = grid.addRow().setHeader(true);
        row.addCol(Lang.as("序")).setWidth(25).setAlign("center");
        row.addCol(Lang.as("商品料号")).setWidth(100);
        row.addCol(Lang.as("品名")).setWidth(150);
        row.addCol(Lang.as("规格")).setWidth(100);
        row.addCol(Lang.as("单位")).setWidth(50);
        row.addCol(Lang.as("安全库存")).setWidth(60);
        row.addCol(Lang.as("当前库存")).setWidth(60);
        while (!ds.eof()) {
            row = grid.addRow();
            row.addCol("" + ds.recNo()).setStyle("text-align:center;");
            row.addCol(ds.getString("PartCode_"));
            row.addCol(ds.getString("Desc_"));
            row.addCol(ds.getString("Spec_"));
            row.addCol(ds.getString("Unit_")).setStyle("text-align:center;");
            // Quantities are read as doubles and concatenated, so a stock of 3 appears as 3.0.
            row.addCol("" + ds.getDouble("SafeStock_")).setStyle("text-align:right;");
            row.addCol("" + ds.getDouble("Stock_")).setStyle("text-align:right;");
            ds.next();
        }
        grid.getHtml(body);
        body.append(Lang.as("请相关人员注意，谢谢"));
        TaskReportUtils.sendMail(this, handle, body.toString());
        return new DataSet().setOk();
    }
}
