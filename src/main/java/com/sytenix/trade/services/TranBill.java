/*
 * Implements the read, insert, rewrite and status steps that head/body document services share,
 * given their head and body table names. Each query is limited to the handle's company and one
 * document number through open. append and modify post the head and then rebuild the body with
 * saveBody. setStatus changes the status and, when approval is entered or left, can move PartStock
 * and, for AB receipts, the purchase order lines they name. stamp fills the audit columns on every
 * row written.
 */
package com.sytenix.trade.services;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.BuildTBNo;

// Shared steps of a head/body document (PurH/PurB, TranA2H/TranA2B, OrdH/OrdB...): read, add, change, status.
public final class TranBill {

    private TranBill() {
    }

    /**
     * Opens, for editing, the rows of a table for this company and document number; an unknown
     * number gives an empty query, not an error. Table names ending in B are treated as body
     * tables and come back ordered by It_.
     */
    public static MysqlQuery open(IHandle handle, String table, String tbNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        if (table.endsWith("B"))
            query.add("order by It_");
        query.open();
        return query;
    }

    /**
     * Same query as open, but a missing head row stops with a WorkingException, so callers can
     * read head fields at once.
     */
    public static MysqlQuery head(IHandle handle, String table, String tbNo) throws WorkingException {
        MysqlQuery head = open(handle, table, tbNo);
        if (head.eof())
            throw new WorkingException(Lang.as("找不到单据 %s"), tbNo);
        return head;
    }

    // head fields into dataOut.head(), body rows as records
    public static DataSet download(IHandle handle, String headTable, String bodyTable, String tbNo) throws WorkingException {
        DataSet dataOut = new DataSet();
        // Only the current head row is copied; the body rows become the records, and the cursor is
        // rewound before returning.
        dataOut.head().copyValues(head(handle, headTable, tbNo).current());
        MysqlQuery body = open(handle, bodyTable, tbNo);
        for (DataRow row : body)
            dataOut.createDataRow().copyValues(row);
        dataOut.first();
        return dataOut.setOk();
    }

    // inserts head and body; returns dataOut with head TBNo_
    public static DataSet append(IHandle handle, String headTable, String bodyTable, String tb, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        // A TBNo_ from the caller is used as is; otherwise a new number is built from the document
        // type tb.
        String tbNo = headIn.hasValue("TBNo_") ? headIn.getString("TBNo_") : BuildTBNo.CreateOfTB(handle, TBType.valueOf(tb));
        MysqlQuery head = open(handle, headTable, tbNo);
        head.append();
        head.current().copyValues(headIn);
        // Clears any UID_ copied from the input; CorpNo_, TBNo_ and TB_ are set after the copy, so
        // input values cannot override them.
        head.setValue("UID_", null);
        head.setValue("CorpNo_", handle.getCorpNo()).setValue("TBNo_", tbNo).setValue("TB_", tb);
        if (!headIn.hasValue("TBDate_"))
            head.setValue("TBDate_", new FastDate());
        // A new document starts as a draft (Status_ 0), the only state modify accepts.
        head.setValue("Status_", 0).setValue("Final_", false);
        stamp(handle, head.current(), true);
        head.post();
        saveBody(handle, bodyTable, tbNo, dataIn);
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(head.current());
        return dataOut.setOk();
    }

    // head fields given replace the stored ones; the body is replaced by the records given
    public static DataSet modify(IHandle handle, String headTable, String bodyTable, DataSet dataIn) throws WorkingException {
        String tbNo = dataIn.head().getString("TBNo_");
        MysqlQuery head = head(handle, headTable, tbNo);
        if (head.getInt("Status_") != 0)
            throw new WorkingException(Lang.as("单据 %s 不是草稿状态，不允许修改"), tbNo);
        head.edit();
        // Key, type and status fields are skipped, as are names the head table lacks and null
        // values, so a null never clears a stored field. Example: a head of TBNo_, Remark_ x and
        // Status_ 1 writes only Remark_, if the table has that column.
        for (String f : dataIn.head().fields().names()) {
            if (!List.of("UID_", "CorpNo_", "TBNo_", "TB_", "Status_", "Final_").contains(f) && head.fields().exists(f)
                    && dataIn.head().getValue(f) != null)
                head.setValue(f, dataIn.head().getValue(f));
        }
        stamp(handle, head.current(), false);
        head.post();
        MysqlQuery body = open(handle, bodyTable, tbNo);
        // Removes every stored line before re-inserting, so the body ends exactly as dataIn's
        // records; an empty record list leaves the document with no lines.
        while (!body.eof())
            body.delete();
        saveBody(handle, bodyTable, tbNo, dataIn);
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(head.current());
        return dataOut.setOk();
    }

    /**
     * Appends one row per input record under this company and number. It_ counts every record, so
     * records whose It_ is missing, 5, missing are stored as 1, 5, 3. Final_ defaults to false
     * only when the record has no Final_ field at all.
     */
    private static void saveBody(IHandle handle, String bodyTable, String tbNo, DataSet dataIn) {
        MysqlQuery body = open(handle, bodyTable, tbNo);
        int it = 0;
        for (DataRow row : dataIn) {
            it++;
            body.append();
            body.current().copyValues(row);
            body.setValue("UID_", null);
            body.setValue("CorpNo_", handle.getCorpNo()).setValue("TBNo_", tbNo);
            if (!row.hasValue("It_"))
                body.setValue("It_", it);
            if (!row.exists("Final_"))
                body.setValue("Final_", false);
            stamp(handle, body.current(), true);
            body.post();
        }
    }

    // Status_: 0 draft, 1 approved (Final_), -1 voided; the body's Final_ follows
    public static boolean setStatus(IHandle handle, String headTable, String bodyTable, String tbNo, int status) throws WorkingException {
        return setStatus(handle, headTable, bodyTable, tbNo, status, 0);
    }

    // stockSign 1 (receipt) / -1 (issue): approving moves PartStock.Stock_ by the lines' Num_, undoing moves it back
    public static boolean setStatus(IHandle handle, String headTable, String bodyTable, String tbNo, int status, int stockSign)
            throws WorkingException {
        MysqlQuery head = head(handle, headTable, tbNo);
        int old = head.getInt("Status_");
        // Stock moves only when the document enters or leaves approval. Example with stockSign -1
        // (issue): 0 to 1 subtracts each line's Num_, 1 to -1 adds it back, and 0 to -1 or 1 to 1
        // moves nothing.
        if (stockSign != 0 && old != status && (old == 1 || status == 1))
            moveStock(handle, bodyTable, tbNo, status == 1 ? stockSign : -stockSign);
        head.edit().setValue("Status_", status).setValue("Final_", status == 1);
        stamp(handle, head.current(), false);
        head.post();
        // Runs after the head is posted, because movePurIn's latest-date query counts only
        // approved receipts, so this document's new status must already be stored.
        if ("AB".equals(head.getString("TB_")) && old != status && (old == 1 || status == 1))
            movePurIn(handle, headTable, bodyTable, tbNo, status == 1 ? 1 : -1);
        MysqlQuery body = open(handle, bodyTable, tbNo);
        for (DataRow row : body) {
            if (row.exists("Final_"))
                row.setValue("Final_", status == 1);
            body.post();
        }
        return true;
    }

    public static void moveStock(IHandle handle, String bodyTable, String tbNo, int sign) {
        // Each body line moves PartStock for its PartCode_ by Num_ times sign.
        for (DataRow row : open(handle, bodyTable, tbNo))
            addStock(handle, row.getString("PartCode_"), row.getDouble("Num_") * sign);
    }

    // a receipt (AB) line adds (sign 1) or takes off (-1) its Num_ on the order line it names (PurNo_, PurIt_),
    // whose LastInDate_ becomes the latest date of the effective receipts naming it; the order head's Achieve_
    // becomes its lines' InNum_ over their Num_
    public static void movePurIn(IHandle handle, String headTable, String bodyTable, String tbNo, int sign) {
        MysqlQuery pur = new MysqlQuery(handle), last = new MysqlQuery(handle);
        for (DataRow row : open(handle, bodyTable, tbNo)) {
            pur.clear();
            pur.add("select * from %s", "PurB");
            pur.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", row.getString("PurNo_")).eq("It_", row.getInt("PurIt_"))
                    .build();
            pur.open();
            // A line whose PurNo_ and PurIt_ match no purchase line is skipped.
            if (pur.eof())
                continue;
            last.clear();
            last.add("select max(h.TBDate_) as TBDate_ from %s h", headTable);
            last.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", bodyTable);
            last.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", "AB").eq("h.Status_", 1)
                    .eq("b.PurNo_", row.getString("PurNo_")).eq("b.PurIt_", row.getString("PurIt_")).build();
            last.openReadonly();
            pur.edit().setValue("InNum_", pur.getDouble("InNum_") + row.getDouble("Num_") * sign);
            pur.setValue("LastInDate_", last.getValue("TBDate_"));
            pur.post();
            MysqlQuery sum = new MysqlQuery(handle);
            // Summed after the line is posted, so the ratio includes this change. Example: lines
            // of Num_ 10 and 30 with InNum_ 5 and 15 give Achieve_ 0.5; a zero total gives 0.
            sum.add("select sum(InNum_) as InNum_,sum(Num_) as Num_ from %s", "PurB");
            sum.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", row.getString("PurNo_")).build();
            sum.openReadonly();
            MysqlQuery order = open(handle, "PurH", row.getString("PurNo_"));
            if (!order.eof()) {
                order.edit().setValue("Achieve_", sum.getDouble("Num_") == 0 ? 0 : sum.getDouble("InNum_") / sum.getDouble("Num_"));
                order.post();
            }
        }
    }

    public static void addStock(IHandle handle, String partCode, double num) {
        MysqlQuery stock = new MysqlQuery(handle);
        stock.add("select * from %s", "PartStock");
        stock.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        stock.open();
        // A part with no PartStock row gets one starting at 0, so a first issue of 5 leaves Stock_
        // at -5.
        if (stock.eof())
            stock.append().setValue("CorpNo_", handle.getCorpNo()).setValue("Code_", partCode).setValue("Stock_", 0d);
        else
            stock.edit();
        stock.setValue("Stock_", stock.getDouble("Stock_") + num).setValue("LastUpdate_", new Datetime());
        // The row counts as new, for the creator fields, only while it is being inserted.
        stamp(handle, stock.current(), stock.current().state() == cn.cerc.db.core.DataRowState.Insert);
        stock.post();
    }

    public static void stamp(IHandle handle, DataRow row, boolean isNew) {
        // Every write refreshes the updater; creator fields are set only when isNew is true.
        row.setValue("UpdateUser_", handle.getUserCode()).setValue("UpdateDate_", new Datetime());
        if (isNew)
            row.setValue("AppUser_", handle.getUserCode()).setValue("AppDate_", new Datetime());
    }
}
