/*
 * A handle that keeps the current session but reports a different corp, so services called with it
 * work for corpNo.
 */
package site.diteng.common.admin.other;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;

// 调用其它帐套服务的令牌：沿用当前会话，目标帐套为 corpNo
public class RemoteToken extends Handle {
    private final String corpNo;

    public RemoteToken(IHandle handle, String corpNo) {
        super(handle);
        this.corpNo = corpNo;
    }

    /**
     * Only the corp is replaced; every other value still comes from the wrapped handle.
     */
    @Override
    public String getCorpNo() {
        return corpNo;
    }
}
