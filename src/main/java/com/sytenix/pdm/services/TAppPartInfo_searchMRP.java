/*
 * Answers a single part's material-requirement query. It checks that PartCode_ is present, loads
 * the part through GetPartInfo and its planning row through GetMrpNum, and returns a DataSet. The
 * head holds the part's description, spec and box quantity. There are nine rows of Code, Name,
 * Value and Remark: seven read straight from the planning row and two computed by GetMrpNum.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.stock.bo.GetMrpNum;
import site.diteng.common.stock.bo.GetPartInfo;

@Component
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class TAppPartInfo_searchMRP implements IService {

    /**
     * Runs ServiceSign.buildSourceCode on this class. It plays no part in handling a request.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppPartInfo_searchMRP.class);
    }

    /**
     * A missing PartCode_ in the head stops the call before any lookup.
     */
    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) throws PartNotFindException, DataValidateException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun(Lang.as("商品编号不允许空"), !headIn.hasValue("PartCode_"));

        // 取出商品编号
        String partCode = dataIn.head().getString("PartCode_");
        // 商品基础信息
        GetPartInfo partInfo = new GetPartInfo(handle);
        // Each helper has prepare called with the code before lookup, and the lookup result
        // depends on what prepare loaded.
        partInfo.prepare(partCode);
        PartinfoEntity part = partInfo.lookup(partCode);
        // 取物料需求计划信息
        GetMrpNum mrp = new GetMrpNum(handle);
        mrp.prepare(partCode);
        DataRow rs = mrp.lookup(partCode);
        // 逐条进行显示
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("Desc_", part.getDesc_());
        dataOut.head().setValue("Spec_", part.getSpec_());
        dataOut.head().setValue("BoxNum_", part.getBoxNum_());

        // Each block appends one row. Code names the figure, Name is its translated label, and
        // Remark is always empty.
        dataOut.append();
        dataOut.setValue("Code", "Stock_");
        dataOut.setValue("Name", Lang.as("当前库存"));
        dataOut.setValue("Value", rs.getDouble("Stock_"));
        dataOut.setValue("Remark", "");

        dataOut.append();
        dataOut.setValue("Code", "PurNum_");
        dataOut.setValue("Name", Lang.as("待进货量"));
        dataOut.setValue("Value", rs.getDouble("PurNum_"));
        dataOut.setValue("Remark", "");

        dataOut.append();
        dataOut.setValue("Code", "OrdNum_");
        dataOut.setValue("Name", Lang.as("待出货量"));
        dataOut.setValue("Value", rs.getDouble("OrdNum_"));
        dataOut.setValue("Remark", "");

        dataOut.append();
        dataOut.setValue("Code", "PlanNum_");
        dataOut.setValue("Name", Lang.as("待领料量"));
        dataOut.setValue("Value", rs.getDouble("PlanNum_"));
        dataOut.setValue("Remark", "");

        dataOut.append();
        // The code of this row is SumMakeNum_, but its value is read from the MakeNum_ field.
        dataOut.setValue("Code", "SumMakeNum_");
        dataOut.setValue("Name", Lang.as("待生产量"));
        dataOut.setValue("Value", rs.getDouble("MakeNum_"));
        dataOut.setValue("Remark", "");

        dataOut.append();
        dataOut.setValue("Code", "WarnNum_");
        dataOut.setValue("Name", Lang.as("最小安全库存"));
        dataOut.setValue("Value", rs.getDouble("WarnNum_"));
        dataOut.setValue("Remark", "");

        dataOut.append();
        dataOut.setValue("Code", "MaxStock_");
        dataOut.setValue("Name", Lang.as("最大安全库存"));
        dataOut.setValue("Value", rs.getDouble("MaxStock_"));
        dataOut.setValue("Remark", "");

        dataOut.append();
        dataOut.setValue("Code", "BalanceNum");
        dataOut.setValue("Name", Lang.as("平衡量"));
        // The balance and suggested purchase values are computed by GetMrpNum from the same row.
        // Only these two pass through Utils.roundTo, while the other figures are returned as read.
        dataOut.setValue("Value", Utils.roundTo(mrp.getBalanceNum(rs), -4));
        dataOut.setValue("Remark", "");

        dataOut.append();
        dataOut.setValue("Code", "ReqNum");
        dataOut.setValue("Name", Lang.as("建议采购"));
        dataOut.setValue("Value", Utils.roundTo(mrp.getReqNum(rs), -4));
        dataOut.setValue("Remark", "");

        // State 1 marks the result as successful for the caller.
        return dataOut.setState(1);
    }

}
