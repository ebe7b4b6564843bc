/*
 * Implementations receive the print template and the column list, changing the list in place since
 * nothing is returned.
 */
package site.diteng.common.custom.plugin;

import java.util.List;

import cn.cerc.mis.excel.output.Column;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.print.PrintTemplate;

// 定制：BOM 报表的栏位
public interface Plugin_TranBOMReport_initColumns extends Plugin {
    void customer_initColumns(PrintTemplate template, List<Column> columns);
}
