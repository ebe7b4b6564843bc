/*
 * Replaces the part on one sales-order line with another part for an ECN, inside one transaction.
 * It loads the order head and line and returns quietly if the line holds a different part or has
 * no spare quantity. It then validates the quantity and shipment, logs the change on an effective
 * order, fetches the new part's details from SelectProduct, and rewrites the line. For an
 * effective order with MRP enabled, UpdateManager gets a negative order quantity for the old part
 * and a positive one for the new part. execute applies both before the plugins run and the
 * transaction commits.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.custom.plugin.Plugin_SvrECNChangeReplaceOD_process;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.ord.services.TBChangeLog;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;

@Description("销售订单材料替换")
@Component
public class SvrECNChangeReplaceOD extends CustomEntityService<SvrECNChangeReplaceOD.HeadInEntity, CustomEntity, CustomEntity, CustomEntity> {


    @Autowired
    public CurrencyRate currencyRate;
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "原始商品料号", nullable = false)
        String Origin_;
        @Column(name = "替换商品料号", nullable = false)
        String Replace_;
        @Column(name = "订单编号", nullable = false)
        String OrdNo_;
        @Column(name = "订单单序", nullable = false)
        String OrdIt_;
        @Column(name = "数量", nullable = false)
        Double Num_;
        @Column(name = "ECN单号", nullable = false)
        String TBNo_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<CustomEntity> bodyIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            // A missing order head raises DataQueryException with the order number.
            EntityOne<OrdHeadEntity> head = EntityOne.open(handle, OrdHeadEntity.class, new String[]{headIn.OrdNo_})
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), headIn.OrdNo_));
            OrdHeadEntity ordHeadEntity = head.get();
            String cusCode = ordHeadEntity.getCusCode_();

            // 启用时仓别取商品资料的仓别，否则取单头仓别
            boolean cwCtrl = EnableTranDetailCW.isOn(handle);
            //原单据状态
            int status = ordHeadEntity.getStatus_();
            // 定位至要更改的订单明细项目
            EntityOne<OrdBodyEntity> one = EntityOne.open(handle, OrdBodyEntity.class, new String[]{headIn.OrdNo_, headIn.OrdIt_})
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), headIn.OrdNo_ + "-" + headIn.OrdIt_));
            OrdBodyEntity ordBodyEntity = one.get();
            // If the line no longer holds the original part, the method returns success without
            // changing anything and without committing.
            if (!ordBodyEntity.getPartCode_().equals(headIn.Origin_)) { // 判断原始产品料号是否正确
                return new DataSet().setOk();
            }
            // Lines whose spare quantity is zero or below are left alone in the same way.
            if (ordBodyEntity.getSpareNum_() <= 0) {
                return new DataSet().setOk();
            }

            // 开启总账异动表准备减少当前记录的影响
            UpdateManager um = new UpdateManager(handle);
            // Stock book entries are booked to the order date's month.
            um.setBookMonth(ordHeadEntity.getTBDate_().getYearMonth());
            um.addBook(new StockTotalBook());

            // 若单据已生效，先扣除原料号的订单数量
            if (status == 1 && !ordBodyEntity.getMRPDisable_()) {
                MrpNumStockData mrpData = (MrpNumStockData) um.add(new MrpNumStockData());
                mrpData.setDate(ordHeadEntity.getTBDate_());
                mrpData.setCwCode(ordBodyEntity.getCWCode_());
                mrpData.setPartCode(ordBodyEntity.getPartCode_());
                mrpData.setOrdNum(-ordBodyEntity.getNum_());
            }
            Double num = headIn.Num_;
            // 数量必须大于零
            if (num <= 0) {
                throw new DataValidateException(Lang.as("数量必须大于0"));
            }

            // 如果已经出货, 则不允许替换料号
            if (ordBodyEntity.getOutNum_() != 0) {
                throw new DataValidateException(Lang.as("该订单存在出货记录，不允许替换"));
            }
            if (status == 1) {
                // 记录异动讯息
                TBChangeLog changeLog = new TBChangeLog();
                changeLog.setTb(TBType.OD.name());
                changeLog.setTbNo(headIn.OrdNo_);
                // OrdIt_ has to be numeric text, or Integer.parseInt throws.
                changeLog.setIt(Integer.parseInt(headIn.OrdIt_));
                changeLog.setLog(String.format(Lang.as("%s 替换了生效销售订单的赠品材料"), handle.getSession().getUserName()));
                changeLog.setField("PartCode_");
                changeLog.setFieldName(Lang.as("商品编号"));
                changeLog.setNewValue(headIn.Replace_);
                changeLog.setOldValue(headIn.Origin_);
                changeLog.save(handle);
                // The same change-log object is reused for a second entry, written only when the
                // quantity also changes. Example: 5.0 against 5.0 adds no quantity entry.
                if (!num.equals(ordBodyEntity.getNum_())) {
                    changeLog.setField("Num_");
                    changeLog.setFieldName(Lang.as("数量"));
                    changeLog.setNewValue(num.toString());
                    changeLog.setOldValue(ordBodyEntity.getNum_().toString());
                    changeLog.save(handle);
                }
            }
            // The product is resolved for the replacement part and the order's customer, and a
            // failed call stops the process with that service's message.
            ServiceSign svr = TradeServices.TAppTranOD.SelectProduct.callLocal(handle,
                    DataRow.of("Code_", headIn.Replace_, "CusCode_", cusCode));
            DataValidateException.stopRun(svr.message(), svr.isFail());
            DataSet data = svr.dataOut();

            ordBodyEntity.setDesc_(data.getString("Desc_"));
            ordBodyEntity.setSpec_(data.getString("Spec_"));
            ordBodyEntity.setUnit_(data.getString("Unit_"));
            ordBodyEntity.setUnit1_(data.getString("Unit1_"));
            ordBodyEntity.setRate1_(data.getDouble("Rate1_"));
            ordBodyEntity.setUPControl_(data.getInt("UPControl_"));
            ordBodyEntity.setInNum_(data.getDouble("InNum_"));
            // The new line restarts with spare quantity equal to the full quantity and no made
            // quantity.
            ordBodyEntity.setNum_(num);
            ordBodyEntity.setSpareNum_(num);
            ordBodyEntity.setMakeNum_(0.0);
            ordBodyEntity.setInNum_(0.0);
            ordBodyEntity.setPartCode_(headIn.Replace_);
            // When EnableTranDetailCW is on, the warehouse comes from the product data; otherwise
            // it comes from the order head.
            if (cwCtrl) {
                ordBodyEntity.setCWCode_(data.getString("CWCode_"));
            } else {
                ordBodyEntity.setCWCode_(ordHeadEntity.getWHCode_());
            }
            // The delivery date is reset to the order date plus 3 days.
            ordBodyEntity.setOutDate_(ordHeadEntity.getTBDate_().inc(Datetime.DateType.Day, 3)); // 默认交期
            ordBodyEntity.setCurStock_(data.getDouble("Stock_"));
            // 特殊处理 rate1 字段
            if (ordBodyEntity.getRate1_() == 0) {
                ordBodyEntity.setRate1_(1.0);
            }
            // 换算辅助单位数量
            ordBodyEntity.setNum1_(ordBodyEntity.getNum_() / ordBodyEntity.getRate1_());
            // The line is saved before the new part is booked, so the values read below are the
            // ones just posted.
            one.post(ordBodyEntity);

            // 若单据已生效，加入新料号的订单数量
            if (status == 1 && !ordBodyEntity.getMRPDisable_()) {
                MrpNumStockData mrpData = (MrpNumStockData) um.add(new MrpNumStockData());
                mrpData.setDate(ordHeadEntity.getTBDate_());
                mrpData.setCwCode(ordBodyEntity.getCWCode_());
                mrpData.setPartCode(ordBodyEntity.getPartCode_());
                mrpData.setOrdNum(ordBodyEntity.getNum_());
            }
            um.execute();  // 完成提交总帐异动表
            // Plugins receive the order number and line number and run inside the transaction, so
            // a failing plugin prevents the commit.
            PluginFactory.getPlugins(handle, Plugin_SvrECNChangeReplaceOD_process.class)
                    .forEach(item -> {
                        item.execute_ordNum(handle, ordBodyEntity.getTBNo_(),ordBodyEntity.getIt_());
                    });
            tx.commit();
        }
        return new DataSet().setOk();
    }



}
