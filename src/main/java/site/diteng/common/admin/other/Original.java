/*
 * Two edition origins; their declared order fixes the ordinals.
 */
package site.diteng.common.admin.other;

// 帐套的版本来源：品牌商（OBM）、制造服务（CSM）
public enum Original {
    OBM, CSM;
}
