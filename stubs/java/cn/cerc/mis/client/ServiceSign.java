// Stand-in for the outside framework cn.cerc.*: the signature of a service ("Bean.method"); each call returns the result.
package cn.cerc.mis.client;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RemoteHandle;

public class ServiceSign {
    private final String id;
    private IHandle handle;
    private DataSet dataIn;
    private DataSet dataOut;
    private boolean ok;

    public ServiceSign(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public ServiceSign callLocal(IHandle handle) {
        return callLocal(handle, new DataSet());
    }

    public ServiceSign callLocal(IHandle handle, DataRow headIn) {
        return callLocal(handle, headIn == null ? new DataSet() : headIn.toDataSet());
    }

    public ServiceSign callLocal(IHandle handle, DataSet dataIn) {
        LocalService svr = new LocalService(handle, id);
        svr.setDataIn(dataIn == null ? new DataSet() : dataIn);
        ServiceSign result = new ServiceSign(id);
        result.handle = handle;
        result.dataIn = svr.dataIn();
        result.ok = svr.exec();
        result.dataOut = svr.dataOut();
        return result;
    }

    // Another corp of this program: runs here under a handle for the token's corp.
    public ServiceSign callRemote(IHandle token) {
        return callRemote(token, new DataSet());
    }

    public ServiceSign callRemote(IHandle token, DataRow headIn) {
        return callRemote(token, headIn == null ? new DataSet() : headIn.toDataSet());
    }

    public ServiceSign callRemote(IHandle token, DataSet dataIn) {
        RemoteHandle handle = new RemoteHandle(token, token.getCorpNo());
        try {
            return callLocal(handle, dataIn);
        } finally {
            handle.getSession().close();
        }
    }

    public DataSet dataIn() {
        return dataIn;
    }

    public boolean isOk() {
        return ok;
    }

    public boolean isFail() {
        return !ok;
    }

    // On failure the message goes to the consumer.
    public boolean isFail(java.util.function.Consumer<String> onFail) {
        if (!ok)
            onFail.accept(message());
        return !ok;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public String message() {
        return dataOut == null ? null : dataOut.message();
    }

    public boolean isOkElseThrow() throws ServiceExecuteException {
        if (!ok)
            throw new ServiceExecuteException(message());
        return true;
    }

    public DataRow getHeadOutElseThrow() throws ServiceExecuteException {
        isOkElseThrow();
        return dataOut.head();
    }

    public DataSet elseThrow() throws ServiceExecuteException {
        isOkElseThrow();
        return dataOut;
    }

    public String getExportKey() {
        return ServiceExport.exportKey(handle, dataIn);
    }

    // Prints a signature class for the service's public methods.
    public static void buildSourceCode(Class<?> clazz) {
        String name = clazz.getSimpleName();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("    public static class %s {%n", name));
        for (Method m : clazz.getDeclaredMethods()) {
            if (!Modifier.isPublic(m.getModifiers()) || Modifier.isStatic(m.getModifiers()))
                continue;
            Class<?>[] p = m.getParameterTypes();
            boolean fit = IService.class.isAssignableFrom(clazz) && (p.length == 0 || p.length == 2);
            if (CustomEntityService.class.isAssignableFrom(clazz))
                fit = m.getName().equals("execute");
            if (fit)
                sb.append(String.format("        public static final ServiceSign %s = new ServiceSign(\"%s.%s\");%n",
                        m.getName(), name, m.getName()));
        }
        if (CustomEntityService.class.isAssignableFrom(clazz) && sb.indexOf("execute") < 0)
            sb.append(String.format("        public static final ServiceSign execute = new ServiceSign(\"%s.execute\");%n", name));
        sb.append("    }");
        System.out.println(sb);
    }

    @Override
    public String toString() {
        return id;
    }
}
