/*
 * Grants export only when all three user options are on: exporting purchase prices, exporting
 * sales prices, and exporting other data.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.IHandle;

import site.diteng.common.admin.other.excel.ExportAccreditManager;
import site.diteng.common.admin.services.options.user.AllowExportInUP;
import site.diteng.common.admin.services.options.user.AllowExportOther;
import site.diteng.common.admin.services.options.user.AllowExportOutUP;

public class TFrmPriceChangeExportAccredit extends ExportAccreditManager {

    @Override
    public boolean isPass(IHandle handle) {
        return AllowExportInUP.isOn(handle) && AllowExportOutUP.isOn(handle) && AllowExportOther.isOn(handle);
    }
}
