/*
 * Holds one document's head and records and sends them to the local service that the subclass
 * names for each operation. call passes dataSet as input, keeps the service message, and on
 * success merges the returned head back into dataSet. Subclasses supply the service names and
 * open.
 */
package site.diteng.common.accounting.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

// 单据资料：经各服务读取、新增、修改
public abstract class TbDataSet implements AutoCloseable {
    protected final AbstractForm owner;
    protected String tbNo;
    protected LocalService svr1;
    public final DataSet dataSet = new DataSet();
    private String message = "";

    public TbDataSet(AbstractForm owner) {
        this.owner = owner;
    }

    public abstract String getAppendService();

    public abstract String getDeleteService();

    public abstract String getModifyService();

    public abstract String getDownloadService();

    public abstract String getUpdateStatusService();

    public abstract DataSet open(String tbNo);

    private boolean call(String service) {
        LocalService svr = new LocalService(owner, service);
        svr.setDataIn(dataSet);
        boolean ok = svr.exec();
        message = svr.message();
        if (ok) {
            dataSet.head().copyValues(svr.dataOut().head());
            // tbNo is taken from the result only while unset, so after the first successful append
            // it stays fixed.
            if (tbNo == null)
                tbNo = dataSet.head().getString("TBNo_");
        }
        return ok;
    }

    public boolean append() {
        return call(getAppendService());
    }

    public boolean modify() {
        return call(getModifyService());
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void close() {
    }
}
