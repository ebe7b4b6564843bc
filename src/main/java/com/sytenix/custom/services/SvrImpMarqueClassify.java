/*
 * Imports each incoming row as a sub item of an existing model part. The model must exist with
 * Classify_ 1, Spec_ must parse into name/value pairs, and no part of the same model may already
 * have the same Spec_. A row that passes becomes a copy of the model's PartInfo row with Classify_
 * 2, with the row's own fields laid over it and the parsed pairs stored as JSON in Option_. Each
 * row ends in exactly one of three outcomes and is collected, with a message line, under that
 * outcome, so one bad row does not stop the others.
 */
package com.sytenix.custom.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import com.sytenix.trade.services.TranBill;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

// Import of model sub items (PartInfo Classify_ 2) for OEM books: Spec_ "name：value，..." gives Option_; the code
// is Code_ when given, else the model's code plus a sequence.
@Component
public class SvrImpMarqueClassify implements IService {

    // records Marque_, Desc_, Spec_ (+ Code_, Brand_, Class1_..3_, Unit_); head successMsg/failMsg/ignoreMsg (lines) and
    // success/fail/ignore (the rows as dataset JSON)
    public DataSet iSvrImpMarqueClassify(IHandle handle, DataSet dataIn) {
        List<String> okMsg = new ArrayList<>(), failMsg = new ArrayList<>(), ignoreMsg = new ArrayList<>();
        DataSet ok = new DataSet(), fail = new DataSet(), ignore = new DataSet();
        for (DataRow row : dataIn) {
            String marque = row.getString("Marque_");
            // The lookup runs before the empty check, so an empty Marque_ costs one query and then
            // fails.
            MysqlQuery model = part(handle, marque);
            // Only a model part (Classify_ 1) can take sub items, so a Marque_ that names a sub
            // item fails here.
            if (marque.isEmpty() || model.eof() || model.getInt("Classify_") != 1) {
                failMsg.add(String.format(Lang.as("型号 %s 不存在"), marque));
                fail.append().copyRecord(row);
                continue;
            }
            DataSet option = new DataSet();
            boolean valid = true;
            // Splits on the full-width comma and colon; for example, "颜色：红，尺寸：L" gives the pairs
            // 颜色/红 and 尺寸/L.
            for (String item : row.getString("Spec_").split("，")) {
                String[] pair = item.split("：");
                // A piece without a colon fails the whole row; only pair[0] and pair[1] are read,
                // so any text after a second colon in one piece is not kept.
                if (pair.length < 2) {
                    valid = false;
                    break;
                }
                option.append().setValue("Name_", pair[0]).setValue("Value_", pair[1]);
            }
            if (!valid) {
                failMsg.add(String.format(Lang.as("子项商品 [%s %s] 规格填写不规范，请检查！"), row.getString("Desc_"), row.getString("Spec_")));
                fail.append().copyRecord(row);
                continue;
            }
            MysqlQuery same = new MysqlQuery(handle);
            same.add("select Code_ from %s", "PartInfo");
            same.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Marque_", marque).eq("Spec_", row.getString("Spec_")).build();
            same.openReadonly();
            // A duplicate by model and Spec_ is ignored rather than failed, and its message shows
            // the existing part's code.
            if (!same.eof()) {
                ignoreMsg.add(String.format(Lang.as("[%s,%s,%s]不允许重复增加"), same.getString("Code_"), row.getString("Desc_"),
                        row.getString("Spec_")));
                ignore.append().copyRecord(row);
                continue;
            }
            String code = row.getString("Code_");
            // When Code_ is empty or already taken, marque-001, marque-002 and so on are tried
            // until one is free; for example, model M10 with M10-001 taken gets M10-002.
            for (int i = 1; code.isEmpty() || !part(handle, code).eof(); i++)
                code = String.format("%s-%03d", marque, i);
            MysqlQuery part = part(handle, code);
            // The model row supplies every column first, so any field the import leaves out keeps
            // the model's value.
            part.append().current().copyValues(model.current());
            // UID_ is cleared so the model's key is not reused.
            part.setValue("UID_", null).setValue("Code_", code).setValue("Classify_", 2).setValue("Marque_", marque);
            for (String f : new String[] { "Desc_", "Brand_", "Class1_", "Class2_", "Class3_", "Unit_" })
                if (row.hasValue(f))
                    part.setValue(f, row.getString(f));
            part.setValue("Spec_", row.getString("Spec_")).setValue("Option_", option.json());
            TranBill.stamp(handle, part.current(), true);
            part.post();
            okMsg.add(String.format(Lang.as("[%s,%s,%s]导入成功！"), code, part.getString("Desc_"), row.getString("Spec_")));
            ok.append().copyRecord(row);
        }
        DataSet dataOut = new DataSet();
        // Messages are joined with newlines, so an outcome with no rows gives an empty string.
        dataOut.head().setValue("successMsg", String.join("\n", okMsg)).setValue("failMsg", String.join("\n", failMsg))
                .setValue("ignoreMsg", String.join("\n", ignoreMsg));
        // The rows of each outcome go back as dataset JSON, so the caller can show or resend each
        // group.
        dataOut.head().setValue("success", ok.json()).setValue("fail", fail.json()).setValue("ignore", ignore.json());
        return dataOut.setOk();
    }

    private static MysqlQuery part(IHandle handle, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.open();
        return query;
    }
}
