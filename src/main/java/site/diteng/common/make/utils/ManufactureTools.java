/*
 * Recomputes BOM levels by calling the BOM-level repair service locally once per product code, in
 * list order, each time with a row holding only PartCode_.
 */
package site.diteng.common.make.utils;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import site.diteng.common.sign.PdmServices;

public class ManufactureTools {
    // 重算 BOM 阶层（PartInfo.BomLevel_）：BOM 的成品（连同其上阶商品）按 TAppTaskBOM.repairPartInfoBomLevel 重算；
    // 材料的阶层只看其自身的 BOM，不因此改变
    public static void updateBomLevel(IHandle handle, List<String> materialCodes, List<String> productCodes) {
        for (String partCode : productCodes)
            PdmServices.TAppTaskBOM.repairPartInfoBomLevel.callLocal(handle, DataRow.of("PartCode_", partCode));
    }
}
