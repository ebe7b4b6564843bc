/*
 * Three inspection modes: exempt, sampling and full inspection.
 */
package site.diteng.common.make.entity;

// 检验方式
public enum QCType {
    免检, 抽检, 全检;
}
