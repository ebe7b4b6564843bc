// Stand-in for the outside framework cn.cerc.*: kinds of SQL server (only MariaDB/MySQL runs here).
package cn.cerc.db.core;

public enum SqlServerType {
    Mysql
}
