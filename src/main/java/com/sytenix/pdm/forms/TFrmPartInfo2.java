/*
 * Excel import that links online shop product codes to internal product codes. importExcel builds
 * the upload page with three columns, and importExecute handles one uploaded row at a time. Each
 * row is resolved to a shop by name. Its code is then either checked against active part records
 * or, for combo goods, replaced by the single item code inside the combo. The result is written
 * into the part sync table, keyed by shop code and item code. importBefore and importAfter are
 * empty, so all per-row work happens in importExecute.
 */
package com.sytenix.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.page.ResultMessage;

import com.sytenix.pdm.entity.PartSyncInfoEntity;
import com.sytenix.pdm.entity.S_link_goods_bind_body;

import java.util.concurrent.atomic.AtomicReference;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.ImportFileEntity;
import site.diteng.common.admin.entity.LinkShopInfoEntity;
import site.diteng.common.admin.other.excel.IimportExcel;
import site.diteng.common.admin.other.excel.ImportExcelPage;
import site.diteng.common.admin.other.excel.ImportResult;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.pdm.entity.LinkGoodsBindHeadEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;

@Webform(module = "Pdm", name = "导入线上店铺商品编码", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmPartInfo2 extends CustomForm implements IimportExcel {

    /**
     * Returns no page, so this form is reached through importExcel rather than a default view.
     */
    @Override
    public IPage execute() {
        return null;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    @Override
    public IPage importExcel() throws Exception {
        var page = new ImportExcelPage(this);
        page.setMenuCode(getId());
        page.setFuncCode("importExcel");
        // The column keys shopName, code and isBindGoods are the keys importExecute reads from
        // each row, so renaming one here means renaming it there too.
        page.addColumn("shopName", Lang.as("店铺名"));
        page.addColumn("code", Lang.as("编码(商品编码/组合编码)"));
        page.addColumn("isBindGoods", Lang.as("组合商品(是/否)"));
        return page.show();
    }

    @Override
    public void importBefore(IHandle handle) {

    }

    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        var result = new ImportResult();
        // The shop name is trimmed before an exact match on shop_name_. A null result is reported
        // as a failed row, with the raw name appended to the message.
        var shopInfo = EntityOne.open(handle, LinkShopInfoEntity.class, where -> {
            where.eq("shop_name_", current.getString("shopName").trim());
        }).get();
        if (shopInfo == null) {
            result.result(false);
            result.message(Lang.as("找不到对应店铺") + current.getString("shopName"));
            return result.fail();
        }
        // Held in an AtomicReference because the lambdas below read it and the combo branch
        // reassigns it, which a plain local captured by a lambda cannot allow.
        AtomicReference<String> code = new AtomicReference<>(current.getString("code"));
        // Only a trimmed value equal to the localized "是" marks a combo row; anything else,
        // including a blank cell, is treated as a plain product code.
        var isBindGoods = Lang.as("是").equals(current.getString("isBindGoods").trim());

        if (isBindGoods) {
            // 是否存在对应组合商品
            var bindGoodsHead = EntityOne.open(handle, LinkGoodsBindHeadEntity.class, code.get());
            if (bindGoodsHead.isEmpty()) {
                result.result(false);
                result.message(String.format(Lang.as("找不到组合商品编码 %s "), code.get()));
                return result.fail();
            }
            // 组合只支持单一商品
            var bindGoodsBody = EntityMany.open(handle, S_link_goods_bind_body.class, code.get());
            if (bindGoodsBody.size() != 1) {
                result.result(false);
                result.message(String.format(Lang.as("该组合商品 %s 下有0种或多种不同商品(暂仅支持组合商品下仅有一种商品的库存推送)"), code.get()));
                return result.fail();
            }
            // 匹配到对应的商品编码
            code.set(bindGoodsBody.get(0).getItem_code_());
        } else { // 是否存在此商品
            // Only part records with Status_ equal to 1 count as existing.
            var part = EntityOne.open(handle, PartinfoEntity.class, where -> {
                where.eq("Code_", code.get()).eq("Status_", 1);
            });
            if (part.isEmpty()) {
                result.result(false);
                result.message(Lang.as("找不到商品编码") + code.get());
                return result.fail();
            }
        }

        // 同一个店铺一个商品只能有一个编码
        var entity = EntityOne.open(handle, PartSyncInfoEntity.class, new String[]{shopInfo.getShop_code_(), code.get()})
                .update(item -> item.setCode_(code.get()))
                .orElseInsert(item -> {
                    item.setShop_code_(shopInfo.getShop_code_());
                    item.setCode_(code.get());
                });

        result.result(true);
        result.message(Lang.as("导入成功"));
        // The stored record's UID is returned as the result's tid.
        result.tid(entity.getUID_());
        return result.succeed();
    }

    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity, ResultMessage resultMessage) {

    }
}
