// Stand-in for the outside framework cn.cerc.*: error raised by DataSet operations.
package cn.cerc.db.core;

public class DataSetException extends RuntimeException {
    private final Object page;

    public DataSetException(String message) {
        this(message, null);
    }

    // page: where the failure should be shown (the form's page), or null
    public DataSetException(String message, Object page) {
        super(message);
        this.page = page;
    }

    public Object page() {
        return page;
    }
}
