package com.sytenix.scm.services;

import org.springframework.stereotype.Component;

import com.sytenix.trade.services.TranBill;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

// Takes over the attribute values (Option_, Spec_) of the supplier's model sub items (Classify_ 2).
@Component
public class TAppSyncSupProperty implements IService {

    // head SupCode_; records Brand_; head Num_ = parts changed
    public DataSet execute(IHandle handle, DataSet dataIn) {
        int num = 0;
        for (DataRow pair : SupPairs.open(handle, dataIn)) {
            if (pair.getInt("SupClassify_") != 2)
                continue;
            MysqlQuery part = SupPairs.part(handle, pair.getString("PartCode_"));
            part.edit().setValue("Option_", pair.getString("SupOption_")).setValue("Spec_", pair.getString("SupSpec_"));
            TranBill.stamp(handle, part.current(), false);
            part.post();
            num++;
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Num_", num);
        return dataOut.setOk();
    }
}
