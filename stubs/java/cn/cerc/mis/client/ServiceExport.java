// Stand-in for the outside framework cn.cerc.*: keeps a service's dataIn for an export page, under an export key.
package cn.cerc.mis.client;


import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;

public class ServiceExport {
    private final IHandle handle;
    private final DataSet dataIn = new DataSet();
    private String service;

    public ServiceExport(IHandle handle, DataRow headIn) {
        this.handle = handle;
        if (headIn != null)
            dataIn.head().copyValues(headIn);
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getService() {
        return service;
    }

    public String getExportKey() {
        return exportKey(handle, dataIn);
    }

    // Keeps dataIn in the user's buffer (field "data", one hour) so an export page can run the service again.
    public static String exportKey(IHandle handle, DataSet dataIn) {
        String key = Utils.getGuid();
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, handle.getUserCode(), key)) {
            buff.setValue("data", dataIn.json());
            buff.setExpires(3600);
        }
        return key;
    }
}
