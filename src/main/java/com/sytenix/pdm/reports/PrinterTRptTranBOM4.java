/*
 * Produces material-list print data by reading TBNo_ as a part code and returning the result of
 * SvrPartBomMaterials.getMaterials directly. Unlike the BOM printers, it neither extends
 * UpdateReportPrintTimes nor overrides getTable.
 */
package com.sytenix.pdm.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceExecuteException;

import com.sytenix.pdm.services.SvrPartBomMaterials;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.report.IRemotePrinter;

@Component
public class PrinterTRptTranBOM4 implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow dataIn) throws UserNotFindException, ServiceExecuteException {
        String partCode = dataIn.getString("TBNo_");
        // The service is looked up from the Spring context on each call rather than injected.
        SvrPartBomMaterials svr = SpringBean.get(SvrPartBomMaterials.class);
        // The service's data set is returned as is, without copying into a new set.
        DataSet dataOut = svr.getMaterials(handle, partCode).elseThrow();
        return dataOut;
    }

    @Override
    public String getRptClass() {
        return "TRptTranBOM4";
    }

    @Override
    public String getRptName() {
        return Lang.as("材料清单");
    }
}
