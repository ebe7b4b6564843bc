// Stand-in for the outside framework cn.cerc.*: the menu groups a page is listed under.
package cn.cerc.mis.security;

public enum MenuGroupEnum {
    日常操作, 基本设置, 管理报表, 其它工具, 管理模组, 选购菜单
}
