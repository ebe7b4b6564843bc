// Stand-in for the outside framework cn.cerc.*: older service style: methods read dataIn() and fill dataOut().
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;

public abstract class CustomService extends Handle implements IService {
    private DataSet dataIn = new DataSet();
    private DataSet dataOut = new DataSet();
    private String message = "";

    public CustomService() {
    }

    public CustomService(IHandle handle) {
        super(handle);
    }

    // Works for the owner: its session, and with shareData its dataIn/dataOut too.
    public void init(CustomService owner, boolean shareData) {
        setSession(owner.getSession());
        if (shareData) {
            this.dataIn = owner.dataIn();
            this.dataOut = owner.dataOut();
        }
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public void setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public void setDataOut(DataSet dataOut) {
        this.dataOut = dataOut;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean fail(String message) {
        this.message = message;
        dataOut.setMessage(message);
        return false;
    }

    public IStatus success() {
        return IStatus.of(true, message);
    }

    // whether the select finds a row
    public boolean DBExists(String sql) {
        cn.cerc.db.core.SqlQuery query = new cn.cerc.db.core.SqlQuery(this);
        query.add(sql);
        return !query.openReadonly().eof();
    }
}
