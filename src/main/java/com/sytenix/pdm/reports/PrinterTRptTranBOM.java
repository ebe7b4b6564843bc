/*
 * Builds print data for a BOM report from one or more comma-separated numbers in TBNo_. It fetches
 * detail data for each number and appends all rows into one set, and it writes a second body of
 * pack classes into the head as JSON under Body2.
 */
package com.sytenix.pdm.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.PdmServices;

@LastModified(name = "张三", date = "2023-10-23")
@Component
public class PrinterTRptTranBOM extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataIn) throws UserNotFindException {
        DataSet dataOut = new DataSet();
        // An input such as "A,B" gives two lookups; a value without commas gives one.
        String[] tb_no_ = dataIn.getString("TBNo_").split(",");

        DataSet body2 = new DataSet();
        for (var no : tb_no_) {
            DataSet data = PdmServices.TAppBOM.getBomDetailData.callLocal(handle, DataRow.of("tbNo", no)).elseThrow();
            // Empty results are skipped, so they add neither rows nor head values.
            if (!data.eof()) {
                String orderNo = data.getString("boxOrder");
                // The boxOrder value of the current row is used as the name of a head field, and
                // only a non-empty value in that field adds a body2 row.
                if (!Utils.isEmpty(data.head().getString(orderNo))) {
                    body2.append();
                    body2.setValue("packClass", data.head().getString(orderNo));
                }

                // Each non-empty result overwrites these four head fields, so with several numbers
                // the last one's values remain.
                dataOut.head().copyValues(data.head(),
                        "PartCode_", "PartName", "Spec_", "Date"
                );
                dataOut.appendDataSet(data);
            }
        }
        dataOut.head().setValue("Remark_", "");
        // Body2 is always set, even to an empty body2, when no pack class was found.
        dataOut.head().setValue("Body2", body2.json());
        return dataOut;
    }

    @Override
    public String getRptClass() {
        return "TRptTranBOM";
    }

    @Override
    public String getRptName() {
        return Lang.as("产品部件明细表");
    }

    @Override
    public String getTable() {
        return "BOMH";
    }
}
