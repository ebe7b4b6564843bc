// Stand-in for the CSM warehouse system: parts pushed by an ERP corp (csm_part) and which of them it holds.
package site.diteng.stub.csm;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class SvrPartStock implements IService {

    // rows: the ERP corp's parts (Code_, Brand_, Class1_, Desc_, Spec_, Unit_, CWCode_); head net_corp_no_
    public DataSet asyncPartInfo(IHandle handle, DataSet dataIn) {
        String netCorpNo = dataIn.head().getString("net_corp_no_");
        // the ERP pushes under its own corp: the CSM corp is the one its access row names
        MysqlQuery acc = new MysqlQuery(handle);
        acc.add("select csm_corp_no_ from %s", "t_csm_access");
        acc.addWhere().eq("corp_no_", netCorpNo).eq("status_", 1).build();
        acc.openReadonly();
        String csmCorpNo = acc.eof() ? handle.getCorpNo() : acc.getString("csm_corp_no_");
        dataIn.first();
        while (dataIn.fetch()) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s", "csm_part");
            ds.addWhere().eq("corp_no_", csmCorpNo).eq("net_corp_no_", netCorpNo)
                    .eq("code_", dataIn.getString("Code_")).build();
            ds.open();
            if (ds.eof()) {
                ds.append();
                ds.setValue("corp_no_", csmCorpNo);
                ds.setValue("net_corp_no_", netCorpNo);
                ds.setValue("code_", dataIn.getString("Code_"));
            } else
                ds.edit();
            for (String f : new String[] { "Brand_", "Class1_", "Desc_", "Spec_", "Unit_" })
                ds.setValue(f.toLowerCase(), dataIn.getString(f));
            ds.setValue("cw_code_", dataIn.getString("CWCode_"));
            ds.setValue("update_user_", dataIn.head().getString("user_code_"));
            ds.setValue("update_date_", new Datetime());
            ds.post();
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("count_", dataIn.size());
        return dataOut.setOk();
    }

    // rows: the ERP corp's parts; head net_corp_, synced ("1" held here, "2" not yet, "" all); category rows pass
    public DataSet checkSyncPart(IHandle handle, DataSet dataIn) {
        String synced = dataIn.head().getString("synced");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select code_ from %s", "csm_part");
        ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq("net_corp_no_", dataIn.head().getString("net_corp_")).build();
        ds.openReadonly();
        Set<String> held = new HashSet<>();
        while (ds.fetch())
            held.add(ds.getString("code_"));
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(dataIn.head());
        dataIn.first();
        while (dataIn.fetch()) {
            boolean has = held.contains(dataIn.getString("Code_"));
            if (dataIn.getBoolean("IsType_") || "".equals(synced) || "1".equals(synced) == has)
                dataOut.append().current().copyValues(dataIn.current());
        }
        return dataOut.setOk();
    }
}
