/*
 * Data error whose message is the localized prefix followed by the document number that was not
 * found.
 */
package site.diteng.common.admin.other.exception;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

public class TBNoNotFindException extends DataException {
    public TBNoNotFindException(String code) {
        super(Lang.as("单据编号不存在：") + code);
    }
}
