/*
 * Data error whose message is the localized prefix followed by the unsupported document type code.
 */
package site.diteng.common.admin.other.exception;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

public class TBNotSupportException extends DataException {
    public TBNotSupportException(String code) {
        super(Lang.as("不支持的单别：") + code);
    }
}
