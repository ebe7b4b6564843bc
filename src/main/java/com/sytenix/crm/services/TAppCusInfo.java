/*
 * Reads and adds rows in the current corp's customer table. Download returns one customer by code
 * and fails if there is none. AppendCusInfoByCusVineCorp turns corps of the program into
 * customers: it takes names from the corp's s_ourinfo row, gives each new customer a fresh code
 * and skips any corp already linked through VineCorp_. Both use open, which reads with a writable
 * query, so the same query can take the appended row.
 */
package com.sytenix.crm.services;

import org.springframework.stereotype.Component;

import com.sytenix.trade.services.TranBill;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.exception.WorkingException;

// Customers (cusinfo).
@Component
public class TAppCusInfo implements IService {

    public DataSet Download(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery query = open(handle, "Code_", headIn.getString("Code_"));
        if (query.eof())
            throw new WorkingException(Lang.as("客户 %s 不存在"), headIn.getString("Code_"));
        query.disableStorage();
        return query.setOk();
    }

    // records CusCode_ = a corp of this program (Contact_, Mobile_): adds it as a customer (VineCorp_) unless it is one already
    public boolean AppendCusInfoByCusVineCorp(IHandle handle, DataSet dataIn) {
        for (DataRow item : dataIn) {
            String corpNo = item.getString("CusCode_");
            // The lookup is by VineCorp_, not by code, so a corp that is already linked is skipped
            // and repeating the call adds nothing for it.
            MysqlQuery query = open(handle, "VineCorp_", corpNo);
            if (!query.eof())
                continue;
            MysqlQuery corp = new MysqlQuery(handle);
            corp.add("select * from %s", "s_ourinfo");
            corp.addWhere().eq("CorpNo_", corpNo).build();
            corp.openReadonly();
            MysqlQuery last = new MysqlQuery(handle);
            last.add("select count(*) as Num_ from %s", "cusinfo");
            last.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
            last.openReadonly();
            // The first code tried is built from the corp's customer count; with 12 customers it
            // is C00013.
            String code = String.format("C%05d", last.getInt("Num_") + 1);
            // While the code is taken, a 0 is appended, for example C00013, then C000130, then
            // C0001300.
            while (!open(handle, "Code_", code).eof())
                code = code + "0";
            // The short name falls back on the corp number when the corp has no s_ourinfo row.
            String name = corp.eof() ? corpNo : corp.getString("ShortName_");
            query.append().setValue("CorpNo_", handle.getCorpNo()).setValue("Code_", code).setValue("VineCorp_", corpNo);
            // The full name comes from s_ourinfo when that row exists and has a value, otherwise
            // it uses the same fallback as the short name.
            query.setValue("Name_", corp.current() != null && corp.current().hasValue("Name_") ? corp.getString("Name_") : name);
            query.setValue("ShortName_", name).setValue("Disable_", false);
            query.setValue("Contact_", item.getString("Contact_")).setValue("Mobile_", item.getString("Mobile_"));
            // Stamped as a new row (true) before post.
            TranBill.stamp(handle, query.current(), true);
            query.post();
        }
        // Returns true however many records were skipped, so the caller cannot tell how many
        // customers were added.
        return true;
    }

    private static MysqlQuery open(IHandle handle, String field, String value) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq(field, value).build();
        query.open();
        return query;
    }
}
