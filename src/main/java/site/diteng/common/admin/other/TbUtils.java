/*
 * Resolves the name of the workflow bean for a document type.
 */
package site.diteng.common.admin.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import site.diteng.common.admin.services.TAppTBOptions;

public class TbUtils {
    // 单别的工作流 bean：TBOptions.FlowClass_，未设定时为 WorkFlow + 单别（如 WorkFlowCO）
    public static String getFlowClass(IHandle handle, TBType tb) {
        // Reads FlowClass_ from the type's workflow options; an empty value gives "WorkFlow" plus
        // the code, for example WorkFlowCO.
        String value = SpringBean.get(TAppTBOptions.class).workflowEnabled(handle, DataRow.of("tb", tb.name())).head()
                .getString("FlowClass_");
        return value.isEmpty() ? "WorkFlow" + tb.name() : value;
    }
}
