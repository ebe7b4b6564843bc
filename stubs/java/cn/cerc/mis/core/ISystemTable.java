// Stand-in for the outside framework cn.cerc.*: names of the system tables (a bean, see SystemTable).
package cn.cerc.mis.core;

public interface ISystemTable {
    String getBookInfo();

    String getCurrentUser();

    String getManageBook();
}
