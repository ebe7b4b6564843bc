/*
 * Maintains pairs of a main part code and an allowed replacement part code for the current
 * corporation, and moves planned or picked quantities from a main part to its replacements. The
 * read methods join the pair table or the replacement log with PartInfo, PartStock or OrdB, and
 * return read-only results with state 1. append, appendReplacePartCode, modify and importExcel
 * write pairs only after both codes are found in PartInfo and the pair is not already registered.
 * replacePart works on a purchase plan and replacePartBA works on a draft pick list, each inside
 * one Transaction. They add the replacement quantities, copy secondary rows, write log entries and
 * queue MrpNumStockData through one UpdateManager, which runs just before commit.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.corp.EnableMakelistbByIt;
import site.diteng.common.make.entity.MakeListBSecondaryEntity;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.PartreplaceEntity;
import site.diteng.common.pdm.entity.PartreplaceLogEntity;
import site.diteng.common.pdm.entity.PartstockEntity;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.entity.Stocknum;
import site.diteng.common.stock.entity.Tranc2bEntity;
import site.diteng.common.stock.entity.Tranc2hEntity;

/**
 * 替换料维护
 */
@Component
public class SvrPartReplace implements IService {

    /**
     * Lists replacement pairs with the names, specs and units of both parts and the replacement
     * part's PartStock Stock_, ordered by main part code; when CWCode_ is given, Stock_ is
     * overwritten with the stock held in that warehouse for the current month.
     */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select pr.PartCode_,pr.RePartCode_,p1.Unit_,p1.Desc_,p1.Spec_,p2.Desc_ as ReDesc_,p2.Spec_ as ReSpec_");
        ds.add(",p2.Unit_ as ReUnit_,p2.Brand_,p2.Class1_,p2.Class2_,p2.Class3_,pr.Disable_,pr.Remark_,ps.Stock_");
        ds.add("from %s pr", "t_part_replace");
        // These are inner joins, so a pair is listed only when both codes exist in PartInfo and
        // the replacement has a PartStock row.
        ds.add("inner join %s p1 on pr.CorpNo_=p1.CorpNo_ and pr.PartCode_=p1.Code_", "PartInfo");
        ds.add("inner join %s p2 on pr.CorpNo_=p2.CorpNo_ and pr.RePartCode_=p2.Code_", "PartInfo");
        ds.add("inner join %s ps on pr.CorpNo_=ps.CorpNo_ and pr.RePartCode_=ps.Code_", "PartStock");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("pr.CorpNo_", handle.getCorpNo()).eq("pr.PartCode_");
        if (headIn.hasValue("Disable_")) {
            where.eq("Disable_", headIn.getBoolean("Disable_"));
        }
        // The three LIKE tests in each text filter are joined with OR inside one group, so a row
        // matches when the text is in the code, the description or the spec.
        SqlWhere search = where.AND();
        if (headIn.hasValue("PartCodeText_")) {
            search.like("p1.Code_", headIn.getString("PartCodeText_"), SqlWhere.LinkOptionEnum.All).or().
                    like("p1.Desc_", headIn.getString("PartCodeText_"), SqlWhere.LinkOptionEnum.All).or().
                    like("p1.Spec_", headIn.getString("PartCodeText_"), SqlWhere.LinkOptionEnum.All);
        }
        // The replacement text filter is its own group, ANDed with the main part text filter when
        // both are given.
        if (headIn.hasValue("RePartCodeText_")) {
            search.AND().like("p2.Code_", headIn.getString("RePartCodeText_"), SqlWhere.LinkOptionEnum.All).or().
                    like("p2.Desc_", headIn.getString("RePartCodeText_"), SqlWhere.LinkOptionEnum.All).or().
                    like("p2.Spec_", headIn.getString("RePartCodeText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by pr.PartCode_");
        ds.openReadonly();
        // 读取指定仓库的仓存
        if (headIn.hasValue("CWCode_")) {
            // The replacement codes are put in a set so the IN query lists each code once, however
            // many main parts share it.
            Set<String> partCodes = ds.records().stream().map(item -> item.getString("RePartCode_")).collect(Collectors.toSet());
            if (!Utils.isEmpty(partCodes)) {
                // Collectors.toMap throws IllegalStateException on a duplicate key, so this
                // expects at most one Stocknum row per part for this year-month and warehouse.
                Map<String, Double> map = EntityQuery.findMany(handle, Stocknum.class,
                                s -> s.eq("YM_", new Datetime().getYearMonth()).in("PartCode_", partCodes).eq("CWCode_", headIn.getString("CWCode_")))
                        .stream().collect(Collectors.toMap(Stocknum::getPartCode_, Stocknum::getStock_));
                // When no warehouse rows are found at all, the loop is skipped and every row keeps
                // its PartStock total; otherwise a row with no warehouse entry gets 0.0
                // (replacement "X" missing from the map shows Stock_ 0.0).
                while (!map.isEmpty() && ds.fetch()) {
                    String partCode = ds.getString("RePartCode_");
                    ds.setValue("Stock_", map.getOrDefault(partCode, 0.0));
                }
            }
        }
        return ds.setState(1).disableStorage();
    }

    /**
     * Lists logged replacements with class paths for both parts and the final part of the order
     * line, found by joining OrdB on order number and line, so a log row whose order line is gone
     * is not returned.
     */
    public DataSet logSearch(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select pr.PartCode_,pr.RePartCode_,p1.Desc_,p1.Spec_,p2.Desc_ as ReDesc_,p2.Spec_ as ReSpec_,");
        ds.add("p1.Class1_,p1.Class2_,p1.Class3_,pr.ReplaceDate_,pr.OrdNo_,pr.OrdIt_,");
        ds.add("p2.Class1_ as ReClass1_,p2.Class2_ as ReClass2_,p2.Class3_ as ReClass3_,");
        ds.add("b.PartCode_ as FinalPartCode,b.Desc_ as FinalPartDesc,b.Spec_ as FinalPartSpec");
        ds.add("from %s pr", "t_part_replace_log");
        ds.add("inner join %s p1 on pr.CorpNo_=p1.CorpNo_ and pr.PartCode_=p1.Code_", "PartInfo");
        ds.add("inner join %s p2 on pr.CorpNo_=p2.CorpNo_ and pr.RePartCode_=p2.Code_", "PartInfo");
        ds.add("inner join %s b on pr.CorpNo_=b.CorpNo_ and pr.OrdNo_=b.TBNo_ and pr.OrdIt_=b.It_", "OrdB");
        SqlWhere where = ds.addWhere(headIn);
        where.eq("pr.CorpNo_", handle.getCorpNo()).eq("pr.PartCode_");
        // Only start_date_time_ is tested, yet end_date_time_ is read as well, so both must be
        // sent together; toDayEnd makes the end date inclusive.
        if (headIn.hasValue("start_date_time_")) {
            where.between("pr.ReplaceDate_", headIn.getDatetime("start_date_time_"), headIn.getDatetime("end_date_time_").toDayEnd());
        }
        // Each text filter is ANDed on as a group of three OR'd LIKE tests on code, description
        // and spec.
        if (headIn.hasValue("FinalPartCodeText_")) {
            where = where.AND().like("b.PartCode_", headIn.getString("FinalPartCodeText_"), SqlWhere.LinkOptionEnum.All).or().
                    like("b.Desc_", headIn.getString("FinalPartCodeText_"), SqlWhere.LinkOptionEnum.All).or().
                    like("b.Spec_", headIn.getString("FinalPartCodeText_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("PartCodeText_")) {
            where = where.AND().like("p1.Code_", headIn.getString("PartCodeText_"), SqlWhere.LinkOptionEnum.All).or().
                    like("p1.Desc_", headIn.getString("PartCodeText_"), SqlWhere.LinkOptionEnum.All).or().
                    like("p1.Spec_", headIn.getString("PartCodeText_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("RePartCodeText_")) {
            where.AND().like("p2.Code_", headIn.getString("RePartCodeText_"), SqlWhere.LinkOptionEnum.All).or().
                    like("p2.Desc_", headIn.getString("RePartCodeText_"), SqlWhere.LinkOptionEnum.All).or().
                    like("p2.Spec_", headIn.getString("RePartCodeText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by pr.PartCode_");
        ds.openReadonly();
        // Builds a dash-joined class path per row: Class1 "A", Class2 "B" and Class3 "C" give
        // "A-B-C", "A","B","" give "A-B", and "A","","C" give "A--C", because Class3 is tested
        // first.
        ds.forEach(item -> {
            String partClass = "";
            if (!Utils.isEmpty(item.getString("Class3_"))) {
                partClass = String.format("%s-%s-%s", item.getString("Class1_"), item.getString("Class2_"), item.getString("Class3_"));
            } else if (!Utils.isEmpty(item.getString("Class2_"))) {
                partClass = String.format("%s-%s", item.getString("Class1_"), item.getString("Class2_"));
            } else {
                partClass = item.getString("Class1_");
            }
            item.setValue("partClass", partClass);
            // The same path rule is applied to the replacement part's ReClass columns.
            String rePartClass = "";
            if (!Utils.isEmpty(item.getString("ReClass3_"))) {
                rePartClass = String.format("%s-%s-%s", item.getString("ReClass1_"), item.getString("ReClass2_"), item.getString("ReClass3_"));
            } else if (!Utils.isEmpty(item.getString("ReClass2_"))) {
                rePartClass = String.format("%s-%s", item.getString("ReClass1_"), item.getString("ReClass2_"));
            } else {
                rePartClass = item.getString("ReClass1_");
            }
            item.setValue("rePartClass", rePartClass);
        });
        return ds.setState(1).disableStorage();
    }

    /**
     * Registers one pair; both codes are required by the annotations, must differ, must exist in
     * PartInfo, and the pair must not be registered yet.
     */
    @DataValidates({
            @DataValidate(value = "PartCode_", name = "主商品编号", message = "主商品编号不能为空"),
            @DataValidate(value = "RePartCode_", name = "替换商品编号", message = "替换商品编号不能为空")
    })
    public DataSet append(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        String partcode = headIn.getString("PartCode_");    // 主商品编号
        String repartcode = headIn.getString("RePartCode_");// 替换商品编号
        String remark = headIn.getString("Remark_");    // 备注
        if (partcode.equals(repartcode)) {
            throw new DataValidateException(Lang.as("主商品编号和替换商品编号不能相同"));
        }
        // The entity is opened on the (main, replacement) key and throws when a row exists, so the
        // handle kept here is always empty and is reused for the insert below.
        EntityOne<PartreplaceEntity> entity = EntityOne.open(handle, PartreplaceEntity.class, new String[]{partcode, repartcode}).
                isPresentThrow(() -> new DataQueryException(Lang.as("该商品替换料维护信息已经存在，不允许重复登记")));
        // 主商品编号是否存在
        EntityOne.open(handle, PartinfoEntity.class, new String[]{partcode})
                .isEmptyThrow(() -> new DataQueryException(Lang.as("该主商品不存在，请重新输入")));
        // 替换商品是否存在
        EntityOne.open(handle, PartinfoEntity.class, new String[]{repartcode})
                .isEmptyThrow(() -> new DataQueryException(Lang.as("该替换商品不存在，请重新输入")));
        // New pairs always start with Disable_ set to true; modify is the path that changes it.
        entity.orElseInsert(item -> {
            item.setPartCode_(partcode);
            item.setRePartCode_(repartcode);
            item.setRemark_(remark);
            item.setDisable_(true);
        });
        return entity.dataSet().setState(1);
    }

    /**
     * Registers several replacements for one main part: the head carries PartCode_ and each row
     * carries a RePartCode_.
     */
    public DataSet appendReplacePartCode(IHandle handle, DataSet headIn) throws DataValidateException, DataQueryException {
        // Every check and insert runs inside one Transaction, and commit is reached only after all
        // rows pass, so any exception skips the commit.
        try (Transaction tx = new Transaction(handle)) {
            // 主商品编号
            String partcode = headIn.head().getString("PartCode_");
            if (Utils.isEmpty(partcode)) {
                throw new DataValidateException(Lang.as("主商品编号不能为空"));
            }
            EntityOne.open(handle, PartinfoEntity.class, new String[] {partcode}).isEmptyThrow(
                    () -> new DataQueryException(String.format(Lang.as("主商品%s不存在，无法替换"), partcode)));

            while (headIn.fetch()) {
                // 替换商品编号
                String repartcode = headIn.getString("RePartCode_");
                if (Utils.isEmpty(repartcode)) {
                    throw new DataValidateException(Lang.as("替换商品编号不能为空"));
                }
                if (partcode.equals(repartcode)) {
                    throw new DataValidateException(Lang.as("主商品编号和替换商品编号不能相同"));
                }
                EntityOne.open(handle, PartinfoEntity.class, new String[] {repartcode}).isEmptyThrow(
                        () -> new DataQueryException(String.format(Lang.as("替换商品%s不存在，请重新选择"), repartcode)));

                // Looks up the exact corporation, main and replacement triple before appending; a
                // match stops the whole batch.
                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select *");
                ds.add("from %s", "t_part_replace");
                SqlWhere where = ds.addWhere();
                where.eq("CorpNo_", handle.getCorpNo());
                where.eq("PartCode_", partcode);
                where.eq("RePartCode_", repartcode);
                where.build();
                ds.open();
                if (!ds.eof()) {
                    throw new DataQueryException(
                            String.format(Lang.as("主料号%s已存在替换料号%s"), partcode, repartcode));
                }
                // Unlike append, no remark is stored here, and the audit user and date columns are
                // filled in by hand.
                ds.append();
                ds.setValue("CorpNo_", handle.getCorpNo());
                ds.setValue("PartCode_", partcode);
                ds.setValue("RePartCode_", repartcode);
                ds.setValue("Disable_", true);
                ds.setValue("UpdateUser_", handle.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.setValue("AppUser_", handle.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
            }
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    @DataValidates({
            @DataValidate(value = "PartCode_", name = "主商品编号", message = "主商品编号不能为空"),
            @DataValidate(value = "RePartCode_", name = "替换商品编号", message = "替换商品编号不能为空")
    })
    public DataSet download(IHandle handle, DataRow headIn) throws DataValidateException {
        String partcode = headIn.getString("PartCode_");    // 主商品编号
        String repartcode = headIn.getString("RePartCode_");// 替换商品编号
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select pr.*,p1.Unit_,p1.Desc_,p1.Spec_,p2.Unit_ as ReUnit_,p2.Desc_ as ReDesc_,p2.Spec_ as ReSpec_");
        ds.add("from %s pr", "t_part_replace");
        ds.add("inner join %s p1 on pr.CorpNo_=p1.CorpNo_ and pr.PartCode_=p1.Code_", "PartInfo");
        ds.add("inner join %s p2 on pr.CorpNo_=p2.CorpNo_ and pr.RePartCode_=p2.Code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("pr.CorpNo_", handle.getCorpNo());
        where.eq("pr.PartCode_", partcode);
        where.eq("pr.RePartCode_", repartcode);
        where.build();
        ds.openReadonly();
        // stopRun throws when its condition is true, so an empty result raises the not-found
        // message.
        DataValidateException.stopRun(Lang.as("该商品替换料维护信息不存在"), ds.eof());
        return ds.setState(1);
    }

    /**
     * Part picker: lists parts of the corporation with their PartStock Stock_, excluding rows
     * whose Used_ is 2 or whose Classify_ is 1.
     */
    public DataSet searchPartinfo(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select p.Unit_,p.Desc_,p.Spec_,p.Brand_,p.Code_ as PartCode_,p.Class1_,p.Class2_,p.Class3_,ps.Stock_");
        ds.add("from %s p", "PartInfo");
        ds.add("inner join %s ps on ps.CorpNo_=p.CorpNo_ and ps.Code_=p.Code_", "PartStock");
        SqlWhere where = ds.addWhere();
        where.eq("p.CorpNo_", handle.getCorpNo());
        where.neq("p.Used_", 2);
        where.neq("p.Classify_", 1);
        SqlWhere search = where.AND();
        // SearchText_ matches code, description or spec; the Desc_, Spec_ and Brand_ filters below
        // are each ANDed on separately.
        if (headIn.hasValue("SearchText_")) {
            search.like("p.Code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().like(
                    "p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or().like(
                    "p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("Desc_")) {
            where.like("p.Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("Spec_")) {
            where.like("p.Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("Brand_")) {
            where.like("p.Brand_", headIn.getString("Brand_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("PartClass_")) {
            // PartClass_ is a path split on "->": "A->B" filters Class1_ = A and Class2_ = B,
            // leaving Class3_ free.
            String[] partClass = headIn.getString("PartClass_").split("->");
            if (partClass.length > 0) {
                where.eq("p.Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                where.eq("p.Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                where.eq("p.Class3_", partClass[2]);
            }
        }
        // Any value in stock, whatever it is, limits the list to parts with Stock_ above zero.
        if (headIn.hasValue("stock")) {
            where.gt("ps.Stock_", 0);
        }
        // maxRecord caps how many rows the query returns.
        if (headIn.hasValue("maxRecord")) {
            where.sqlText().setMaximum(headIn.getInt("maxRecord"));
        }
        where.build();
        ds.openReadonly();
        return ds.setState(1);
    }

    /**
     * Changes a pair found by UID_, rewriting both codes, the remark and Disable_ after the same
     * checks as append.
     */
    @DataValidates({
            @DataValidate(value = "PartCode_", name = "主商品编号", message = "主商品编号不能为空"),
            @DataValidate(value = "RePartCode_", name = "替换商品编号", message = "替换商品编号不能为空")
    })
    public DataSet modify(IHandle handle, DataRow headIn) throws DataValidateException, DataQueryException {
        String uid = headIn.getString("UID_");
        String partcode = headIn.getString("PartCode_");    // 主商品编号
        String repartcode = headIn.getString("RePartCode_");// 替换商品编号
        String remark = headIn.getString("Remark_");    // 备注
        boolean disable = headIn.getBoolean("Disable_");
        if (partcode.equals(repartcode)) {
            throw new DataValidateException(Lang.as("主商品编号和替换商品编号不能相同"));
        }
        // 主商品编号是否存在
        EntityOne.open(handle, PartinfoEntity.class, new String[]{partcode})
                .isEmptyThrow(() -> new DataQueryException(Lang.as("该主商品不存在，请重新输入")));
        // 替换商品是否存在
        EntityOne.open(handle, PartinfoEntity.class, new String[]{repartcode})
                .isEmptyThrow(() -> new DataQueryException(Lang.as("该替换商品不存在，请重新输入")));
        EntityOne<PartreplaceEntity> entity = EntityOne.open(handle, PartreplaceEntity.class, e -> {
            e.eq("UID_", uid);
        });
        // A second read of the same UID_ row gives the stored codes to compare with the new ones.
        PartreplaceEntity configEntity = EntityOne.open(handle, PartreplaceEntity.class, e -> {
            e.eq("UID_", uid);
        }).get();
        // The uniqueness check runs only when a code changes, so resaving an unchanged pair does
        // not collide with its own row; changing A/B to A/C fails if A/C already exists.
        if (!configEntity.getPartCode_().equals(partcode) || !configEntity.getRePartCode_().equals(repartcode)) {
            EntityOne.open(handle, PartreplaceEntity.class, new String[]{partcode, repartcode})
                    .isPresentThrow(() -> new DataQueryException(Lang.as("该商品替换料维护信息已经存在，不允许重复登记")));
        }
        entity.update(item -> {
            item.setPartCode_(partcode);
            item.setRePartCode_(repartcode);
            item.setRemark_(remark);
            item.setDisable_(disable);
        });
        return entity.dataSet().setState(1);
    }

    /**
     * Imports rows of PartCode_, RePartCode_ and Remark_; each row must name two existing parts
     * and a pair not yet registered, and the first failing row stops the import.
     */
    public DataSet importExcel(IHandle handle, DataSet headIn) throws DataValidateException, DataQueryException {
        // An empty input stops the import before any row is read.
        DataValidateException.stopRun(Lang.as("导入数据为空，无法执行！"), headIn.eof());
        headIn.first();
        // Unlike appendReplacePartCode, this loop opens no Transaction of its own.
        while (headIn.fetch()) {
            String partcode = headIn.getString("PartCode_");
            String repartcode = headIn.getString("RePartCode_");
            String remark = headIn.getString("Remark_");
            DataValidateException.stopRun(Lang.as("导入的主商品编号为空，无法执行！"), Utils.isEmpty(partcode));
            DataValidateException.stopRun(Lang.as("导入替换商品编号为空，无法执行！"), Utils.isEmpty(repartcode));
            // 主商品编号是否存在
            EntityOne.open(handle, PartinfoEntity.class, new String[]{partcode})
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("导入的主商品有不存在的，请重新导入")));
            // 替换商品是否存在
            EntityOne.open(handle, PartinfoEntity.class, new String[]{repartcode})
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("导入的替换商品有不存在的，请重新导入")));
            // isPresentThrow leaves an empty entity for a new pair, and orElseInsert then creates
            // it with Disable_ set to true.
            EntityOne<PartreplaceEntity> entity = EntityOne.open(handle, PartreplaceEntity.class, new String[]{partcode, repartcode}).
                    isPresentThrow(() -> new DataQueryException(Lang.as("导入的数据中有商品替换料维护信息已经存在，不允许重复登记")));
            entity.orElseInsert(item -> {
                item.setPartCode_(partcode);
                item.setRePartCode_(repartcode);
                item.setRemark_(remark);
                item.setDisable_(true);
            });
        }
        return new DataSet().setState(1);
    }

    /**
     * Replaces part of a main part's purchase plan quantity on one order line: the head gives
     * OrdNo_, OrdIt_, PartCode_ and the total ReplaceNum_, and each row gives a RePartCode_ and
     * its own ReplaceNum_.
     */
    @DataValidates({
            @DataValidate(value = "OrdNo_", message = "订单单号不允许为空！"),
            @DataValidate(value = "PartCode_", message = "主商品编号不允许为空！"),
    })
    public DataSet replacePart(IHandle handle, DataSet dataIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            // 订单单号
            String ordNo = dataIn.head().getString("OrdNo_");
            // 主商品编号
            String partCode = dataIn.head().getString("PartCode_");
            // 订单行号
            String ordIt = dataIn.head().getString("OrdIt_");

            // 采购计划是否按订单序号区分
            boolean isBYIt = EnableMakelistbByIt.isOn(handle);
            // 获取采购计划单信息
            EntityMany<Makelistb> makeB = EntityMany.open(handle, Makelistb.class, new String[]{ordNo, ordIt}).isEmptyThrow(
                    () -> new DataQueryException(String.format(Lang.as("订单 %s 没有对应的采购计划！无法替换！"), ordNo)));
            // locate must find the main part among the plan lines of this order and line, or the
            // replacement stops.
            if (!makeB.dataSet().locate("PartCode_", partCode)) {
                throw new DataQueryException(String.format(Lang.as("订单 %s 不存在材料 %s，无法替换！"), ordNo, partCode));
            }
            // 获取采购子件明细信息
            EntityMany<MakeListBSecondaryEntity> makeSD = EntityMany.open(handle, MakeListBSecondaryEntity.class, n -> {
                n.eq("tb_no_", ordNo);
                if (isBYIt) {
                    n.eq("it_", ordIt);
                }
            });
            if (isBYIt && makeSD.isEmpty()) {
                makeSD = EntityMany.open(handle, MakeListBSecondaryEntity.class, new String[]{ordNo});
            }

            for (Makelistb item : makeB) {
                // 获取未完成数量
                if (partCode.equals(item.getPartCode_()) && Utils.roundTo(item.getNeedNum_() - item.getTakeNum_(), -4) < dataIn.head().getDouble("ReplaceNum_")) {
                    throw new DataValidateException(String.format(Lang.as("替换数量大于主商品 %s 的需求数量，无法替换！"), partCode));
                }
            }

            // 获取默认仓库
            String cwCode = DefaultCWCode.getString(handle);
            // Stock changes are queued on this UpdateManager against StockTotalBook for the
            // current month and applied together by execute at the end.
            UpdateManager um = new UpdateManager(handle);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());

            // Plan lines inserted for replacements reuse the date of the first plan line.
            Datetime tbDate = makeB.get(0).getTBDate_();
            while (dataIn.fetch()) {
                // 参数
                // 替换商品
                String rePartCode = dataIn.getString("RePartCode_");
                // 替换数量
                double replaceNum = dataIn.getDouble("ReplaceNum_");
                // Each row quantity must be positive; only the head ReplaceNum_ is checked against
                // the outstanding quantity and taken off the main part.
                DataValidateException.stopRun(Lang.as("替换材料数量不能小于或等于0！"), replaceNum <= 0);

                // 数据库查询
                // 替换商品库存数量
                EntityOne<PartstockEntity> stock = EntityOne.open(handle, PartstockEntity.class, new String[]{rePartCode}).isEmptyThrow(
                        () -> new DataQueryException(String.format(Lang.as("料号 %s 不存在！无法替换！"), rePartCode)));
                // 判断采购计划表有没有相同料号
                if (makeB.dataSet().locate("PartCode_;OrdIt_", rePartCode, ordIt)) {
                    // When the replacement is already planned on this line, its NeedNum_ grows by
                    // the row quantity instead of a new line being added.
                    makeB.updateAll(b -> {
                        if (rePartCode.equals(b.getPartCode_())) {
                            b.setNeedNum_(b.getNeedNum_() + replaceNum);
                        }
                    });
                } else {
                    // 没有插入新数据
                    List<Makelistb> list = new ArrayList<>();
                    // Otherwise a new plan line is made for the replacement, with nothing taken or
                    // requested yet and the current PartStock stock recorded.
                    Makelistb makeEntity = makeB.newEntity();
                    makeEntity.setTBDate_(tbDate);
                    makeEntity.setOrdNo_(ordNo);
                    makeEntity.setOrdIt_(Integer.valueOf(ordIt));
                    makeEntity.setPartCode_(rePartCode);
                    makeEntity.setNeedNum_(replaceNum);
                    makeEntity.setTakeNum_(0d);
                    makeEntity.setReqNum_(0d);
                    // 替换商品当前库存
                    makeEntity.setCurStock_(stock.get().getStock_());
                    makeEntity.setRemark_("");
                    list.add(makeEntity);
                    makeB.insert(list);
                }

                // 插入替换料日志
                EntityMany.open(handle, PartreplaceLogEntity.class).insert(p -> {
                    p.setOrdNo_(ordNo);
                    p.setReplaceType_(PartreplaceLogEntity.ReplaceType.采购);
                    p.setOrdIt_(Integer.valueOf(ordIt));
                    p.setPartCode_(partCode);
                    p.setRePartCode_(rePartCode);
                    p.setNum_(replaceNum);
                });

                // 插入采购子件表数据
                for (MakeListBSecondaryEntity item : makeSD) {
                    if (partCode.equals(item.getPart_code_())) {
                        if (makeSD.dataSet().locate("tb_no_;it_;part_code_;proc_code_",
                                ordNo, item.getIt_(), rePartCode, item.getProc_code_())) {
                            continue;
                        }
                        makeSD.insert(d -> {
                            d.setTb_no_(ordNo);
                            d.setIt_(item.getIt_());
                            d.setPart_code_(rePartCode);
                            d.setProc_code_(item.getProc_code_());
                            d.setAss_num_(item.getAss_num_());
                            d.setBase_num_(item.getBase_num_());
                            d.setLose_rate_(item.getLose_rate_());
                            d.setFixed_loss_(item.getFixed_loss_());
                        });
                    }
                }
                // 转移月结
                MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(rePartCode);
                data.setCwCode(cwCode);
                data.setPlanNum(replaceNum);
            }

            // 主商品数量修改
            for (Makelistb item : makeB) {
                if (partCode.equals(item.getPartCode_())) {
                    // 减去替换数量
                    double num = Utils.roundTo(item.getNeedNum_() - dataIn.head().getDouble("ReplaceNum_"), -4);
                    item.setNeedNum_(num < 0 ? 0d : num);
                    item.post();
                    // 是否需要删除 并且需求量为0
                    if (dataIn.head().hasValue("IsDelete_") && item.getNeedNum_() == 0d) {
                        // 删除采购单
                        DataRow mDataIn = dataIn.head();
                        // With IsDelete_ set, a line whose need reaches zero is passed to the plan
                        // deletion service, using the head row as its input.
                        ManufactureServices.TAppMakePlan.deleteMakeList.callLocal(handle, mDataIn);
                    }
                }
            }
            // 原材料转移月结
            MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
            data.setDate(new FastDate());
            data.setPartCode(partCode);
            data.setCwCode(cwCode);
            data.setPlanNum(-Double.valueOf(dataIn.head().getDouble("ReplaceNum_")));
            um.execute();
            tx.commit();
        }

        return new DataSet().setState(1);
    }

    @DataValidates({
            @DataValidate(value = "TBNo_", message = "领料单号不允许为空！"),
            @DataValidate(value = "It_", message = "领料单序不允许为空！"),
    })
    public DataSet replacePartBA(IHandle handle, DataSet dataIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            // 领料单号
            String tbNo = dataIn.head().getString("TBNo_");
            // 领料单序
            String itNo = dataIn.head().getString("It_");

            // 采购计划是否按订单序号区分
            boolean isBYIt = EnableMakelistbByIt.isOn(handle);

            // 获取转入单据
            // 领料单(s40)
            EntityOne<Tranc2hEntity> dsH = EntityOne.open(handle, Tranc2hEntity.class, new String[]{tbNo})
                    .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
            // Only a pick list whose Status_ is 0 can be changed; the message calls this the draft
            // state.
            if (dsH.get().getStatus_() != 0) {
                throw new DataQueryException(String.format(Lang.as("当前领料单 %s 不是草稿状态，不允许进行替换！"), tbNo));
            }
            // 领料单明细(s41)
            EntityMany<Tranc2bEntity> dsB = EntityMany.open(handle, Tranc2bEntity.class, new String[]{tbNo})
                    .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("领料单 %s 不存在领料明细，无法替换！"), tbNo)));
            DataSet dataB = dsB.dataSet();
            // locate leaves the cursor of dataB on the chosen line, so every dataB read below
            // comes from that line.
            if (!dataB.locate("It_", itNo)) {
                throw new DataQueryException(String.format(Lang.as("领料单明细 %s-%s 不存在，无法替换！"), tbNo, itNo));
            }
            // The head ReplaceNum_ may not exceed the line's Num_; 5 against a line of 4 is
            // rejected.
            if (dataB.getDouble("Num_") < dataIn.head().getDouble("ReplaceNum_")) {
                throw new DataQueryException(String.format(Lang.as("替换数量大于主商品 %s 的需求数量，无法替换！"), dataB.getString("PartCode_")));
            }

            // 库位
            String wkNo = dataB.getString("WKNo_");
            // 备注
            String remark = dataB.getString("Remark_");
            // 仓库
            String cwCode = dataB.getString("CWCode_");
            // 工序编码
            String procCode = dataB.getString("ProcCode_");
            // 商品编号
            String partCode = dataB.getString("PartCode_");
            // 领料的订单单号
            String ordNo = dataB.getString("OrdNo_");
            // 领料的订单序号
            int ordIt = dataB.getInt("OrdIt_");
            // 供lambda使用
            String ordNoFinal = ordNo;

            // 获取采购计划单信息
            EntityMany<Makelistb> makeB = EntityMany.open(handle, Makelistb.class, p -> {
                p.eq("OrdNo_", ordNo);
                if (isBYIt)
                    p.eq("OrdIt_", ordIt);
            });
            if (isBYIt && makeB.isEmpty()) {
                makeB = EntityMany.open(handle, Makelistb.class, new String[]{ordNo}).isEmptyThrow(
                        () -> new DataQueryException(String.format(Lang.as("订单 %s 没有对应的采购计划！无法替换！"), ordNoFinal)));
            } else {
                makeB.isEmptyThrow(
                        () -> new DataQueryException(String.format(Lang.as("订单 %s 没有对应的采购计划！无法替换！"), ordNoFinal)));
            }
            if (!makeB.dataSet().locate("PartCode_", partCode)) {
                throw new DataQueryException(String.format(Lang.as("订单 %s 不存在材料 %s，无法替换！"), ordNo, partCode));
            }

            // 获取采购子件明细信息
            EntityMany<MakeListBSecondaryEntity> makeSD = EntityMany.open(handle, MakeListBSecondaryEntity.class, n -> {
                n.eq("tb_no_", ordNo);
                if (isBYIt) {
                    n.eq("it_", ordIt);
                }
            });
            if (isBYIt && makeSD.isEmpty()) {
                makeSD = EntityMany.open(handle, MakeListBSecondaryEntity.class, new String[]{ordNo});
            }

            // Plan lines inserted for replacements reuse the date of the first plan line.
            Datetime tbDate = makeB.get(0).getTBDate_();
            UpdateManager um = new UpdateManager(handle);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());

            while (dataIn.fetch()) {
                // 明细序号
                int it = dsB.size() + 1;
                // 替换商品
                String rePartCode = dataIn.getString("RePartCode_");
                // 替换料合计数量
                double replaceNum = dataIn.getDouble("ReplaceNum_");
                DataValidateException.stopRun(Lang.as("替换材料数量不能小于或等于0！"), replaceNum <= 0);

                // 替换商品库存数量
                EntityOne<PartstockEntity> stock = EntityOne.open(handle, PartstockEntity.class, new String[]{rePartCode}).isEmptyThrow(
                        () -> new DataQueryException(String.format(Lang.as("料号 %s 不存在！无法替换！"), rePartCode)));
                // 判断领料单里面是否存在相同料号
                if (dsB.dataSet().locate("PartCode_;OrdNo_;OrdIt_", rePartCode, ordNo, ordIt)) {
                    // 有相同料号 只修改数量即可
                    dsB.updateAll(b -> {
                        if (rePartCode.equals(b.getPartCode_()) && ordNoFinal.equals(b.getOrdNo_()) && ordIt == b.getOrdIt_()) {
                            // 数量
                            b.setNum_(b.getNum_() + replaceNum);
                            // 数量1(sku)
                            b.setNum1_(b.getRate1_() == 0d ? b.getNum_() : Utils.roundTo(b.getNum_() / b.getRate1_(), -4));
                            // 金额
                            b.setOriAmount_(Utils.roundTo(b.getOriUP_() * b.getNum_(), -4));
                        }
                    });
                } else {
                    // 没有 插入数据

                    // 替换商品库存数量不足则报错
                    if (replaceNum > stock.get().getStock_()) {
                        // The stock check applies only when a new line is added, not when an
                        // existing line grows.
                        throw new DataQueryException(String.format(Lang.as("替换材料 %s 的库存不足，无法替换！"), rePartCode));
                    }
                    // 替换商品信息数据库查询
                    EntityOne<PartinfoEntity> part = EntityOne.open(handle, PartinfoEntity.class, new String[]{rePartCode}).isEmptyThrow(
                            () -> new DataQueryException(String.format(Lang.as("不存在商品料号为 %s，无法替换！"), rePartCode)));
                    // 领料单插入
                    List<Tranc2bEntity> list1 = new ArrayList<>();
                    Tranc2bEntity tranc2b = dsB.newEntity();
                    tranc2b.setTBNo_(tbNo);
                    tranc2b.setIt_(it);
                    tranc2b.setPartCode_(rePartCode);
                    tranc2b.setDesc_(part.get().getDesc_());
                    tranc2b.setSpec_(part.get().getSpec_());
                    tranc2b.setUnit_(part.get().getUnit_());
                    // Rate1_ is the part's BoxNum_, or 1 when that is 0, so the Num1_ division
                    // below never divides by zero.
                    tranc2b.setRate1_(part.get().getBoxNum_() == 0d ? 1 : part.get().getBoxNum_());
                    tranc2b.setNum_(replaceNum);
                    tranc2b.setNum1_(Utils.roundTo(replaceNum / tranc2b.getRate1_(), -4));
                    tranc2b.setOrdNo_(ordNo);
                    tranc2b.setOrdIt_(ordIt);
                    tranc2b.setSpareNum_(0d);
                    tranc2b.setOriUP_(part.get().getInUP_());
                    tranc2b.setOriAmount_(Utils.roundTo(tranc2b.getOriUP_() * replaceNum, -4));
                    tranc2b.setCostUP_(part.get().getCostUP_());
                    tranc2b.setRemark_(remark);
                    tranc2b.setCWCode_(cwCode);
                    tranc2b.setFinal_(false);
                    // 当前商品库存
                    tranc2b.setCurStock_(stock.get().getStock_());
                    // 沿用原明细仓位
                    tranc2b.setWKNo_(wkNo);
                    tranc2b.setProcCode_(procCode);
                    list1.add(tranc2b);
                    dsB.insert(list1);
                }

                // 插入采购单
                boolean isMakeB = isBYIt ? makeB.dataSet().locate("OrdIt_;PartCode_", ordIt, rePartCode) : makeB.dataSet().locate("PartCode_", rePartCode);
                if (isMakeB) {
                    // 有相同料号 只修改数量即可
                    makeB.updateAll(b -> {
                        if (rePartCode.equals(b.getPartCode_())) {
                            b.setNeedNum_(b.getNeedNum_() + replaceNum);
                        }
                    });
                } else {
                    // 没有插入新数据
                    makeB.insert(p -> {
                        p.setTBDate_(tbDate);
                        p.setOrdNo_(ordNoFinal);
                        p.setOrdIt_(Integer.valueOf(ordIt));
                        p.setPartCode_(rePartCode);
                        p.setNeedNum_(replaceNum);
                        p.setTakeNum_(0d);
                        p.setReqNum_(0d);
                        // 替换商品当前库存
                        p.setCurStock_(stock.get().getStock_());
                        p.setRemark_("");
                    });
                }

                // 插入采购子件表数据
                for (MakeListBSecondaryEntity item : makeSD) {
                    if (partCode.equals(item.getPart_code_())) {
                        if (makeSD.dataSet().locate("tb_no_;it_;part_code_;proc_code_",
                                ordNo, item.getIt_(), rePartCode, item.getProc_code_())) {
                            continue;
                        }
                        makeSD.insert(d -> {
                            d.setTb_no_(ordNo);
                            d.setIt_(item.getIt_());
                            d.setPart_code_(rePartCode);
                            d.setProc_code_(item.getProc_code_());
                            d.setAss_num_(item.getAss_num_());
                            d.setBase_num_(item.getBase_num_());
                            d.setLose_rate_(item.getLose_rate_());
                            d.setFixed_loss_(item.getFixed_loss_());
                        });
                    }
                }
                // 转移月结
                MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(rePartCode);
                data.setCwCode(cwCode);
                data.setPlanNum(replaceNum);

                // 插入替换料日志
                EntityMany.open(handle, PartreplaceLogEntity.class).insert(p -> {
                    p.setOrdNo_(ordNo);
                    p.setReplaceType_(PartreplaceLogEntity.ReplaceType.领料);
                    p.setOrdIt_(Integer.valueOf(ordIt));
                    p.setPartCode_(partCode);
                    p.setRePartCode_(rePartCode);
                    p.setNum_(replaceNum);
                });
            }

            // 主商品数量修改
            boolean reSort = false;
            // 需要删除的行
            List<Tranc2bEntity> lists = new ArrayList<>();
            // The head ReplaceNum_ is taken off only the located It_ line of the main part for the
            // same order. A line whose Num_ exactly equals that
            // total is queued for deletion instead of being reduced.
            for (Tranc2bEntity item : dsB) {
                if (partCode.equals(item.getPartCode_())) {
                    if (ordNo.equals(item.getOrdNo_()) && itNo.equals(String.valueOf(item.getIt_()))) {
                        // The equality test is exact on doubles, so a line deleted here must hold
                        // exactly the head total.
                        if (item.getNum_() == dataIn.head().getDouble("ReplaceNum_")) {
                            // 数量相等需要判断序号 需要删除该行
                            reSort = true;
                            lists.add(item);
                        } else {
                            // 减去替换数量
                            item.setNum_(item.getNum_() - dataIn.head().getDouble("ReplaceNum_"));
                            // 数量1(sku)
                            item.setNum1_(item.getRate1_() == 0d ? item.getNum_() : Utils.roundTo(item.getNum_() / item.getRate1_(), -4));
                            // 金额
                            item.setOriAmount_(Utils.roundTo(item.getOriUP_() * item.getNum_(), -4));
                            // Lines kept are reduced by the head total, with Num1_ and OriAmount_
                            // recomputed the same way as for added quantity.
                            item.post();
                        }
                    }
                }
            }
            // 删除需要删除的行
            dsB.deleteAll(lists);

            // Each plan line of the main part loses the head ReplaceNum_, floored at zero.
            for (Makelistb item : makeB) {
                if (partCode.equals(item.getPartCode_())) {
                    // 减去替换数量
                    double num = Utils.roundTo(item.getNeedNum_() - dataIn.head().getDouble("ReplaceNum_"), -4);
                    item.setNeedNum_(num < 0 ? 0d : num);
                    item.post();
                }
            }

            // 原材料转移月结
            MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
            data.setDate(new FastDate());
            data.setPartCode(partCode);
            data.setCwCode(cwCode);
            data.setPlanNum(-Double.valueOf(dataIn.head().getDouble("ReplaceNum_")));
            um.execute();
            if (reSort) {
                dsB.updateAll(b -> {
                    // 设置序号
                    b.setIt_(b.findRecNo());
                });
            }
            tx.commit();
        }
        return new DataSet().setState(1);
    }
}
