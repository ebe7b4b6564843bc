/*
 * Finds stock that has not moved for at least 90 days and reports up to five such items. It loads
 * every active part with nonzero stock for the handle's corporation, sorted by brand, classes,
 * description and specification, then checks each part in turn until five qualify. If no part is
 * loaded or none reaches 90 days, it returns an OK message and sends nothing. Otherwise the table,
 * plus a link to the idle-days analysis page, goes to TaskReportUtils.sendMail.
 */
package com.sytenix.pur.task;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.mail.HtmlGrid;
import cn.cerc.mis.mail.HtmlRow;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.task.TaskReport;

@Description("库存超过三个月未变动提醒")
@Component
@Scope("prototype")
public class Task_M15010 implements TaskReport {

    @Override
    public DataSet execute(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select pi.Code_,pi.Unit_,pi.Desc_,pi.Spec_,ps.Stock_,ps.AvaiStock_,ps.LastUpdate_,ps.AppDate_");
        ds.add("from %s pi", "PartInfo");
        ds.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        ds.add("where pi.CorpNo_='%s' and pi.Used_<2 and ps.Stock_!=0", handle.getCorpNo());
        // Converting to gbk makes Chinese text sort in GBK code order rather than by the column's
        // own collation.
        ds.add("order by convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk)");
        ds.add(",convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk)");
        ds.add(",convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");

        ds.open();
        if (ds.eof()) {
            return new DataSet().setMessage(Lang.as("没有需要提醒的内容")).setOk();
        }

        StringBuffer body = new StringBuffer();
        body.append(Lang.as("库存超过三个月未变动（5笔明细）如下:"));

        HtmlGrid grid = new HtmlGrid(null);
        HtmlRow row = grid.addRow().setHeader(true);
        row.addCol(Lang.as("序")).setWidth(25).setAlign("center");
        row.addCol(Lang.as("商品编号")).setWidth(100);
        row.addCol(Lang.as("品名规格")).setWidth(200);
        row.addCol(Lang.as("单位 ")).setWidth(50);
        row.addCol(Lang.as("账面库存")).setWidth(50);
        row.addCol(Lang.as("最后变更日期")).setWidth(100);
        row.addCol(Lang.as("呆滞天数")).setWidth(50);
        
        int idx = 0;
        // No row limit is set on the query, so the loop may fetch many parts; it stops as soon as
        // five rows have been added.
        while (ds.fetch()) {
            if (idx == 5) {
                break;
            }
            // When LastUpdate_ is null, the application date stands in as the last change.
            Datetime lastUpdate = ds.isNull("LastUpdate_") ? ds.getFastDate("AppDate_") : ds.getFastDate("LastUpdate_");
            int keepDays = new FastDate().subtract(Datetime.DateType.Day, lastUpdate);
            // A part last changed 120 days ago gives keepDays 120 and is listed, while one at 89
            // days is skipped without using up one of the five slots.
            if (keepDays >= 90) {
                idx++;
                row = grid.addRow();
                row.addCol(idx).setStyle("text-align:center;");
                row.addCol(ds.getString("Code_"));
                row.addCol(ds.getString("Desc_") + "," + ds.getString("Spec_"));
                row.addCol(ds.getString("Unit_"));
                row.addCol(ds.getDouble("Stock_"));
                row.addCol(lastUpdate);
                row.addCol(keepDays);
            }

        }
        if (idx == 0) {
            return new DataSet().setMessage(Lang.as("没有需要提醒的内容")).setOk();
        }
        grid.getHtml(body);
        // The link opens the analysis page with a 90 to 365 day range already filled in.
        body.append(String.format(Lang.as("请相关人员到【%s呆滞天数分析%s】菜单查看，谢谢！"), "<a href=\"TSchStockUpdate?DayFrom=90&DayTo=365&submit=true\">", "</a>"));
         TaskReportUtils.sendMail(this, handle, body.toString());
        return new DataSet().setOk();
    }

}
