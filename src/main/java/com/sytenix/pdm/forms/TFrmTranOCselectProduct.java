/*
 * Configures the "TFrmTranOC.selectProduct" bean: a TWebGatherProducts with the
 * "TAppTranOD.SelectProduct" service, type OC, showAvaiSubject on and price, input and spare
 * display enabled.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmTranOC.selectProduct")
@Scope("prototype")
public class TFrmTranOCselectProduct extends TWebGatherProducts {

    public TFrmTranOCselectProduct() {
        super();
        this.ownerPage = "TFrmTranOC.modify";
        this.serviceCode = "TAppTranOD.SelectProduct";
        this.showAvaiSubject = true;    //显示可用商品查询条件
        menuPath = new LinkedHashMap<>();
        menuPath.put("TOrd", Lang.as("销售管理"));
        menuPath.put("TFrmTranOC", Lang.as("网单"));
        menuPath.put("TFrmTranOC.modify", Lang.as("修改"));
        // TBType.OC.name() turns the enum constant into its identifier string, so the value handed
        // to setTb is "OC".
        setTb(TBType.OC.name());
        setShowPrice(true);
        setShowInput(true);
        setShowSpare(true);
    }
}
