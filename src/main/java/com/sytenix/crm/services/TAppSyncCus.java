/*
 * For each requested brand, appendFromCus reads the customer's parts that are in use and makes
 * sure three rows exist for each one. These are a copy in our PartInfo under the same code, a
 * part_cus row in our corp pairing it with the customer's part, and a part_sup row in the
 * customer's corp naming us as the supplier. Each step checks first and only appends, so a second
 * run adds only what is missing and overwrites nothing. The customer's supplier code for us comes
 * from its supinfo row that is linked to our corp.
 */
package com.sytenix.crm.services;

import org.springframework.stereotype.Component;

import com.sytenix.trade.services.TranBill;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

// Copies a customer's parts (its own book) into ours and pairs them (part_cus here, part_sup in the customer's book).
@Component
public class TAppSyncCus implements IService {

    // head CusCode_, CusCorpNo_; records Brand_: parts of those brands missing here are added; head Num_ = added
    public DataSet appendFromCus(IHandle handle, DataSet dataIn) {
        String cusCorpNo = dataIn.head().getString("CusCorpNo_");
        MysqlQuery supInfo = new MysqlQuery(handle);
        supInfo.add("select Code_ from %s", "supinfo");
        // This is the customer's supplier entry whose VineCorp_ is our corp; its Code_ becomes
        // SupCode_ on the part_sup rows written into the customer's book.
        supInfo.addWhere().eq("CorpNo_", cusCorpNo).eq("VineCorp_", handle.getCorpNo()).build();
        supInfo.openReadonly();
        // Counts only parts copied into PartInfo, not new pairing rows, so a repeat run that only
        // fills in missing pairs still gives Num_ 0.
        int added = 0;
        for (DataRow brand : dataIn) {
            MysqlQuery src = new MysqlQuery(handle);
            src.add("select * from %s", "PartInfo");
            src.addWhere().eq("CorpNo_", cusCorpNo).eq("Brand_", brand.getString("Brand_")).lt("Used_", 2).build();
            src.openReadonly();
            for (DataRow part : src) {
                MysqlQuery own = new MysqlQuery(handle);
                own.add("select * from %s", "PartInfo");
                own.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", part.getString("Code_")).build();
                // An existing part with the same code is kept as it is, and only its pairings are
                // added.
                own.open();
                if (own.eof()) {
                    own.append().current().copyValues(part);
                    // UID_ is cleared so the customer's key is not reused, and CorpNo_ is replaced
                    // so the copy belongs to our corp.
                    own.setValue("UID_", null).setValue("CorpNo_", handle.getCorpNo());
                    TranBill.stamp(handle, own.current(), true);
                    own.post();
                    added++;
                }
                MysqlQuery pair = new MysqlQuery(handle);
                pair.add("select * from %s", "part_cus");
                pair.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CusCorpNo_", cusCorpNo).eq("PartCode_", part.getString("Code_"))
                        .build();
                pair.open();
                if (pair.eof()) {
                    pair.append().setValue("CorpNo_", handle.getCorpNo()).setValue("CusCorpNo_", cusCorpNo);
                    pair.setValue("CusCode_", dataIn.head().getString("CusCode_")).setValue("PartCode_", part.getString("Code_"));
                    // Both sides use the same code because the copy keeps the customer's code, so
                    // PartCode_ equals CusPart_.
                    pair.setValue("CusPart_", part.getString("Code_"));
                    TranBill.stamp(handle, pair.current(), true);
                    pair.post();
                }
                MysqlQuery sup = new MysqlQuery(handle);
                sup.add("select * from %s", "part_sup");
                sup.addWhere().eq("CorpNo_", cusCorpNo).eq("SupCorpNo_", handle.getCorpNo()).eq("PartCode_", part.getString("Code_"))
                        .build();
                sup.open();
                if (sup.eof()) {
                    // Written into the customer's corp, so the customer's part_sup lists us as the
                    // supplier of this part.
                    sup.append().setValue("CorpNo_", cusCorpNo).setValue("SupCorpNo_", handle.getCorpNo());
                    sup.setValue("SupCode_", supInfo.getString("Code_")).setValue("PartCode_", part.getString("Code_"));
                    sup.setValue("SupPart_", part.getString("Code_"));
                    TranBill.stamp(handle, sup.current(), true);
                    sup.post();
                }
            }
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Num_", added);
        return dataOut.setOk();
    }
}
