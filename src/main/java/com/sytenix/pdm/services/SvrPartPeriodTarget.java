/*
 * Keeps yearly per-part target records in t_part_period_target and works out how far each approved
 * target has been reached. Every public method takes the year from the input head and, where it
 * touches rows, reads part codes from the input body. Every query is limited to the current
 * company. The search methods only read: one lists existing targets, the other lists parts that
 * could still be added. The append, import, save, delete and approval methods change target rows
 * one part at a time. countPeriodPart recomputes the approved rows of a year, using
 * getFirstPurInfo and getSaleNum with either the CSM tables or the older tables, depending on the
 * company's Original_ setting.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.SecurityPolice;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;

/**
 * Prototype scope makes Spring build a new instance each time the bean is requested, so this
 * instance's dataIn()/dataOut() are not shared with other callers.
 */
@Component
@Scope("prototype")
public class SvrPartPeriodTarget extends CustomService {
    /**
     * Company info cache, read only by countPeriodPart to choose between the CSM tables and the
     * older tables.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Lists one year's targets together with part description, unit and stock figures. Because
     * both joins are inner joins, a target whose part has no PartInfo or no PartStock row is left
     * out. An empty year returns false with a message instead of throwing like the other methods.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();

        String year = headIn.getString("Year_");
        if (Utils.isEmpty(year)) {
            this.dataOut().setMessage(Lang.as("查询年份不允许为空！"));
            return false;
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("pd.CorpNo_", this.getCorpNo());
        f.byField("pd.Year_", year);
        // One search text is matched across part code, description and spec through byLink.
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"pd.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("Status_")) {
            f.byField("pd.Status_", headIn.getInt("Status_"));
        }
        // MaxRecord_ caps the number of rows returned only when the caller supplies it.
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // The Final_ filter is always applied, so one call returns either approved or unapproved
        // targets, never both.
        f.byField("pd.Final_", headIn.getBoolean("Final_"));

        f.add("select pd.*,pi.Desc_,pi.Spec_,pi.Unit_,ps.Stock_,ps.PurNum_,ps.MakeNum_");
        f.add("from %s pd", "t_part_period_target");
        f.add("inner join %s pi on pd.CorpNo_=pi.CorpNo_ and pd.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s ps on pd.CorpNo_=ps.CorpNo_ and pd.PartCode_=ps.Code_", "PartStock");
        // The newest targets come first.
        f.setOrderText("order by pd.AppDate_ desc");
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 查询商品信息
    public boolean searchPart() throws DataValidateException {
        // Lists parts that may still be added as targets for the year. Parts that are voided, not
        // production-managed, or have Classify_ 1 are dropped. So are parts that already have a
        // target row for this company and year.
        DataRow headIn = this.dataIn().head();

        String year = headIn.getString("Year_");
        DataValidateException.stopRun(Lang.as("查询年份不允许为空！"), Utils.isEmpty(year));
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam("pi.Used_<2"); // 0 - 正常，1 - 停售，2 - 作废
        f.byParam("pi.UPControl_>-1"); // -1/-2 不是生产管理件
        // Classify_ 1 parts are the same ones importBatchExcel rejects as model goods, so they are
        // never offered here.
        f.byParam("pi.Classify_<>1");

        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // When DitengCommon.stringAsList returns any items, part codes must match them exactly
            // through byRange. An empty list falls back to a fuzzy match on code, description,
            // spec and PYCode_.
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f.byRange("pi.Code_", items.toArray(new String[0]));
            } else {
                f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_", "pi.PYCode_"},
                        headIn.getString("SearchText_"));
            }
        }

        // 添加时间范围查询
        if (headIn.hasValue("YMFrom")) {
            // Only YMFrom is checked for presence; YMTo is read as given for the upper bound of
            // PushMonth_.
            f.byBetween("pi.PushMonth_", headIn.getInt("YMFrom"), headIn.getInt("YMTo"));
        }

        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        //过滤掉已经选中的料号
        f.byParam(String.format(
                "not exists(select * from %s where CorpNo_='%s' and Year_='%d' and PartCode_=pi.Code_)",
                "t_part_period_target", this.getCorpNo(), headIn.getInt("Year_")));
        f.add("select pi.* from %s pi", "PartInfo");
        // Sorting by brand and then the three class levels keeps related parts together in the
        // pick list.
        f.setOrderText("order by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 保存任务
    public boolean save() throws DataValidateException, WorkingException {
        // Updates quantity and date fields on target rows that already exist, one per body row. If
        // any part has no row, a WorkingException names it, after the earlier parts in the loop
        // have already been posted.
        DataRow headIn = this.dataIn().head();

        String year = headIn.getString("Year_");
        DataValidateException.stopRun(Lang.as("年份不允许为空！"), Utils.isEmpty(year));
        DataSet dataIn = this.dataIn();
        // A head with a year but no body rows is rejected here rather than doing nothing.
        DataValidateException.stopRun(Lang.as("传入数据为空！"), dataIn.eof());

        MysqlQuery ds = new MysqlQuery(this);
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            // The same query object is reused for each part, so clearing it drops the previous
            // part's SQL before the next lookup.
            ds.clear();
            ds.add("select * from %s", "t_part_period_target");
            ds.add("where CorpNo_='%s' and Year_='%s' and PartCode_='%s'", this.getCorpNo(), year, partCode);
            ds.open();
            if (ds.eof()) {
                throw new WorkingException(Lang.as("商品还未添加，无法修改！") + partCode);
            }
            // No Final_ check is made, so approved rows can be edited here, unlike in
            // importBatchExcel.
            ds.edit();
            ds.setValue("AnnualNum_", dataIn.getDouble("AnnualNum_"));
            ds.setValue("SaleDays_", dataIn.getInt("SaleDays_"));
            ds.setValue("SaleDate_", dataIn.getFastDate("SaleDate_"));
            ds.setValue("FinishDate_", dataIn.getFastDate("FinishDate_"));
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new FastDate());
            ds.post();
        }
        return true;
    }

    // 删除
    public boolean delete() throws DataValidateException {
        // Deletes the target row of each listed part for the year. Parts with no row are skipped
        // without error, so repeated or duplicate codes do no harm. Approval state is not checked.
        DataRow headIn = this.dataIn().head();

        String year = headIn.getString("Year_");
        DataValidateException.stopRun(Lang.as("年份不允许为空！"), Utils.isEmpty(year));
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("传入数据为空！"), dataIn.eof());

        MysqlQuery ds = new MysqlQuery(this);
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            ds.clear();
            ds.add("select * from %s", "t_part_period_target");
            ds.add("where CorpNo_='%s' and Year_='%s' and PartCode_='%s'", this.getCorpNo(), year, partCode);
            ds.open();
            if (ds.eof()) {
                continue;
            }
            ds.delete();
        }
        return true;
    }

    // 审核/反审核
    public boolean updateFnl() throws DataValidateException, WorkingException {
        // Sets Final_ on every listed row to the head's Final_ value: true approves and false
        // unapproves. The matching permission is checked once, before any row is touched, so a
        // caller without it changes nothing.
        DataRow headIn = this.dataIn().head();

        String year = headIn.getString("Year_");
        DataValidateException.stopRun(Lang.as("年份不允许为空！"), Utils.isEmpty(year));
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("传入数据为空！"), dataIn.eof());

        // 校验权限
        boolean fnl = headIn.getBoolean("Final_");
        // Approval needs the "finish" right on base.product.manage; reversing an approval needs
        // "cancel".
        if (fnl) {
            DataValidateException.stopRun(Lang.as("您没有审核权限，无法进行审核！"),
                    !SecurityPolice.check(this, "base.product.manage", "finish"));
        } else {
            DataValidateException.stopRun(Lang.as("您没有反审核权限，无法进行反审核！"),
                    !SecurityPolice.check(this, "base.product.manage", "cancel"));
        }

        MysqlQuery ds = new MysqlQuery(this);
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            ds.clear();
            ds.add("select * from %s", "t_part_period_target");
            ds.add("where CorpNo_='%s' and Year_='%s' and PartCode_='%s'", this.getCorpNo(), year, partCode);
            ds.open();
            // A missing row stops the loop with a WorkingException, but rows handled before it
            // have already been posted.
            if (ds.eof()) {
                throw new WorkingException(Lang.as("商品还未添加，无法修改！") + partCode);
            }
            ds.edit();
            ds.setValue("Final_", fnl);
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new FastDate());
            ds.post();
        }
        return true;
    }

    // 追加任务
    public boolean append() throws DataValidateException {
        // Adds a target row for each listed part that has none for this year; parts that already
        // have one are skipped, so the call can be repeated. Unlike save and delete, an empty body
        // is not rejected and simply adds nothing.
        DataSet dataIn = this.dataIn();
        DataRow headIn = this.dataIn().head();

        String year = headIn.getString("Year_");
        DataValidateException.stopRun(Lang.as("年份不允许为空！"), Utils.isEmpty(year));

        MysqlQuery ds = new MysqlQuery(this);
        dataIn.first();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            ds.clear();
            ds.add("select * from %s", "t_part_period_target");
            ds.add("where CorpNo_='%s' and Year_='%s' and PartCode_='%s'", this.getCorpNo(), year, partCode);
            ds.open();
            if (ds.eof()) { // 只有不存在同年份同料号的记录时才允许添加
                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("Year_", year);
                ds.setValue("PartCode_", partCode);
                // Status_ comes from the head, so every part appended in one call gets the same
                // status.
                ds.setValue("Status_", headIn.getInt("Status_"));
                ds.setValue("UpdateUser_", this.getUserCode());
                // Audit times here use Datetime, while save and updateFnl write FastDate into
                // UpdateDate_.
                ds.setValue("UpdateDate_", new Datetime());
                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
            }
        }

        return true;
    }

    // 导入生产指标
    public boolean importBatchExcel() throws PartNotFindException, DataValidateException, WorkingException {
        // Inserts or updates one target row per imported line. The part must exist
        // (PartNotFindException otherwise) and must not have Classify_ 1. An existing approved row
        // stops the import with a WorkingException. New rows get the company, year and creator
        // fields; both paths then write the same value fields.
        DataSet dataIn = this.dataIn();

        DataRow headIn = this.dataIn().head();
        String year = headIn.getString("Year_");
        DataValidateException.stopRun(Lang.as("年份不允许为空！"), Utils.isEmpty(year));

        dataIn.first();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            PartinfoEntity item = EntityQuery
                    .findOne(this, PartinfoEntity.class, new String[]{partCode}).orElseThrow(() -> {
                        return new PartNotFindException(partCode);
                    });
            if (item.getClassify_() == 1) {
                throw new WorkingException(String.format(Lang.as("料号 %s 为型号商品，不允许导入!"), partCode));
            }

            // A fresh query is built for each line instead of reusing one with clear().
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "t_part_period_target");
            ds.add("where CorpNo_='%s' and Year_='%s' and PartCode_='%s'", this.getCorpNo(), year, partCode);
            ds.open();
            if (ds.eof()) {
                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("PartCode_", partCode);
                ds.setValue("Year_", year);
                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
            } else {
                // Approved targets are protected. Rows imported earlier in the same call have
                // already been posted when this throws.
                if (ds.getBoolean("Final_")) {
                    throw new WorkingException(Lang.as("商品已审核，不允许导入！") + partCode);
                } else {
                    ds.edit();
                }
            }
            // Unlike append, Status_ comes from each line, so one import can mix statuses.
            ds.setValue("Status_", dataIn.getInt("Status_"));
            ds.setValue("SaleDate_", dataIn.getFastDate("SaleDate_"));
            ds.setValue("AnnualNum_", dataIn.getDouble("AnnualNum_"));
            ds.setValue("SaleDays_", dataIn.getInt("SaleDays_"));
            ds.setValue("FinishDate_", dataIn.getFastDate("FinishDate_"));
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        return true;
    }

    // 计算报表
    public boolean countPeriodPart() throws DataValidateException, PartNotFindException {
        // Recomputes the achievement columns of every approved target for the year. Only approved
        // rows are reset and recomputed; unapproved rows keep whatever they hold.
        DataRow headIn = this.dataIn().head();

        String year = headIn.getString("Year_");
        // Only an empty string is rejected here; the year is then read again as an int so it can
        // fill the %d placeholders below.
        DataValidateException.stopRun(Lang.as("计算年份不允许为空！"), "".equals(year));
        int yearValue = headIn.getInt("Year_");

        BatchScript bs = new BatchScript(this);
        // Resetting first means columns the loop may skip (purchase figures for status other than
        // 1, targets with zero days, rates with zero divisors) end up as zero instead of keeping
        // stale values. The query below opens after this, so it reads the reset values.
        bs.add("update %s set", "t_part_period_target");
        bs.add("FirstPurNum_=0,FirstReceiveDate_=null,CountInNum_=0,DayAvgTarget_=0,DayAvgSaleNum_=0,");
        bs.add("CountSaleNum_=0,DayAvgRate_=0,TotalRate_=0");
        bs.add("where CorpNo_='%s' and Year_=%d and Final_=1", this.getCorpNo(), yearValue);
        bs.exec();

        // 判定是否使用新库（CSM）
        OurInfoEntity entity = ourInfoList.get(this.getCorpNo()).get();
        // The CSM flag sends getFirstPurInfo and getSaleNum to the new-style tables instead of the
        // older ones.
        boolean isCsm = entity.getOriginal_() == Original.CSM;

        // One helper query is shared by both private methods; each clears it before building its
        // own SQL.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        MysqlQuery ds = new MysqlQuery(this);
        ds.setMaximum(-1);
        ds.add("select * from %s", "t_part_period_target");
        ds.add("where CorpNo_='%s' and Year_=%d and Final_=1", this.getCorpNo(), yearValue);
        ds.open();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            int status = ds.getInt("Status_");
            ds.edit();
            // Only status 1 rows get first-purchase and inbound totals; other rows keep the zeros
            // written by the reset.
            if (status == 1) { // 如果是进货,要重算
                DataRow record = getFirstPurInfo(cdsTmp, partCode, isCsm);
                ds.setValue("FirstPurNum_", record.getDouble("FirstPurNum_"));
                ds.setValue("FirstReceiveDate_",
                        Utils.isEmpty(record.getString("FirstReceiveDate_")) ? null : record.getString("FirstReceiveDate_"));
                ds.setValue("CountInNum_", record.getDouble("CountABNum_"));
            }
            // "周期商品 计算平均目标=年度目标数/合同天数 "
            int days = ds.getInt("SaleDays_");
            // When SaleDays_ is 0 the contract length falls back to the day count from SaleDate_
            // to FinishDate_. For example, 90 days and AnnualNum_ 1000 give 1000/90 = 11.11, which
            // Utils.ceil turns into 12.
            if (days == 0) {
                days = ds.getFastDate("FinishDate_").subtract(Datetime.DateType.Day, ds.getFastDate("SaleDate_"));
            }
            // If the day count is still 0, DayAvgTarget_ stays 0, and the daily rate below is
            // skipped for that reason.
            if (days != 0) {
                ds.setValue("DayAvgTarget_", Utils.ceil((ds.getDouble("AnnualNum_") / days)));
            }

            // 周期商品累计销售量
            ds.setValue("CountSaleNum_", getSaleNum(cdsTmp, partCode, status, ds.getFastDate("SaleDate_").getDate(), isCsm));

            // 周期商品日均销售量
            days = new FastDate().subtract(Datetime.DateType.Day, ds.getFastDate("SaleDate_"));
            // Days elapsed from SaleDate_ to today. On the sale date itself this is 0, so
            // DayAvgSaleNum_ keeps its reset value. For example, 300 sold over 30 days gives 10 a
            // day.
            if (days != 0) {
                ds.setValue("DayAvgSaleNum_", ds.getDouble("CountSaleNum_") / days);

            }

            // 周期商品日均达成率
            if (ds.getDouble("DayAvgTarget_") != 0) {
                ds.setValue("DayAvgRate_",
                        Utils.roundTo(ds.getDouble("DayAvgSaleNum_") / ds.getDouble("DayAvgTarget_") * 100, -2));
            }

            // 周期商品年度总达成率
            if (ds.getDouble("AnnualNum_") != 0) {
                ds.setValue("TotalRate_",
                        Utils.roundTo(ds.getDouble("CountSaleNum_") / ds.getDouble("AnnualNum_") * 100, -2));
            }
            ds.post();
        }
        return true;
    }

    /**
     * Returns the quantity of approved outbound lines for the part dated on or after the given
     * date, minus the approved TranB2 quantity of document type tb over the same period. For
     * example, 500 shipped and 120 on consignment give 380. The CSM path reads
     * outbound_b/outbound_h with type LG; the older path reads TranB1B/TranB1H with type AG. The
     * subtraction always uses the TranB2 tables.
     */
    private double getSaleNum(MysqlQuery cdsTmp, String partCode, int status, String date, boolean isCsm) {
        cdsTmp.clear();
        String tb = "";
        if (isCsm) {
            //新库查询
            tb = TBType.LG.name();
            cdsTmp.add("select sum(b.num_) as Num_ from %s b", "outbound_b");
            cdsTmp.add("inner join %s h on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "outbound_h");
            cdsTmp.add("where b.corp_no_='%s' and b.part_code_='%s' and b.final_=1",
                    new Object[]{this.getCorpNo(), partCode});
            // The date is compared as a quoted string against the header date, so it must be in a
            // format the database can compare.
            cdsTmp.add("and h.tb_date_>='%s'", date);
        } else {
            //老库查询
            tb = TBType.AG.name();
            cdsTmp.add("select sum(b.Num_) as Num_ from %s b", "TranB1B");
            cdsTmp.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H");
            cdsTmp.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1",
                    new Object[]{this.getCorpNo(), partCode});
            cdsTmp.add("and h.TBDate_>='%s'", date);
        }

        // ag计算 出货 - 寄卖
        cdsTmp.openReadonly();
        double bcNum = cdsTmp.getDouble("Num_");

        // b2 计算 寄卖
        cdsTmp.clear();
        cdsTmp.add("select sum(b.Num_) as Num_ from %s b", "TranB2B");
        cdsTmp.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2H");
        // tb was chosen above by schema, so the same TranB2 query serves both paths.
        cdsTmp.add("where b.CorpNo_='%s' and b.PartCode_='%s' and h.TB_='%s' and b.Final_=1",
                new Object[]{this.getCorpNo(), partCode, tb});
        cdsTmp.add("and h.TBDate_>='%s'", date);
        cdsTmp.openReadonly();
        double agNum = cdsTmp.getDouble("Num_");
        return bcNum - agNum;
    }

    /**
     * Builds a row with FirstPurNum_, FirstReceiveDate_ and CountABNum_ for countPeriodPart. A
     * part missing from PartInfo throws PartNotFindException on both paths, even though only the
     * older path uses BomLevel_.
     */
    private DataRow getFirstPurInfo(MysqlQuery cdsTmp, String partCode, boolean isCsm) throws PartNotFindException {
        DataRow record = new DataRow();

        // 判断 PartCode 的 BomLevel
        cdsTmp.clear();
        cdsTmp.add("select BomLevel_ from %s where CorpNo_='%s' and Code_='%s'",
                new Object[]{"PartInfo", this.getCorpNo(), partCode});
        cdsTmp.openReadonly();
        if (cdsTmp.eof()) {
            throw new PartNotFindException(partCode);
        }
        int bomLevel = cdsTmp.getInt("BomLevel_");

        cdsTmp.clear();
        // Capping the query at one row while ordering by document date keeps only the earliest
        // approved line.
        cdsTmp.setMaximum(1);

        if (isCsm) {
            //新库计算
            cdsTmp.add("select h.et_date_,b.num_ from %s b", "inbound_apply_b");
            cdsTmp.add("inner join %s h on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "inbound_apply_h");
            cdsTmp.addWhere().eq("b.corp_no_", this.getCorpNo()).eq("b.part_code_", partCode)
                    .eq("b.final_", 1).build();
            cdsTmp.add("order by h.tb_date_");
            cdsTmp.openReadonly();
            // With no such line the number is 0.0 and the date is "", which countPeriodPart stores
            // as a null receive date.
            record.setValue("FirstPurNum_", cdsTmp.eof() ? 0.0 : cdsTmp.getDouble("num_"));
            record.setValue("FirstReceiveDate_",
                    cdsTmp.eof() ? "" : cdsTmp.getString("et_date_"));

            // 第一次进货后的总进货AB数量
            cdsTmp.clear();
            // The cap is lifted again because cdsTmp is shared, and getSaleNum runs on it next
            // without setting a maximum.
            cdsTmp.setMaximum(-1);
            // This total covers every approved inbound line for the part, with no date condition.
            cdsTmp.add("select sum(b.num_) as Num_ from %s b", "inbound_b");
            cdsTmp.add("inner join %s h on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "inbound_h");
            cdsTmp.addWhere().eq("b.corp_no_", this.getCorpNo()).eq("b.part_code_", partCode)
                    .eq("b.final_", 1).build();
            cdsTmp.openReadonly();
            record.setValue("CountABNum_", cdsTmp.getDouble("Num_"));
        } else {
            //老库计算
            String tableH = bomLevel > 0 ? "OrdH" : "PurH";
            String tableB = bomLevel > 0 ? "OrdB" : "PurB";
            String tb = bomLevel > 0 ? TBType.MK.name() : TBType.DA.name();
            String dateField = bomLevel > 0 ? "MakeDate_" : "ReceiveDate_";
            String numField = bomLevel > 0 ? "MakeNum_" : "Num_";

            // 第一次进货/制令单 日期和数量
            cdsTmp.add("select h.%s as ReceiveDate_,b.%s as Num_ from %s b", new Object[]{
                    dateField, numField, tableB});
            cdsTmp.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", tableH);
            cdsTmp.add("where b.CorpNo_='%s' and b.PartCode_='%s' and h.TB_='%s'",
                    new Object[]{this.getCorpNo(), partCode, tb});
            cdsTmp.add("and b.Final_=1");
            cdsTmp.add("order by h.TBDate_");
            cdsTmp.openReadonly();
            record.setValue("FirstPurNum_", cdsTmp.eof() ? 0.0 : cdsTmp.getDouble("Num_"));
            record.setValue("FirstReceiveDate_",
                    cdsTmp.eof() ? "" : cdsTmp.getString("ReceiveDate_"));

            // 第一次生产后的总生产AB数量
            String inTableH = bomLevel > 0 ? "TranC2H" : "TranA2H";
            String inTableB = bomLevel > 0 ? "TranC2B" : "TranA2B";
            String inTB = bomLevel > 0 ? TBType.AD.name() : TBType.AB.name();
            cdsTmp.clear();
            cdsTmp.setMaximum(-1);
            cdsTmp.add("select sum(b.Num_) as Num_ from %s b", inTableB);
            cdsTmp.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", inTableH);
            cdsTmp.add("where b.CorpNo_='%s' and b.PartCode_='%s' and h.TB_='%s' and b.Final_=1",
                    new Object[]{this.getCorpNo(), partCode, inTB});
            cdsTmp.openReadonly();
            record.setValue("CountABNum_", cdsTmp.getDouble("Num_"));
        }

        return record;
    }

}
