// Stand-in for the CSM warehouse system: reads and marks its bills (tables <name>_h / <name>_b of its own).
package site.diteng.stub.csm;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;

import site.diteng.common.admin.other.exception.WorkingException;

public class CsmBill {

    // head = the bill's head row, body = its lines
    public static DataSet report(IHandle handle, String name, String tbNo) throws WorkingException {
        MysqlQuery h = head(handle, name, tbNo);
        MysqlQuery b = new MysqlQuery(handle);
        b.add("select * from %s", name + "_b");
        b.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
        b.add("order by it_");
        b.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(h.current());
        while (b.fetch())
            dataOut.append().current().copyValues(b.current());
        return dataOut.setOk();
    }

    public static MysqlQuery head(IHandle handle, String name, String tbNo) throws WorkingException {
        MysqlQuery h = new MysqlQuery(handle);
        h.add("select * from %s", name + "_h");
        h.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", tbNo).build();
        h.open();
        if (h.eof())
            throw new WorkingException(String.format(Lang.as("云仓单据 %s 不存在！"), tbNo));
        return h;
    }

    // writes the ERP document number (and its status) back onto the bill
    public static void mark(IHandle handle, String name, String tbNo, String field, String value, DataRow extra)
            throws WorkingException {
        MysqlQuery h = head(handle, name, tbNo);
        h.edit();
        h.setValue(field, value);
        if (extra != null)
            extra.fields().names().forEach(f -> h.setValue(f, extra.getValue(f)));
        h.setValue("update_user_", handle.getUserCode());
        h.setValue("update_date_", new Datetime());
        h.post();
    }
}
