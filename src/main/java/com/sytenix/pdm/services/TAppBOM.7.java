package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.SecurityPolice;

import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.ord.services.TBChangeLog;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.trade.api.ApiBomInfo;

/**
 * Prototype scope gives each getBean call its own instance, so the helper instance in multipleBOM
 * and batchModifyBOMH_L1 keeps its own dataIn and dataOut, apart from the caller's.
 */
@Component
@Scope("prototype")
public class TAppBOM extends CustomService implements ApiBomInfo {

    /**
     * 创建BOM表时,查询是否有可复制的BOM表
     */
    public DataSet searchAppendBOMB(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,h.TBDate_,h.Status_");
        ds.add("from %s b", "BOMB");
        // Only BOMs whose header status is above -1 are offered for copying.
        ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ and h.Status_>-1", "BOMH");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("b.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From_")) {
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From_"),
                    headIn.getFastDate("TBDate_To_"));
        }
        // 商品大类查询
        if (headIn.hasValue("PartClass_")) {
            // A class path such as "A->B" becomes Class1_=A and Class2_=B. Missing levels add no
            // filter.
            String[] partClass = headIn.getString("PartClass_").split("->");
            // 大类
            if (partClass.length > 0)
                where.eq("pi.Class1_", partClass[0]);
            // 中类
            if (partClass.length > 1)
                where.eq("pi.Class2_", partClass[1]);
            // 小类
            if (partClass.length > 2)
                where.eq("pi.Class3_", partClass[2]);
        }
        // The product search sits in its own AND group, so its OR terms cannot widen the corp,
        // date and class filters.
        SqlWhere search = where.AND();
        if (headIn.hasValue("Products_")) {
            // The text matches on description or spec by LIKE, or exactly on the part code.
            search.like("pi.Desc_", headIn.getString("Products_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("pi.Spec_", headIn.getString("Products_"), SqlWhere.LinkOptionEnum.All).or()
                    .eq("b.PartCode_", headIn.getString("Products_"));
        }
        where.build();
        // The joins to BOMB and PartInfo can give several rows per BOM number, so grouping by
        // TBNo_ returns each BOM once.
        ds.add("group by b.TBNo_");
        ds.openReadonly();
        DataSet dataOut = this.dataOut().appendDataSet(ds);
        // Products_ is filled row by row after the query, because it comes from a separate lookup
        // per BOM number.
        while (dataOut.fetch()) {
            // 查询BOM单据中的商品信息
            dataOut.setValue("Products_", GetBOMProducts(dataOut.getString("TBNo_"), false));
        }
        return dataOut.setState(1);
    }

    /**
     * 批量添加BOM使用商品
     */
    public DataSet batchAppendBOMPart(IHandle handle, DataSet dataIn) throws DataValidateException {
        // The permission check runs before the transaction opens, so a refused caller writes
        // nothing.
        if (!SecurityPolice.check(this, "make.base.data", "update"))
            throw new DataValidateException(Lang.as("您没有BOM表修改权限，无法修改！"));
        // Every BOM in dataIn is written in one transaction. Commit comes only after the loop, so
        // a failed check on any BOM leaves the commit unreached.
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            String partCode = headIn.getString("PartCode_");
            String procCode = headIn.getString("ProcCode_");
            double assNum = headIn.getDouble("AssNum_");
            double baseNum = headIn.getDouble("BaseNum_");
            // Only digits pass, so "2.5" or "-1" are rejected. An empty string also matches this
            // pattern.
            if (!(headIn.getString("BaseNum_").matches("[0-9]*"))) {
                throw new DataValidateException(Lang.as("底数必须是整数，请重新输入！"));
            }
            double loseRate = headIn.getDouble("LoseRate_");
            double fixedLoss = headIn.getDouble("FixedLoss_");
            double axleNum = 0;
            // AxleNum_ is read and stored only when that customer plugin is enabled. Otherwise the
            // column is left unset.
            if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class))
                axleNum = headIn.getDouble("AxleNum_");
            String remark = headIn.getString("Remark_");
            // Header values apply to every row. Each detail row only names a target BOM through
            // TBNo_.
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                MysqlQuery mq = new MysqlQuery(handle);
                mq.add("select * from %s", "BOML2");
                mq.addWhere()
                        .eq("CorpNo_", handle.getCorpNo())
                        .eq("TBNo_", tbNo)
                        .eq("ProcCode_", procCode)
                        .build();
                mq.openReadonly();
                // The material must hang on a process that already exists in that BOM's process
                // list (BOML2).
                DataValidateException.stopRun(String.format(Lang.as("BOM表 %s 的制程清单不存在制程 %s,请先添加相应制程"), tbNo, procCode),
                        mq.eof());
                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select * from %s", "BOML1");
                ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
                ds.add("order by It_ desc");
                ds.setMaximum(1);
                ds.open();
                // New line number is the current highest It_ plus one, or 1 for an empty list. For
                // example, last It_ 5 gives 6.
                int it = ds.eof() ? 1 : ds.getInt("It_") + 1;
                MysqlQuery query8 = new MysqlQuery(handle);
                query8.add("select Final_ from %s", "BOMH");
                query8.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
                query8.openReadonly();
                // The header is read for Final_, so the new material line takes the BOM's own
                // final flag.
                DataValidateException.stopRun(String.format(Lang.as("BOM表 %s 不存在!"), tbNo), query8.eof());
                PartinfoEntity entity =
                        EntityOne.open(handle, PartinfoEntity.class, new String[]{partCode}).get();
                if (ds.locate("PartCode_;ProcCode_", partCode, procCode))
                    throw new DataValidateException(
                            String.format(Lang.as("BOM表 %s 的商品编号 %s 已存在相应制程 %s，不用重复添加！"), tbNo, partCode, procCode));
                ds.append();
                ds.setValue("CorpNo_", handle.getCorpNo());
                ds.setValue("TBNo_", tbNo);
                ds.setValue("It_", it);
                ds.setValue("ProcCode_", procCode);
                ds.setValue("BomType_", "");
                ds.setValue("PartCode_", partCode);
                ds.setValue("AssNum_", assNum);
                ds.setValue("BaseNum_", baseNum);
                ds.setValue("Unit_", entity.getUnit_());
                ds.setValue("LoseRate_", loseRate);
                ds.setValue("FixedLoss_", fixedLoss);
                if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class))
                    ds.setValue("AxleNum_", axleNum);
                ds.setValue("Remark_", remark);
                ds.setValue("Final_", query8.getBoolean("Final_"));
                ds.setValue("MainMaterial_", false);
                ds.setValue("AppUser_", handle.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.setValue("UpdateUser_", handle.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
                TBChangeLog obj = new TBChangeLog();
                obj.setTb(TBType.OM.name());
                obj.setTbNo(tbNo);
                obj.setIt(ds.getInt("It_") + 1);
                obj.setLog(Lang.as("新增BOM使用材料"));
                obj.setField("PartCode_");
                obj.setFieldName(Lang.as("商品编号"));
                obj.setOldValue("");
                obj.setNewValue(partCode);
                obj.save(this);
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 批量添加BOM制程清单数据
     */
    public DataSet batchAppendBOMProc(IHandle handle, DataSet dataIn) throws DataValidateException {
        if (!SecurityPolice.check(this, "make.base.data", "update"))
            throw new DataValidateException(Lang.as("您没有BOM表修改权限，无法修改！"));
        DataRow headIn = dataIn.head();
        String procCode = headIn.getString("ProcCode_");
        // A zero price or empty remark in the header falls back to the process master record, read
        // below.
        double procUP = headIn.getDouble("ProcUP_");
        double makeUP = headIn.getDouble("MakeUP_");
        String remark = headIn.getString("Remark_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ProcUP_,MakeUP_,Remark_ from %s", "BOMProcess");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", procCode).build();
        // Ordered by It_ descending, so the fallback values come from the highest-numbered master
        // row.
        query.add("order by It_ desc");
        query.openReadonly();
        if (procUP == 0)
            procUP = query.getDouble("ProcUP_");
        if (makeUP == 0)
            makeUP = query.getDouble("MakeUP_");
        if (Utils.isEmpty(remark))
            remark = query.getString("Remark_");
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            MysqlQuery mq = new MysqlQuery(handle);
            mq.add("select * from %s", "BOML2");
            mq.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            mq.add("order by It_ desc");
            mq.open();
            // The next process line number is the highest existing It_ plus one, or 1 for an empty
            // list.
            int it = mq.eof() ? 1 : mq.getInt("It_") + 1;
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select Final_ from %s", "BOMH");
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            ds.openReadonly();
            DataValidateException.stopRun(String.format(Lang.as("BOM表 %s 不存在!"), tbNo), ds.eof());
            // 修改BOM制程清单的"最后制程"标识,确保只有最后一个制程为最终制程
            while (mq.fetch()) {
                mq.edit();
                mq.setValue("EndProcess_", false);
                mq.post();
            }
            // A process already on the BOM is not added a second time.
            if (!mq.locate("ProcCode_", procCode)) {
                mq.append();
                mq.setValue("CorpNo_", handle.getCorpNo());
                mq.setValue("TBNo_", tbNo);
                mq.setValue("It_", it);
                mq.setValue("ProcCode_", procCode);
                mq.setValue("BomType_", "");
                mq.setValue("StandardTime_", getProcStdHour(procCode));
                mq.setValue("ProcUP_", procUP);
                mq.setValue("MakeUP_", makeUP);
                mq.setValue("EndProcess_", true);
                mq.setValue("Remark_", remark);
                mq.setValue("Final_", ds.getBoolean("Final_"));
                mq.setValue("AppUser_", handle.getUserCode());
                mq.setValue("AppDate_", new Datetime());
                mq.setValue("UpdateUser_", handle.getUserCode());
                mq.setValue("UpdateDate_", new Datetime());
                mq.post();
            }
        }
        return new DataSet().setState(1);
    }

    public boolean multipleBOM() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();
            String tbNo = headIn.getString("TBNo_");
            // 判断单号是否为空
            DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
            // 判断选择的商品数据是否为空
            DataValidateException.stopRun(Lang.as("商品不允许为空！"), dataIn.eof());
            // 复制BOM
            TAppBOM bom = (TAppBOM) Application.getBean(this, TAppBOM.class);
            // 用于下载BOMH_B的数据集
            DataSet bomDataIn = bom.dataIn();
            // The source BOM number is set once. Each loop pass copies the same source BOM.
            bomDataIn.head().setValue("TBNo_", tbNo);

            while (dataIn.fetch()) {
                // 进行复制 复制完成后，dataOut中随即产生新单号
                bom.AppendBOM();
                String newTBNo = bom.dataOut().head().getString("TBNo_");
                // The output pairs each new BOM number with the part code it was made for.
                this.dataOut().append().setValue("TBNo_", newTBNo);
                this.dataOut().setValue("PartCode_", dataIn.getString("PartCode_"));

                bom.dataIn().clear();// 清除dataIn
                bom.dataOut().clear();// 清除dataOut
                // 下载BOM单身信息
                bomDataIn.head().setValue("TBNo_", newTBNo);
                // The new BOM's head and body are loaded into the helper's dataOut so they can be
                // edited and saved back.
                bom.DownloadBOMH_B();
                // 只保留序号为1的单身，并替换其商品编号
                bom.dataOut().first();
                while (bom.dataOut().fetch()) {
                    // Only body line 1 is kept and given the requested part code. Every other line
                    // is deleted before saving.
                    if (bom.dataOut().getInt("It_") != 1) {
                        bom.dataOut().delete();
                        continue;
                    }
                    bom.dataOut().edit();
                    bom.dataOut().setValue("PartCode_", dataIn.getString("PartCode_"));
                }

                bom.dataIn().clear();
                // 为复制单提供数据
                bom.dataIn().head().copyValues(bom.dataOut().head());
                bom.dataIn().appendDataSet(bom.dataOut());
                bom.dataOut().clear();
                // BOM修改保存
                bom.ModifyBOMH_B();
            }
            // A single commit covers every copy. Any failing part leaves the commit unreached.
            tx.commit();
        }
        return true;
    }

    /**
     * 查询BOM材料用量
     */
    public boolean batchDownloadBOMH_L1() throws DataValidateException {
        BuildQuery f2 = new BuildQuery(this);
        // One line number from the head is used for every BOM in the list.
        String it = this.dataIn().head().getString("It_");
        DataValidateException.stopRun(Lang.as("单号不能为空！"), dataIn().eof());
        DataValidateException.stopRun(Lang.as("序号不能为空！"), "".equals(it));
        dataIn().first();
        // 收集单号
        List<String> tbNos = new ArrayList<>();
        while (dataIn().fetch()) {
            tbNos.add(dataIn().getString("TBNo_"));
        }
        f2.byField("bl1.CorpNo_", this.getCorpNo());
        f2.byRange("bl1.TBNo_", tbNos.toArray(new String[0]));
        f2.byField("bl1.It_", it);
        // Only lines with an empty BomType_ or MBOM are returned.
        f2.byParam(String.format("bl1.BomType_='' or bl1.BomType_='%s'", "MBOM"));
        f2.add("select bp.Name_ as ProcName_,p.Desc_,p.Spec_,");
        f2.add("bl1.CorpNo_,bl1.TBNo_,");
        f2.add("bl1.It_,bl1.ProcCode_,bl1.PartCode_,bl1.AssNum_,bl1.BaseNum_,bl1.Unit_,");
        f2.add("bl1.LoseRate_,bl1.FixedLoss_,bl1.AxleNum_,bl1.Remark_,bl1.Final_,bl1.AppUser_,bl1.AppDate_,");
        f2.add("bl1.UpdateUser_,bl1.UpdateDate_,bl1.Genre_ ");
        f2.add("from %s bl1 ", "BOML1");
        f2.add("inner join %s p on bl1.CorpNo_=p.CorpNo_ and bl1.PartCode_=p.Code_ ", "PartInfo");
        f2.add("left join %s bp on bp.CorpNo_=bl1.CorpNo_ and bp.Code_=bl1.ProcCode_ ", "BOMProcess");
        f2.open();
        DataSet dataOut = dataOut().appendDataSet(f2.dataSet());
        List<String> partCodes = new ArrayList<>();
        // The cursor is rewound because the collecting loop above left it at the end.
        dataIn().first();
        while (dataIn().fetch()) {
            partCodes.add(dataIn().getString("PartCode_"));
            // locate stops at the first output row for that BOM. Only that row gets PartCode1_.
            if (dataOut.locate("TBNo_", dataIn().getString("TBNo_"))) {
                dataOut.setValue("PartCode1_", dataIn().getString("PartCode_"));
            }
        }
        // 添加查询商品信息
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("CorpNo_", this.getCorpNo());
        f1.byRange("Code_", partCodes.toArray(new String[0]));
        f1.add("select * from %s ", "PartInfo");
        DataSet ds = f1.open();
        dataOut.first();
        while (dataOut.fetch()) {
            // Desc1_ and Spec1_ describe the part sent in with each BOM, not the material line's
            // own part.
            if (ds.locate("Code_", dataOut.getString("PartCode1_"))) {
                dataOut.setValue("Desc1_", ds.getString("Desc_"));
                dataOut.setValue("Spec1_", ds.getString("Spec_"));
            }
        }
        return true;
    }

    /**
     * 批量修改BOM材料用量
     */
    public boolean batchModifyBOMH_L1() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataValidateException.stopRun(Lang.as("更新材料不能为空！"), dataIn().eof());
            TAppBOM bom = (TAppBOM) Application.getBean(this, TAppBOM.class);
            DataSet bomDataIn = bom.dataIn();

            // Each input row reloads its BOM's whole material list, changes the line whose It_
            // matches, and saves the full list back. If no line matches, the list is saved
            // unchanged.
            while (dataIn().fetch()) {
                String tbNo = dataIn().getString("TBNo_");
                // bomDataIn is the helper's dataIn, so setting TBNo_ here tells DownloadBOMH_L1
                // which BOM to load.
                bomDataIn.head().setValue("TBNo_", tbNo);
                // BOM表材料用量信息查询
                bom.DownloadBOMH_L1();
                // 清除dataIn的数据
                bom.dataIn().clear();
                // 进行更新
                bom.dataIn().head().copyValues(bom.dataOut().head());
                if (bom.dataOut().locate("It_", dataIn().getString("It_"))) {
                    bom.dataOut().setValue("AssNum_", dataIn().getDouble("AssNum_"));
                    bom.dataOut().setValue("BaseNum_", dataIn().getDouble("BaseNum_"));
                    bom.dataOut().setValue("LoseRate_", dataIn().getDouble("LoseRate_"));
                    bom.dataOut().setValue("FixedLoss_", dataIn().getDouble("FixedLoss_"));
                    // AxleNum_ is written here whether or not the customer plugin is enabled.
                    bom.dataOut().setValue("AxleNum_", dataIn().getDouble("AxleNum_"));
                    bom.dataOut().setValue("Remark_", dataIn().getString("Remark_"));
                }
                // ModifyBOMH_L1 saves from dataIn, so the list is moved there and dataOut is
                // emptied.
                bom.dataIn().appendDataSet(bom.dataOut());
                // 清除 保存BOM时使用的dataOut的数据
                bom.dataOut().clear();
                bom.ModifyBOMH_L1();
            }
            tx.commit();
            return true;
        }
    }

    /**
     * 批量查询BOM材料明细
     */
    public boolean getBatchData() throws DataValidateException {
        DataSet dataIn = dataIn();
        DataValidateException.stopRun(Lang.as("导出记录不允许为空！"), dataIn.eof());

        List<String> items = new ArrayList<>();
        while (dataIn.fetch()) {
            items.add(dataIn.getString("TBNo_"));
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byRange("b.TBNo_", items.toArray(new String[]{}));
        f.byParam(String.format("l1.BomType_='' or l1.BomType_='%s'", "MBOM"));
        f.add("select b.TBNo_,b.PartCode_,p1.Desc_,p1.Spec_,l1.ProcCode_,bp.Name_ as ProcName_,");
        f.add("l1.PartCode_ as LPartCode,p2.Desc_ as LDesc,p2.Spec_ as LSpec,p2.SupCode_,p2.InUP_,");
        f.add("l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.AxleNum_,l1.Remark_,l1.Unit_");
        f.add("from %s b", "BOMB");
        f.add("inner join %s p1 on b.CorpNo_=p1.CorpNo_ and b.PartCode_=p1.Code_", "PartInfo");
        f.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        f.add("inner join %s p2 on l1.CorpNo_=p2.CorpNo_ and l1.PartCode_=p2.Code_", "PartInfo");
        f.add("left join %s bp on l1.CorpNo_=bp.CorpNo_ and l1.ProcCode_=bp.Code_", "BOMProcess");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());

        // 批量缓存供应商列表
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);

        // One query object is reused for every price lookup in the loop.
        MysqlQuery ds = new MysqlQuery(this);
        ReportOptions report = new ReportOptions(this);
        // 进价显示控制
        boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;
        boolean changeInUP = CorpConfig.changeInUPToCDPrice(this);

        while (dataOut().fetch()) {
            dataOut().setValue("SupName_", sl.getOrDefault(SupInfoEntity::getShortName_, dataOut().getString("SupCode_")));
            if (changeInUP)
                dataOut().setValue("InUP_", getNewCDPrice(ds, dataOut().getString("LPartCode"), dataOut().getDouble("InUP_")));
            // Hiding runs after any price replacement, so a user without price rights always sees
            // 0.
            if (!showInUP)
                dataOut().setValue("InUP_", 0);
        }

        return true;
    }
}
