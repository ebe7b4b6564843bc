/*
 * Configures the shared product picker for the TBType.BO document. It returns to FrmTranBO.modify
 * and uses the stock product service. Price and input are both enabled.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("FrmTranBO.selectProduct")
@Scope("prototype")
public class FrmTranBOselectProduct extends TWebGatherProducts {

    public FrmTranBOselectProduct() {
        ownerPage = "FrmTranBO.modify";
        serviceCode = "TAppPartStock.SelectProduct";
        // LinkedHashMap preserves the put order, giving module, document list, edit page as the
        // breadcrumb.
        menuPath = new LinkedHashMap<>();
        menuPath.put("TStock", Lang.as("库存管理"));
        menuPath.put("FrmTranBO", Lang.as("其他出库单"));
        menuPath.put("FrmTranBO.modify", Lang.as("修改"));
        // 设置传票类型
        setTb(TBType.BO.name());
        setShowPrice(true);
        setShowInput(true);
    }

}
