/*
 * Computes purchase totals for the current calendar month and the whole current calendar year for
 * the current corp, and stores them as a JSON message in ReportMsg under class
 * ReportABMonthAnalysis. Six sum queries run over finalized bills: TranA2H for TB_ types AB and
 * BG, and APCashH for type AP, each once with month bounds and once with year bounds. The sums
 * fill the head of a DataSet whose json() is written to Data_. The caller receives only an empty
 * DataSet with state 1.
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
public class ReportABMonthAnalysisService implements IReportService {

    @Override
    public String title() {
        return Lang.as("本月进货分析");
    }

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        // The strings are the current four-digit year plus "01" and "12", so the year range runs
        // from the first day of January to the last day of December, including months not yet
        // reached.
        String yearMonthBegin = new Datetime().format("yyyy") + "01";
        String yearMonthEnd = new Datetime().format("yyyy") + "12";
        String startDate = "";
        String endDate = "";

        // startDate and endDate are used only by the three YearAmount queries; the month queries
        // compute their bounds inline from a new Datetime each time.
        startDate = new Datetime(yearMonthBegin).toMonthBof().getDate();
        endDate = new Datetime(yearMonthEnd).toMonthEof().getDate();

        MysqlQuery dsAB = new MysqlQuery(handle);
        dsAB.add("select sum(TOriAmount_) as MonthAmount from %s", "TranA2H");
        // Month bounds come from toMonthBof and toMonthEof of the current time, so a run in
        // mid-month still covers the whole month, later days included.
        dsAB.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo(), new Datetime().toMonthBof().getDate(), new Datetime().toMonthEof().getDate());
        dsAB.add("and TB_='%s' and Final_=1", TBType.AB.name());
        dsAB.open();

        MysqlQuery dsAB2 = new MysqlQuery(handle);
        dsAB2.add("select sum(TOriAmount_) as YearAmount from %s", "TranA2H");
        dsAB2.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo(), startDate, endDate);
        dsAB2.add("and TB_='%s' and Final_=1", TBType.AB.name());
        dsAB2.open();

        MysqlQuery dsBG = new MysqlQuery(handle);
        dsBG.add("select sum(TOriAmount_) as MonthAmount from %s", "TranA2H");
        dsBG.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo(), new Datetime().toMonthBof().getDate(), new Datetime().toMonthEof().getDate());
        dsBG.add("and TB_='%s' and Final_=1", TBType.BG.name());
        dsBG.open();

        MysqlQuery dsBG2 = new MysqlQuery(handle);
        dsBG2.add("select sum(TOriAmount_) as YearAmount from %s", "TranA2H");
        dsBG2.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo(), startDate, endDate);
        dsBG2.add("and TB_='%s' and Final_=1", TBType.BG.name());
        dsBG2.open();

        MysqlQuery dsAP = new MysqlQuery(handle);
        // AP totals read OriAmount_ from APCashH, whereas AB and BG read TOriAmount_ from TranA2H.
        dsAP.add("select sum(OriAmount_) as MonthAmount from %s", "APCashH");
        dsAP.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo(), new Datetime().toMonthBof().getDate(), new Datetime().toMonthEof().getDate());
        dsAP.add("and TB_='%s' and Final_=1", TBType.AP.name());
        dsAP.open();

        MysqlQuery dsAP2 = new MysqlQuery(handle);
        dsAP2.add("select sum(OriAmount_) as YearAmount from %s", "APCashH");
        dsAP2.add("where CorpNo_='%s' and TBDate_ between '%s' and '%s'", handle.getCorpNo(), startDate, endDate);
        dsAP2.add("and TB_='%s' and Final_=1", TBType.AP.name());
        dsAP2.open();

        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Title", Lang.as("本月进货分析"));
        // Each Month and Year pair shares its suffix with a TB_ type; for example, MonthAmountAB
        // and YearAmountAB come from dsAB and dsAB2.
        dataOut.head().setValue("MonthAmountAB", Utils.formatFloat("0", dsAB.getDouble("MonthAmount")));
        dataOut.head().setValue("YearAmountAB", Utils.formatFloat("0", dsAB2.getDouble("YearAmount")));
        dataOut.head().setValue("MonthAmountBG", Utils.formatFloat("0", dsBG.getDouble("MonthAmount")));
        dataOut.head().setValue("YearAmountBG", Utils.formatFloat("0", dsBG2.getDouble("YearAmount")));
        dataOut.head().setValue("MonthAmountAP", Utils.formatFloat("0", dsAP.getDouble("MonthAmount")));
        dataOut.head().setValue("YearAmountAP", Utils.formatFloat("0", dsAP2.getDouble("YearAmount")));

        MysqlQuery cdsReport = new MysqlQuery(handle);
        cdsReport.add("select * from %s where CorpNo_='%s' and Class_='ReportABMonthAnalysis'", "ReportMsg", handle.getCorpNo());
        cdsReport.open();
        // If a message already exists for the corp, the record the query is on is deleted before a
        // new one is appended, so reruns replace rather than add.
        if (!cdsReport.eof()) {
            cdsReport.delete();
        }
        cdsReport.append();
        cdsReport.setValue("CorpNo_", handle.getCorpNo());
        cdsReport.setValue("Data_", dataOut.json());
        cdsReport.setValue("Class_", "ReportABMonthAnalysis");
        cdsReport.setValue("ReportType_", 0);
        // Sort_ 4 sets this message's order value apart from the daily analysis, which writes 1.
        cdsReport.setValue("Sort_", 4);
        cdsReport.setValue("AppUser_", handle.getUserCode());
        cdsReport.setValue("AppDate_", new Datetime());
        cdsReport.post();

        return new DataSet().setState(1);
    }
}
