// Stand-in for the outside framework cn.cerc.*: edit state of a DataSet record.
package cn.cerc.db.core;

public enum DataRowState {
    None, Insert, Update, Delete
}
