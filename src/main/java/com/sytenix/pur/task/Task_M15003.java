/*
 * Emails a per-warehouse count of parts whose stock is negative in the current year-month, plus up
 * to five of those parts per warehouse. A grouped count query drives the outer loop. For each
 * warehouse row, a second query adds that warehouse's detail rows to one shared HTML grid. When
 * the count query finds nothing, it returns an OK result with a message and sends no mail.
 */
package com.sytenix.pur.task;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.mail.HtmlGrid;
import cn.cerc.mis.mail.HtmlRow;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.task.TaskReport;

@Description("库存为负数的商品提醒")
@Component
@Scope("prototype")
public class Task_M15003 implements TaskReport {

    @Override
    public DataSet execute(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        // Counts negative-stock rows per warehouse, keeping only parts found in PartInfo with
        // Used_ below 2. The detail query repeats the same filter, so its rows match these counts.
        ds.add("select st.CWCode_,count(*) as Num_ from %s st", "StockNum");
        ds.add("inner join %s pi on pi.CorpNo_=st.CorpNo_ and pi.Code_=st.PartCode_", "PartInfo");
        ds.add("where st.CorpNo_='%s' and st.YM_=%s", handle.getCorpNo(), new Datetime().getYearMonth());
        ds.add("and st.Stock_<0 and pi.Used_<2 group by st.CWCode_");
        ds.open();
        if (ds.eof())
            return new DataSet().setMessage(Lang.as("没有需要提醒的内容")).setOk();

        StringBuffer body = new StringBuffer();
        body.append(Lang.as("库存为负数的商品汇总（明细（前五笔）如下）: ") + "<br/>");
        HtmlGrid grid = new HtmlGrid(null);
        grid.setBorder(1);
        HtmlRow row = grid.addRow().setHeader(true);
        row.addCol(Lang.as("序")).setWidth(25).setAlign("center");
        row.addCol(Lang.as("仓别")).setWidth(100);
        row.addCol(Lang.as("商品料号")).setWidth(100);
        row.addCol(Lang.as("品名")).setWidth(150);
        row.addCol(Lang.as("规格")).setWidth(100);
        row.addCol(Lang.as("单位")).setWidth(50);
        row.addCol(Lang.as("当前库存")).setWidth(60);

        MysqlQuery dd = new MysqlQuery(handle);
        while (!ds.eof()) {
            body.append(String.format(Lang.as("仓别：%s, 笔数：%d %s"), ds.getString("CWCode_"), ds.getInt("Num_"), "<br/>"));

            // Clearing the reused query drops the previous warehouse's statement, so the add calls
            // below build a fresh one instead of extending it.
            dd.clear();
            dd.add("select sc.CWCode_,sc.PartCode_,sc.Stock_,pi.Desc_,pi.Spec_,pi.Unit_ from %s sc", "StockNum");
            dd.add("inner join %s pi on pi.CorpNo_=sc.CorpNo_ and pi.Code_=sc.PartCode_", "PartInfo");
            dd.add("where sc.CorpNo_='%s' and sc.YM_=%s", handle.getCorpNo(), new Datetime().getYearMonth());
            dd.add("and sc.CWCode_='%s' and sc.Stock_<0 and pi.Used_<2", ds.getString("CWCode_"));
            // Caps each warehouse at five detail rows. For example, a warehouse counted with 8
            // shows "8" in the text line but only five table rows.
            dd.setMaximum(5);
            dd.open();
            dd.first();
            while (!dd.eof()) {
                row = grid.addRow();
                // The sequence cell uses the outer query's record number, so every detail row of
                // one warehouse carries that warehouse's number.
                row.addCol("" + ds.recNo()).setStyle("text-align:center;");
                row.addCol(dd.getString("CWCode_"));
                row.addCol(dd.getString("PartCode_"));
                row.addCol(dd.getString("Desc_"));
                row.addCol(dd.getString("Spec_"));
                row.addCol(dd.getString("Unit_")).setStyle("text-align:center;");
                row.addCol("" + dd.getDouble("Stock_")).setStyle("text-align:right;");
                dd.next();
            }
            ds.next();
        }
        grid.getHtml(body);
        body.append(Lang.as("请相关人员引起高度重视，谢谢"));
        TaskReportUtils.sendMail(this, handle, body.toString());
        return new DataSet().setOk();
    }
}
