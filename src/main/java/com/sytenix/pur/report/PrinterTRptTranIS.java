/*
 * Supplies print data for bills in inbound_h by asking the local SvrTranIS.GetReportData service
 * for the TBNo_ in the request head. It also overrides the inherited print-count update. That
 * update builds an UpdateTBPrintTimesData for this table and hands it to the
 * QueueUpdateTBPrintTimes bean for remote delivery, tagged with the lowercased origin name that
 * OurInfoList holds for the corp.
 */
package com.sytenix.pur.report;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;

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
public class PrinterTRptTranIS extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow head) throws UserNotFindException {

        String tb_no_ = head.getString("TBNo_");
        DataSet dataOut = null;
        {
            // Only TBNo_ is forwarded; other fields of the print request head are not passed to
            // the service.
            dataOut = CsmServices.SvrTranIS.GetReportData.callLocal(handle, DataRow.of("TBNo_", tb_no_)).elseThrow();
        }
        return dataOut;
    }

    @Override
    public String getRptClass() {
        return "TRptTranIS";
    }

    @Override
    public String getRptName() {
        return Lang.as("云仓进货单");
    }

    @Override
    public String getTable() {
        return "inbound_h";
    }

    /**
     * Marks the bill as printed through the remote queue instead of the default update. The table
     * uses corp_no_/tb_no_/print_times_ rather than the default field names.
     */
    @Override
    public void updatePrintTimes(IHandle handle, String corpNo, String tbNo) {
        // getTable supplies inbound_h here, so changing getTable also changes which table the
        // queued update targets.
        UpdateTBPrintTimesData data = new UpdateTBPrintTimesData(corpNo, tbNo, getTable());
        // 配置单据别名字段
        data.setCorpNoField("corp_no_");
        data.setTbNoField("tb_no_");
        data.setPrintTimesField("print_times_");
        QueueUpdateTBPrintTimes queue = SpringBean.get(QueueUpdateTBPrintTimes.class);
        OurInfoList ourInfoList = SpringBean.get(OurInfoList.class);
        // The corp must be present in OurInfoList, since the lookup result is unwrapped directly
        // with get().
        Original original = ourInfoList.get(corpNo).get().getOriginal_();
        // The enum constant name is lowercased and set on the queue ahead of the remote append.
        queue.setOriginal(original.name().toLowerCase());
        // The RemoteToken is built from the handle together with the bill's corp number passed
        // into this method.
        queue.appendToRemote(handle, new RemoteToken(handle, corpNo), data);
    }

}
