/*
 * A DataException whose message is the localized supplier-not-found text with the given code
 * appended.
 */
package site.diteng.common.scm.other;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

public class SupNotFindException extends DataException {
    public SupNotFindException(String code) {
        super(Lang.as("供应商不存在：") + code);
    }
}
