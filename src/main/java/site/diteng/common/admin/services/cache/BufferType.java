/*
 * Declares three cache category constants that carry no data or behaviour of their own.
 */
package site.diteng.common.admin.services.cache;

// 缓存类别（MemoryBuffer 键的首段）
public enum BufferType {
    getUserForm, getClass1List, getDeptName;
}
