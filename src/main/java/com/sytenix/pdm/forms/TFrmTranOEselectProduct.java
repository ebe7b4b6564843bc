/*
 * Configures the type OE product-selection bean with the "TAppTranOD.SelectProduct" service,
 * showAvaiSubject on, and price, input and spare display turned on.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmTranOE.selectProduct")
@Scope("prototype")
public class TFrmTranOEselectProduct extends TWebGatherProducts {

    public TFrmTranOEselectProduct() {
        super();
        this.ownerPage = "TFrmTranOE.modify";
        this.serviceCode = "TAppTranOD.SelectProduct";
        this.showAvaiSubject = true;    //显示可用商品查询条件
        // The LinkedHashMap keeps entries in the order they are put, with module key "TOrd" first
        // and "TFrmTranOE.modify" last.
        menuPath = new LinkedHashMap<>();
        menuPath.put("TOrd", Lang.as("销售管理"));
        menuPath.put("TFrmTranOE", Lang.as("在线订货单"));
        menuPath.put("TFrmTranOE.modify", Lang.as("修改"));
        setTb(TBType.OE.name());
        setShowPrice(true);
        setShowInput(true);
        setShowSpare(true);
    }
}
