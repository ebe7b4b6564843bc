// Stand-in for the outside framework cn.cerc.*: an exception carrying extra facts (data) for the log.
package cn.cerc.db.log;

import java.util.ArrayList;
import java.util.List;

public class KnowallException extends RuntimeException {
    private final List<String> data = new ArrayList<>();

    public KnowallException() {
        super();
    }

    public KnowallException(Throwable cause) {
        super(cause);
    }

    public KnowallException add(String item) {
        data.add(item);
        return this;
    }

    @Override
    public String getMessage() {
        String msg = getCause() != null ? getCause().getMessage() : super.getMessage();
        return data.isEmpty() ? msg : msg + " " + data;
    }
}
