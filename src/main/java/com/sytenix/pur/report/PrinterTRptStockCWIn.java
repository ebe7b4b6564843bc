/*
 * Print adapter for inbound notices. getPrintData picks one of two local report queries from the
 * document number's prefix and returns a new dataset holding that query's head and rows.
 * updatePrintTimes also uses the prefix to choose which table's print count is updated, then
 * queues that update for the remote corp.
 */
package com.sytenix.pur.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.QueueUpdateTBPrintTimes;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.admin.report.UpdateTBPrintTimesData;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.sign.StockServices;

@Component
public class PrinterTRptStockCWIn extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow record) {
        DataSet dataSet = new DataSet();
        String tbNo = record.getString("TBNo_");
        DataSet dataOut = null;
        // Numbers that start with the AB type name use GetReportData1, and every other number uses
        // GetReportData2.
        if (tbNo.startsWith(TBType.AB.name())) {
            dataOut = StockServices.TAppStockCW.GetReportData1
                    .callLocal(handle, DataRow.of("TBNo_", tbNo)).dataOut();
        } else {
            dataOut = StockServices.TAppStockCW.GetReportData2
                    .callLocal(handle, DataRow.of("TBNo_", tbNo)).dataOut();
        }
        // The head fields are copied first and the rows appended after, so the returned set
        // carries both.
        dataSet.head().copyValues(dataOut.head());
        dataSet.appendDataSet(dataOut);
        return dataSet;
    }

    @Override
    public String getRptClass() {
        return "TRptStockCWIn";
    }

    @Override
    public String getRptName() {
        return Lang.as("进仓通知单");
    }

    @Override
    public String getTable() {
        return "TranA2H";
    }

    public void updatePrintTimes(IHandle handle, String corpNo, String tbNo) {
        UpdateTBPrintTimesData data = new UpdateTBPrintTimesData(corpNo, tbNo, "");
        String table;
        // AB numbers use TranA2H with the default field names. IS numbers use inbound_h keyed by
        // corp_no_ and tb_no_. Any other prefix uses TranB2H. The constructor gets an empty table
        // name, and the real table is set once chosen.
        if (tbNo.startsWith(TBType.AB.name())) {
            table = getTable();
        } else if (tbNo.startsWith(TBType.IS.name())) {
            table = "inbound_h";
            data.setCorpNoField("corp_no_");
            data.setTbNoField("tb_no_");
        } else {
            table = "TranB2H";
        }
        data.setTable(table);

        // Reads the corp's Original from the cached corp list and gives its lower-case name to the
        // queue before the update is appended through a remote token for corpNo.
        QueueUpdateTBPrintTimes queue = SpringBean.get(QueueUpdateTBPrintTimes.class);
        OurInfoList ourInfoList = SpringBean.get(OurInfoList.class);
        var info = ourInfoList.get(corpNo);
        Original original = info.get().getOriginal_();
        queue.setOriginal(original.name().toLowerCase());
        queue.appendToRemote(handle, new RemoteToken(handle, corpNo), data);
    }
}
