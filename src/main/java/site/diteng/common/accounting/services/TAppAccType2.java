/*
 * Reads and maintains the AccType2 account tree for the current company. getAccMaximum lists an
 * account's direct children, and both AppendItem and Delete depend on it.
 */
package site.diteng.common.accounting.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

// 会计科目（AccType2）：下级科目代码为上级代码 + 2 位流水
@Component
@Scope("prototype")
public class TAppAccType2 extends CustomService {
    // 下级科目
    public DataSet getAccMaximum(IHandle handle, DataRow headIn) {
        // Returns every direct child, not only the largest, with Code_ in descending order.
        String code = headIn.getString("AccCode_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "AccType2");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PCode_", code).build();
        query.add("order by Code_ desc");
        query.openReadonly();
        return query.setOk();
    }

    public String AppendItem(String parentCode, String name, String objCode, boolean assistControl) {
        DataSet children = getAccMaximum(this, DataRow.of("AccCode_", parentCode));
        // The new suffix is one past the largest two-digit suffix among the children; codes of any
        // other length are ignored. Example: parent 2202 with children 220201 and 220203 gives
        // 220204, and no children gives 220201. A non-numeric suffix makes parseInt throw.
        int no = 1;
        for (DataRow row : children.records()) {
            String code = row.getString("Code_");
            if (code.length() == parentCode.length() + 2)
                no = Math.max(no, Integer.parseInt(code.substring(parentCode.length())) + 1);
        }
        String code = parentCode + String.format("%02d", no);
        MysqlQuery ds = new MysqlQuery(this);
        // The condition is always false, so the query opens empty and only serves to append the
        // new row.
        ds.add("select * from %s where 1=0", "AccType2");
        ds.open();
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("Code_", code);
        ds.setValue("PCode_", parentCode);
        ds.setValue("Name_", name);
        ds.setValue("ObjCode_", objCode);
        ds.setValue("AssistControl_", assistControl);
        ds.post();
        return code;
    }

    // 删除 dataIn 单头 Code_ 的科目，有下级科目时不删除并返回 false
    public boolean Delete() {
        String code = dataIn().head().getString("Code_");
        // Deletion is refused while the account has children.
        if (!getAccMaximum(this, DataRow.of("AccCode_", code)).eof())
            return false;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "AccType2");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        ds.open();
        // Loops until no row with this code remains.
        while (!ds.eof())
            ds.delete();
        return true;
    }
}
