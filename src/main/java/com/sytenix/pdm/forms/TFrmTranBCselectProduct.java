/*
 * Configures the "TFrmTranBC.selectProduct" bean: a TWebGatherProducts with the
 * "TAppTranOD.SelectProduct" service, type BC, showAvaiSubject on and price, input and spare
 * display enabled.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmTranBC.selectProduct")
@Scope("prototype")
public class TFrmTranBCselectProduct extends TWebGatherProducts {

    public TFrmTranBCselectProduct() {
        super();
        // Set after super() returns, so this owner page and service code override any defaults
        // from the parent constructor.
        this.ownerPage = "TFrmTranBC.modify";
        this.serviceCode = "TAppTranOD.SelectProduct";
        this.showAvaiSubject = true;    //显示可用商品查询条件
        menuPath = new LinkedHashMap<>();
        menuPath.put("TOrd", Lang.as("销售管理"));
        menuPath.put("TFrmTranBC", Lang.as("销售单"));
        menuPath.put("TFrmTranBC.modify", Lang.as("修改"));
        setTb(TBType.BC.name());
        setShowPrice(true);
        setShowInput(true);
        setShowSpare(true);
    }
}
