// Stand-in for the outside framework cn.cerc.*: entity without fields, for unused service parts.
package cn.cerc.mis.ado;

public class EmptyEntity extends CustomEntity {
}
