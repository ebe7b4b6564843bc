// Stand-in for the outside framework cn.cerc.*: the outcome of an older service method.
package cn.cerc.mis.core;

public interface IStatus {
    boolean getResult();

    String getMessage();

    static IStatus of(boolean result, String message) {
        return new IStatus() {
            public boolean getResult() {
                return result;
            }

            public String getMessage() {
                return message;
            }
        };
    }
}
