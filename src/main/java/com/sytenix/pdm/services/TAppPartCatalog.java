/*
 * Serves the current user's shopping cart in the ShoppingCart table, keyed by company and user
 * code. getShoppingDetail returns the cart rows with derived fields. modify syncs the table to the
 * incoming rows: it removes rows the caller dropped, checks box-quantity rules with
 * validateBoxSales, then edits or appends by UID_. validateBoxSales is static so other code can
 * run the same check with its own handle.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IStatus;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.stock.bo.GetStockTotal;

@Component
@Scope("prototype")
public class TAppPartCatalog extends CustomService {

    /**
     * 获取购物车所有商品
     * 
     * @param dataIn
     * @param dataOut
     * @return
     */
    public IStatus getShoppingDetail(DataSet dataIn, DataSet dataOut) {
        MysqlQuery sql = new MysqlQuery(this);
        sql.add("select sc.* from %s sc ", "ShoppingCart");
        sql.add("where sc.CorpNo_='%s' and sc.UserCode_='%s'", getCorpNo(), getUserCode());
        sql.open();
        // Each cart row is copied and given IsFree_, true when SpareNum_ is above zero, and
        // Stock_, the part's current stock total for the company.
        while (sql.fetch()) {
            dataOut.append();
            dataOut.copyRecord(sql.current());
            dataOut.setValue("IsFree_", dataOut.getDouble("SpareNum_") > 0);
            dataOut.setValue("Stock_", GetStockTotal.getStockNum(this, getCorpNo(), sql.getString("PartCode_")));
        }
        return success();
    }

    /**
     * 根据传入的购物车数据更新ShoppingCart
     * 
     * @param dataIn
     * @param dataOut
     * @return
     * @throws DataValidateException
     */
    public IStatus modify(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        MysqlQuery sql = new MysqlQuery(this);
        sql.add("select * from %s", "ShoppingCart");
        sql.add(" where CorpNo_='%s' and UserCode_='%s'", getCorpNo(), getUserCode());
        sql.open();

        // 假如原有的ShoppingCart中存在新传进来的数据中没出现的UID_，则表示该产品已被用户删除
        while (sql.fetch()) {
            // Rows whose UID_ is not in the incoming set are deleted, so the caller must always
            // send the whole cart and not only changed lines.
            if (!dataIn.locate("UID_", sql.getString("UID_")))
                sql.delete();
        }

        // 先验证单位包装量倍数销售的数据
        validateBoxSales(this, dataIn);

        // validateBoxSales left the input cursor at the end, so it is reset before the update
        // pass.
        dataIn.first();
        while (dataIn.fetch()) {
            if (sql.locate("UID_", dataIn.getString("UID_"))) {
                // 如果原有的记录中存在该UID_，则表示修改
                sql.edit();
                // An existing line only takes quantity, rate and amount fields from the input; its
                // part, price and other fields stay as stored.
                sql.copyRecord(dataIn.current(),
                        new String[] { "Num_", "SpareNum_", "OriAmount_", "Rate1_", "Num1_", "OriUP_" });
            } else {
                String[] Fields = new String[] { "PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "GoodUP_",
                        "Discount_", "OriUP_", "OriAmount_", "UPControl_", "Remark_", "CWCode_", "CurStock_", "Unit1_",
                        "Rate1_", "Num1_", "SPNo_", "BoxSales_" };
                sql.append();
                sql.copyRecord(dataIn.current(), Fields);
                // New lines are tied to the current company and user, whatever the input says.
                sql.setValue("CorpNo_", getCorpNo());
                sql.setValue("UserCode_", getUserCode());
            }
            sql.post();
        }

        dataOut.appendDataSet(sql);
        return success();
    }

    /**
     * 验证是否按单位包装量的倍数进行销售
     * 
     * @param handle
     *            上下文
     * 
     * @param dataIn
     *            需要验证的数据集
     * 
     * @throws DataValidateException
     *             验证失败时抛出异常
     */
    public static void validateBoxSales(IHandle handle, DataSet dataIn) throws DataValidateException {
        // An empty input set skips the PartInfo query entirely.
        if (dataIn.eof())
            return;

        // 获取商品编码
        List<String> partCode = new ArrayList<>();

        dataIn.first();
        while (dataIn.fetch()) {
            partCode.add(dataIn.getString("PartCode_"));
        }

        // 读取这些商品的资料
        BuildQuery bq = new BuildQuery(handle);
        bq.byField("CorpNo_", handle.getCorpNo());
        // All part codes are read in one query with byRange instead of one query per line.
        bq.byRange("Code_", partCode.toArray(new String[partCode.size()]));
        bq.add("select * from %s", "PartInfo");
        MysqlQuery cdsTmp = bq.open();

        String msg = "";
        dataIn.first();
        while (dataIn.fetch()) {
            // 如果启动按单位包装量的倍数销售，那么所填数量必须是该数量的倍数
            if (cdsTmp.locate("Code_", dataIn.getString("PartCode_")) && cdsTmp.getBoolean("BoxSales_")) {
                // Example: BoxNum_ 12 with Num_ 30 leaves 6 and adds a message, while 36 passes;
                // when BoxNum_ is 0 the double remainder is NaN, which is never equal to 0, so
                // such a line always adds a message.
                if (dataIn.getDouble("Num_") % cdsTmp.getDouble("BoxNum_") != 0) {
                    msg += String.format("商品 [%s,%s] 已开启按单位包装量倍数销售，数量修改有误，必须为包装量 %s 的倍数！<br/>",
                            dataIn.getString("Desc_"), dataIn.getString("Spec_"), cdsTmp.getDouble("BoxNum_"));
                }
            }
        }

        // Messages from all lines are collected first, so one exception reports every bad line; it
        // is thrown only when at least one was added.
        DataValidateException.stopRun(msg, !"".equals(msg));
    }
}
