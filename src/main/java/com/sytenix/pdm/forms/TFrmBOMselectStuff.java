/*
 * Registers the prototype-scoped bean TFrmBOM.selectStuff, a product picker on TWebGatherProducts.
 * It queries TAppPartStock.SelectProduct with the OM type and returns to
 * TFrmBOM.batchDownloadBOMHL1.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmBOM.selectStuff")
@Scope("prototype")
public class TFrmBOMselectStuff extends TWebGatherProducts {

    public TFrmBOMselectStuff() {
        this.ownerPage = "TFrmBOM.batchDownloadBOMHL1";
        this.serviceCode = "TAppPartStock.SelectProduct";
        // The four breadcrumb entries run in insertion order from production management, through
        // the material list page, to the difference material list page that owns this picker.
        this.menuPath = new LinkedHashMap<>();
        this.menuPath.put("TMake", Lang.as("生产管理"));
        this.menuPath.put("TFrmBOM", Lang.as("产品BOM表"));
        this.menuPath.put("TFrmBOM.getDownloadBOMHL1", Lang.as("材料清单"));
        this.menuPath.put("TFrmBOM.batchDownloadBOMHL1", Lang.as("差异材料清单"));
        this.setTb(TBType.OM.name());
    }
}
