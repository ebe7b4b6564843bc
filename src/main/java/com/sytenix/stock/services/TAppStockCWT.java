/*
 * Keeps part pairs with suppliers in part_sup and turns requirement lines into draft documents.
 * When the supplier row names a VineCorp_, a pair is also mirrored into that corp's part_cus.
 * ModifyPartCodeCompare writes our pair first and then replaces the mirror; DeletePartCodeCompare
 * removes the mirror before our pair. createPur groups the lines by key and saves one document per
 * key through TranBill.append.
 */
package com.sytenix.stock.services;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import com.sytenix.trade.services.TranBill;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.exception.WorkingException;

// Part code pairs with suppliers (part_sup) and orders made from requirements.
@Component
public class TAppStockCWT implements IService {

    // CorpNo (supplier code), PartCode (supplier's part), CusPart (our part)
    public boolean ModifyPartCodeCompare(IHandle handle, DataRow headIn) throws WorkingException {
        String supCode = headIn.getString("CorpNo");
        MysqlQuery sup = new MysqlQuery(handle);
        sup.add("select Code_,VineCorp_ from %s", "supinfo");
        sup.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", supCode).build();
        sup.openReadonly();
        // An unknown supplier stops the call before anything is written.
        if (sup.eof())
            throw new WorkingException(Lang.as("没有找到指定的供应商代码！"));
        // An existing pair for this supplier and our part is edited at its current row; otherwise
        // a new one is appended.
        MysqlQuery query = pairs(handle, supCode, headIn.getString("CusPart"));
        if (query.eof())
            query.append().setValue("CorpNo_", handle.getCorpNo()).setValue("SupCode_", supCode)
                    .setValue("PartCode_", headIn.getString("CusPart"));
        else
            query.edit();
        // SupCorpNo_ is kept on the pair so DeletePartCodeCompare can reach the mirror without
        // reading supinfo.
        query.setValue("SupCorpNo_", sup.getString("VineCorp_")).setValue("SupPart_", headIn.getString("PartCode"));
        query.post();
        // Suppliers with an empty VineCorp_ get no mirror.
        if (!sup.getString("VineCorp_").isEmpty())
            supSide(handle, sup.getString("VineCorp_"), headIn.getString("CusPart"), headIn.getString("PartCode"));
        return true;
    }

    // the supplier corp's view of the pair (its part_cus): our part's row is replaced, or only removed when supPart is null
    private static void supSide(IHandle handle, String supCorpNo, String cusPart, String supPart) {
        // Works on the supplier corp's rows by its CorpNo_, through this corp's handle.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "part_cus");
        ds.addWhere().eq("CorpNo_", supCorpNo).eq("CusCorpNo_", handle.getCorpNo()).eq("CusPart_", cusPart).build();
        ds.open();
        // The loop relies on delete moving to the next row, so every mirror row for our part goes,
        // duplicates included.
        while (!ds.eof())
            ds.delete();
        // A null supPart, as DeletePartCodeCompare passes, means remove only.
        if (supPart == null)
            return;
        ds.append().setValue("CorpNo_", supCorpNo).setValue("CusCorpNo_", handle.getCorpNo()).setValue("CusPart_", cusPart);
        ds.setValue("PartCode_", supPart);
        TranBill.stamp(handle, ds.current(), true);
        ds.post();
    }

    // SupCode_, PartCode_ (supplier's part), CusPart_ (our part)
    public boolean DeletePartCodeCompare(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery query = pairs(handle, headIn.getString("SupCode_"), headIn.getString("CusPart_"));
        // Among this supplier's pairs for our part, only the one whose SupPart_ equals PartCode_
        // is deleted.
        if (!query.locate("SupPart_", headIn.getString("PartCode_")))
            throw new WorkingException(Lang.as("对照关系不存在"));
        // The mirror goes first, while the pair's SupCorpNo_ can still be read.
        supSide(handle, query.getString("SupCorpNo_"), headIn.getString("CusPart_"), null);
        query.delete();
        return true;
    }

    private MysqlQuery pairs(IHandle handle, String supCode, String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "part_sup");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SupCode_", supCode).eq("PartCode_", partCode).build();
        query.open();
        return query;
    }

    // head ManageNo_, Remark_; records PartCode_, ReqNum_: made parts go to a draft MK (OrdH), others to a draft
    // DA (PurH) per supplier; records out TBNo_
    public DataSet createPur(IHandle handle, DataSet dataIn) throws WorkingException {
        Map<String, DataSet> bills = new LinkedHashMap<>();
        for (DataRow item : dataIn) {
            MysqlQuery part = new MysqlQuery(handle);
            part.add("select * from %s", "PartInfo");
            part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", item.getString("PartCode_")).build();
            part.openReadonly();
            // An unknown part throws before any document is saved.
            if (part.eof())
                throw new WorkingException(Lang.as("商品编号 %s 不存在"), item.getString("PartCode_"));
            // PartSource_ 0 gives the key MK; any other value gives DA plus the part's SupCode_.
            // Lines from S1, S1 and S2 plus one made part give keys DAS1, DAS2 and MK, kept in the
            // order first met.
            String key = part.getInt("PartSource_") == 0 ? "MK" : "DA" + part.getString("SupCode_");
            // Each new document copies the input head; DA documents also get the supplier code by
            // stripping the prefix, so "DAS1" gives "S1".
            DataSet bill = bills.computeIfAbsent(key, k -> {
                DataSet ds = new DataSet();
                ds.head().copyValues(dataIn.head());
                if (k.startsWith("DA"))
                    ds.head().setValue("SupCode_", k.substring(2));
                return ds;
            });
            double num = item.getDouble("ReqNum_");
            // Desc_, Spec_ and Unit_ come from the part, and the price from its InUP_.
            bill.append().current().copyValues(part.current(), "Desc_", "Spec_", "Unit_");
            bill.setValue("PartCode_", part.getString("Code_")).setValue("Num_", num).setValue("OriUP_", part.getDouble("InUP_"));
            // Only MK lines carry MakeNum_.
            if (key.equals("MK"))
                bill.setValue("MakeNum_", num);
        }
        DataSet dataOut = new DataSet();
        for (var e : bills.entrySet()) {
            boolean mk = e.getKey().equals("MK");
            // Each document is saved separately, and one TBNo_ per document is returned in key
            // order.
            DataSet out = TranBill.append(handle, mk ? "OrdH" : "PurH", mk ? "OrdB" : "PurB", mk ? "MK" : "DA", e.getValue());
            dataOut.append().setValue("TBNo_", out.head().getString("TBNo_"));
        }
        return dataOut.setOk();
    }
}
