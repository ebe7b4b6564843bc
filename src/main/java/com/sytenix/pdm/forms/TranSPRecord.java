/*
 * Loads a document by number through the TAppTranSP download service, keeps its data set, and
 * sends the edited set back through the modify service; open must run before save, since the data
 * set starts null.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

import site.diteng.common.sign.PdmServices;

public class TranSPRecord {

    private DataSet dataSet = null;
    private AbstractForm owner = null;
    private String message;

    public TranSPRecord(AbstractForm owner) {
        super();
        this.owner = owner;
    }

    public DataSet open(String tbNo) {
        LocalService svr = new LocalService(owner, PdmServices.TAppTranSP.Download);
        svr.dataIn().head().setValue("TBNo_", tbNo);
        // A failed download throws with the service message instead of returning.
        if (!svr.exec())
            throw new RuntimeException(svr.message());
        dataSet = svr.dataOut();
        return dataSet;
    }

    public boolean save(boolean resetIt) {
        LocalService svrModify = new LocalService(owner, "TAppTranSP.Modify");
        svrModify.dataIn().head().copyValues(dataSet.head());
        dataSet.first();
        while (dataSet.fetch()) {
            svrModify.dataIn().append();
            svrModify.dataIn().copyRecord(dataSet.current());
            // With resetIt, each line's It_ is rewritten with its record number, renumbering lines
            // in their current order.
            if (resetIt) {
                svrModify.dataIn().setValue("It_", dataSet.recNo());
            }
        }
        boolean result = svrModify.exec();
        // On failure, the service message is kept for getMessage and false is returned.
        if (!result) {
            setMessage(svrModify.message());
        }

        return result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DataSet dataSet() {
        return dataSet;
    }

}
