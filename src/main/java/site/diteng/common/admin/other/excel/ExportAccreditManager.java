/*
 * ExportExcelQueue loads subclasses named <form class>ExportAccredit by reflection.
 */
package site.diteng.common.admin.other.excel;

import cn.cerc.db.core.IHandle;

// 导出权限：isPass 为真才允许导出
public abstract class ExportAccreditManager {
    public abstract boolean isPass(IHandle handle);
}
