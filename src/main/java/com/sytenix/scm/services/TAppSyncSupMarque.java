package com.sytenix.scm.services;

import org.springframework.stereotype.Component;

import com.sytenix.trade.services.TranBill;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

// Takes over the supplier's models: our paired parts get the supplier part's Classify_, Option_ and the model
// (Marque_): a model its own code, a sub-item our code paired with the supplier's model.
@Component
public class TAppSyncSupMarque implements IService {

    // head SupCode_; records Brand_; head Num_ = parts changed
    public DataSet execute(IHandle handle, DataSet dataIn) {
        MysqlQuery pairs = SupPairs.open(handle, dataIn);
        int num = 0;
        for (DataRow pair : pairs) {
            int classify = pair.getInt("SupClassify_");
            if (classify == 0)
                continue;
            String marque = classify == 1 ? pair.getString("PartCode_") : ""; // a model is its own Marque_
            if (classify == 2) {
                for (DataRow other : pairs.records())
                    if (other.getString("SupPart_").equals(pair.getString("SupMarque_")))
                        marque = other.getString("PartCode_");
                if (marque.isEmpty())
                    continue;
            }
            MysqlQuery part = SupPairs.part(handle, pair.getString("PartCode_"));
            part.edit().setValue("Classify_", classify).setValue("Option_", pair.getString("SupOption_")).setValue("Marque_", marque);
            TranBill.stamp(handle, part.current(), false);
            part.post();
            num++;
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Num_", num);
        return dataOut.setOk();
    }
}
