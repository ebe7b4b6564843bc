/*
 * Print adapter for purchase returns. It passes the whole incoming record to the trade service's
 * detail query and returns the result, throwing if the call fails.
 */
package com.sytenix.pur.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.TradeServices;

@Component
public class PrinterTRptTranBG extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow record) {
        // The entire record, not only TBNo_, is sent to the service as its input.
        DataSet dataSet = TradeServices.TAppTranBG.getDetailData1.callLocal(handle, record).elseThrow();
        return dataSet;
    }

    @Override
    public String getRptClass() {
        return "TRptTranBG";
    }

    @Override
    public String getRptName() {
        return Lang.as("进货退回单");
    }

    @Override
    public String getTable() {
        return "TranA2H";
    }

}
