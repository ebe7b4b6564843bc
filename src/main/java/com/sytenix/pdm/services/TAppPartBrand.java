/*
 * Changes the brand of one part and passes the change on. The part must exist or
 * PartNotFindException is thrown. When the new brand equals the stored one, the method returns
 * without writing. Otherwise the entity is updated, the part is pushed through PushMallB2C, and
 * updateMongoPartClass is called with the brand and three class fields.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.PushMallB2C;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.stock.services.TAppPartStock;

@Component
@Scope("prototype")
public class TAppPartBrand extends CustomService {

    public boolean UpdateBrand() throws PartNotFindException {
        String partCode = dataIn().head().getString("PartCode_");
        String brand = dataIn().head().getString("Brand_");
        // 检查料号是否存在
        EntityOne<PartinfoEntity> dsPart = EntityOne.open(this, PartinfoEntity.class, partCode);
        PartinfoEntity partInfo = dsPart.getElseThrow(() -> new PartNotFindException(partCode));

        if (partInfo.getBrand_().equals(brand))
            return true;

        // 修改商品的产品品牌
        dsPart.update(item -> {
            item.setBrand_(brand);
        });

        PushMallB2C.updatePartInfo(this.getSession(), new DataRow().loadFromEntity(partInfo));
        TAppPartStock.updateMongoPartClass(this, partInfo.getBrand_(), partInfo.getClass1_(), partInfo.getClass2_(),
                partInfo.getClass3_());

        return true;
    }
}
