// Stand-in for the outside framework cn.cerc.*: data that was looked for is missing or wrong.
package cn.cerc.mis.core;

public class DataQueryException extends cn.cerc.db.core.DataException {
    private static final long serialVersionUID = 1L;

    public DataQueryException(String message) {
        super(message);
    }

    public DataQueryException(String format, Object... args) {
        super(String.format(format, args));
    }
}
