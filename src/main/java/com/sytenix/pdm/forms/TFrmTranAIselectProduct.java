/*
 * Sets up the "TFrmTranAI.selectProduct" bean on TWebGatherProducts, with the
 * "TAppTranOD.SelectProduct" service, showAvaiSubject set, and price and input display turned on.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmTranAI.selectProduct")
@Scope("prototype")
public class TFrmTranAIselectProduct extends TWebGatherProducts {

    public TFrmTranAIselectProduct() {
        super();
        this.ownerPage = "TFrmTranAI.modify";
        this.serviceCode = "TAppTranOD.SelectProduct";
        this.showAvaiSubject = true;    //显示可用商品查询条件
        // This LinkedHashMap keeps insertion order, so the module key "TRetail" comes first and
        // the modify page last.
        menuPath = new LinkedHashMap<>();
        menuPath.put("TRetail", Lang.as("零售管理"));
        menuPath.put("TFrmTranAI", Lang.as("零售退货单"));
        menuPath.put("TFrmTranAI.modify", Lang.as("修改"));
        setTb(TBType.AI.name());
        setShowPrice(true);
        setShowInput(true);
    }
}
