/*
 * Data error whose message is the localized prefix followed by the user code that was not found.
 */
package site.diteng.common.admin.other.exception;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

public class UserNotFindException extends DataException {
    public UserNotFindException(String code) {
        super(Lang.as("用户不存在：") + code);
    }
}
