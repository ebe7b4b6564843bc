/*
 * Expands a product's bill of materials into a merged material list scaled to a production
 * quantity. execute first lets every Plugin_SvrExportBOM_execute plugin fill the output, and
 * returns that output if any row was added. Otherwise ExtendBomImpl, initialised with the product
 * and the fromDB flag, opens the BOM for cusCode. exportBom turns each non-optional line into a
 * required quantity and merges lines sharing a part, or part and process under one customer
 * configuration. The result is returned with state 1.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.make.utils.ExtendBomImpl;
import site.diteng.common.pdm.other.PartNotFindException;

@Description("展开 BOM")
@Component
public class SvrExportBOM implements IService {

    @Description("若cusCode不为空，则展开客户BOM，否则展开标准BOM")
    @DataValidates({
            @DataValidate("cusCode"),
            @DataValidate("product"),
            @DataValidate("makeNum")
            })
    public DataSet execute(IHandle handle, DataRow headIn) throws DataValidateException, PartNotFindException {
        String product = headIn.getString("product");
        double makeNum = headIn.getDouble("makeNum");
        String cusCode = headIn.getString("cusCode");

        String choose = "";

        // choose is read only when the Customer_JiangShan configuration is enabled; otherwise it
        // stays empty and exportBom merges by part code alone.
        if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
            choose = headIn.getString("choose");
        }

        DataSet dataOut = new DataSet();

        {
            List<Plugin_SvrExportBOM_execute> plugins = PluginFactory.getPlugins(handle,
                    Plugin_SvrExportBOM_execute.class);
            // Plugins write into dataOut and their return value is not used. A DataException is
            // rethrown as a RuntimeException carrying only its message, because the lambda cannot
            // throw checked exceptions.
            plugins.forEach(plugin -> {
                try {
                    plugin.execute_exportClassifyBOM(handle, dataOut, product, makeNum, cusCode);
                } catch (DataException e) {
                    throw new RuntimeException(e.getMessage());
                }
            });
            if (!dataOut.eof()) {
                return dataOut.setState(1);
            }
        }

        ExtendBomImpl extendBom = SpringBean.get(ExtendBomImpl.class);
        extendBom.init(handle, product);
        extendBom.setFromDB(headIn.getBoolean("fromDB"));
        DataSet cdsBOM = extendBom.open(cusCode);
        if (!cdsBOM.eof()) {
            exportBom(handle, dataOut, cdsBOM, makeNum, choose);
        }
        return dataOut.setState(1);
    }

    private void exportBom(IHandle handle, DataSet dataOut, DataSet cdsTmp, double makeNum, String choose) throws DataValidateException {

        cdsTmp.first();
        while (cdsTmp.fetch()) {
            //检查是否为可选料
            if (cdsTmp.getBoolean("Select_")) {
                continue;
            }

            // stopRun throws when BaseNum_ is zero, ahead of the division below.
            DataValidateException.stopRun(String.format(Lang.as("BOM %s 材料 %s 底数为0，无法计算需求数量"), cdsTmp.getString("TBNo_"),
                    cdsTmp.getString("PartCode_")), cdsTmp.getDouble("BaseNum_") == 0);

            // Required quantity is makeNum × AssNum_ ÷ BaseNum_ × (1 + LoseRate_) + FixedLoss_.
            // For example, makeNum 10, AssNum_ 2, BaseNum_ 4, LoseRate_ 0.05 and FixedLoss_ 1 give
            // 5 × 1.05 + 1 = 6.25.
            double num = makeNum * cdsTmp.getDouble("AssNum_") / cdsTmp.getDouble("BaseNum_")
                    * (1 + cdsTmp.getDouble("LoseRate_")) + cdsTmp.getDouble("FixedLoss_");
            boolean isProc;
            // locate both checks for an existing output row and, on a match, moves the cursor to
            // it so the else branch adds to that row.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                    && !Utils.isEmpty(choose)) {
                isProc = !dataOut.locate("PartCode_;ProcCode_",
                        new Object[]{cdsTmp.getString("PartCode_"), cdsTmp.getString("ProcCode_")});
            } else {
                isProc = !dataOut.locate("PartCode_",
                        new Object[]{cdsTmp.getString("PartCode_")});
            }
            if (isProc) {
                dataOut.append();
                dataOut.setValue("PartCode_", cdsTmp.getString("PartCode_"));
                dataOut.setValue("ProcCode_", cdsTmp.getString("ProcCode_"));
                dataOut.setValue("Desc_", cdsTmp.getString("Desc_"));
                dataOut.setValue("Spec_", cdsTmp.getString("Spec_"));
                dataOut.setValue("Unit_", cdsTmp.getString("Unit_"));
                dataOut.setValue("OriUP_", cdsTmp.getDouble("InUP_"));
                dataOut.setValue("Remark_", cdsTmp.getString("Remark_"));
                dataOut.setValue("Num_", Utils.roundTo(num, -4));
                dataOut.setValue("CWCode_", cdsTmp.getString("CWCode_"));
                dataOut.setValue("Class1_", cdsTmp.getString("Class1_"));
                dataOut.setValue("Class2_", cdsTmp.getString("Class2_"));
                dataOut.setValue("Class3_", cdsTmp.getString("Class3_"));
                dataOut.setValue("BoxNum_", cdsTmp.getDouble("BoxNum_"));
                dataOut.setValue("AxleNum_", cdsTmp.getDouble("AxleNum_"));
            } else {
                // Merged lines add their rounded quantity to the row found by locate; every other
                // field keeps the values from the first line with that key.
                dataOut.setValue("Num_", dataOut.getDouble("Num_") + Utils.roundTo(num, -4));
            }
        }
    }

    /**
     * Extension point for classified BOM expansion; an implementation fills dataOut directly.
     */
    public interface Plugin_SvrExportBOM_execute extends Plugin {
        DataSet execute_exportClassifyBOM(IHandle handle, DataSet dataOut, String product, double makeNum,
                                          String cusCode) throws DataException;
    }

}
