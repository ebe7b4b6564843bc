// Stand-in for the outside framework cn.cerc.*: use state of a record (stored as its ordinal).
package cn.cerc.mis.ado;

public enum UsedEnum {
    未使用, 使用中, 已停用
}
