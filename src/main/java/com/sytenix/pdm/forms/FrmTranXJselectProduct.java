/*
 * Configures the shared product picker for the TBType.XJ document under purchasing. It returns to
 * FrmTranXJ.modify and uses the stock product service. Price and input are both enabled.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("FrmTranXJ.selectProduct")
@Scope("prototype")
public class FrmTranXJselectProduct extends TWebGatherProducts {

    public FrmTranXJselectProduct() {
        ownerPage = "FrmTranXJ.modify";
        serviceCode = "TAppPartStock.SelectProduct";
        // The breadcrumb follows insertion order: purchasing module, document list, then edit
        // page.
        menuPath = new LinkedHashMap<>();
        menuPath.put("TPur", Lang.as("进货管理"));
        menuPath.put("FrmTranXJ", Lang.as("询价单"));
        menuPath.put("FrmTranXJ.modify", Lang.as("修改"));
        // 设置传票类型
        setTb(TBType.XJ.name());
        setShowPrice(true);
        setShowInput(true);
    }

}
