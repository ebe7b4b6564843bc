package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.SecurityPolice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.utils.ManufactureTools;
import site.diteng.common.ord.services.TBChangeLog;
import site.diteng.common.pdm.entity.Bomb;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.trade.api.ApiBomInfo;

@Component
@Scope("prototype")
public class TAppBOM extends CustomService implements ApiBomInfo {

    @Autowired
    private UserList userList;

    public boolean ModifyBOMH_L1() throws DataException {
        if (!SecurityPolice.check(this, "make.base.data", "update"))
            return fail(Lang.as("您没有BOM表修改权限，无法修改材料清单！"));

        boolean replacePart = dataIn().head().getBoolean("ReplacePart");
        try (Transaction tx = new Transaction(this)) {
            String tbNo = dataIn().head().getString("TBNo_");
            DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), "".equals(tbNo));
            MysqlQuery dsH = new MysqlQuery(this);
            dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "BOMH", this.getCorpNo(), tbNo);
            dsH.open();
            if (dsH.eof())
                throw new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo);
            if (dsH.getBoolean("Final_") && replacePart == false)
                throw new DataValidateException(Lang.as("不能保存已生效的单据！"));
            dsH.edit();
            dsH.copyRecord(dataIn().head(), new String[]{});
            dsH.setValue("UpdateUser_", this.getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());
            if (dataIn().head().hasValue("UpdatePartLevel_"))
                dsH.setValue("UpdatePartLevel_", dataIn().head().getBoolean("UpdatePartLevel_"));
            dsH.post();

            MysqlQuery dsL1 = new MysqlQuery(this);
            dsL1.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "BOML1", this.getCorpNo(), tbNo);
            dsL1.open();

            // 当行已不存在时，直接删掉
            while (!dsL1.eof()) {
                if (dataIn().locate("It_", dsL1.getInt("It_"))) {
                    dsL1.next();
                    continue;
                }
                TBChangeLog obj = new TBChangeLog();
                obj.setTb(TBType.OM.name());
                obj.setTbNo(tbNo);
                obj.setIt(dsL1.getInt("It_"));
                obj.setLog(Lang.as("删除BOM使用材料"));
                obj.setField("PartCode_");
                obj.setFieldName(Lang.as("商品编号"));
                obj.setOldValue(dsL1.getString("PartCode_"));
                obj.setNewValue("");
                obj.save(this);
                dsL1.delete();
            }

            // 开始更新或添加
            dataIn().first();
            while (dataIn().fetch()) {

                // 底数是否为整数
                if(!dataIn().getString("BaseNum_").matches("[0-9]*")){
                    throw new DataValidateException( String.format(Lang.as("商品【%s】的底数不为整数，请改为整数"), dataIn().getString("PartCode_")));
                }


                int It = dataIn().getInt("It_");

                //用量内容是否为数字
                DataValidateException.stopRun(Lang.as("请输入正确的用量！"), Utils.isNotNumeric(dataIn().getString("AssNum_")));

                // 底数不允为等于0或空
                if (!dataIn().current().hasValue("BaseNum_")
                        || Utils.isNotNumeric(dataIn().getString("BaseNum_")))
                    return fail(String.format(Lang.as("序 %d 的底数不允许为空！"), dataIn().getInt("It_")));
                if (dataIn().getDouble("BaseNum_") == 0)
                    return fail(String.format(Lang.as("序 %d 的底数不允许等于0！"), dataIn().getInt("It_")));
                // 损耗率与固定损耗
                if (!dataIn().current().hasValue("LoseRate_")
                        || Utils.isNotNumeric(dataIn().getString("LoseRate_")))
                    dataIn().setValue("LoseRate_", 0);
                if (!dataIn().current().hasValue("FixedLoss_")
                        || Utils.isNotNumeric(dataIn().getString("FixedLoss_")))
                    dataIn().setValue("FixedLoss_", 0);

                if (dsL1.locate("It_", It)) {
                    dsL1.edit();
                    // 非重排序时记录修改日志
                    if (!dataIn().head().hasValue("ReSort"))
                        saveChangeLog(tbNo, dsL1, It);
                } else {
                    dsL1.append();
                    dsL1.setValue("CorpNo_", this.getCorpNo());
                    dsL1.setValue("TBNo_", tbNo);
                    dsL1.setValue("It_", It);
                    dsL1.setValue("Final_", false);
                    dsL1.setValue("BomType_", dataIn().getString("BomType_"));
                    dsL1.setValue("AppUser_", this.getUserCode());
                    dsL1.setValue("AppDate_", new Datetime());

                    TBChangeLog obj = new TBChangeLog();
                    obj.setTb(TBType.OM.name());
                    obj.setTbNo(tbNo);
                    obj.setIt(It);
                    obj.setLog(Lang.as("新增BOM使用材料"));
                    obj.setField("PartCode_");
                    obj.setFieldName(Lang.as("商品编号"));
                    obj.setOldValue("");
                    obj.setNewValue(dataIn().getString("PartCode_"));
                    obj.save(this);
                }

                //如果有替换清单时，记录替换记录 
                if (dataIn().current().hasValue("ReplacePart")) {
                    TBChangeLog obj = new TBChangeLog();
                    obj.setTb(TBType.OM.name());
                    obj.setTbNo(tbNo);
                    obj.setIt(It);
                    obj.setLog(Lang.as("替换BOM使用材料"));
                    obj.setField("PartCode_");
                    obj.setFieldName(Lang.as("商品编号"));
                    obj.setOldValue(dsL1.getString("PartCode_"));
                    obj.setNewValue(dataIn().getString("PartCode_"));
                    obj.save(this);
                    dsL1.setValue("PartCode_", dataIn().getString("PartCode_"));
                    dsL1.setValue("Unit_", dataIn().getString("Unit_"));
                }

                dsL1.copyRecord( //
                        dataIn().current(), //
                        new String[]{"ProcCode_", "BaseNum_", "LoseRate_", "FixedLoss_", "AxleNum_"});

                dsL1.setValue("Genre_", dataIn().getString("Genre_").trim());
                String remark = dataIn().getString("Remark_");
                // 备注最多保留50个字符
                dsL1.setValue("Remark_", remark.substring(0, Math.min(remark.length(), 50)));
                dsL1.setValue("AssNum_", dataIn().getDouble("AssNum_"));
                dsL1.setValue("PartCode_", dataIn().getString("PartCode_"));
                dsL1.setValue("Unit_", dataIn().getString("Unit_"));
                dsL1.setValue("MainMaterial_", dataIn().getBoolean("MainMaterial_"));
                dsL1.setValue("AtCost_", dataIn().getBoolean("AtCost_"));
                dsL1.setValue("Select_", dataIn().getBoolean("Select_"));
                dsL1.setValue("UpdateUser_", this.getUserCode());
                dsL1.setValue("UpdateDate_", new Datetime());
                dsL1.post();
            }

            // 检查当前BOM类型里的主材是否符合条件
            Map<String, List<DataRow>> map = dsL1.records().stream() //
                    .collect(Collectors.groupingBy(item -> item.getString("BomType_")));

            for (String key : map.keySet()) {
                boolean existsMainMaterial = false;
                List<DataRow> list = map.get(key);
                for (DataRow row : list) {
                    // 保证只有一个主材
                    if (existsMainMaterial && row.getBoolean("MainMaterial_"))
                        throw new DataValidateException(Lang.as("材料清单中只允许一个材料为主材！"));
                    if (row.getBoolean("MainMaterial_"))
                        existsMainMaterial = true;
                }
            }

            //重排序
            dsL1.first();
            int beseIt = dsL1.size() * 10;
            while (dsL1.fetch()) {
                dsL1.edit();
                dsL1.setValue("It_", beseIt + dsL1.recNo());
                dsL1.post();
            }

            //整理序列号
            List<String> partL1 = new ArrayList<>();
            dsL1.first();
            while (dsL1.fetch()) {
                dsL1.edit();
                dsL1.setValue("It_", dsL1.recNo());
                dsL1.post();
                partL1.add(dsL1.getString("PartCode_"));
            }

            // 已生效、为替换模式且需更新商品阶层时，重新计算阶层
            if (replacePart && dsH.getBoolean("Final_") && dsH.getBoolean("UpdatePartLevel_")) {
                // 原清单
                EntityMany<Bomb> listOld = EntityMany.open(this, Bomb.class, tbNo);
                List<String> listOriginal = listOld.stream().map(Bomb::getPartCode_).toList();
                //更新BOM阶层
                ManufactureTools.updateBomLevel(this, partL1, listOriginal);
            }
            tx.commit();
            return true;
        }
    }

    private void saveChangeLog(String tbNo, MysqlQuery dsL1, int It) {
        // 记录修改日志
        if (!dataIn().getString("ProcCode_").equals(dsL1.getString("ProcCode_"))) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(It);
            obj.setLog(Lang.as("修改材料制程"));
            obj.setField("ProcCode_");
            obj.setFieldName(Lang.as("制程"));
            obj.setOldValue(dsL1.getString("ProcCode_"));
            obj.setNewValue(dataIn().getString("ProcCode_"));
            obj.save(this);
        }
        if (dataIn().getDouble("AssNum_") != dsL1.getDouble("AssNum_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(It);
            obj.setLog(Lang.as("修改材料用量"));
            obj.setField("AssNum_");
            obj.setFieldName(Lang.as("用量"));
            obj.setOldValue(String.valueOf(dsL1.getDouble("AssNum_")));
            obj.setNewValue(String.valueOf(dataIn().getDouble("AssNum_")));
            obj.save(this);
        }
        if (dataIn().getDouble("BaseNum_") != dsL1.getDouble("BaseNum_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(It);
            obj.setLog(Lang.as("修改材料底数"));
            obj.setField("BaseNum_");
            obj.setFieldName(Lang.as("底数"));
            obj.setOldValue(String.valueOf(dsL1.getDouble("BaseNum_")));
            obj.setNewValue(String.valueOf(dataIn().getDouble("BaseNum_")));
            obj.save(this);
        }
        if (dataIn().getDouble("LoseRate_") != dsL1.getDouble("LoseRate_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(It);
            obj.setLog(Lang.as("修改材料损耗率"));
            obj.setField("LoseRate_");
            obj.setFieldName(Lang.as("损耗率"));
            obj.setOldValue(String.valueOf(dsL1.getDouble("LoseRate_")));
            obj.setNewValue(String.valueOf(dataIn().getDouble("LoseRate_")));
            obj.save(this);
        }
        if (dataIn().getDouble("FixedLoss_") != dsL1.getDouble("FixedLoss_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(It);
            obj.setLog(Lang.as("修改材料固定损耗"));
            obj.setField("FixedLoss_");
            obj.setFieldName(Lang.as("固定损耗"));
            obj.setOldValue(String.valueOf(dsL1.getDouble("FixedLoss_")));
            obj.setNewValue(String.valueOf(dataIn().getDouble("FixedLoss_")));
            obj.save(this);
        }
        if (dataIn().getBoolean("MainMaterial_") && !dsL1.getBoolean("MainMaterial_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(It);
            obj.setLog(Lang.as("修改材料主材"));
            obj.setField("MainMaterial_");
            obj.setFieldName(Lang.as("主材"));
            obj.setOldValue(Lang.as("否"));
            obj.setNewValue(Lang.as("是"));
            obj.save(this);
        }
        if (!dataIn().getBoolean("MainMaterial_") && dsL1.getBoolean("MainMaterial_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(It);
            obj.setLog(Lang.as("修改材料主材"));
            obj.setField("MainMaterial_");
            obj.setFieldName(Lang.as("主材"));
            obj.setOldValue(Lang.as("是"));
            obj.setNewValue(Lang.as("否"));
            obj.save(this);
        }
    }

    public boolean ModifyBOMH_L1_body() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DownloadBOMH_L1();
            DataSet dataIn = dataIn();
            DataSet dataOut = dataOut();
            dataIn.first();
            while (dataIn.fetch()) {
                if (dataOut.locate("It_", dataIn.getInt("It_")))
                    dataOut.copyRecord(dataIn.current(), dataIn.fields());
                else
                    throw new DataQueryException(String.format(Lang.as("找不到序号为 %s 的记录"), dataIn.getInt("It_")));
            }
            dataIn().clear();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);
            boolean result = ModifyBOMH_L1();
            if (result)
                tx.commit();
            return result;
        }
    }

    public boolean DownLoadBOMH_L2() throws DataQueryException {
        BuildQuery f1 = new BuildQuery(this);
        BuildQuery f2 = new BuildQuery(this);
        String TBNo = dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(TBNo))
            throw new DataQueryException(Lang.as("单据编号不允许为空！"));
        f1.byField("bh.CorpNo_", this.getCorpNo());
        f1.byField("bh.TBNo_", TBNo);
        f1.setMaximum(1);
        f1.add("select ");
        f1.add("bh.CorpNo_,bh.TB_,bh.TBNo_,bh.TBDate_,");
        f1.add("bh.CusCode_,bh.ManageNo_,bh.Ver_,bh.Status_,bh.Final_,bh.Remark_,");
        f1.add("bh.AppUser_,bh.AppDate_,bh.UpdateUser_,bh.UpdateDate_,bh.UpdatePartLevel_ ");
        f1.add("from %s bh ", "BOMH");
        f1.open();

        if (f1.dataSet().eof())
            throw new DataQueryException(String.format(Lang.as("单据编号 %s 不存在！"), TBNo));
        dataOut().head().copyValues(f1.dataSet().current());
        //取供应商或客户简称
        String cusCode = f1.dataSet().getString("CusCode_");
        if (!Utils.isEmpty(cusCode) && cusCode.startsWith("S")) {
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            dataOut().head().setValue("CusName", supList.getOrDefault(SupInfoEntity::getShortName_, cusCode));
        } else {
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            dataOut().head().setValue("CusName", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        }
        String appUser = f1.dataSet().getString("AppUser_");
        dataOut().head().setValue("AppName", userList.getName(appUser));
        String updateUser = f1.dataSet().getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", userList.getName(updateUser));

        f2.byField("bl2.CorpNo_", this.getCorpNo());
        f2.byField("bl2.TBNo_", TBNo);
        f2.add("select bl2.CorpNo_,bl2.TBNo_,bl2.It_,bp.Name_ as ProcName_,bl2.ProcCode_,bl2.DeptCode_,bl2.BomType_,");
        f2.add("bl2.ProcUP_,bl2.MakeUP_,bl2.StandardTime_,bl2.Remark_,bl2.Final_,bl2.AppUser_,bl2.AppDate_,");
        f2.add("bl2.UpdateUser_,bl2.UpdateDate_,bl2.EndProcess_,bl2.LeadDay_");
        f2.add("from %s bl2 ", "BOML2");
        f2.add("inner join %s bp on bl2.CorpNo_=bp.CorpNo_ and bl2.ProcCode_=bp.Code_ ", "BOMProcess");
        f2.open();
        DataSet dataOut = dataOut().appendDataSet(f2.dataSet());
        //批量查询所有部门后缓存下来
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(this, DeptEntity.class);
        String bomType = dataIn().head().getString("BomType_");
        dataOut.first();
        while (dataOut.fetch()) {
            //判断有无MBOM表
            if ("MBOM".equals(dataOut.getString("BomType_")))
                dataOut.head().setValue("HasMBOM", true);

            if (Utils.isEmpty(bomType) || Utils.isEmpty(dataOut.getString("BomType_"))
                    || dataOut.getString("BomType_").equals(bomType)) {
                String bodyAppUser = dataOut.getString("AppUser_");
                dataOut.setValue("AppName", userList.getName(bodyAppUser));
                String bodyUpdateUser = dataOut.getString("UpdateUser_");
                dataOut.setValue("UpdateName", userList.getName(bodyUpdateUser));
                String deptCode = dataOut.getString("DeptCode_");
                dataOut.setValue("DeptName_", deptList.getOrDefault(DeptEntity::getName_, deptCode));
            } else
                dataOut.delete();
        }
        return true;
    }

}
