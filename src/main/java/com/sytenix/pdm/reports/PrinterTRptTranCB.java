/*
 * Supplies report TRptTranCB with data fetched by TBNo_ from the part supply download service, the
 * same service PrinterTRptTranCD uses.
 */
package com.sytenix.pdm.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceExecuteException;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.PdmServices;

// 委外采购报价单打印（FrmTranCB.sendPrint），打印次数记于 PartSupplyH
@Component
public class PrinterTRptTranCB extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataIn) throws ServiceExecuteException {
        DataSet dataOut = new DataSet();
        // elseThrow turns a failed service call into ServiceExecuteException, so getPrintData
        // returns no data from a failed call.
        DataSet ds = PdmServices.TAppPartSupply.download.callLocal(handle, DataRow.of("TBNo_", dataIn.getString("TBNo_")))
                .elseThrow();
        // The head values are copied and the body rows appended into a fresh DataSet, which is
        // what the report receives.
        dataOut.head().copyValues(ds.head());
        dataOut.appendDataSet(ds);
        return dataOut;
    }

    @Override
    public String getRptClass() {
        return "TRptTranCB";
    }

    @Override
    public String getRptName() {
        return Lang.as("委外采购报价单");
    }

    @Override
    public String getTable() {
        return "PartSupplyH";
    }
}
