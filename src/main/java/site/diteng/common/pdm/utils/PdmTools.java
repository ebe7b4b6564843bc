/*
 * Helpers for part records. They read an option switch, and they build sequential part codes from
 * a letter, the current two-digit year and month, and a four-digit counter. They also check object
 * types and list them from ObjType.
 */
package site.diteng.common.pdm.utils;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import site.diteng.common.admin.services.options.Options;
import site.diteng.common.crm.entity.ObjectTypeEntity;

public class PdmTools {
    // 启用用户授权（帐套参数 EnableUserAccredit，默认否）
    public static boolean enableUserAccredit(IHandle handle) {
        return Options.on(Options.corp(handle, "EnableUserAccredit"), false);
    }

    // 自动料号：P + yyMM + 4 位流水
    public static String createPartCode(IHandle handle) {
        // The prefix is P followed by the year and month of the current time; next supplies the
        // counter.
        return next(handle, "P" + new Datetime().format("yyMM"), 4);
    }

    // 型号商品料号：M + yyMM + 4 位流水
    public static String createOEMModelPartCode(IHandle handle) {
        return next(handle, "M" + new Datetime().format("yyMM"), 4);
    }

    /**
     * Takes the largest PartInfo Code_ of the company that matches the prefix through like. It
     * adds 1 when that code is exactly the prefix plus len digits; any other result starts at 1.
     * Example: a largest code of prefix+0041 yields prefix+0042. static synchronized makes the
     * calls in this process run one at a time.
     */
    private static synchronized String next(IHandle handle, String prefix, int len) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select max(Code_) as Code_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).like("Code_", prefix, cn.cerc.db.core.SqlWhere.LinkOptionEnum.Right)
                .build();
        query.openReadonly();
        String max = query.getString("Code_");
        int no = max.length() == prefix.length() + len && max.substring(prefix.length()).matches("\\d+")
                ? Integer.parseInt(max.substring(prefix.length())) + 1 : 1;
        // The format pads with zeros to len digits, e.g. len 4 and 7 give 0007.
        return prefix + String.format("%0" + len + "d", no);
    }

    // 只能在末级分类（无下级分类）下建立对象
    public static boolean allowCreateChildObject(IHandle handle, String objType) {
        // An unknown type code gives false. A found type allows creation only when Children_ is
        // null or 0.
        return EntityQuery.findOne(handle, ObjectTypeEntity.class, objType)
                .map(item -> item.getChildren_() == null || item.getChildren_() == 0).orElse(false);
    }

    // 在对象清单中加入 objType 的下级分类（Code_ 为分类代码，IsType_ 为真，名称放在 nameField）
    public static void getObjTypeList(IHandle handle, DataSet ds, String objType, String nameField) {
        // Appends one row for each direct child of objType, ordered by Code_, to the caller's
        // dataset without clearing it. Both Code_ and ObjType_ take the child's code.
        MysqlQuery types = new MysqlQuery(handle);
        types.add("select Code_,Name_ from %s", "ObjType");
        types.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PCode_", objType).build();
        types.add("order by Code_");
        types.openReadonly();
        while (types.fetch()) {
            ds.append();
            ds.setValue("Code_", types.getString("Code_"));
            ds.setValue("ObjType_", types.getString("Code_"));
            ds.setValue(nameField, types.getString("Name_"));
            ds.setValue("IsType_", true);
        }
    }
}
