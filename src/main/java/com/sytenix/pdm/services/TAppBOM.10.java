package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.options.corp.AllowDiyPartCode;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.trade.api.ApiBomInfo;

@Component
@Scope("prototype")
public class TAppBOM extends CustomService implements ApiBomInfo {

    public interface Plugin_TAppBOM_batchImportBom extends Plugin {
        void batchImportBom_processDataIn(IHandle handle, DataSet dataSet) throws DataException;
    }

    /**
     * 材料料号不存在时，新增其商品资料
     *
     * @param current     当前记录
     * @param outFactory  按材料顺序（A/B/W）分类
     */
    private void saveLPartInfo(DataRow current, boolean outFactory) throws DataException {
        // The setting is checked before the existence test, so this throws even when the part
        // already exists.
        boolean isOn = AllowDiyPartCode.isOn(this);
        if (!isOn) {
            throw new DataValidateException(Lang.as("手动录入商品编号已关闭，请前往系统设置开启！"));
        }
        // An existing part is left unchanged; only missing material codes are created.
        if (EntityOne.open(this, PartinfoEntity.class, current.getString("LPartCode_")).isPresent()) {
            return;
        }
        DataSet dataIn = new DataSet();
        DataRow headIn = dataIn.head();
        headIn.setValue("Code_", current.getString("LPartCode_"));
        headIn.setValue("Brand_", Lang.as("荣邦"));
        headIn.setValue("Spec_", current.getString("LSpec_"));
        headIn.setValue("SupCode_", current.getString("SupCode_"));
        headIn.setValue("Remark_", current.getString("LBandRemark_"));

        // Matching is case-insensitive, so "a" and "A" take the same branch.
        String LPartOrder = current.getString("LPartOrder_").toUpperCase();
        if (outFactory) {
            switch (LPartOrder) {
                case "A":
                    headIn.setValue("Desc_", current.getString("PartCode_") + "-" + current.getString("LDesc_"));
                    headIn.setValue("Class1_", Lang.as("原材料类"));
                    headIn.setValue("Class2_", Lang.as("包材（纸品）"));
                    headIn.setValue("Class3_", current.getString("LDesc_"));
                    headIn.setValue("EnDesc_", current.getString("LPartCode_") + "-" + current.getString("LPartOrder_"));
                    headIn.setValue("CWCode_", Lang.as("材料仓"));
                    break;
                case "B":
                    headIn.setValue("Desc_", current.getString("PartCode_") + "-" + current.getString("LDesc_"));
                    headIn.setValue("Class1_", Lang.as("原材料类"));
                    headIn.setValue("Class2_", Lang.as("包材"));
                    headIn.setValue("Class3_", current.getString("LDesc_"));
                    headIn.setValue("EnDesc_", current.getString("LPartCode_") + "-" + current.getString("LPartOrder_"));
                    headIn.setValue("CWCode_", Lang.as("材料仓"));
                    break;
                // Unlike A and B, W leaves EnDesc_ and Class3_ unset and marks the part as
                // self-made.
                case "W":
                    headIn.setValue("Desc_", current.getString("LDesc_"));
                    headIn.setValue("Class1_", Lang.as("半成品类"));
                    headIn.setValue("Class2_", Lang.as("五金包"));
                    headIn.setValue("PartSource_", PartinfoEntity.PartSourceEnum.自制件);
                    headIn.setValue("CWCode_", Lang.as("材料仓"));
                    break;
                default:
                    // Any order other than A, B or W fails with IllegalArgumentException rather
                    // than DataValidateException.
                    throw new IllegalArgumentException("Unexpected value: " + LPartOrder);
            }
        } else {
            headIn.setValue("Desc_", current.getString("LPartCode_") + "-" + current.getString("LDesc_"));
            headIn.setValue("Class1_", Lang.as("半成品类"));
            headIn.setValue("Class2_", Lang.as("部件"));
            headIn.setValue("EnDesc_", current.getString("LPartCode_") + "-" + current.getString("LPartOrder_"));
            headIn.setValue("PartType_", current.getString("Material"));
            headIn.setValue("PartSource_", PartinfoEntity.PartSourceEnum.自制件);
            headIn.setValue("CWCode_", Lang.as("半成品仓"));
        }
        // A failed append is raised as an exception, so the caller cannot go on with a missing
        // part.
        ServiceSign svr = StockServices.TAppPartStock.Append.callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new DataValidateException(String.format(Lang.as("部件商品资料添加失败，原因：%s"), svr.message()));
        }
    }

    /**
     * 批量导入Bom
     */
    @Override
    public boolean batchImportBom() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();

            // 使插件生效
            List<Plugin_TAppBOM_batchImportBom> plugins = PluginFactory.getPlugins(this, Plugin_TAppBOM_batchImportBom.class);
            // Plugins run before grouping and may rewrite dataIn, so they affect every row read
            // below.
            if (!plugins.isEmpty()) {
                for (Plugin_TAppBOM_batchImportBom item : plugins) {
                    item.batchImportBom_processDataIn(this, dataIn);
                }
            }

            // 取所有管理编号
            List<DataRow> records = dataIn.records();
            // distinct() keeps first-seen order, so BOMs are created and TBNos listed in input
            // order.
            List<String> manageNos = records.stream()
                    .map(item -> item.getString("ManageNo_"))
                    .distinct()
                    .collect(Collectors.toList());

            StringBuilder str = new StringBuilder();
            StringBuilder errStr = new StringBuilder();
            // 遍历单身、材料、工艺信息
            for (String manageNo : manageNos) {
                DataSet dsB = new DataSet();
                DataSet dsL1 = new DataSet();
                DataSet dsL2 = new DataSet();
                // The cursor is reset for every manage number because each pass scans the whole
                // remaining dataset.
                dataIn.first();
                while (dataIn.fetch()) {
                    if (manageNo.equals(dataIn.getString("ManageNo_"))) {
                        // A row with an empty PartCode_ adds no body line but still contributes
                        // its material and processes.
                        if (!Utils.isEmpty(dataIn.getString("PartCode_"))) {
                            // A part code repeated within one manage number produces a single body
                            // row.
                            if (!dsB.locate("PartCode_", dataIn.getString("PartCode_"))) {
                                dsB.append();
                                dsB.setValue("PartCode_", dataIn.getString("PartCode_"));
                            }
                        }
                        if (!Utils.isEmpty(dataIn.getString("LPartCode_"))) {
                            // Materials are keyed by material code plus process name. A repeated
                            // key keeps the first row's values. Only under the OEM_214021 plugin
                            // are quantities summed, e.g. AssNum_ 2 and 3 give 5 instead of 2.
                            if (!dsL1.locate("LPartCode_;ProcName_", dataIn.getString("LPartCode_"), dataIn.getString("ProcName_"))) {
                                dsL1.append();
                                dsL1.copyRecord(dataIn.current(), new String[]{"LPartCode_", "Unit_", "ProcName_", "Genre_"});
                                dsL1.setValue("AssNum_", dataIn.getDouble("AssNum_"));
                                dsL1.setValue("BaseNum_", dataIn.getDouble("BaseNum_"));
                                dsL1.setValue("LoseRate_", dataIn.getDouble("LoseRate_"));
                                dsL1.setValue("FixedLoss_", dataIn.getDouble("FixedLoss_"));
                                dsL1.setValue("AxleNum_", dataIn.getDouble("AxleNum_"));
                                dsL1.setValue("Remark_", dataIn.getString("Remark_"));
                                dsL1.setValue("MainMaterial_", dataIn.getBoolean("MainMaterial_"));
                            } else {
                                if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                                    dsL1.setValue("AssNum_", dsL1.getDouble("AssNum_") + dataIn.getDouble("AssNum_"));
                                }
                            }
                            if (!Utils.isEmpty(dataIn.getString("TProcName_"))) {
                                // Only the full-width comma "，" separates process names. An ASCII
                                // comma stays inside one name.
                                String[] procNameList = dataIn.getString("TProcName_").split("，");
                                for (String procName : procNameList) {
                                    if (!dsL2.locate("ProcName_", procName)) {
                                        dsL2.append();
                                        dsL2.setValue("ProcName_", procName);
                                    }
                                }
                            }
                            // Removing each consumed row means later manage-number passes only
                            // scan rows not yet grouped. Every row of the current group either
                            // gets removed here or aborts the import below.
                            dataIn.delete();
                        } else {
                            // A single row with an empty material code aborts the whole import.
                            // The transaction is then never committed, so no manage number is
                            // saved.
                            throw new DataValidateException(String.format(Lang.as("管理编号 %s 存在材料清单料号为空，导入失败！"), dataIn.getString("ManageNo_")));
                        }
                    }
                }
                // The header is created outside the try. A DataException here propagates at once
                // and is not gathered into errStr.
                String tbNo = this.createH("", manageNo);
                // Failures in body, material or process creation are collected per manage number
                // instead of stopping at the first one. They are all raised together below, before
                // commit, so the user sees every failing manage number at once.
                try {
                    this.createB(tbNo, dsB);
                    this.createL1(tbNo, dsL1, false);
                    this.createL2(tbNo, dsL2);
                    str.append(tbNo).append(",");
                } catch (DataException e) {
                    errStr.append(String.format(Lang.as("管理编号 %s 错误: %s"), manageNo, e.getMessage())).append("<br/>");
                }

            }
            if (!Utils.isEmpty(errStr.toString())) {
                throw new DataValidateException(errStr.toString());
            }
            // This drops the trailing comma, e.g. "T1,T2," becomes "T1,T2". With no input rows,
            // str stays empty and substring(0, -1) throws StringIndexOutOfBoundsException.
            this.dataOut().head().setValue("TBNos", str.toString().substring(0, str.toString().length() - 1));
            tx.commit();
        }
        return true;
    }

    private void UpdateStatus0(DataRow headIn) throws DataException {
        MysqlQuery cdsBomH = new MysqlQuery(this);
        MysqlQuery cdsBomB = new MysqlQuery(this);
        MysqlQuery cdsBomL1 = new MysqlQuery(this);
        MysqlQuery cdsBomL2 = new MysqlQuery(this);

        String tbNo = headIn.getString("TBNo_");
        PassportRecord ps = new PassportRecord(this, "make.base.data");
        // Permission is checked before any record is loaded.
        DataValidateException.stopRun(Lang.as("您没有BOM表撤销权限，不允许撤销！"), !ps.isCancel());

        OpenTranDetail(cdsBomH, cdsBomB, cdsBomL1, cdsBomL2, tbNo);
        // Status_ 0 means already cancelled and -1 means voided; only other states may be
        // cancelled.
        if (cdsBomH.getInt("Status_") == 0) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        }
        if (cdsBomH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"),
                    cdsBomH.getDatetime("UpdateDate_"), cdsBomH.getString("UpdateUser_")));
        }

        // 启用审核流时更新流程状态
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                DataRow.of("tb", TBType.OM.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // The flow status is updated before the header is edited. A failure there leaves the
        // header untouched.
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(this, tbNo);
        }

        cdsBomH.edit();
        cdsBomH.setValue("Status_", 0);
        cdsBomH.setValue("Final_", false);
        // SyncStatus_ is reset to 0 along with Final_.
        cdsBomH.setValue("SyncStatus_", 0);
        cdsBomH.setValue("UpdateUser_", getUserCode());
        cdsBomH.setValue("UpdateDate_", new Datetime());
        cdsBomH.post();

        cdsBomB.first();
        while (!cdsBomB.eof()) {
            cdsBomB.edit();
            cdsBomB.setValue("Final_", false);
            cdsBomB.setValue("UpdateUser_", getUserCode());
            cdsBomB.setValue("UpdateDate_", new Datetime());
            cdsBomB.post();
            String partCode = cdsBomB.getString("PartCode_");
            // Each body part's BomLevel_ is reset to 0. A body part with no part record throws
            // DataQueryException and stops the cancel.
            EntityOne.open(this, PartinfoEntity.class, partCode)
                    .isEmptyThrow(() -> new DataQueryException(partCode))
                    .update(item -> item.setBomLevel_(0));
            cdsBomB.next();
        }
        cdsBomL1.first();
        while (!cdsBomL1.eof()) {
            cdsBomL1.edit();
            cdsBomL1.setValue("Final_", false);
            cdsBomL1.setValue("UpdateUser_", getUserCode());
            cdsBomL1.setValue("UpdateDate_", new Datetime());
            cdsBomL1.post();
            cdsBomL1.next();
        }
        cdsBomL2.first();
        while (!cdsBomL2.eof()) {
            cdsBomL2.edit();
            cdsBomL2.setValue("Final_", false);
            cdsBomL2.setValue("UpdateUser_", getUserCode());
            cdsBomL2.setValue("UpdateDate_", new Datetime());
            cdsBomL2.post();
            cdsBomL2.next();
        }

        // 同步数据至ERP
        SyncERP sync = new SyncERP(this);
        DataSet dsSync = new DataSet();
        dsSync.head().setValue("BomH", cdsBomH.json());
        dsSync.head().setValue("BomB", cdsBomB.json());
        dsSync.head().setValue("BomL1", cdsBomL1.json());
        dsSync.head().setValue("BomL2", cdsBomL2.json());
        sync.upload(dsSync, "TranBOM", dsSync);

        String tempStr = String.format(Lang.as("%s 撤消了已生效的BOM表 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

}
