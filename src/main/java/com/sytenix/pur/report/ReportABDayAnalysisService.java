/*
 * Computes yesterday's purchase totals for the current corp and stores them as a JSON message in
 * ReportMsg rather than returning them. Three single-row sum queries run over finalized bills
 * dated yesterday: TranA2H for TB_ types AB and BG, and APCashH for type AP. Their results fill
 * the head of a new DataSet whose json() becomes the stored Data_. The caller receives only an
 * empty DataSet with state 1.
 */
package com.sytenix.pur.report;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.pur.report.IReportService;

@Component
@Scope("prototype")
public class ReportABDayAnalysisService implements IReportService {

    @Override
    public String title() {
        return Lang.as("昨日进货分析");
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        // Steps the current time back one day; run on the first of a month, it yields the last day
        // of the previous month, which is compared as a date string against TBDate_.
        String yesterDate = new Datetime().inc(Datetime.DateType.Day, -1).getDate();

        MysqlQuery dsAB = new MysqlQuery(handle);
        dsAB.add("select sum(TOriAmount_) as DayAmount from %s", "TranA2H");
        dsAB.add("where CorpNo_='%s' and TBDate_='%s' and TB_='%s'", handle.getCorpNo(), yesterDate, TBType.AB.name());
        dsAB.add("and Final_=1");
        dsAB.open();

        MysqlQuery dsBG = new MysqlQuery(handle);
        dsBG.add("select sum(TOriAmount_) as DayAmount from %s", "TranA2H");
        dsBG.add("where CorpNo_='%s' and TBDate_='%s' and TB_='%s'", handle.getCorpNo(), yesterDate, TBType.BG.name());
        dsBG.add("and Final_=1");
        dsBG.open();

        MysqlQuery dsAP = new MysqlQuery(handle);
        // AP totals read OriAmount_ from APCashH, whereas AB and BG read TOriAmount_ from TranA2H.
        dsAP.add("select sum(OriAmount_) as DayAmount from %s", "APCashH");
        dsAP.add("where CorpNo_='%s' and TBDate_='%s' and TB_='%s'", handle.getCorpNo(), yesterDate, TBType.AP.name());
        dsAP.add("and Final_=1");
        dsAP.open();

        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Title", Lang.as("昨日进货分析"));
        dataOut.head().setValue("DayAmountAB", Utils.formatFloat("0", dsAB.getDouble("DayAmount")));
        dataOut.head().setValue("DayAmountBG", Utils.formatFloat("0", dsBG.getDouble("DayAmount")));
        dataOut.head().setValue("DayAmountAP", Utils.formatFloat("0", dsAP.getDouble("DayAmount")));

        MysqlQuery cdsReport = new MysqlQuery(handle);
        cdsReport.add("select * from %s where CorpNo_='%s' and Class_='ReportABDayAnalysis'", "ReportMsg", handle.getCorpNo());
        cdsReport.open();
        // If a message already exists for the corp, the record the query is on is deleted before a
        // new one is appended, so reruns replace rather than add.
        if (!cdsReport.eof()) {
            cdsReport.delete();
        }
        cdsReport.append();
        cdsReport.setValue("CorpNo_", handle.getCorpNo());
        cdsReport.setValue("Data_", dataOut.json());
        cdsReport.setValue("Class_", "ReportABDayAnalysis");
        // ReportType_ 0 and Sort_ 1 are fixed for this message class; the monthly analysis writes
        // Sort_ 4.
        cdsReport.setValue("ReportType_", 0);
        cdsReport.setValue("Sort_", 1);
        cdsReport.setValue("AppUser_", handle.getUserCode());
        cdsReport.setValue("AppDate_", new Datetime());
        cdsReport.post();

        return new DataSet().setState(1);
    }
}
