/*
 * Print adapter that uses the same report class as the purchase receipt but keeps only lines that
 * need inspection. It loads the receipt detail, copies the head, and appends every line whose
 * QCType_ is not the exempt value.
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
import site.diteng.common.make.entity.QCType;
import site.diteng.common.sign.StockServices;

@Component
public class PrinterTRptTranABToQC extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow record) throws UserNotFindException {
        DataSet dataSet = new DataSet();
        String tbNo = record.getString("TBNo_");
        DataSet dataOut = StockServices.TAppTranAB.GetDetailData1.callLocal(handle, DataRow.of("TBNo_", tbNo)).elseThrow();
        dataSet.head().copyValues(dataOut.head());
        // 排除免检
        while (dataOut.fetch()) {
            // QCType_ is compared with the ordinal of QCType.免检. If every line matches, the result
            // has a head but no rows.
            if (dataOut.getInt("QCType_") == QCType.免检.ordinal())
                continue;
            dataSet.append().copyRecord(dataOut.current());
        }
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
