// Stand-in for the outside framework cn.cerc.*: a called service failed; carries its message.
package cn.cerc.mis.client;

public class ServiceExecuteException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ServiceExecuteException(String message) {
        super(message);
    }
}
