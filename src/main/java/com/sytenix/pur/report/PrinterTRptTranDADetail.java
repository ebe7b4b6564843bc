/*
 * Builds lot-number label print data by fetching detail rows for each UID in the comma-separated
 * UIDS field. Each fetched set is appended RptNum_ times, so one print job holds every copy.
 */
package com.sytenix.pur.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.sign.TradeServices;

@Component
@LastModified(name = "李强", date = "2023-10-08")
public class PrinterTRptTranDADetail implements IRemotePrinter {


    @Override
    public DataSet getPrintData(IHandle handle, DataRow head) throws UserNotFindException {
        DataRow dataIn;
        DataSet rows = null;
        DataSet dataOut = new DataSet();

        String[] uids = head.getString("UIDS").split(",");
        int reportNum = head.getInt("RptNum_");

        String inNum = head.getString("InNum");

        for (String item : uids) {
            dataIn = DataRow.of("UID_", item);
            rows = TradeServices.TAppTranDA.getLotNoDetailData.callLocal(handle, dataIn).elseThrow();
            // The head is overwritten on each pass, so the output head comes from the last UID
            // fetched.
            dataOut.head().copyValues(rows.head());
            if (!Utils.isEmpty(inNum))
                rows.setValue("Num_", inNum);
            // 每个批号按打印份数重复追加
            for (int i = 1; i <= reportNum; i++) {
                // With RptNum_ 0 or below, nothing is appended for that UID; with UIDS "a,b" and
                // RptNum_ 2, the rows come out as a, a, b, b.
                dataOut.appendDataSet(rows);
            }
        }

        return dataOut;
    }

    @Override
    public String getRptClass() {
        return "TRptTranDADetail";
    }

    @Override
    public String getRptName() {
        return Lang.as("批号明细标签");
    }

}
