package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.pdm.entity.MaterialCalculate;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.pdm.entity.BomHEntity;
import site.diteng.common.pdm.entity.BomL1Entity;
import site.diteng.common.pdm.entity.BomL2Entity;
import site.diteng.common.pdm.entity.Bomb;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.trade.api.ApiBomInfo;

@Component
@Scope("prototype")
public class TAppBOM extends CustomService implements ApiBomInfo {

    @Autowired
    private UserList userList;

    /**
     * 取该制程最近一笔已审核委托加工单的原单价，无记录时返回 -1
     */
    private double getOriUP(String tbNo, String procCode) {
        BuildQuery query = new BuildQuery(this);
        query.byField("h.CorpNo_", this.getCorpNo());
        // Only approved documents with final lines count.
        query.byParam("h.Status_=1 and b.Final_=1");
        query.byField("h.ProcCode_", procCode);
        query.byField("t.TBNo_", tbNo);
        query.add("select b.OriUP_ ");
        query.add("from %s h inner join %s b on ", "ProcDeputeH", "ProcDeputeB");
        query.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        query.add("inner join %s t on h.CorpNo_=t.CorpNo_ and t.PartCode_=b.PartCode_ ", "BOMB");
        // The latest document wins: newest TBDate_ first, then newest UpdateDate_ when the dates
        // are equal. Only one row is read.
        query.setOrderText("order by h.TBDate_ desc,h.UpdateDate_ desc");
        query.setMaximum(1);
        MysqlQuery ds = query.open();
        // Returns -1 when there is no record, so callers can tell "none found" apart from a real
        // price of 0.
        if (!ds.eof())
            return ds.getDouble("OriUP_");
        return -1;
    }

    private void createL2(String tbNo, DataSet dataSet) throws DataQueryException {
        EntityMany<BomL2Entity> entity = EntityMany.open(this, BomL2Entity.class,
                (SqlWhere where) -> where.eq("TBNo_", tbNo));
        // Iterates every input row. It_ takes the row's recNo, so line order follows input order.
        for (dataSet.first(); dataSet.fetch(); ) {
            String procName = dataSet.getString("ProcName_");
            String procCode = this.getProcCode(procName);
            entity.insert(item -> {
                item.setCorpNo_(this.getCorpNo());
                item.setTBNo_(tbNo);
                item.setIt_(dataSet.recNo());
                item.setProcCode_(procCode);
                // Standard time comes from the process. Both prices start at 0 and the line is not
                // final.
                item.setStandardTime_(this.getProcStdHour(procCode));
                item.setProcUP_(0.0);
                item.setMakeUP_(0.0);
                item.setFinal_(false);
                item.setAppUser_(this.getUserCode());
                item.setAppDate_(new Datetime());
                item.setUpdateUser_(this.getUserCode());
                item.setUpdateDate_(new Datetime());
            });
        }
    }

    /**
     * 主料信息生成
     *
     * @param tbNo
     * @param dataSet
     * @throws DataQueryException
     */
    private void createL1(String tbNo, DataSet dataSet, boolean isUnOrder) throws DataQueryException {
        EntityMany<BomL1Entity> entity = EntityMany.open(this, BomL1Entity.class,
                (SqlWhere where) -> where.eq("TBNo_", tbNo));
        for (dataSet.first(); dataSet.fetch(); ) {
            String lPartCode = dataSet.getString("LPartCode_");
            // Throws for a main-material code that has no item record.
            PartinfoEntity partinfoEntity = EntityOne.open(this, PartinfoEntity.class, lPartCode)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到商品：%s"), lPartCode))
                    .get();
            //数据中已包含制程代码时直接使用
            String procName = dataSet.getString("ProcName_");
            // A ProcCode_ in the row takes priority. Otherwise the code is looked up by name, and
            // that lookup throws if the name is unknown.
            boolean hasCode = dataSet.current().hasValue("ProcCode_");
            String procCode = hasCode ? dataSet.getString("ProcCode_") : this.getProcCode(procName);
            entity.insert(item -> {
                item.setCorpNo_(this.getCorpNo());
                item.setTBNo_(tbNo);
                if (isUnOrder)
                    item.setIt_(entity.isEmpty() ? 1 : entity.dataSet().size() + 1);
                else item.setIt_(dataSet.recNo());
                item.setProcCode_(procCode);
                item.setPartCode_(lPartCode);
                item.setAssNum_(dataSet.getDouble("AssNum_"));
                // BaseNum_ is read as an integer, while AssNum_, LoseRate_, FixedLoss_ and
                // AxleNum_ are decimals.
                item.setBaseNum_(dataSet.getInt("BaseNum_"));
                item.setUnit_(partinfoEntity.getUnit_());
                item.setLoseRate_(dataSet.getDouble("LoseRate_"));
                item.setFixedLoss_(dataSet.getDouble("FixedLoss_"));
                item.setAxleNum_(dataSet.getDouble("AxleNum_"));
                item.setRemark_(dataSet.getString("Remark_"));
                item.setMainMaterial_(dataSet.getBoolean("MainMaterial_"));
                item.setGenre_(dataSet.getString("Genre_"));
                item.setFinal_(false);
                item.setAppUser_(this.getUserCode());
                item.setAppDate_(new Datetime());
                item.setUpdateUser_(this.getUserCode());
                item.setUpdateDate_(new Datetime());
            });
        }
    }

    /**
     * 商品生成
     *
     * @param tbNo
     * @param dataSet
     * @throws DataQueryException
     */
    private void createB(String tbNo, DataSet dataSet) throws DataQueryException {
        EntityMany<Bomb> cdsTranB = EntityMany.open(this, Bomb.class,
                (SqlWhere where) -> where.eq("TBNo_", tbNo));
        for (dataSet.first(); dataSet.fetch(); ) {
            String partCode = dataSet.getString("PartCode_");
            //检查料品
            EntityOne.open(this, PartinfoEntity.class, partCode)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到商品：%s"), partCode));
            //该料品在BOM单已存在，则不允许导入
            this.checkPartCode(partCode);
            cdsTranB.insert(item -> {
                item.setCorpNo_(this.getCorpNo());
                item.setTBNo_(tbNo);
                item.setIt_(dataSet.recNo());
                item.setPartCode_(partCode);
                item.setFinal_(false);
                item.setAppUser_(this.getUserCode());
                item.setAppDate_(new Datetime());
                item.setUpdateUser_(this.getUserCode());
                item.setUpdateDate_(new Datetime());
            });
        }
    }

    /**
     * Header with an empty ManageNo_.
     */
    private String createH(String remark) {
        return createH(remark, "");
    }

    /**
     * BOM单生成
     *
     * @param manageNo
     * @return TBNo_
     */
    private String createH(String remark, String manageNo) {
        // The number is generated first. orElseInsert then writes a header only if none exists
        // under that number.
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.OM);
        EntityOne<BomHEntity> entity = EntityOne.open(this, BomHEntity.class, tbNo);
        entity.orElseInsert(item -> {
            item.setCorpNo_(this.getCorpNo());
            item.setTB_(TBType.OM.name());
            item.setTBNo_(tbNo);
            item.setCusCode_("");
            item.setTBDate_(new FastDate());
            item.setManageNo_(manageNo);
            item.setVer_(0);
            item.setStatus_(0);
            item.setFinal_(false);
            item.setUpdatePartLevel_(true);
            item.setAppUser_(this.getUserCode());
            item.setAppDate_(new Datetime());
            item.setUpdateUser_(this.getUserCode());
            item.setUpdateDate_(new Datetime());
            item.setRemark_(remark);
        });
        return tbNo;
    }

    /**
     * Takes the first process with this name in the current corp. Throws when there is none.
     */
    private String getProcCode(String procName) throws DataQueryException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "BOMProcess");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Name_", procName).build();
        ds.open();
        if (ds.eof())
            throw new DataQueryException(String.format(Lang.as("不存在制程名称为%s的制程"), procName));
        return ds.getString("Code_");
    }

    /**
     * 该料品在BOM单已存在，则不允许导入
     *
     * @param partCode
     */
    private void checkPartCode(String partCode) throws DataQueryException {
        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select h.TBNo_ from %s b", "BOMB");
        cdsTranB.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        cdsTranB.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.PartCode_", partCode).build();
        cdsTranB.add("and h.Status_!=-1");
        cdsTranB.open();
        if (!cdsTranB.eof())
            throw new DataQueryException(String.format(Lang.as("料号 %s 已存在BOM表 %s，不允许再次导入！"), partCode, cdsTranB.getString("TBNo_")));
    }


    /**
     * 导出主料信息明细
     *
     * @return boolean true
     */
    public boolean findBOMDetail() {
        DataRow headIn = this.dataIn().head();
        BuildQuery query = new BuildQuery(this);
        query.byField("bh.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            query.byBetween("bh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("CusCode_"))
            query.byField("bh.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("RecCode_"))
            query.byField("bh.RecCode_", headIn.getString("RecCode_"));
        if (headIn.hasValue("WHCode_"))
            query.byField("bh.WHCode_", headIn.getString("WHCode_"));
        if (headIn.hasValue("SalesCode_"))
            query.byField("bh.SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("AppUser_"))
            query.byField("bh.AppUser_", headIn.getString("AppUser_"));
        if (!ShowAllCus.isOn(this))
            query.byParam(String.format("(bh.SalesCode_=N'%s') or (bh.AppUser_=N'%s')", this.getUserCode(), this.getUserCode()));
        if (headIn.hasValue("TBNo_"))
            query.byField("bh.TBNo_", headIn.getString("TBNo_"));
        // A ScanStatus_ of -1 or lower applies no filter.
        if (headIn.hasValue("ScanStatus_") && headIn.getInt("ScanStatus_") > -1)
            query.byField("bh.ScanStatus_", headIn.getInt("ScanStatus_"));
        if (headIn.hasValue("OrdNo_")) {
            String ordNo = headIn.getString("OrdNo_");
            // A value starting with the OD type prefix is matched exactly as an order number. Any
            // other value is a fuzzy search over part code, description and spec.
            if (ordNo.startsWith(TBType.OD.name())) {
                query.byField("bb.OrdNo_", ordNo);
            } else {
                query.byLink(new String[]{"bb.PartCode_", "bb.Desc_", "bb.Spec_"}, ordNo);
            }
        }
        if (headIn.hasValue("IncludeSpare"))
            query.byParam("bb.SpareNum_ > 0");
        if (PdmTools.enableUserAccredit(this))
            query.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and" +
                            " left(ci.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit",
                    this.getCorpNo(),
                    this.getUserCode()));
        if (headIn.hasValue("SearchText_"))
            query.byLink(new String[]{"bh.CusCode_", "bh.Remark_", "bh.ManageNo_", "bh.PayRemark_", "bh.Logistics_", "bh.FastMail_", "bh.FreightWay_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("PayType_"))
            query.byField("bh.PayType_", headIn.getInt("PayType_"));
        if (headIn.hasValue("Status_")) {
            int status = headIn.getInt("Status_");
            // Status_ above -2 means an exact match. -2 or lower means every status above -1.
            if (status > -2) {
                query.byField("bh.Status_", status);
            } else {
                query.byParam("bh.Status_>-1");
            }
        }
        // Each payment flag applies its filter only for one exact value: NoPay_ 0, CashAmount_ 1,
        // FastAmount_ 2, BankAmount_ 3.
        if (headIn.hasValue("NoPay_") && headIn.getDouble("NoPay_") == 0)
            query.byParam("bh.CashAmount_=0 and bh.FastAmount_=0 and bh.BankAmount_=0 and bh.PayType_=1");
        if (headIn.hasValue("CashAmount_") && headIn.getDouble("CashAmount_") == 1)
            query.byParam("bh.CashAmount_>0 or bh.PayType_=0");
        if (headIn.hasValue("FastAmount_") && headIn.getDouble("FastAmount_") == 2)
            query.byParam("bh.FastAmount_>0");
        if (headIn.hasValue("BankAmount_") && headIn.getDouble("BankAmount_") == 3)
            query.byParam("bh.BankAmount_>0");
        // 超过指定天数隐藏
        Variant ADay = new Variant();
        // ADay is filled by the option check. For example, 30 keeps only headers dated today minus
        // 30 days or later.
        if (HideHistory.isHideHistoryData(this, ADay))
            query.byParam(String.format("(bh.TBDate_>='%s')",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            // Without MaxRecord_, at most 100 header rows feed the part list.
            query.setMaximum(100);
        }
        query.add("select bh.TBNo_");
        query.add("from %s bh", "TranB1H");
        query.add("inner join %s ci on ci.CorpNo_=bh.CorpNo_ and ci.Code_=bh.CusCode_", "cusinfo");
        query.openReadonly();
        // The codes are joined with "','" so that wrapping them in in('...') gives a quoted list.
        // For example, A1 and B2 give in('A1','B2'). When no header matches, the clause becomes
        // in(''), so only an empty code could match.
        String tbNos = query.dataSet()
                .records()
                .stream()
                .map(item -> escapeSqlText(item.getString("TBNo_")))
                .collect(Collectors.joining("','"));
        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select distinct PartCode_ from %s", "TranB1B");
        cdsTranB.add("where CorpNo_='%s'", this.getCorpNo());
        cdsTranB.add("and TBNo_ in('" + tbNos + "')");
        cdsTranB.openReadonly();
        String partCodes = cdsTranB.records()
                .stream()
                .map(item -> escapeSqlText(item.getString("PartCode_")))
                .collect(Collectors.joining("','"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,b.PartCode_,p1.Desc_,p1.Spec_,");
        ds.add("l1.PartCode_ as LPartCode,p2.Desc_ as LDesc,p2.Spec_ as LSpec,p2.SupCode_,p2.InUP_,l1.AxleNum_,");
        ds.add("l1.ProcCode_,bp.Name_ as ProcName_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.Unit_");
        ds.add("from %s b", "BOMB");
        ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMH");
        ds.add("inner join %s p1 on b.CorpNo_=p1.CorpNo_ and b.PartCode_=p1.Code_", "PartInfo");
        ds.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        ds.add("inner join %s p2 on l1.CorpNo_=p2.CorpNo_ and l1.PartCode_=p2.Code_", "PartInfo");
        ds.add("left join %s bp on l1.CorpNo_=bp.CorpNo_ and l1.ProcCode_=bp.Code_", "BOMProcess");
        ds.add("where b.CorpNo_='%s'", this.getCorpNo());
        ds.add("and b.PartCode_ in('" + partCodes + "')");
        // Only final BOM lines are exported.
        ds.add("and b.Final_=1");
        // Main-material rows with an empty BomType_ count as MBOM.
        ds.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        // 供应商简称，显示进价权限
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        ReportOptions report = new ReportOptions(this);
        // Unless purchase price is set to hidden, InUP_ is kept. When it is hidden, InUP_ is
        // zeroed on every output row.
        boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;
        while (dataOut().fetch()) {
            // A supplier code with no cached entry falls back to the lookup's default value.
            dataOut().setValue("SupName_", sl.getOrDefault(SupInfoEntity::getShortName_, dataOut().getString("SupCode_")));
            if (!showInUP)
                dataOut().setValue("InUP_", 0);
        }
        return true;
    }


    /**
     * 获取制造费用计算公式
     */
    public DataSet searchMaterialCal(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "material_calculate");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("code_"))
            where.like("code_", headIn.getString("code_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("type_"))
            where.eq("type_", headIn.getString("type_"));
        if (headIn.hasValue("name_"))
            where.like("name_", headIn.getString("name_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("UID_"))
            where.eq("UID_", headIn.getInt("UID_"));
        where.build();
        query.add("order by create_date_ desc");
        query.open();

        // The cursor is moved to the start so every row gets create_name_ filled from the user
        // cache.
        query.first();
        while (query.fetch())
            query.setValue("create_name_", userList.getName(query.getString("create_user_")));

        return query.setOk();
    }

    /**
     * 新增制造费用计算公式
     */
    public DataSet appendFormula(IHandle handle, DataRow headIn) throws DataException {
        // A blank code_ gets a generated formula code.
        String code = headIn.hasValue("code_") ? headIn.getString("code_") : getFormulaCode(handle);
        DataValidateException.stopRun(Lang.as("制造工艺类型不允许为空！"), !headIn.hasValue("type_"));
        DataValidateException.stopRun(Lang.as("计算公式不允许为空！"), !headIn.hasValue("formula_"));
        DataValidateException.stopRun(Lang.as("制造工艺名称不允许为空！"), !headIn.hasValue("name_"));

        // The code must not exist yet. The entity stays open, and orElseInsert below writes to it.
        EntityOne<MaterialCalculate> entity = EntityOne.open(handle, MaterialCalculate.class, code)
                .isPresentThrow(() -> new DataQueryException(Lang.as("制造工艺代码已存在，请重新填写！")));

        String name = headIn.getString("name_");
        MaterialCalculate.ProductTypeEnum type = headIn.getEnum("type_", MaterialCalculate.ProductTypeEnum.class);

        // The name must be unique within its type. type_ is matched by the enum ordinal, so
        // reordering the enum changes which rows match.
        Set<MaterialCalculate> varifyName = EntityQuery.findMany(handle, MaterialCalculate.class, where ->
                where.eq("type_", type.ordinal()).eq("name_", name));
        if (!varifyName.isEmpty())
            throw new DataQueryException(Lang.as("工艺类型 %s 的制造工艺名称 %s 已存在！"), type.name(), name);

        //公式如果违规  不允许添加
        this.calculateAssNum(headIn.getString("formula_"), "1", "1", "1");

        // 不存在 添加资料
        entity.orElseInsert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setCode_(code);
            item.setName_(name);
            item.setType_(type);
            item.setFormula_(headIn.getString("formula_"));
            item.setUpdate_user_(handle.getUserCode());
            item.setUpdate_date_(new Datetime());
            item.setCreate_user_(handle.getUserCode());
            item.setCreate_date_(new Datetime());
        });
        // Returns the data set holding the newly inserted row.
        return entity.dataSet().setOk();
    }

    /**
     * Doubles backslashes and single quotes so each value can sit inside a '...' SQL literal, and
     * turns null into an empty string. For example, O'Ne\1 becomes O''Ne\\1.
     */
    private static String escapeSqlText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }


}
