// Stand-in for the outside framework cn.cerc.*: base checked exception for data errors.
package cn.cerc.db.core;

public class DataException extends Exception {
    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
