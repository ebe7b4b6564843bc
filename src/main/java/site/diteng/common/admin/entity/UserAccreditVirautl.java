/*
 * Clears the memory buffer named after this class, for the handle's company and the given user
 * code.
 */
package site.diteng.common.admin.entity;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.other.MemoryBuffer;

// 用户授权的缓存
public class UserAccreditVirautl {
    /**
     * Try-with-resources closes the buffer after clearing, even if clear throws.
     */
    public static void delCache(IHandle handle, String userCode) {
        try (MemoryBuffer buff = new MemoryBuffer(UserAccreditVirautl.class.getSimpleName(), handle.getCorpNo(), userCode)) {
            buff.clear();
        }
    }
}
