/*
 * Configures the shared product picker for the TBType.FA document. It returns to FrmTranFA.modify
 * and enables price, input and spare fields.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("FrmTranFA.selectProduct")
@Scope("prototype")
@LastModified(name = "王明", date = "2024-04-01")
public class FrmTranFAselectProduct extends TWebGatherProducts {

    public FrmTranFAselectProduct() {
        ownerPage = "FrmTranFA.modify";
        serviceCode = "TAppPartStock.SelectProduct";
        // Unlike the other pickers, the breadcrumb has no module root entry, only the document
        // list and its edit page in insertion order.
        menuPath = new LinkedHashMap<>();
        menuPath.put("FrmTranFA", Lang.as("料品请购单"));
        menuPath.put("FrmTranFA.modify", Lang.as("修改料品请购单"));
        // 设置传票类型
        setTb(TBType.FA.name());
        setShowPrice(true);  //设置可以输入金额
        setShowInput(true);  //设置可以输入数量
        setShowSpare(true);  // 设置可以设置实算量和规格
    }
}
