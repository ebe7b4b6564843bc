/*
 * Configures the "TFrmTranCC.selectProduct" bean with the "TAppTranOD.SelectProduct" service,
 * showAvaiSubject on, type CC and only the price flag set.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("TFrmTranCC.selectProduct")
@Scope("prototype")
public class TFrmTranCCselectProduct extends TWebGatherProducts {

    public TFrmTranCCselectProduct() {
        super();
        this.ownerPage = "TFrmTranCC.modify";
        this.serviceCode = "TAppTranOD.SelectProduct";
        this.showAvaiSubject = true;    //显示可用商品查询条件
        // This menuPath holds two entries, the list page and then its modify page, with no module
        // key in front.
        menuPath = new LinkedHashMap<>();
        menuPath.put("TFrmTranCC", Lang.as("销售报价单"));
        menuPath.put("TFrmTranCC.modify", Lang.as("修改"));
        setTb(TBType.CC.name());
        setShowPrice(true);
    }
}
