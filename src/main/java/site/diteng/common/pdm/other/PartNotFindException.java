/*
 * Data error for an unknown part code, with the code placed after the translated message.
 */
package site.diteng.common.pdm.other;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

public class PartNotFindException extends DataException {
    public PartNotFindException(String code) {
        super(Lang.as("商品料号不存在：") + code);
    }
}
