/*
 * HistoryLevel.append stores the ordinal of these constants, so their declaration order is
 * significant.
 */
package site.diteng.common.admin.entity;

public enum HistoryType {
    系统日志, 操作日志;
}
