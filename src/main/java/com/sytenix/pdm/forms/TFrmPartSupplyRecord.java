/*
 * Document data set for supplier quotation records on top of TbDataSet. It names the
 * TAppPartSupply services used for append, modify, delete, download and status updates. open loads
 * one document through the download service, copying its head and body rows into the inherited
 * dataSet.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

import site.diteng.common.accounting.services.TbDataSet;

// 供应商报价记录
public class TFrmPartSupplyRecord extends TbDataSet {

    public TFrmPartSupplyRecord(AbstractForm form) {
        super(form);
    }

    @Override
    public String getAppendService() {
        return "TAppPartSupply.append";
    }

    @Override
    public String getDeleteService() {
        // Delete goes to the same modify service as edits.
        return "TAppPartSupply.modify";
    }

    @Override
    public String getModifyService() {
        return "TAppPartSupply.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppPartSupply.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppPartSupply.update_status";
    }

    @Override
    public DataSet open(String tbNo) {
        this.tbNo = tbNo;
        // 读取单据资料
        var svr = this.svr1 = new LocalService(owner, this.getDownloadService());
        svr.dataIn().head().setValue("TBNo_", this.tbNo);
        // A failed download throws with the service's message before anything is copied into
        // dataSet.
        if (!svr.exec()) {
            throw new RuntimeException(svr.message());
        }
        dataSet.head().copyValues(svr.dataOut().head());
        dataSet.appendDataSet(svr.dataOut());
        // Each row's OriUP_ is rewritten with its value read as a double, so later code works with
        // a numeric field.
        while (dataSet.fetch()) {
            dataSet.setValue("OriUP_", dataSet.getDouble("OriUP_"));
        }
        return dataSet;
    }

}
