/*
 * Message payload naming the table and the field names for a print-count update. The three field
 * names have defaults and can be overridden for tables whose columns are named differently.
 */
package site.diteng.common.admin.report;

import cn.cerc.mis.queue.CustomMessageData;

// 要更新打印次数的单据：表名、帐套/单号/次数栏位（默认 CorpNo_、TBNo_、PrintTimes_）
public class UpdateTBPrintTimesData extends CustomMessageData {
    private String tbNo;
    private String table;
    private String corpNoField = "CorpNo_";
    private String tbNoField = "TBNo_";
    private String printTimesField = "PrintTimes_";

    /**
     * Leaves tbNo and table null, so the table must be set before the payload is used in a query.
     */
    public UpdateTBPrintTimesData() {
    }

    public UpdateTBPrintTimesData(String corpNo, String tbNo, String table) {
        // The corp number belongs to the parent class, so it is set through setCorpNo, while the
        // number and table are kept here.
        setCorpNo(corpNo);
        this.tbNo = tbNo;
        this.table = table;
    }

    public String getTbNo() {
        return tbNo;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getCorpNoField() {
        return corpNoField;
    }

    public void setCorpNoField(String corpNoField) {
        this.corpNoField = corpNoField;
    }

    public String getTbNoField() {
        return tbNoField;
    }

    public void setTbNoField(String tbNoField) {
        this.tbNoField = tbNoField;
    }

    public String getPrintTimesField() {
        return printTimesField;
    }

    public void setPrintTimesField(String printTimesField) {
        this.printTimesField = printTimesField;
    }
}
