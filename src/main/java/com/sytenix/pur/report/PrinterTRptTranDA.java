/*
 * Builds print data for a purchase order bill by calling the trade service locally, then copying
 * the service result's head and rows into a fresh DataSet. For one corp number fixed in the code,
 * a TBNo_ containing commas is treated as a merged print of several bill lines. Any other input
 * goes through the single-bill detail call. getTable names PurH for the print-count update
 * inherited from UpdateReportPrintTimes.
 */
package com.sytenix.pur.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.TradeServices;

@Component
@LastModified(main = "王明", name = "王明", date = "2024-03-22")
public class PrinterTRptTranDA extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow head) {
        DataSet dataOut = new DataSet();
        String tbNo = head.getString("TBNo_");

        String customCorpName = "222019";
        DataSet ds;

        // Both conditions must hold for the merged path; a comma-separated value from any other
        // corp goes whole to the single-bill call.
        if (tbNo.contains(",") && customCorpName.equals(handle.getCorpNo())) {
            // 合并打印，单号格式为 单号`序号，多张以逗号分隔
            String[] tbNos = tbNo.split(",");
            DataSet dsBill = new DataSet();
            for (String item : tbNos) {
                // Each item must contain a backtick because arr[1] is read; for example "PO01`3"
                // gives tbNo "PO01" and it "3".
                String[] arr = item.split("`");
                dsBill.append();
                dsBill.setValue("tbNo", arr[0]);
                dsBill.setValue("it", arr[1]);
            }

            DataSet dataIn = dsBill;
            ds = TradeServices.TAppTranDA.GetDetailDataList.callLocal(handle, dataIn).elseThrow();

            dataOut.head().copyValues(ds.head());
            dataOut.appendDataSet(ds);
        } else {
            // ShowGenre is sent as true only on this single-bill path; the merged call receives
            // just the tbNo/it rows.
            ds = TradeServices.TAppTranDA.GetDetailData.callLocal(handle, DataRow.of("TBNo_", tbNo, "ShowGenre", true))
                    .elseThrow();

            dataOut.head().copyValues(ds.head());
            dataOut.appendDataSet(ds);
        }

        return dataOut;
    }

    @Override
    public String getRptClass() {
        return "TRptTranDA";
    }

    @Override
    public String getRptName() {
        return Lang.as("采购订单");
    }

    @Override
    public String getTable() {
        return "PurH";
    }
}
