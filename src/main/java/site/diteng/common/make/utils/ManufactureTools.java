package site.diteng.common.make.utils;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class ManufactureTools {
    // 重算 BOM 阶层（PartInfo.BomLevel_）：材料的阶层 = 使用它的产品中最大阶层 + 1，未被使用为 0
    public static void updateBomLevel(IHandle handle, List<String> productCodes, List<String> partCodes) {
        List<String> all = new ArrayList<>(productCodes);
        all.addAll(partCodes);
        for (String partCode : all) {
            MysqlQuery max = new MysqlQuery(handle);
            max.add("select max(p.BomLevel_) as Level_, count(*) as Num_ from %s l1", "BOML1");
            max.add("inner join %s bb on bb.CorpNo_=l1.CorpNo_ and bb.TBNo_=l1.TBNo_", "BOMB");
            max.add("inner join %s p on p.CorpNo_=bb.CorpNo_ and p.Code_=bb.PartCode_", "PartInfo");
            max.addWhere().eq("l1.CorpNo_", handle.getCorpNo()).eq("l1.PartCode_", partCode).build();
            max.openReadonly();
            int level = max.getInt("Num_") == 0 ? 0 : max.getInt("Level_") + 1;
            MysqlQuery part = new MysqlQuery(handle);
            part.add("select * from %s", "PartInfo");
            part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
            part.open();
            if (!part.eof() && part.getInt("BomLevel_") != level) {
                part.edit();
                part.setValue("BomLevel_", level);
                part.post();
            }
        }
    }
}
