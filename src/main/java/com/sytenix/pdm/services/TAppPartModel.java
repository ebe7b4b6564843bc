/*
 * Maintains the PartModel table of part models and the ModelCode_ column in PartInfo that links
 * parts to a model. modify, delete, downloadModel and append_PartInfoModel locate a model by UID_
 * through openByUid. Duplicate and existence checks locate it by Code_ through openByCode.
 * PartInfo stores the model's Code_, so a UID is resolved to its Code_ before any part is touched.
 * setModel is the only writer of PartInfo.ModelCode_ and serves both batch and single-part
 * assignment.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;

// 商品型号（PartModel）维护，及商品基本资料中型号（PartInfo.ModelCode_）的设置
@Component
@Scope("prototype")
public class TAppPartModel extends CustomService {
    /**
     * Model table used by every query in this class.
     */
    private static final String TABLE = "PartModel";

    /**
     * Lists models, filtered by UID_ or by text over code, name and remark. A UID_ with no match
     * throws; a text search with no match returns an empty list.
     */
    public boolean download() throws WorkingException {
        DataRow headIn = this.dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select UID_,Code_,Name_,Remark_ from %s", TABLE);
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("UID_"))
            where.eq("UID_", headIn.getLong("UID_"));
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_").trim();
            where.AND().like("Code_", text).or().like("Name_", text).or().like("Remark_", text);
        }
        where.build();
        ds.add("order by Code_");
        ds.openReadonly();
        if (headIn.hasValue("UID_") && ds.eof())
            throw new WorkingException(Lang.as("找不到您的商品型号，请确认是否存在！"));
        this.dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Creates a model. The code is trimmed first, so "A1 " and "A1" count as the same code. A code
     * that already exists for the corp is rejected.
     */
    public boolean append() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String code = headIn.getString("Code_").trim();
        DataValidateException.stopRun(Lang.as("型号代码不能为空！"), Utils.isEmpty(code));
        DataValidateException.stopRun(Lang.as("型号名称不能为空！"), !headIn.hasValue("Name_"));
        MysqlQuery ds = openByCode(code);
        // The same query that proved the code absent is then used to append the new row.
        DataValidateException.stopRun(String.format(Lang.as("商品型号【%s】已存在，不允许重复添加！"), code), !ds.eof());
        ds.append();
        ds.setValue("CorpNo_", this.getCorpNo());
        ds.setValue("Code_", code);
        ds.setValue("Name_", headIn.getString("Name_"));
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.setValue("AppUser_", this.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        // UID_ is read from ds after post and returned in the dataOut head so the caller can
        // address the new model.
        this.dataOut().head().setValue("UID_", ds.getValue("UID_"));
        return true;
    }

    /**
     * Changes only Name_ and Remark_ of the model found by UID_. Code_ is never changed here, so
     * parts linked through ModelCode_ stay linked.
     */
    public boolean modify() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("型号名称不能为空！"), !headIn.hasValue("Name_"));
        MysqlQuery ds = openByUid(headIn.getString("UID_"));
        ds.edit();
        ds.setValue("Name_", headIn.getString("Name_"));
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    // 还有商品使用此型号时不允许删除
    public boolean delete() throws DataValidateException {
        MysqlQuery ds = openByUid(this.dataIn().head().getString("UID_"));
        // The model's row is copied to dataOut so the caller receives the record being deleted.
        this.dataOut().append().current().copyValues(ds.current(), "UID_", "Code_", "Name_", "Remark_");
        MysqlQuery used = new MysqlQuery(this);
        // Counts parts whose ModelCode_ equals this model's code. Any count above zero stops the
        // delete.
        used.add("select count(*) as Num_ from %s", "PartInfo");
        used.addWhere().eq("CorpNo_", this.getCorpNo()).eq("ModelCode_", ds.getString("Code_")).build();
        used.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("当前商品型号【%s】还在使用，不允许删除！"), ds.getString("Name_")),
                used.getInt("Num_") > 0);
        ds.delete();
        return true;
    }

    // 按条件查询商品及其型号；传 Code_ 时只取该商品
    public boolean download_PartInfo() throws WorkingException {
        DataRow headIn = this.dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select pi.Code_ as PartCode_,pi.Desc_,pi.Spec_,pi.ModelCode_,pm.Name_ as ModelName_");
        ds.add("from %s pi", "PartInfo");
        ds.add("left join %s pm on pm.CorpNo_=pi.CorpNo_ and pm.Code_=pi.ModelCode_", TABLE);
        SqlWhere where = ds.addWhere(headIn);
        where.eq("pi.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Code_")) {
            where.eq("pi.Code_", headIn.getString("Code_"));
        } else {
            where.lt("pi.Used_", 2);
            where.eq("pi.Brand_").eq("pi.Class1_").eq("pi.Class2_").eq("pi.Class3_");
            partText(where, headIn.getString("CheckText_"));
        }
        where.build();
        ds.add("order by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");
        // Result is capped at MaxRecord_, or 500 when none is given.
        ds.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        ds.openReadonly();
        if (headIn.hasValue("Code_") && ds.eof())
            throw new WorkingException(Lang.as("找不到商品信息，请确认商品是否存在！"));
        this.dataOut().appendDataSet(ds);
        return true;
    }

    // 已设为此型号的商品
    public boolean downloadModel() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        MysqlQuery model = openByUid(headIn.getString("UID_"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Code_ as PartCode_,pi.Desc_,pi.Spec_,pi.Remark_");
        ds.add("from %s pi", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("pi.CorpNo_", this.getCorpNo()).eq("pi.ModelCode_", model.getString("Code_"));
        partText(where, headIn.getString("CheckText_"));
        where.build();
        ds.add("order by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");
        ds.openReadonly();
        this.dataOut().appendDataSet(ds);
        return true;
    }

    // 将勾选的商品设为 UID_ 所指型号
    public boolean append_PartInfoModel() throws DataValidateException {
        // The model is resolved before the input check, so an invalid UID_ is reported first.
        MysqlQuery model = openByUid(this.dataIn().head().getString("UID_"));
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("请选择需要变更型号的商品！"), dataIn.eof());
        // All assignments share one transaction. An unknown part code throws from setModel before
        // commit, so none of the batch is committed.
        try (Transaction tx = new Transaction(this)) {
            dataIn.first();
            while (dataIn.fetch())
                setModel(dataIn.getString("PartCode_"), model.getString("Code_"));
            tx.commit();
        }
        return true;
    }

    // 修改单个商品的型号，ModelCode_ 为空时清除
    public boolean modify_PartInfoModel() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String modelCode = headIn.getString("ModelCode_");
        if (!Utils.isEmpty(modelCode))
            DataValidateException.stopRun(String.format(Lang.as("商品型号 %s 不存在！"), modelCode),
                    openByCode(modelCode).eof());
        setModel(headIn.getString("Code_"), modelCode);
        return true;
    }

    /**
     * Sets PartInfo.ModelCode_ for one part and stamps the update. An unknown part code stops with
     * DataValidateException before any edit.
     */
    private void setModel(String partCode, String modelCode) throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "PartInfo");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", partCode).build();
        ds.open();
        DataValidateException.stopRun(String.format(Lang.as("商品编号 %s 不存在！"), partCode), ds.eof());
        ds.edit();
        ds.setValue("ModelCode_", modelCode);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
    }

    /**
     * Adds one condition matching the trimmed text against part code, description or spec. Empty
     * or null text adds nothing.
     */
    private static void partText(SqlWhere where, String text) {
        if (Utils.isEmpty(text))
            return;
        where.AND().like("pi.Code_", text.trim()).or().like("pi.Desc_", text.trim()).or().like("pi.Spec_", text.trim());
    }

    /**
     * Opens the editable model row for a code. eof means the code is free; append() reuses this
     * query to insert.
     */
    private MysqlQuery openByCode(String code) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", TABLE);
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", code).build();
        ds.open();
        return ds;
    }

    /**
     * Resolves a UID_ string to its editable model row. An empty UID is rejected before
     * Long.parseLong, and a UID with no row gets the same message. The returned query sits on the
     * row, ready to edit or delete.
     */
    private MysqlQuery openByUid(String uid) throws DataValidateException {
        DataValidateException.stopRun(Lang.as("找不到您的商品型号，请确认是否存在！"), Utils.isEmpty(uid));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", TABLE);
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("UID_", Long.parseLong(uid)).build();
        ds.open();
        DataValidateException.stopRun(Lang.as("找不到您的商品型号，请确认是否存在！"), ds.eof());
        return ds;
    }
}
