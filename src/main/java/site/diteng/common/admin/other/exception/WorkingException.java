/*
 * Data error that uses its message as a format pattern only when arguments are given, so a lone
 * message containing % stays literal.
 */
package site.diteng.common.admin.other.exception;

import cn.cerc.db.core.DataException;

public class WorkingException extends DataException {
    public WorkingException(String message, Object... args) {
        super(args.length == 0 ? message : String.format(message, args));
    }
}
