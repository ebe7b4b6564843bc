/*
 * Lays out part model lists for PDF as three columns, code, name and remark, saved under the file
 * name TWebPartModel.
 */
package com.sytenix.pdm.reports;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.excel.output.StringColumn;
import cn.cerc.mis.print.PrintTemplate;

// 商品型号列表的打印模版（TWebPartModel.exportPdf）
public class TWebPartModelTemplate extends PrintTemplate {
    public TWebPartModelTemplate() {
        setFileName("TWebPartModel");
        addColumn(new StringColumn("Code_", Lang.as("代码"), 4));
        addColumn(new StringColumn("Name_", Lang.as("名称"), 6));
        addColumn(new StringColumn("Remark_", Lang.as("备注"), 10));
    }
}
