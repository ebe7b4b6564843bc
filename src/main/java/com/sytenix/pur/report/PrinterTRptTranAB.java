/*
 * Print adapter for purchase receipts. It loads the receipt's detail through the local stock
 * service and returns a new dataset with the same head and rows; its table is TranA2H.
 */
package com.sytenix.pur.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.StockServices;

@Component
public class PrinterTRptTranAB extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow record) throws UserNotFindException {
        DataSet dataSet = new DataSet();
        String tbNo = record.getString("TBNo_");
        DataSet dataOut = null;
        // The box detail query runs only when the handle's corp number equals this fixed value and
        // the record asks for the OutBox label. All other cases use GetDetailData1, and both
        // queries throw on failure.
        if ("212025".equals(handle.getCorpNo())
                && "OutBox".equals(record.getString("printLabel"))) {
            dataOut = StockServices.TAppTranAB.GetDetailDataBox.callLocal(handle, DataRow.of("TBNo_", tbNo))
                    .elseThrow();
        } else {
            dataOut = StockServices.TAppTranAB.GetDetailData1.callLocal(handle, DataRow.of("TBNo_", tbNo)).elseThrow();
        }
        // The head is copied before the rows so that the new set carries both.
        dataSet.head().copyValues(dataOut.head());
        dataSet.appendDataSet(dataOut);
        return dataSet;
    }

    @Override
    public String getRptClass() {
        return "TRptTranAB";
    }

    @Override
    public String getRptName() {
        return Lang.as("进货单");
    }

    @Override
    public String getTable() {
        return "TranA2H";
    }

}
