/*
 * Converts a document DataSet into a collector-project DataSet, copying head fields and writing
 * one result row per body row.
 */
package site.diteng.common.pur.utils;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import site.diteng.common.pur.entity.CollectorProjectEntity.CollectorObjTypeEnum;
import site.diteng.common.pur.entity.CollectorProjectEntity.CollectorTypeEnum;

public class CollectorUtils {
    // 单据转为采集项目：单头（code_ 单号、name_、type_、obj_type_），单身（code_ 料号、num_ 数量、remark_ 品名规格）
    public static DataSet converToCollectField(DataSet tran, CollectorTypeEnum type, CollectorObjTypeEnum objType) {
        DataSet result = new DataSet();
        DataRow head = tran.head();
        result.head().setValue("code_", head.getString("TBNo_"));
        // name_ repeats the document number; there is no separate name source.
        result.head().setValue("name_", head.getString("TBNo_"));
        result.head().setValue("type_", type);
        result.head().setValue("obj_type_", objType);
        result.head().setValue("remark_", head.getString("Remark_"));
        for (DataRow row : tran.records()) {
            // append adds a row and makes it current, so the setValue calls below fill that row.
            result.append();
            result.setValue("code_", row.getString("PartCode_"));
            result.setValue("num_", row.getDouble("Num_"));
            // Joins the description and the spec with a comma: for example, "Bolt" and "M6" give
            // "Bolt,M6".
            result.setValue("remark_", row.getString("Desc_") + "," + row.getString("Spec_"));
        }
        return result;
    }
}
