/*
 * Produces BOM list print data for a single TBNo_ value by calling GetBOMReportDetail. It copies
 * the returned head and rows into a fresh set, and it registers the report class TRptTranBOM3 on
 * table BOMH.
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
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.PdmServices;

@Component
@LastModified(main = "王五", name = "王五", date = "2024-03-05")
public class PrinterTRptTranBOM3 extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataIn) throws UserNotFindException {
        DataSet dataOut = new DataSet();

        String tbNo = dataIn.getString("TBNo_");
        // isRpt_ is always sent as true, which marks this call as a report request; the number
        // itself is passed through under the same key TBNo_.
        DataSet ds =
                PdmServices.TAppRptBomDetail.GetBOMReportDetail
                        .callLocal(handle, DataRow.of("TBNo_", tbNo, "isRpt_", true)).elseThrow();
        dataOut.head().copyValues(ds.head());
        dataOut.appendDataSet(ds);
        return dataOut;
    }

    @Override
    public String getRptClass() {
        return "TRptTranBOM3";
    }

    @Override
    public String getRptName() {
        return Lang.as("BOM清单");
    }

    @Override
    public String getTable() {
        return "BOMH";
    }
}
