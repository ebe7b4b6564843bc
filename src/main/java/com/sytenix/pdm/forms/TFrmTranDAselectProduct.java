/*
 * Configures the type DA product-selection bean, using the "TAppTranDA.SelectProduct" service and
 * turning on price, input and spare display.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmTranDA.selectProduct")
@Scope("prototype")
public class TFrmTranDAselectProduct extends TWebGatherProducts {

    /**
     * Values are assigned after super(), so they override whatever the TWebGatherProducts
     * constructor set in the same fields.
     */
    public TFrmTranDAselectProduct() {
        super();
        this.ownerPage = "TFrmTranDA.modify";
        this.serviceCode = "TAppTranDA.SelectProduct";
        menuPath = new LinkedHashMap<>();
        menuPath.put("TPur", Lang.as("进货管理"));
        menuPath.put("TFrmTranDA", Lang.as("采购单"));
        menuPath.put("TFrmTranDA.modify", Lang.as("修改"));
        setTb(TBType.DA.name());
        setShowPrice(true);
        setShowInput(true);
        setShowSpare(true);
    }
}
