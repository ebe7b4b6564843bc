/*
 * Builds a document number by reading and then bumping the counter row in s_tb_serial kept for
 * each corp, type and day.
 */
package site.diteng.common.admin.utils;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.other.TBType;

// 单号：单别 + yyMMdd + 3 位当日流水号，流水号存于 s_tb_serial
public class BuildTBNo {
    /**
     * synchronized serialises callers only within this JVM, on this class.
     */
    public static synchronized String CreateOfTB(IHandle handle, TBType tb) {
        String day = new Datetime().format("yyMMdd");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "s_tb_serial");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", tb.name()).eq("Day_", day).build();
        ds.open();
        int no;
        if (ds.eof()) {
            no = 1;
            ds.append();
            ds.setValue("CorpNo_", handle.getCorpNo());
            ds.setValue("TB_", tb.name());
            ds.setValue("Day_", day);
        } else {
            // For example, when LastNo_ is 41, no becomes 42 and the number ends in 042.
            no = ds.getInt("LastNo_") + 1;
            ds.edit();
        }
        ds.setValue("LastNo_", no);
        ds.post();
        // %03d pads to at least three digits but does not cut longer ones, so the 1000th number of
        // a day has four.
        return String.format("%s%s%03d", tb.name(), day, no);
    }
}
