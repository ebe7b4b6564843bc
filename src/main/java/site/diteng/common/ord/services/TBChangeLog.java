/*
 * Setters collect one field change of a document, and save writes it as a single new row. Each
 * save call inserts another row. Fields never set are written as null, or as 0 for it.
 */
package site.diteng.common.ord.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

// 单据栏位变更记录（t_tb_change_log）
public class TBChangeLog {
    private String tb;
    private String tbNo;
    private int it;
    private String field;
    private String fieldName;
    private String oldValue;
    private String newValue;
    private String log;

    public void save(IHandle handle) {
        MysqlQuery ds = new MysqlQuery(handle);
        // where 1=0 opens the table with its columns but no rows, so append can add a row without
        // loading existing data.
        ds.add("select * from %s where 1=0", "t_tb_change_log");
        ds.open();
        ds.append();
        ds.setValue("CorpNo_", handle.getCorpNo());
        ds.setValue("TB_", tb);
        ds.setValue("TBNo_", tbNo);
        ds.setValue("It_", it);
        ds.setValue("Field_", field);
        ds.setValue("FieldName_", fieldName);
        ds.setValue("OldValue_", oldValue);
        ds.setValue("NewValue_", newValue);
        ds.setValue("Log_", log);
        // The company and the author come from the handle rather than from setters, and the time
        // is taken when save runs.
        ds.setValue("AppUser_", handle.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
    }

    public void setTb(String tb) {
        this.tb = tb;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public void setIt(int it) {
        this.it = it;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public void setLog(String log) {
        this.log = log;
    }
}
