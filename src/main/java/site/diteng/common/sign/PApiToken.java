/*
 * A Handle built from an existing IHandle by passing it unchanged to Handle's constructor.
 */
package site.diteng.common.sign;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;

// 公共接口平台（地理编码等）的调用令牌，以当前帐套身份调用
public class PApiToken extends Handle {
    public PApiToken(IHandle handle) {
        super(handle);
    }
}
