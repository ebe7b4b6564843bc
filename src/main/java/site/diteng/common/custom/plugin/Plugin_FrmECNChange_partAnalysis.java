/*
 * Implementations receive the form and the grid to adjust, with isPhone passed through as given.
 */
package site.diteng.common.custom.plugin;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.ui.grid.DataGrid;

// 定制：ECN 变更单的料品分析表格栏位
public interface Plugin_FrmECNChange_partAnalysis extends Plugin {
    void partAnalysis_dataGrid(IForm form, DataGrid grid, boolean isPhone);
}
