/*
 * Print adapter for cloud-warehouse inbound slips. getPrintData returns the local report service's
 * dataset unchanged. updatePrintTimes queues a print-count update on inbound_entrust_h for the
 * remote corp, naming the key and counter columns explicitly.
 */
package com.sytenix.pur.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceExecuteException;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.QueueUpdateTBPrintTimes;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.admin.report.UpdateTBPrintTimesData;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.sign.CsmServices;

@Component
public class PrinterTRptTranAQ extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow record) throws UserNotFindException, ServiceExecuteException {
        String tbNo = record.getString("TBNo_");
        DataSet dataOut = new DataSet();
        // The empty set created above is replaced by the service result; a failed call throws from
        // elseThrow.
        dataOut = CsmServices.SvrTranAQ.getReportData.callLocal(handle, DataRow.of("TBNo_", tbNo)).elseThrow();
        return dataOut;
    }

    @Override
    public String getRptClass() {
        return "TRptTranAQ";
    }

    @Override
    public String getRptName() {
        return Lang.as("云仓入库单");
    }

    @Override
    public String getTable() {
        return "inbound_entrust_h";
    }

    public void updatePrintTimes(IHandle handle, String corpNo, String tbNo) {
        // The table's key and counter columns are set explicitly to corp_no_, tb_no_ and
        // print_times_.
        UpdateTBPrintTimesData data = new UpdateTBPrintTimesData(corpNo, tbNo, getTable());
        data.setCorpNoField("corp_no_");
        data.setTbNoField("tb_no_");
        data.setPrintTimesField("print_times_");

        // Reads the corp's Original from the cached corp list and passes its lower-case name to
        // the queue before the update is appended through a remote token for corpNo.
        QueueUpdateTBPrintTimes queue = SpringBean.get(QueueUpdateTBPrintTimes.class);
        OurInfoList ourInfoList = SpringBean.get(OurInfoList.class);
        var info = ourInfoList.get(corpNo);
        Original original = info.get().getOriginal_();
        queue.setOriginal(original.name().toLowerCase());
        queue.appendToRemote(handle, new RemoteToken(handle, corpNo), data);
    }

}
