// Stand-in for the outside framework cn.cerc.*: a failed input check; its message goes back to the caller.
package cn.cerc.mis.core;

public class DataValidateException extends cn.cerc.db.core.DataException {
    private static final long serialVersionUID = 1L;

    public DataValidateException(String message) {
        super(message);
    }

    public static void stopRun(String message, boolean condition) throws DataValidateException {
        if (condition)
            throw new DataValidateException(message);
    }

    // Stops when value equals expect (null and "" count as equal).
    public static void stopRun(String message, Object expect, Object value) throws DataValidateException {
        stopRun(message, (value == null ? "" : value).equals(expect == null ? "" : expect));
    }
}
