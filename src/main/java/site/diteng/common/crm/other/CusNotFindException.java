/*
 * Builds its message from the localized prefix followed by the code exactly as passed.
 */
package site.diteng.common.crm.other;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

public class CusNotFindException extends DataException {
    public CusNotFindException(String code) {
        super(Lang.as("客户不存在：") + code);
    }
}
