/*
 * A data error whose message is the localized not-found text followed by the corp code.
 */
package site.diteng.common.admin.other;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Lang;

public class CorpNotFindException extends DataException {
    public CorpNotFindException(String code) {
        super(Lang.as("帐套不存在：") + code);
    }
}
