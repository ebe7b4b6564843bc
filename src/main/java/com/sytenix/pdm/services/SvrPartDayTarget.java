/*
 * Keeps per-site daily sales targets for parts in t_part_day_target, keyed by corporation, site
 * (CWGroup_) and part code. It also imports the spreadsheets that feed this data: return lines
 * into the sale detail table, consigned (FBA) stock, the part-to-SKU mapping and the
 * location-to-site mapping. The add, edit, delete and target-import calls all go through open(),
 * which returns an editable query holding one corp/site/part row, or no row. New rows get their
 * default values from appendRow() before the caller posts them. Each call that writes the target
 * table requires a site in the dataIn head. Return lines without CWCode_ need the location mapping
 * that importCWExcel loads.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.exception.WorkingException;

// 商品日均目标（按站点 CWGroup_）及其导入的销售/退货明细、FBA库存、Sku对照、库位对照
@Component
@Scope("prototype")
public class SvrPartDayTarget extends CustomService {
    /**
     * Target table shared by search(), searchPart() and open(), so the corp/site/part key for
     * every target read and write lives here.
     */
    private static final String TARGET = "t_part_day_target";

    /**
     * Lists the parts already added to one site with their target fields. The inner join to
     * PartInfo drops target rows whose part code has no PartInfo row.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("pd.CorpNo_", this.getCorpNo());
        f.byField("pd.CWGroup_", headIn.getString("CWGroup_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[] { "pd.PartCode_", "pi.Desc_", "pi.Spec_" }, headIn.getString("SearchText_"));
        // A category filter is added only when its head field has a value. With an empty head,
        // only the corp and site filters apply.
        for (String field : new String[] { "Brand_", "Class1_", "Class2_", "Class3_" }) {
            if (headIn.hasValue(field))
                f.byField("pi." + field, headIn.getString(field));
        }
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select pd.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,pd.DayTarget_,pd.DayTarget7_,pd.DayCoefficient_,pd.DayMultiple_");
        f.add("from %s pd", TARGET);
        f.add("inner join %s pi on pd.CorpNo_=pi.CorpNo_ and pd.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("order by pi.Brand_,pi.Class1_,pi.Desc_,pi.Spec_");
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 查询未加入此站点的商品
    public boolean searchPart() {
        DataRow headIn = this.dataIn().head();
        // Loads the codes already on this site first; the loop below uses this set to skip those
        // parts among the PartInfo matches.
        MysqlQuery used = new MysqlQuery(this);
        used.add("select PartCode_ from %s", TARGET);
        used.addWhere().eq("CorpNo_", this.getCorpNo()).eq("CWGroup_", headIn.getString("CWGroup_")).build();
        used.openReadonly();
        Set<String> codes = new HashSet<>();
        while (used.fetch())
            codes.add(used.getString("PartCode_"));

        // Page size defaults to 500 when MaxRecord_ is not given.
        int max = headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500;
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        // Only parts with Used_ below 2 and Classify_ other than 1 are offered.
        f.byParam("pi.Used_<2");
        f.byParam("pi.Classify_<>1");
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[] { "pi.Code_", "pi.Desc_", "pi.Spec_", "pi.PYCode_" }, headIn.getString("SearchText_"));
        for (String field : new String[] { "Brand_", "Class1_", "Class2_", "Class3_" }) {
            if (headIn.hasValue(field))
                f.byField("pi." + field, headIn.getString(field));
        }
        // Widens the fetch limit by the number of codes already on the site, so that after they
        // are skipped up to max rows can still be returned. With max 500 and 30 codes on the site,
        // up to 530 rows are read, and the loop stops once 500 new ones are appended.
        f.setMaximum(max + codes.size());
        f.add("select pi.Code_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,pi.Unit_ from %s pi",
                "PartInfo");
        f.setOrderText("order by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");
        MysqlQuery ds = f.openReadonly();
        DataSet dataOut = this.dataOut();
        // Stops when the query runs out or dataOut reaches max. A row is copied only when its code
        // is not already on the site.
        while (ds.fetch() && dataOut.size() < max) {
            if (!codes.contains(ds.getString("Code_")))
                dataOut.append().current().copyValues(ds.current());
        }
        return true;
    }

    /**
     * Adds each PartCode_ in dataIn to the site with appendRow defaults. Parts already on the site
     * are skipped, so sending the same code twice adds it once. There is no transaction, so rows
     * posted before an exception stay posted.
     */
    public boolean append() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        String cwGroup = dataIn.head().getString("CWGroup_");
        // The site is mandatory; an empty CWGroup_ stops the call before any row is read.
        DataValidateException.stopRun(Lang.as("站点不允许为空！"), Utils.isEmpty(cwGroup));
        // Rewinding before the fetch loop makes it cover every input row, wherever the cursor was
        // left.
        dataIn.first();
        while (dataIn.fetch()) {
            MysqlQuery ds = open(cwGroup, dataIn.getString("PartCode_"));
            if (ds.eof()) {
                appendRow(ds, cwGroup, dataIn.getString("PartCode_"));
                // appendRow only fills in values; this post writes the new row.
                ds.post();
            }
        }
        return true;
    }

    /**
     * Updates the targets of parts already on the site, all in one transaction. A part not yet
     * added throws WorkingException, which leaves the block before tx.commit(), so the batch is
     * not committed.
     */
    public boolean save() throws DataValidateException, WorkingException {
        DataSet dataIn = this.dataIn();
        String cwGroup = dataIn.head().getString("CWGroup_");
        DataValidateException.stopRun(Lang.as("站点不允许为空！"), Utils.isEmpty(cwGroup));
        // Input with no rows is rejected before the transaction opens.
        DataValidateException.stopRun(Lang.as("传入数据为空！"), dataIn.eof());
        try (Transaction tx = new Transaction(this)) {
            dataIn.first();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                MysqlQuery ds = open(cwGroup, partCode);
                if (ds.eof())
                    throw new WorkingException(Lang.as("商品还未添加，无法修改！") + partCode);
                ds.edit();
                // Only fields present in the input row are overwritten. A caller can send just
                // DayTarget_ and leave DayTarget7_, DayMultiple_ and DayCoefficient_ unchanged.
                for (String field : new String[] { "DayTarget_", "DayTarget7_", "DayMultiple_", "DayCoefficient_" }) {
                    if (dataIn.current().exists(field))
                        ds.setValue(field, dataIn.getDouble(field));
                }
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Removes the listed parts from the site, row by row and without a transaction. Codes that are
     * not on the site are ignored.
     */
    public boolean delete() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        String cwGroup = dataIn.head().getString("CWGroup_");
        DataValidateException.stopRun(Lang.as("站点不允许为空！"), Utils.isEmpty(cwGroup));
        DataValidateException.stopRun(Lang.as("传入数据为空！"), dataIn.eof());
        dataIn.first();
        while (dataIn.fetch()) {
            MysqlQuery ds = open(cwGroup, dataIn.getString("PartCode_"));
            if (!ds.eof())
                ds.delete();
        }
        return true;
    }

    // 导入目标日均（模版栏位 PartCode_, DayNum_）
    public boolean importBatchExcel() throws DataValidateException, WorkingException {
        DataSet dataIn = this.dataIn();
        String cwGroup = dataIn.head().getString("CWGroup_");
        DataValidateException.stopRun(Lang.as("站点不允许为空！"), Utils.isEmpty(cwGroup));
        try (Transaction tx = new Transaction(this)) {
            dataIn.first();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                MysqlQuery part = new MysqlQuery(this);
                part.add("select Code_ from %s", "PartInfo");
                part.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", partCode).build();
                part.openReadonly();
                // An unknown part code throws before commit, so none of the import's rows are
                // committed.
                if (part.eof())
                    throw new WorkingException(String.format(Lang.as("商品编号 %s 不存在！"), partCode));
                MysqlQuery ds = open(cwGroup, partCode);
                if (ds.eof())
                    appendRow(ds, cwGroup, partCode);
                else
                    ds.edit();
                // A DayTarget_ column in the row takes precedence. Otherwise the template's
                // DayNum_ column supplies the target.
                ds.setValue("DayTarget_", dataIn.current().exists("DayTarget_") ? dataIn.getDouble("DayTarget_")
                        : dataIn.getDouble("DayNum_"));
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
            }
            tx.commit();
        }
        return true;
    }

    // 导入退货明细：库位按库位对照换成站点，数量记为负数
    public boolean importBackDetailExcel() throws DataValidateException, WorkingException {
        DataSet dataIn = this.dataIn();
        String cusCode = dataIn.head().getString("CusCode_");
        DataValidateException.stopRun(Lang.as("客户不允许为空！"), Utils.isEmpty(cusCode));
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "t_part_sale_detail");
            // A zero maximum opens the table with no rows, leaving an empty dataset that is used
            // only to append the imported lines.
            ds.setMaximum(0);
            ds.open();
            dataIn.first();
            while (dataIn.fetch()) {
                String cwCode = dataIn.getString("CWCode_");
                // When a row has no CWCode_, its DefaultCW_ is looked up in t_part_cw_compare and
                // the first matching row supplies the code. An unmapped location throws before
                // commit and stops the whole import.
                if (Utils.isEmpty(cwCode)) {
                    String defaultCW = dataIn.getString("DefaultCW_");
                    MysqlQuery cw = new MysqlQuery(this);
                    cw.add("select CWCode_ from %s", "t_part_cw_compare");
                    cw.addWhere().eq("CorpNo_", this.getCorpNo()).eq("DefaultCW_", defaultCW).build();
                    cw.openReadonly();
                    if (cw.eof())
                        throw new WorkingException(String.format(Lang.as("库位 %s 未维护库位对照！"), defaultCW));
                    cwCode = cw.getString("CWCode_");
                }
                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("CusCode_", cusCode);
                ds.setValue("TBDate_", new FastDate(dataIn.getString("TBDate_")));
                ds.setValue("PartCode_", dataIn.getString("PartCode_"));
                ds.setValue("CWCode_", cwCode);
                // Quantity is stored as negative whatever its sign in the file: both 5 and -5
                // become -5.
                ds.setValue("Num_", -Math.abs(dataIn.getDouble("Num_")));
                ds.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                ds.setValue("ManageNo_", dataIn.getString("ManageNo_"));
                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
            }
            tx.commit();
        }
        return true;
    }

    // 导入寄卖仓(FBA)库存：同客户同商品同站点覆盖
    public boolean importStockDetailExcel() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        String cusCode = dataIn.head().getString("CusCode_");
        DataValidateException.stopRun(Lang.as("客户不允许为空！"), Utils.isEmpty(cusCode));
        try (Transaction tx = new Transaction(this)) {
            dataIn.first();
            while (dataIn.fetch()) {
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select * from %s", "t_part_cw_stock");
                ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("CusCode_", cusCode)
                        .eq("PartCode_", dataIn.getString("PartCode_")).eq("CWCode_", dataIn.getString("CWCode_")).build();
                ds.open();
                if (ds.eof()) {
                    ds.append();
                    ds.setValue("CorpNo_", this.getCorpNo());
                    ds.setValue("CusCode_", cusCode);
                    ds.setValue("PartCode_", dataIn.getString("PartCode_"));
                    ds.setValue("CWCode_", dataIn.getString("CWCode_"));
                } else
                    ds.edit();
                ds.setValue("Stock_", dataIn.getDouble("Stock_"));
                // FileName_ comes from the head, so every row of one import records the same
                // source file.
                ds.setValue("FileName_", dataIn.head().getString("FileName_"));
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
            }
            // Writes one history entry with the file name, customer and input row count. It is
            // written inside the transaction, before commit.
            HistoryLevel.Month3.append(this, String.format(Lang.as("导入FBA库存 %s，客户 %s，共 %d 笔"),
                    dataIn.head().getString("FileName_"), cusCode, dataIn.size()));
            tx.commit();
        }
        return true;
    }

    // 导入商品-Sku对照
    public boolean importPartSkuExcel() {
        DataSet dataIn = this.dataIn();
        dataIn.first();
        while (dataIn.fetch()) {
            String sku = dataIn.getString("Sku_");
            if (Utils.isEmpty(sku))
                continue;
            upsert("t_part_sku", "Sku_", sku, "PartCode_", dataIn.getString("PartCode_"));
        }
        return true;
    }

    // 导入库位对照：库位(fulfillment-center-id) -> 站点
    public boolean importCWExcel() {
        DataSet dataIn = this.dataIn();
        dataIn.first();
        while (dataIn.fetch()) {
            String defaultCW = dataIn.getString("DefaultCW_");
            if (Utils.isEmpty(defaultCW))
                continue;
            upsert("t_part_cw_compare", "DefaultCW_", defaultCW, "CWCode_", dataIn.getString("CWCode_"));
        }
        return true;
    }

    /**
     * Inserts or updates one value keyed by corp plus keyField. The key columns are written only
     * on insert; the value and the update stamp are written in both cases.
     */
    private void upsert(String table, String keyField, String key, String field, String value) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", table);
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq(keyField, key).build();
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue(keyField, key);
        } else
            ds.edit();
        ds.setValue(field, value);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
    }

    /**
     * Opens the editable target row for one corp/site/part. eof means the part is not on the site
     * yet, and callers use this same query to append, edit or delete.
     */
    private MysqlQuery open(String cwGroup, String partCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", TARGET);
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("CWGroup_", cwGroup).eq("PartCode_", partCode).build();
        ds.open();
        return ds;
    }

    /**
     * Puts ds into append state with the key, zero targets, coefficient 1.3, multiple 20 and both
     * creation and update stamps. It does not post, so callers can set more fields first
     * (importBatchExcel sets DayTarget_).
     */
    private void appendRow(MysqlQuery ds, String cwGroup, String partCode) {
        ds.append();
        ds.setValue("CorpNo_", this.getCorpNo());
        ds.setValue("CWGroup_", cwGroup);
        ds.setValue("PartCode_", partCode);
        ds.setValue("DayTarget_", 0);
        ds.setValue("DayTarget7_", 0);
        ds.setValue("DayCoefficient_", 1.3);
        ds.setValue("DayMultiple_", 20);
        ds.setValue("AppUser_", this.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
    }
}
