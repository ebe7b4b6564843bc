/*
 * Reports a missing account code; the message is the localized prefix followed by the code.
 */
package site.diteng.common.accounting.other;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

public class AccCodeNotFindException extends DataException {
    public AccCodeNotFindException(String code) {
        super(Lang.as("会计科目不存在：") + code);
    }
}
