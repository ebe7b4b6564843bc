/*
 * Configures a product-selection page reached from the process quotation edit page by filling
 * inherited settings in the constructor: the owning page, the query service, the SD bill type,
 * price display and a breadcrumb.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.Lang;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;

@Component("FrmStepDepute.selectProduct")
@Scope("prototype")
public class FrmStepDeputeselectProduct
		extends TWebGatherProducts {

	public FrmStepDeputeselectProduct() {
		super();
		this.ownerPage = "FrmStepDepute.modify";
		this.serviceCode = "TAppPartStock.SelectProduct";
		this.setTb(TBType.SD.name());
		this.setShowPrice(true);
		// A LinkedHashMap keeps insertion order, so the breadcrumb reads module, list, then edit
		// page.
		menuPath = new LinkedHashMap<>();
		menuPath.put("TMake", Lang.as("生产管理"));
		menuPath.put("FrmStepDepute", Lang.as("工序报价单"));
		menuPath.put("FrmStepDepute.modify", Lang.as("修改"));
	}	
}
