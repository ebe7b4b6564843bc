/*
 * Saves inquiry documents through a TranCCStore, which holds the head query at index 0 and the
 * body query at index 1. append creates a head with customer and currency and returns the head's
 * TBNo_. modify opens an existing draft, updates head fields, adds or updates body lines keyed by
 * It_, and calls registered plugins to add or remove contract extension data. Both methods finish
 * with store.save.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;

import java.util.List;

import site.diteng.common.admin.other.exception.WorkingException;

public class TranCCSave extends CustomService {

    private final TranCCStore store;

    /**
     * The owner service is passed to init before the store is kept, so this helper works in the
     * owner's context.
     */
    public TranCCSave(TranCCStore store, CustomService owner) {
        init(owner, true);
        this.store = store;
    }

    /**
     * An empty customer code stops the run; TBNo_ is read from the head query only after
     * store.save has run.
     */
    public boolean append() throws WorkingException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            String cusCode = headIn.getString("CusCode_");
            DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), "".equals(cusCode));

            MysqlQuery ds = store.createHead();
            ds.edit();
            ds.setValue("CusCode_", cusCode);
            ds.setValue("CurrencyCode_", headIn.getString("CurrencyCode_"));
            ds.setValue("CurrencyRate_", headIn.getDouble("CurrencyRate_"));
            ds.post();
            // 保存
            store.save();

            // 返回询价单号
            dataOut().head().setValue("TBNo_", ds.getString("TBNo_"));

            tx.commit();
            return true;
        }
    }

    /**
     * Preconditions: the document must be a draft (Status_ 0) and not final; stopRun throws when
     * its condition is true.
     */
    public boolean modify() throws DataException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        store.open(tbNo);

        MysqlQuery cdsTranH = store.getQuery(0);
        MysqlQuery cdsTranB = store.getQuery(1);

        DataValidateException.stopRun(Lang.as("只有在草稿单据才可以进行修改保存！"), cdsTranH.getInt("Status_") != 0);
        DataValidateException.stopRun(Lang.as("调用错误，不能保存已生效的数据！"), cdsTranH.getBoolean("Final_"));

        // Date, customer, currency and rate change only when supplied; Remark_ and ManageNo_ are
        // always overwritten.
        cdsTranH.edit();
        if (headIn.hasValue("TBDate_"))
            cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
        if (headIn.hasValue("CusCode_"))
            cdsTranH.setValue("CusCode_", headIn.getString("CusCode_"));

        if (headIn.hasValue("CurrencyCode_")) {
            cdsTranH.setValue("CurrencyCode_", headIn.getString("CurrencyCode_"));
        }

        if (headIn.hasValue("CurrencyRate_")) {
            cdsTranH.setValue("CurrencyRate_", headIn.getDouble("CurrencyRate_"));
        }

        // Unlike the other optional fields, a missing EndDate_ clears the stored end date.
        if (headIn.hasValue("EndDate_"))
            cdsTranH.setValue("EndDate_", headIn.getFastDate("EndDate_"));
        else
            cdsTranH.setValue("EndDate_", null);

        cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
        cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));

        // 是否合约询价单
        boolean oldIsContract = cdsTranH.getBoolean("IsContract_");
        // The old flag was captured before this overwrite so the true-to-false case can be
        // detected after the body loop.
        cdsTranH.setValue("IsContract_", headIn.getBoolean("IsContract_"));
        if (headIn.hasValue("ContractAmount_"))
            cdsTranH.setValue("ContractAmount_", headIn.getDouble("ContractAmount_"));

        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        DataSet dataIn = dataIn();
        // More than 1000 input lines stop the run before any body line is touched.
        DataValidateException.stopRun(
                Lang.as("单身记录超过1000笔，不允许保存，请您分多张单据保存！"),
                dataIn.size() > 1000);

        // The rate is read after the head update, so a newly supplied rate drives the
        // local-currency prices; for example, ExUP_ 10 at rate 6.5 gives OriUP_ 65.
        double currencyRate = cdsTranH.getDouble("CurrencyRate_");

        for (dataIn.first(); dataIn.fetch(); ) {
            // Lines are matched by It_. An existing line keeps its part, unit and box fields, and
            // only the price and note fields below are updated. Body lines that are not in the
            // input are never removed here.
            if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                cdsTranB.edit();
            } else {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.setValue("It_", dataIn.getInt("It_"));
                cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                cdsTranB.setValue("Desc_", dataIn.getString("Desc_"));
                cdsTranB.setValue("Spec_", dataIn.getString("Spec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                // 最小包装单位与数量
                cdsTranB.setValue("BoxUnit_", dataIn.getString("BoxUnit_"));
                cdsTranB.setValue("BoxNum_", dataIn.getDouble("BoxNum_"));
            }

            double exUP = dataIn.getDouble("ExUP_");
            double boxExUP = dataIn.getDouble("BoxExUP_");
            // 单价
            cdsTranB.setValue("ExUP_", exUP);
            cdsTranB.setValue("BoxExUP_", boxExUP);
            // 本币单价
            if (!dataIn.current().hasValue("OriUP_"))
                cdsTranB.setValue("OriUP_", dataIn.getDouble("ExUP_") * cdsTranH.getDouble("CurrencyRate_"));
            else
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
            if (!dataIn.current().hasValue("BoxOriUP_"))
                cdsTranB.setValue("BoxOriUP_", boxExUP * currencyRate);
            else
                cdsTranB.setValue("BoxOriUP_", dataIn.getDouble("BoxOriUP_"));
            // Every saved line is reset to not final.
            cdsTranB.setValue("Final_", false);
            cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
            cdsTranB.setValue("DeliveryTime_", dataIn.getString("DeliveryTime_"));
            // 价格区间合约使用属性字段
            if (dataIn.current().hasValue("MinNum_"))
                cdsTranB.setValue("MinNum_", dataIn.getDouble("MinNum_"));
            if (dataIn.current().hasValue("MaxNum_"))
                cdsTranB.setValue("MaxNum_", dataIn.getDouble("MaxNum_"));
            cdsTranB.post();
        }

        // 是否合约询价单
        List<Plugin_TranCCSave_modify> pluginsList = PluginFactory.getPlugins(this, Plugin_TranCCSave_modify.class);
        // Plugins add extension data whenever the document is now a contract.
        if (cdsTranH.getBoolean("IsContract_")) {
            // 追加扩展数据
            for (Plugin_TranCCSave_modify plugins : pluginsList) {
                plugins.modify_appendExtend(this, headIn, cdsTranH, cdsTranB);
            }
        }

        // 如果【合约询价】由是改为否，则删除扩展数据
        if (oldIsContract) {
            // Extension data is removed only when the flag changes from true to false.
            if (!cdsTranH.getBoolean("IsContract_")) {
                // 删除扩展数据
                pluginsList.forEach(plugin -> plugin.modify_deleteExtend(this, tbNo, cdsTranB));
            }
        }
        // 保存
        store.save();
        return true;
    }

    /**
     * Extension point for contract inquiries: modify_appendExtend runs when IsContract_ is true,
     * and modify_deleteExtend runs when it changes from true to false.
     */
    public interface Plugin_TranCCSave_modify extends Plugin {

        void modify_appendExtend(IHandle handle, DataRow headIn, MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataException;

        void modify_deleteExtend(IHandle handle, String tbNo, MysqlQuery cdsTranB);
    }
}
