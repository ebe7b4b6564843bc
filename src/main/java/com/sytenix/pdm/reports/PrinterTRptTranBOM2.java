/*
 * Produces the disassembly parts-detail print data by passing the caller's input row unchanged to
 * getReportData2. The result's head and rows are copied into a new set for printing, and the
 * printer is bound to report class TRptTranBOM2 and table BOMH.
 */
package com.sytenix.pdm.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.PdmServices;

@Component
public class PrinterTRptTranBOM2 extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataIn) throws UserNotFindException {
        DataSet dataOut = new DataSet();

        DataSet ds = PdmServices.TAppBOM.getReportData2.callLocal(handle, dataIn).elseThrow();
        // With no field list given, every head field of the service result is copied.
        dataOut.head().copyValues(ds.head());
        dataOut.appendDataSet(ds);
        return dataOut;
    }

    @Override
    public String getRptClass() {
        return "TRptTranBOM2";
    }

    @Override
    public String getRptName() {
        return Lang.as("配件明细表（拆装）");
    }

    @Override
    public String getTable() {
        return "BOMH";
    }
}
