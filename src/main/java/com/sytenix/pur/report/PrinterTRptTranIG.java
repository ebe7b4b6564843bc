/*
 * Supplies print data by passing the request head unchanged to the local SvrTranIG.getDetailData1
 * service call and returning its result as is. getTable names TranA2H for the print-count update
 * inherited from UpdateReportPrintTimes.
 */
package com.sytenix.pur.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.CsmServices;

@Component
public class PrinterTRptTranIG extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow head) {
        DataSet dataOut = CsmServices.SvrTranIG.getDetailData1.callLocal(handle, head).elseThrow();
        return dataOut;
    }

    @Override
    public String getRptClass() {
        return "TRptTranIG";
    }

    @Override
    public String getRptName() {
        return Lang.as("委托进货退回单");
    }

    @Override
    public String getTable() {
        return "TranA2H";
    }
}
