/*
 * Produces ECN change-order print data for one TBNo_ value through SvrECNChange.getPrintData. The
 * head and rows come back copied into a new set, and the printer does not extend
 * UpdateReportPrintTimes or define a table.
 */
package com.sytenix.pdm.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.sign.PdmServices;

@Component
@LastModified(main = "王五", name = "王五", date = "2024-03-05")
public class PrinterTRptTranCN implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataIn) throws UserNotFindException {
        DataSet dataOut = new DataSet();

        String tbNo = dataIn.getString("TBNo_");
        // The service expects the number under the key tb_no_, not TBNo_.
        DataSet ds = PdmServices.SvrECNChange.getPrintData
                .callLocal(handle, DataRow.of("tb_no_", tbNo)).elseThrow();
        dataOut.head().copyValues(ds.head());
        dataOut.appendDataSet(ds);
        return dataOut;
    }

    @Override
    public String getRptClass() {
        return "TRptTranCN";
    }

    @Override
    public String getRptName() {
        return Lang.as("ECN变更单");
    }
}
