/*
 * Serves the step records of the WorkStep table for the current corporation: search and getProcess
 * list them, append, modify, modifyIt and updateDisable write them, and download returns one. Each
 * public method takes the handle and a header row and returns a DataSet. A step is addressed by
 * StepCode_, which append builds through getObjCode as T, two year digits and a four-digit serial.
 * Lists and the single record get process names from a BomProcessEntity batch cache, and download
 * also gets user names from the injected UserList.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;

/**
 * Prototype scope gives each lookup of the bean its own instance; the only field is the injected
 * UserList used by download.
 */
@Component
@Scope("prototype")
public class SvrWorkStep implements IService {

    @Autowired
    private UserList userList;

    /**
     * Filters on the current corporation and then only on header fields that have a value, so an
     * empty header lists every step of the corporation, ordered by process code and then It_.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        BuildQuery bq = new BuildQuery(handle);
        bq.byField("CorpNo_", handle.getCorpNo());
        // SearchText_ is matched through byLink against both StepName_ and StepCode_.
        if (headIn.hasValue("SearchText_"))
            bq.byLink(new String[]{"StepName_", "StepCode_"}, headIn.getString("SearchText_"));

        if (headIn.hasValue("ProcCode_"))
            bq.byField("ProcCode_", headIn.getString("ProcCode_"));

        // Disable_ is applied only when present, so leaving it out returns enabled and disabled
        // steps alike.
        if (headIn.hasValue("Disable_"))
            bq.byField("Disable_", headIn.getBoolean("Disable_"));

        bq.add("select * from %s", "WorkStep");
        bq.setOrderText("order by ProcCode_,It_");

        MysqlQuery cdsStep = bq.open();
        // Rows are copied into a new DataSet so that a ProName_ column can be filled on each row
        // below; download names the same value ProcessName_.
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(cdsStep);

        // 获取制程名称
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        // One batch cache serves every row, so each ProcCode_ is resolved to a name without a
        // query per step.
        while (dataOut.fetch()) {
            String procCode = dataOut.getString("ProcCode_");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            dataOut.setValue("ProName_", procName);
        }

        return dataOut.setOk();
    }

    /**
     * Checks process code, name and a wage of zero or more, then inserts a step with a generated
     * code and an It_ that places it after the existing steps of that process; the new code is
     * returned in the head as stepCode.
     */
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        // 校验栏位
        String procCode = headIn.getString("ProcCode_");
        DataValidateException.stopRun(Lang.as("制程代码不能为空"), "".equals(procCode));

        String stepName = headIn.getString("StepName_");
        DataValidateException.stopRun(Lang.as("工序名称不允许为空"), "".equals(stepName));

        double stepWage = headIn.getDouble("StepWage_");
        DataValidateException.stopRun(Lang.as("工序单价不允许小于零"), stepWage < 0);

        // 新增一笔工序资料
        DataSet dataOut = new DataSet();
        WorkStepEntity.DataUpdateEnum dataUpdate = (WorkStepEntity.DataUpdateEnum) headIn.getEnum("DataUpdate_",
                WorkStepEntity.DataUpdateEnum.class);
        WorkStepEntity.QualityInspectionEnum qualityInspection = (WorkStepEntity.QualityInspectionEnum) headIn
                .getEnum("QualityInspection_", WorkStepEntity.QualityInspectionEnum.class);
        boolean piecework = headIn.getBoolean("Piecework_");
        // Quality inspection or piecework needs data update switched on: with DataUpdate_ 否, a
        // QualityInspection_ other than 否 or Piecework_ true returns a message, writes nothing and
        // does not call setOk.
        if (dataUpdate == WorkStepEntity.DataUpdateEnum.否
                && (qualityInspection != WorkStepEntity.QualityInspectionEnum.否 || piecework)) {
            return dataOut.setMessage("开启质量检查或计件工序请先设置数据更新");
        }
        // Highest It_ among the steps of this process, or 0 when it has none.
        int max = EntityMany.open(handle, WorkStepEntity.class,
                        where -> where.eq("ProcCode_", procCode))
                .stream()
                .mapToInt(WorkStepEntity::getIt_)
                .max()
                .orElse(0);
        // Rounds down to a multiple of ten and adds ten: max 0 gives 10, max 25 gives 30, max 30
        // gives 40, leaving room for values in between.
        int it = (max / 10 + 1) * 10;
        // getObjCode throws DataValidateException once the serial for the year would pass 9999.
        String stepCode = this.getObjCode(handle);

        // An existing code raises WorkingException instead of overwriting; otherwise the record is
        // inserted with Disable_ false and MakeType_ 扫码 whatever the input holds.
        EntityOne.open(handle, WorkStepEntity.class, stepCode)
                .isPresentThrow(() -> new WorkingException(String.format(Lang.as("%s 工序代码已存在！"), stepCode)))
                .orElseInsert(item -> {
                    item.setCorpNo_(handle.getCorpNo());
                    item.setProcCode_(procCode);
                    item.setStepCode_(stepCode);
                    item.setStepName_(headIn.getString("StepName_"));
                    item.setGroupName_(headIn.getString("GroupName_"));
                    item.setStepWage_(headIn.getDouble("StepWage_"));
                    item.setDisable_(false);
                    item.setMakeType_(WorkStepEntity.MakeTypeEnum.扫码);
                    item.setRemark_(headIn.getString("Remark_"));
                    item.setIt_(it);
                    item.setPiecework_(headIn.getBoolean("Piecework_"));
                    item.setBarcodeInspect_(headIn.getBoolean("BarcodeInspect_"));
                    item.setStdHour_(headIn.getDouble("StdHour_"));
                    item.setQualityInspection_((WorkStepEntity.QualityInspectionEnum) headIn.getEnum(
                            "QualityInspection_", WorkStepEntity.QualityInspectionEnum.class));
                    item.setDataUpdate_((WorkStepEntity.DataUpdateEnum) headIn.getEnum("DataUpdate_",
                            WorkStepEntity.DataUpdateEnum.class));
                    item.setAutoEquipment_((WorkStepEntity.AutoEquipmentEnum) headIn.getEnum("AutoEquipment_",
                            WorkStepEntity.AutoEquipmentEnum.class));
                });
        dataOut.head().setValue("stepCode", stepCode);
        return dataOut.setOk();
    }

    /**
     * Loads one step by code and returns all its fields in the head, plus ProcessName_, AppName_
     * for the creator and UpdateName_ for the last updater; an unknown code raises
     * WorkingException.
     */
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        // 校验栏位
        String stepCode = headIn.getString("StepCode_");
        DataValidateException.stopRun(Lang.as("工序代码不能为空"), "".equals(stepCode));

        // 下载 WorkStep 资料
        DataSet dataOut = new DataSet();
        EntityOne<WorkStepEntity> cdsStep = EntityOne.open(handle, WorkStepEntity.class, stepCode)
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("工序代码不存在"), stepCode)));
        WorkStepEntity entity = cdsStep.get();
        DataRow record = dataOut.head();
        // Every field of the loaded record goes into the output head before the derived names are
        // added.
        record.copyValues(cdsStep.current());

        //  获取制程名称
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        String procCode = record.getString("ProcCode_");
        String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
        record.setValue("ProcessName_", procName);

        //  获得创建人名称
        String appUser = entity.getAppUser_();
        String appName = userList.getName(appUser);
        record.setValue("AppName_", appName);

        //  获得更新人名称
        String updateUser = entity.getUpdateUser_();
        String updateName = userList.getName(updateUser);
        record.setValue("UpdateName_", updateName);

        return dataOut.setOk();
    }

    /**
     * Rewrites the editable fields of an existing step from the header under the same data-update
     * rule as append; ProcCode_, StepCode_ and Disable_ are left alone, while It_ and MakeType_
     * here come from the caller.
     */
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        String stepCode = headIn.getString("StepCode_");
        DataValidateException.stopRun(Lang.as("工序代码不能为空"), "".equals(stepCode));
        DataSet dataOut = new DataSet();
        WorkStepEntity.DataUpdateEnum dataUpdate = (WorkStepEntity.DataUpdateEnum) headIn.getEnum("DataUpdate_",
                WorkStepEntity.DataUpdateEnum.class);
        WorkStepEntity.QualityInspectionEnum qualityInspection = (WorkStepEntity.QualityInspectionEnum) headIn
                .getEnum("QualityInspection_", WorkStepEntity.QualityInspectionEnum.class);
        boolean piecework = headIn.getBoolean("Piecework_");
        if (dataUpdate == WorkStepEntity.DataUpdateEnum.否
                && (qualityInspection != WorkStepEntity.QualityInspectionEnum.否 || piecework)) {
            return dataOut.setMessage("开启质量检查或计件工序请先设置数据更新");
        }
        boolean barcodeInspect = headIn.getBoolean("BarcodeInspect_");
        // 根据提供资料进行更新
        EntityOne.open(handle, WorkStepEntity.class, stepCode)
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("工序代码不存在"), stepCode)))
                .update(item -> {
                    item.setStepName_(headIn.getString("StepName_"));
                    item.setGroupName_(headIn.getString("GroupName_"));
                    item.setStepWage_(headIn.getDouble("StepWage_"));
                    item.setRemark_(headIn.getString("Remark_"));
                    item.setIt_(headIn.getInt("It_"));
                    item.setMakeType_((WorkStepEntity.MakeTypeEnum) headIn.getEnum("MakeType_",
                            WorkStepEntity.MakeTypeEnum.class));
                    item.setPiecework_(piecework);
                    item.setBarcodeInspect_(barcodeInspect);
                    item.setQualityInspection_(qualityInspection);
                    item.setDataUpdate_(dataUpdate);
                    item.setAutoEquipment_((WorkStepEntity.AutoEquipmentEnum) headIn.getEnum("AutoEquipment_",
                            WorkStepEntity.AutoEquipmentEnum.class));
                    item.setStdHour_(headIn.getDouble("StdHour_"));
                });
        return dataOut.setOk();
    }

    /**
     * The annotations name StepCode_ and It_ as the fields to validate; the body itself does no
     * checks before writing It_.
     */
    @DataValidates({@DataValidate(value = "StepCode_", name = "工序代码"),
            @DataValidate(value = "It_", name = "排序编号")})
    public DataSet modifyIt(IHandle handle, DataRow headIn) throws WorkingException {
        String stepCode = headIn.getString("StepCode_");
        int it = headIn.getInt("It_");
        DataSet dataOut = new DataSet();

        EntityOne.open(handle, WorkStepEntity.class, stepCode)
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("工序代码不存在"), stepCode)))
                .update(item -> {
                    item.setIt_(it);
                });
        return dataOut.setOk();
    }

    /**
     * Sets only Disable_ from the header; a blank code stops with DataValidateException and an
     * unknown one with WorkingException.
     */
    public DataSet updateDisable(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        String stepCode = headIn.getString("StepCode_");
        DataValidateException.stopRun(Lang.as("工序代码不能为空"), "".equals(stepCode));
        DataSet dataOut = new DataSet();
        // 设置 Disable_ 的状态
        EntityOne.open(handle, WorkStepEntity.class, stepCode)
                .isEmptyThrow(() -> new WorkingException(String.format(Lang.as("工序代码不存在"), stepCode)))
                .update(item -> {
                    item.setDisable_(headIn.getBoolean("Disable_"));
                });
        return dataOut.setOk();
    }

    /**
     * Lists the distinct process codes used by steps of the current corporation, each with a Name_
     * from the process cache.
     */
    public DataSet getProcess(IHandle handle, DataRow headIn) {
        MysqlQuery cdsProc = new MysqlQuery(handle);
        cdsProc.add("select distinct ws.ProcCode_ as Code_ from %s ws", "WorkStep");
        // For corporation 184016 alone, the join keeps only codes present in BOMProcess and lets
        // the list follow BOMProcess It_; other corporations get no explicit order.
        if ("184016".equals(handle.getCorpNo())) {
            cdsProc.add("inner join %s bp on ws.CorpNo_=bp.CorpNo_ and ws.ProcCode_=bp.Code_",
                    "BOMProcess");
        }
        // The where clause comes after the optional join so the SQL keeps select, join, where,
        // order by in that order.
        cdsProc.add("where ws.CorpNo_='%s'", handle.getCorpNo());
        if ("184016".equals(handle.getCorpNo())) {
            cdsProc.add("order by bp.It_");
        }
        cdsProc.open();

        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(cdsProc);

        // 获取制程名称
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(handle, BomProcessEntity.class);
        while (dataOut.fetch()) {
            String procCode = dataOut.getString("Code_");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            dataOut.setValue("Name_", procName);
        }

        return dataOut.setOk();
    }

    // 工序代码格式：T + 年份后两位 + 4 位流水号
    private String getObjCode(IHandle handle) throws DataValidateException {
        // Utils.copy counts from 1, so characters 3 and 4 of the four-digit year give the
        // two-digit flag.
        String flag = Utils.copy(new FastDate().format("yyyy"), 3, 2);
        BuildQuery query = new BuildQuery(handle);
        query.byField("CorpNo_", handle.getCorpNo());
        // Only 7-character codes that start with "T" and the flag are considered. The highest one
        // in string order is taken as the last serial.
        query.byParam(String.format("StepCode_ like '%s'", "T" + flag + "%"));
        query.byParam("len(StepCode_)=7");
        query.add("select StepCode_ ");
        query.add("from %s ", "WorkStep");
        query.setOrderText("order by StepCode_ desc");
        query.setMaximum(1);
        MysqlQuery cdsTmp = query.open();

        int i = 1;
        if (!cdsTmp.eof()) {
            String stepCode = cdsTmp.getString("StepCode_");
            // After dropping T the rest is flag plus serial, so characters 3 to 6 are the serial:
            // a last code of T, flag, 0042 gives 43; a non-numeric serial counts as 0 and gives 1.
            stepCode = stepCode.substring("T".length());
            i = Utils.strToIntDef(Utils.copy(stepCode, 3, 4), 0) + 1;
        }
        // 9999 is the last serial allowed; the next call fails rather than make a five-digit
        // serial.
        DataValidateException.stopRun(Lang.as("编码总数大于 9999，系统暂不支持"), i > 9999);
        // Padding with four zeros and keeping the last four characters fixes the width: 43 becomes
        // 000043 and then 0043.
        String res = "0000" + Utils.intToStr(i);
        return "T" + flag + Utils.copy(res, res.length() - 3, 4);
    }
}
