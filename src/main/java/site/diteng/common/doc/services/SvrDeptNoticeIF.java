/*
 * createIF takes a new IF document number, inserts one t_dept_notice row recording the source
 * document's TB_ and TBNo_, status 0 and the creator, and returns the number in the head of an ok
 * DataSet.
 */
package site.diteng.common.doc.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;

// 部门通知单（t_dept_notice）：由来源单据建立草稿
@Component
public class SvrDeptNoticeIF {
    public DataSet createIF(IHandle handle, DataRow headIn) {
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.IF);
        MysqlQuery ds = new MysqlQuery(handle);
        // The condition where 1=0 loads no rows, only the column layout, so append starts a fresh
        // record.
        ds.add("select * from %s where 1=0", "t_dept_notice");
        ds.open();
        ds.append();
        ds.setValue("corp_no_", handle.getCorpNo());
        ds.setValue("tb_no_", tbNo);
        ds.setValue("src_tb_", headIn.getString("TB_"));
        ds.setValue("src_no_", headIn.getString("TBNo_"));
        ds.setValue("status_", 0);
        ds.setValue("create_user_", handle.getUserCode());
        ds.setValue("create_time_", new Datetime());
        ds.post();
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("tb_no_", tbNo);
        return dataOut.setOk();
    }
}
