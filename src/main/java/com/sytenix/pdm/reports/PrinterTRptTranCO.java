/*
 * Produces cost-estimate print data for one TBNo_ value by calling SvrTranCO.download. It copies
 * the returned head and rows into a new set, and it uses no table or print-count base class.
 */
package com.sytenix.pdm.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceExecuteException;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.sign.PdmServices;

@Component
public class PrinterTRptTranCO implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataIn) throws UserNotFindException, ServiceExecuteException {
        DataSet dataOut = new DataSet();

        String tbNo = dataIn.getString("TBNo_");
        // The number is passed to the service under the key tbNo.
        DataSet ds = PdmServices.SvrTranCO.download.callLocal(handle, DataRow.of("tbNo", tbNo)).elseThrow();
        dataOut.head().copyValues(ds.head());
        dataOut.appendDataSet(ds);
        return dataOut;
    }

    @Override
    public String getRptClass() {
        return "TRptTranCO";
    }

    @Override
    public String getRptName() {
        return Lang.as("成本估价单");
    }
}
