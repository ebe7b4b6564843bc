/*
 * Price permission levels, read by ordinal, so their order matters.
 */
package site.diteng.common.admin.entity;

// 用户单价权限：隐藏、只读、可改
public enum UserPriceControlEnum {
    upHide, upReadonly, upReadWrite;
}
