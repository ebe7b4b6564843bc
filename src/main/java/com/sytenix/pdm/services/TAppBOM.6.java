package com.sytenix.pdm.services;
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
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.SecurityPolice;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.ord.services.TBChangeLog;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.trade.api.ApiBomInfo;

@Component
@Scope("prototype")
/**
 * BOM常用查询
 */
public class TAppBOM extends CustomService implements ApiBomInfo {

    /**
     * 查询产品生产BOM各制程的工价
     */
    public boolean LaborCost() {
        String PartCode = dataIn().head().getString("PartCode_");

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.PartCode_", PartCode);
        f.byField("b.Final_", true);
        f.byParam("ifnull(h.CusCode_,'')=''"); // 只取本厂制
        f.byParam(String.format("l2.BomType_='' or l2.BomType_='%s'", "MBOM"));
        f.add("select h.CorpNo_,h.TBNo_,L2.ProcCode_,l2.ProcUP_,l2.MakeUP_,bp.Name_ ");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH", "BOMB");
        f.add("inner join %s l2 on b.CorpNo_=l2.CorpNo_ and", "BOML2");
        f.add("b.TBNo_=l2.TBNo_ and l2.Final_=1");
        f.add("inner join %s bp on bp.CorpNo_=l2.CorpNo_ and bp.Code_=l2.ProcCode_", "BOMProcess");
        MysqlQuery ds = f.open();

        ReportOptions report = new ReportOptions(this);
        boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;

        MysqlQuery cdsTmp = new MysqlQuery(this);
        while (ds.fetch()) {
            dataOut().append();
            dataOut().setValue("ProcCode_", ds.getString("ProcCode_"));
            dataOut().setValue("ProcName_", ds.getString("Name_"));
            dataOut().setValue("ProcAmount_", getProcAmount(cdsTmp, PartCode, ds.getString("ProcCode_"), ds.getDouble("ProcUP_")));
            dataOut().setValue("MakeAmount_", ds.getDouble("MakeUP_"));

            if (!showInUP) {
                dataOut().setValue("ProcAmount_", 0);
                dataOut().setValue("MakeAmount_", 0);
            }
        }

        return true;
    }

    private double getProcAmount(MysqlQuery cdsTmp, String partCode, String procCode, double def) {
        cdsTmp.clear();
        cdsTmp.setMaximum(1);
        cdsTmp.add("select b.OriUP_ from %s h", "ProcDeputeH");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProcDeputeB");
        cdsTmp.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.ProcCode_", procCode).eq("h.Final_", 1)
                .eq("b.PartCode_", partCode).build();
        cdsTmp.add("order by h.TBDate_ desc");
        cdsTmp.open();

        if (!cdsTmp.eof())
            return cdsTmp.getDouble("OriUP_");

        cdsTmp.clear();
        cdsTmp.setMaximum(1);
        cdsTmp.add("select b.OriUP_ from %s h", "ProDayH");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        cdsTmp.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.ProcCode_", procCode).eq("b.Final_", 1)
                .eq("b.PartCode_", partCode).build();
        cdsTmp.add("order by h.TBDate_ desc");
        cdsTmp.open();

        return cdsTmp.eof() ? def : cdsTmp.getDouble("OriUP_");
    }

    /**
     * 取当前为产品的原始单价
     *
     * @throws DataValidateException
     */
    public boolean getProcUp() throws DataValidateException {
        DataRow dataIn = dataIn().head();
        if (!dataIn.exists("ProcCode_") || !dataIn.exists("TBNo_")) {
            throw new DataValidateException(Lang.as("调用参数不足，无法执行！"));
        }
        String procCode = dataIn.getString("ProcCode_");
        String tbNo = dataIn.getString("TBNo_");
        double oriUP = getOriUP(tbNo, procCode);
        if (oriUP > -1) {
            dataOut().append();
            dataOut().setValue("OriUp_", oriUP);
        }
        return true;
    }

    @DataValidate(value = "OldPartCode", message = "被替换的旧料号不允许为空！")
    public boolean searchBOMHL1() {
        DataRow headIn = dataIn().head();
        String oldPartCode = headIn.getString("OldPartCode");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select l1.TBNo_,h.Remark_,h.TBDate_,h.ManageNo_,h.Ver_,h.Status_,h.CusCode_");
        ds.add("from %s l1", "BOML1");
        ds.add("inner join %s h on l1.CorpNo_=h.CorpNo_ and l1.TBNo_=h.TBNo_ and h.Status_>-1", "BOMH");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMB");
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        ds.addWhere().eq("l1.CorpNo_", getCorpNo()).eq("l1.PartCode_", oldPartCode).build();

        // 查找产品名称或规格
        SqlWhere where = new SqlWhere();
        if (headIn.hasValue("SearchText_")) {
            where.like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            where.or().like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        if (where.size() > 0) {
            ds.add("and (%s)", where);
        }
        ds.open();

        DataSet dataOut = dataOut().appendDataSet(ds);
        while (dataOut.fetch()) {
            String cusCode = dataOut.getString("CusCode_");
            if (!Utils.isEmpty(cusCode) && cusCode.startsWith("S")) {
                var supList = EntityQuery.findBatch(this, SupInfoEntity.class);
                dataOut.setValue("CusName", supList.getOrDefault(SupInfoEntity::getShortName_, cusCode));
            } else {
                var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                dataOut.setValue("CusName", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            }
            dataOut.setValue("Products_", this.GetBOMProducts(dataOut.getString("TBNo_"),false));
        }
        return true;
    }

    public boolean modifyBOMHL1() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String oldPartCode = headIn.getString("OldPartCode");
        String newPartCode = headIn.getString("NewPartCode");

        DataValidateException.stopRun(Lang.as("BOM单号不允许为空！"), "".equals(tbNo));
        DataValidateException.stopRun(Lang.as("被替换的料号不允许为空！"), "".equals(oldPartCode));
        DataValidateException.stopRun(Lang.as("替换料号不允许为空！"), "".equals(newPartCode));

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("PartCode_", oldPartCode);
        f.byField("TBNo_", tbNo);
        f.add("select * from %s ", "BOML1");
        MysqlQuery ds = f.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("PartCode_", newPartCode);
            ds.setValue("Unit_", headIn.getString("NewUnit"));
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        // 修改完成后，记录日志
        String tempStr = String.format(Lang.as("%s 将BOM表 %s 的使用材料 %s 替换成了 %s ！"), this.getSession().getUserName(), tbNo, oldPartCode, newPartCode);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    public DataSet searchBOMHL1Lsit(IHandle handle, DataRow headIn) {
        boolean unitStatus = headIn.getBoolean("UnitStatus");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select l1.TBNo_,l1.It_,l1.ProcCode_,l1.Remark_,h.TBDate_,p.Desc_,p.Spec_,");
        ds.add("l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.AxleNum_,h.Status_,");
        ds.add("l1.Unit_ as OldUnit_,p.Unit_ as NewUnit_");
        ds.add("from %s l1", "BOML1");
        ds.add("inner join %s h on l1.CorpNo_=h.CorpNo_ and l1.TBNo_=h.TBNo_ and h.Status_>-1", "BOMH");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMB");
        ds.add("inner join %s p on l1.CorpNo_=p.CorpNo_ and l1.PartCode_=p.Code_", "PartInfo");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("l1.CorpNo_", this.getCorpNo());
        // 查找材料料号、名称或规格，以及产品料号、名称或规格
        SqlWhere search = where.AND();
        if (headIn.hasValue("SearchText_")) {
            search.like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().eq("l1.PartCode_", headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Products_")) {
            search.AND().like("pi.Desc_", headIn.getString("Products_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("pi.Spec_", headIn.getString("Products_"), SqlWhere.LinkOptionEnum.All)
                    .or().eq("b.PartCode_", headIn.getString("Products_"));
        }
        if (headIn.hasValue("newProcCode")) {
            where.eq("ProcCode_", headIn.getString("newProcCode"));
        }
        where.build();
        if (headIn.hasValue("UnitStatus")) {
            if (unitStatus) {
                ds.add("and l1.Unit_=p.Unit_");
            } else {
                ds.add("and l1.Unit_<>p.Unit_");
            }
        }
        ds.add("group by l1.TBNo_,l1.It_");
        // 返回条数，最多50000条
        int maxRecord = headIn.getInt("MaxRecord_");
        maxRecord = maxRecord > 50000 ? 50000 : maxRecord;
        ds.setMaximum(maxRecord);
        ds.openReadonly();
        var procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        DataSet dataOut = dataOut().appendDataSet(ds);
        while (dataOut.fetch()) {
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, dataOut.getString("ProcCode_"));
            dataOut.setValue("procName", procName);
            dataOut.setValue("Products_", this.GetBOMProducts(dataOut.getString("TBNo_"),false));
        }
        return dataOut.setState(1);
    }

    public DataSet modifyBOMHL1List(IHandle handle, DataSet dataIn) throws DataValidateException {
        if (!SecurityPolice.check(this, "make.base.data", "update")) {
            throw new DataValidateException(Lang.as("您没有BOM表修改权限，无法修改！"));
        }
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                int it = dataIn.getInt("It_");
                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select * from %s", "BOML1");
                ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
                ds.open();
                DataValidateException.stopRun(String.format(Lang.as("找不到BOM表 %s 序 %s 的材料清单"), tbNo, it), ds.eof());
                ds.edit();
                String oldProcCode = ds.getString("ProcCode_");
                double oldAssNum = ds.getDouble("AssNum_");
                double oldBaseNum = ds.getDouble("BaseNum_");
                double oldLoseRate = ds.getDouble("LoseRate_");
                double oldFixedLoss = ds.getDouble("FixedLoss_");
                double oldAxleNum = ds.getDouble("AxleNum_");
                String oldRemark = ds.getString("Remark_");
                if (headIn.hasValue("ProcCode_")) {
                    String newProcCode = dataIn.head().getString("ProcCode_");
                    if (!newProcCode.equals(oldProcCode)) {
                        MysqlQuery mq = new MysqlQuery(handle);
                        mq.add("select * from %s", "BOML2");
                        mq.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("ProcCode_", newProcCode).build();
                        mq.openReadonly();
                        DataValidateException.stopRun(String.format(Lang.as("BOM表 %s 的制程清单不存在制程 %s,请先添加相应制程"), tbNo, newProcCode), mq.eof());

                        ds.setValue("ProcCode_", newProcCode);
                        TBChangeLog obj = new TBChangeLog();
                        obj.setTb(TBType.OM.name());
                        obj.setTbNo(tbNo);
                        obj.setIt(it);
                        obj.setLog(Lang.as("修改材料制程"));
                        obj.setField("ProcCode_");
                        obj.setFieldName(Lang.as("制程"));
                        obj.setOldValue(oldProcCode);
                        obj.setNewValue(newProcCode);
                        obj.save(this);
                    }
                }

                if (headIn.hasValue("AssNum_")) {
                    double newAssNum = dataIn.head().getDouble("AssNum_");
                    if (newAssNum != oldAssNum) {
                        ds.setValue("AssNum_", newAssNum);
                        TBChangeLog obj = new TBChangeLog();
                        obj.setTb(TBType.OM.name());
                        obj.setTbNo(tbNo);
                        obj.setIt(it);
                        obj.setLog(Lang.as("修改材料用量"));
                        obj.setField("AssNum_");
                        obj.setFieldName(Lang.as("用量"));
                        obj.setOldValue(String.valueOf(oldAssNum));
                        obj.setNewValue(String.valueOf(newAssNum));
                        obj.save(this);
                    }
                }

                if (headIn.hasValue("BaseNum_")) {
                    if (!dataIn.head().getString("BaseNum_").matches("[0-9]*")) {
                        throw new DataValidateException(Lang.as("底数必须是整数，请重新输入！"));
                    }
                    double newBaseNum = dataIn.head().getDouble("BaseNum_");
                    if (newBaseNum != oldBaseNum) {
                        ds.setValue("BaseNum_", newBaseNum);
                        TBChangeLog obj = new TBChangeLog();
                        obj.setTb(TBType.OM.name());
                        obj.setTbNo(tbNo);
                        obj.setIt(it);
                        obj.setLog(Lang.as("修改材料底数"));
                        obj.setField("BaseNum_");
                        obj.setFieldName(Lang.as("底数"));
                        obj.setOldValue(String.valueOf(oldBaseNum));
                        obj.setNewValue(String.valueOf(newBaseNum));
                        obj.save(this);
                    }
                }

                if (headIn.hasValue("LoseRate_")) {
                    double newLoseRate = dataIn.head().getDouble("LoseRate_");
                    if (newLoseRate != oldLoseRate) {
                        ds.setValue("LoseRate_", newLoseRate);
                        TBChangeLog obj = new TBChangeLog();
                        obj.setTb(TBType.OM.name());
                        obj.setTbNo(tbNo);
                        obj.setIt(it);
                        obj.setLog(Lang.as("修改材料损耗率"));
                        obj.setField("LoseRate_");
                        obj.setFieldName(Lang.as("损耗率"));
                        obj.setOldValue(String.valueOf(oldLoseRate));
                        obj.setNewValue(String.valueOf(newLoseRate));
                        obj.save(this);
                    }
                }

                if (headIn.hasValue("FixedLoss_")) {
                    double newFixedLoss = dataIn.head().getDouble("FixedLoss_");
                    if (newFixedLoss != oldFixedLoss) {
                        ds.setValue("FixedLoss_", newFixedLoss);
                        TBChangeLog obj = new TBChangeLog();
                        obj.setTb(TBType.OM.name());
                        obj.setTbNo(tbNo);
                        obj.setIt(it);
                        obj.setLog(Lang.as("修改材料固定损耗"));
                        obj.setField("FixedLoss_");
                        obj.setFieldName(Lang.as("固定损耗"));
                        obj.setOldValue(String.valueOf(oldFixedLoss));
                        obj.setNewValue(String.valueOf(newFixedLoss));
                        obj.save(this);
                    }
                }

                if (headIn.hasValue("AxleNum_")) {
                    if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
                        double newAxleNum = dataIn.head().getDouble("AxleNum_");
                        if (newAxleNum != oldAxleNum) {
                            ds.setValue("AxleNum_", dataIn.head().getDouble("AxleNum_"));
                            TBChangeLog obj = new TBChangeLog();
                            obj.setTb(TBType.OM.name());
                            obj.setTbNo(tbNo);
                            obj.setIt(it);
                            obj.setLog(Lang.as("修改材料轴数"));
                            obj.setField("AxleNum_");
                            obj.setFieldName(Lang.as("轴数"));
                            obj.setOldValue(String.valueOf(oldAxleNum));
                            obj.setNewValue(String.valueOf(newAxleNum));
                            obj.save(this);
                        }
                    }
                }

                if (headIn.hasValue("Remark_")) {
                    String newRemark = dataIn.head().getString("Remark_");
                    if (!newRemark.equals(oldRemark)) {
                        ds.setValue("Remark_", newRemark);
                        TBChangeLog obj = new TBChangeLog();
                        obj.setTb(TBType.OM.name());
                        obj.setTbNo(tbNo);
                        obj.setIt(it);
                        obj.setLog(Lang.as("修改材料备注"));
                        obj.setField("Remark_");
                        obj.setFieldName(Lang.as("备注"));
                        obj.setOldValue(String.valueOf(oldRemark));
                        obj.setNewValue(newRemark);
                        obj.save(this);
                    }
                }
                ds.setValue("UpdateUser_", handle.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }
}
