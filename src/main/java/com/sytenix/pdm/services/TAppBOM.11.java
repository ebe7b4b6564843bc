package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.make.utils.ManufactureTools;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.pdm.entity.BomL1Entity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.trade.other.ChildProductCost;
import site.diteng.trade.api.ApiBomInfo;

@Component
@Scope("prototype")
public class TAppBOM extends CustomService implements ApiBomInfo {

    private void UpdateStatus1(DataRow headIn) throws DataException {
        MysqlQuery cdsBomH = new MysqlQuery(this);
        MysqlQuery cdsBomB = new MysqlQuery(this);
        MysqlQuery cdsBomL1 = new MysqlQuery(this);
        MysqlQuery cdsBomL2 = new MysqlQuery(this);
        String tbNo = headIn.getString("TBNo_");

        PassportRecord ps = new PassportRecord(this, "make.base.data");
        DataValidateException
                .stopRun(Lang.as("您没有BOM表生效权限，不允许生效！"),
                        !ps.isFinish());

        BuildQuery f1 = new BuildQuery(this);
        BuildQuery f2 = new BuildQuery(this);

        this.OpenTranDetail(cdsBomH, cdsBomB, cdsBomL1, cdsBomL2, tbNo);

        if (cdsBomB.size() == 0) {
            throw new DataValidateException(
                    String.format(Lang.as("单号 %s 的单身为空，不允许生效！"), tbNo));
        }
        if (cdsBomL1.size() == 0) {
            throw new DataValidateException(
                    String.format(Lang.as("单号 %s 的使用材料为空，不允许生效！"), tbNo));
        }
        if (cdsBomL2.size() == 0) {
            throw new DataValidateException(String.format(Lang.as("单号 %s 的制程清单为空，不允许生效！"), tbNo));
        }

        // 检查单位是否与商品档案一致
        Set<BomL1Entity> many = EntityQuery.findMany(this, BomL1Entity.class, where -> {
            where.eq("CorpNo_", getCorpNo());
            where.eq("TBNo_", tbNo);
        });
        List<String> checkList = new ArrayList<>();

        BatchCache<PartinfoEntity> batch = EntityQuery.findBatch(f2, PartinfoEntity.class);
        many.forEach(item -> {
            batch.get(item.getPartCode_())
                    .ifPresent(partInfo -> {
                        if (!partInfo.getUnit_().equals(item.getUnit_())) {
                            checkList.add(String.format(Lang.as("料号[%s]单位[%s]与材料清单中的单位[%s]不一致"), partInfo.getCode_(),
                                    partInfo.getUnit_(), item.getUnit_()));
                        }
                    });
        });
        DataValidateException.stopRun(String.format(Lang.as("%s，不允许生效！"), String.join("、", checkList)), checkList.size() > 0);

        // 走审核流信息
        TBType tb = TBType.OM;
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                        DataRow.of("tb", tb.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        WorkflowImpl obj = null;
        if (workFlowEnabled) {
            String flowClass = TbUtils.getFlowClass(this, tb);
            obj = (WorkflowImpl) Application.getBean(this, flowClass);
            if (!obj.check(cdsBomH.current())) {
                cdsBomH.edit();
                cdsBomH.setValue("Status_", 2);
                cdsBomH.post();

                dataOut().head().setValue("WorkFlow_", true);
                return;
            }
        }
        String ErrorPartCode = "";
        // 判断主要件是否有生效其它生效单号
        f1.byField("b2.CorpNo_", getCorpNo());
        f1.byParam("b2.TBNo_<>b1.TBNo_");
        f1.byParam("b2.Final_=1");
        f1.byParam("b1.PartCode_=b2.PartCode_ and h1.CusCode_=h2.CusCode_");
        f1.setMaximum(1);
        f1.add("select b2.PartCode_ from %s b2 inner join %s h2 on b2.CorpNo_=h2.CorpNo_ and b2.TBNo_=h2.TBNo_",
                new Object[]{"BOMB", "BOMH"});
        f2.byField("b1.CorpNo_", getCorpNo());
        f2.byField("b1.TBNo_", tbNo);
        f2.byParam(String.format("exists(%s)", f1.getCommandText()));
        f2.add("select b1.PartCode_ from %s b1 inner join %s h1 on b1.CorpNo_=h1.CorpNo_ and b1.TBNo_=h1.TBNo_",
                new Object[]{"BOMB", "BOMH"});
        MysqlQuery ds = f2.open();
        while (ds.fetch()) {
            if ("".equals(ErrorPartCode)) {
                ErrorPartCode = ds.getString("PartCode_");
            } else {
                ErrorPartCode = ErrorPartCode + ";" + ds.getString("PartCode_");
            }
        }
        if (!"".equals(ErrorPartCode)) {
            throw new DataValidateException(
                    String.format(Lang.as("产品编码%s，BOM建立重复，拒绝执行！"), ErrorPartCode));
        }

        // 改变待生效状态为生效状态
        if (cdsBomH.getInt("Status_") == 1) {
            throw new DataValidateException(Lang.as("不可以重复生效单据！"));
        }
        if (cdsBomH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        }

        cdsBomH.edit();
        cdsBomH.setValue("Status_", 1);
        cdsBomH.setValue("Final_", true);
        cdsBomH.setValue("SyncStatus_", 0);
        cdsBomH.setValue("Ver_", cdsBomH.getInt("Ver_") + 1);
        cdsBomH.setValue("UpdateUser_", getUserCode());
        cdsBomH.setValue("UpdateDate_", new Datetime());
        cdsBomH.post();

        cdsBomB.first();
        while (cdsBomB.fetch()) {
            cdsBomB.edit();
            cdsBomB.setValue("Final_", true);
            cdsBomB.setValue("UpdateUser_", getUserCode());
            cdsBomB.setValue("UpdateDate_", new Datetime());
            cdsBomB.post();
        }

        List<String> items = new ArrayList<>();
        boolean existsMainMaterial = false;
        cdsBomB.first();
        cdsBomL1.first();
        while (cdsBomL1.fetch()) {
            String partCodeFree = cdsBomL1.getString("PartCode_");
            String procCode = cdsBomL1.getString("ProcCode_");
            if (Utils.isEmpty(procCode)) {
                throw new DataValidateException(String.format(Lang.as("材料清单中商品 %s 制程为空，不允许生效！"), partCodeFree));
            }

            String bomType = cdsBomL1.getString("BomType_");
            if (items.contains(partCodeFree + procCode + bomType)) {
                throw new DataValidateException(
                        String.format(Lang.as("材料清单中商品 %s 包含重复制程 %s，不允许生效，请确认！"), partCodeFree, procCode));
            }
            items.add(partCodeFree + procCode + bomType);

            if (cdsBomB.locate("PartCode_", partCodeFree)) {
                throw new DataValidateException(
                        String.format(Lang.as("材料清单和成品中存在相同商品 %s ，不允许生效！"), partCodeFree));
            }
            if (cdsBomL1.getDouble("BaseNum_") == 0) {
                throw new DataValidateException(Lang.as("材料清单中存在底数为0的材料，不允许生效！"));
            }
            cdsBomL1.edit();
            cdsBomL1.setValue("Final_", true);
            cdsBomL1.setValue("UpdateUser_", getUserCode());
            cdsBomL1.setValue("UpdateDate_", new Datetime());
            cdsBomL1.post();
            if (cdsBomL1.getBoolean("MainMaterial_")) {
                existsMainMaterial = true;
            }
        }

        // 未指定主料时，以项次 1 的材料作为主料
        if (!existsMainMaterial) {
            cdsBomL1.first();
            while (cdsBomL1.fetch()) {
                if (cdsBomL1.getInt("It_") != 1) {
                    continue;
                }
                cdsBomL1.edit();
                cdsBomL1.setValue("MainMaterial_", true);
                cdsBomL1.post();
                break;
            }
        }

        cdsBomL2.first();
        while (cdsBomL2.fetch()) {
            cdsBomL2.edit();
            cdsBomL2.setValue("Final_", true);
            cdsBomL2.setValue("UpdateUser_", getUserCode());
            cdsBomL2.setValue("UpdateDate_", new Datetime());
            cdsBomL2.post();
        }

        if (cdsBomH.getBoolean("UpdatePartLevel_")) {
            List<String> codes = cdsBomL1.records().stream()
                            .filter(item -> Utils.isEmpty(item.getString("BomType_")) || "EBOM".equals(item.getString("BomType_")))
                            .map(item -> item.getString("PartCode_"))
                            .toList();
            List<String> partCodes = cdsBomB.records().stream().map(item -> item.getString("PartCode_")).toList();
            ManufactureTools.updateBomLevel(this, codes, partCodes);
        }

        // 整理数据向ERP传送
        SyncERP sync = new SyncERP(this);
        DataSet dsSync = new DataSet();
        dsSync.head().setValue("BomH", cdsBomH.json());
        dsSync.head().setValue("BomB", cdsBomB.json());
        dsSync.head().setValue("BomL1", cdsBomL1.json());
        dsSync.head().setValue("BomL2", cdsBomL2.json());
        sync.upload(dsSync, "TranBOM", dsSync);

        String tempStr = String.format(Lang.as("%s 确认了草稿状态的BOM表 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // 通知使用者
        WorkflowConfig.notifyUsers(obj, tbNo, getUserCode());
    }

    private void UpdateStatus3(DataRow headIn) throws DataException {
        MysqlQuery cdsBomH = new MysqlQuery(this);
        MysqlQuery cdsBomB = new MysqlQuery(this);
        MysqlQuery cdsBomL1 = new MysqlQuery(this);
        MysqlQuery cdsBomL2 = new MysqlQuery(this);
        String tbNo = headIn.getString("TBNo_");

        PassportRecord ps = new PassportRecord(this, "make.base.data");
        DataValidateException
                .stopRun(Lang.as("您没有BOM表作废权限，不允许作废！"),
                        !ps.isRecycle());

        this.OpenTranDetail(cdsBomH, cdsBomB, cdsBomL1, cdsBomL2, tbNo);

        if (cdsBomH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }
        if (cdsBomH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        cdsBomH.edit();
        cdsBomH.setValue("Status_", -1);
        cdsBomH.setValue("SyncStatus_", 0);
        cdsBomH.setValue("UpdateUser_", getUserCode());
        cdsBomH.setValue("UpdateDate_", new Datetime());
        cdsBomH.post();

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的BOM表 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    private void OpenTranDetail(MysqlQuery cdsBomH, MysqlQuery cdsBOMB,
                                MysqlQuery cdsBomL1, MysqlQuery cdsBomL2, String ATBNo) throws DataQueryException {
        // 打开Head
        cdsBomH.clear();
        cdsBomH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", new Object[]{"BOMH", getCorpNo(), ATBNo});
        cdsBomH.open();
        if (cdsBomH.eof()) {
            throw new DataQueryException(ATBNo);
        }
        // 打开cdsBOMB
        cdsBOMB.clear();
        cdsBOMB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'",
                new Object[]{"BOMB", cdsBomH.getString("CorpNo_"), ATBNo});
        cdsBOMB.open();
        // 打开cdsBomL1
        cdsBomL1.clear();
        cdsBomL1.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'",
                new Object[]{"BOML1", cdsBomH.getString("CorpNo_"), ATBNo});
        cdsBomL1.open();
        // 打开cdsBomL2
        cdsBomL2.clear();
        cdsBomL2.add("select * From %s where CorpNo_='%s' and TBNo_='%s'",
                new Object[]{"BOML2", cdsBomH.getString("CorpNo_"), ATBNo});
        cdsBomL2.open();
    }

    private String BuildDescSpec(DataRow dataSet) {
        if (!"".equals(dataSet.getString("Spec_"))) {
            return dataSet.getString("Desc_") + "," + dataSet.getString("Spec_");
        } else {
            return dataSet.getString("Desc_");
        }
    }

    private String getObjCode() throws DataValidateException {
        String str;
        String flag = Utils.copy((new FastDate()).format("yyyy"), 3, 2);
        // 获取当前年
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byParam(String.format("Code_ like '%s'", flag + "%"));
        f.byParam("len(Code_)=6");
        f.add("select Code_ ");
        f.add("from %s ", new Object[]{"BOMProcess"});
        f.setOrderText("order by Code_ desc");
        f.setMaximum(1);
        MysqlQuery cdsTmp = f.open();
        // 如果不存在，则直接生成0001
        int i = 1;
        if (!cdsTmp.eof()) {
            i = Utils.strToIntDef(Utils.copy(cdsTmp.getString("Code_"), 3, 4), 0) + 1;
        }
        DataValidateException.stopRun(Lang.as("编码总数大于 9999，系统暂不支持"), i > 9999);
        str = "0000" + Utils.intToStr(i);
        return flag + Utils.copy(str, str.length() - 3, 4);
    }

    private void ExpandBOMDetail(String APartCode, String AIt, boolean showInUP) {
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.PartCode_", APartCode);
        f.byField("b.Final_", true);
        f.byParam(String.format("l1.BomType_='' or l1.BomType_='%s'", "MBOM"));
        f.byParam(String.format("l2.BomType_='' or l2.BomType_='%s'", "MBOM"));
        f.add(
                "select h.CorpNo_,h.TBNo_,h.CusCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,l1.ProcCode_,l1.PartCode_,");
        f.add(
                "l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.AxleNum_,l1.Remark_,l2.ProcUP_,l2.MakeUP_,pi.BomLevel_ ");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                new Object[]{"BOMH", "BOMB"});
        f.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_ ", new Object[]{"BOML1"});
        f.add("left join %s l2 on l1.CorpNo_=l2.CorpNo_ and ", new Object[]{"BOML2"});
        f.add("l1.TBNo_=l2.TBNo_ and l2.Final_=1 and l1.ProcCode_=l2.ProcCode_ ");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_",
                new Object[]{"PartInfo"});
        MysqlQuery ds = f.open();
        if (!ds.eof()) {
            if (dataOut().locate("PartCode_", APartCode)) {
                dataOut().setValue("isEnd_", false);
                // 先计算总数
                double AssNum = dataOut().getDouble("AssNum_") / dataOut().getDouble("BaseNum_")
                        * (1 + dataOut().getDouble("LoseRate_"));
                ChildProductCost cpc = new ChildProductCost(this);
                double MakeUP = AssNum * cpc.getMakeUP(APartCode);
                dataOut().setValue("MakeUP_", showInUP ? Utils.roundTo(MakeUP, -4) : 0);
            }
        }
        while (!ds.eof()) {
            dataOut().append().current().copyValues(ds.current());
            dataOut().setValue("ParentCode_", APartCode);
            dataOut().setValue("isEnd_", true);
            dataOut().setValue("MakeUP_", 0);
            if ("".equals(AIt)) {
                dataOut().setValue("It_", ds.recNo());
            } else {
                dataOut().setValue("It_", AIt + "." + ds.recNo());
            }
            dataOut().setValue("DescSpec",
                    ds.getString("Desc_") + "," + ds.getString("Spec_"));
            if (ds.getDouble("BaseNum_") == 0) {
                dataOut().setValue("BaseNum_", 1);
            }
            double AssNum = ds.getDouble("AssNum_") / ds.getDouble("BaseNum_")
                    * (1 + ds.getDouble("LoseRate_"));
            if (ds.getInt("BomLevel_") == 0) {
                dataOut().setValue("Amount_", Utils.roundTo(ds.getDouble("InUP_") * AssNum, -4));
            } else {
                var vipprice = getMaterialUP(ds.getString("PartCode_"));
                dataOut().setValue("Amount_", Utils.roundTo(vipprice * AssNum, -4));
            }
            if (!showInUP) {
                dataOut().setValue("Amount_", 0);
                dataOut().setValue("InUP_", 0);
            }
            ds.next();
        }
    }

    private double getMaterialUP(String partCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add(
                "select MaterialUP_ from %s where CorpNo_='%s' and YM_=%s and PartCode_='%s'",
                new Object[]{"ProductCost", this.getCorpNo(), new Datetime().getYearMonth(), partCode});
        ds.open();
        if (ds.eof()) {
            return 0;
        } else {
            return ds.getDouble("MaterialUP_");
        }
    }

}
