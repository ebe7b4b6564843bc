/*
 * Keeps part_cus rows that pair one of this corp's parts with a customer part code for a
 * downstream account. Both append services go through open, which rejects an unknown PartCode_ and
 * loads the mapping for corp, CusCorpNo_ and PartCode_. They differ only when a mapping already
 * exists, and both answer through result.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;

// 上游（本帐套）商品与下游客户帐套商品的对照 part_cus；由下游经 callRemote 调用
@Component
public class ApiCusPart implements IService {

    @Description("新增/更新下游商品对照")
    @DataValidate(value = "CusCorpNo_", name = "下游帐套")
    @DataValidate(value = "PartCode_", name = "商品编号")
    @DataValidate(value = "CusPart_", name = "客户料号")
    public DataSet appendPart_Cus(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery ds = open(handle, headIn);
        if (ds.eof())
            append(handle, ds, headIn, headIn.getString("CusPart_"));
        else {
            ds.edit();
            ds.setValue("CusPart_", headIn.getString("CusPart_"));
            ds.setValue("CusCode_", headIn.getString("CusCode_"));
            ds.setValue("Remark_", headIn.getString("Remark_"));
            ds.setValue("UpdateUser_", handle.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        return result(ds);
    }

    @Description("同步时新增下游商品对照，已有对照时以已有的客户料号为准")
    @DataValidate(value = "CusCorpNo_", name = "下游帐套")
    @DataValidate(value = "PartCode_", name = "商品编号")
    @DataValidate(value = "CusPartCode_", name = "客户料号")
    public DataSet appendPart_CusBySync(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery ds = open(handle, headIn);
        if (ds.eof())
            append(handle, ds, headIn, headIn.getString("CusPartCode_"));
        return result(ds);
    }

    @Description("删除下游商品对照")
    @DataValidate(value = "CusCorpNo_", name = "下游帐套")
    @DataValidate(value = "PartCode_", name = "商品编号")
    public boolean deletePart_Cus(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "part_cus");
        // The bare eq calls take their values from headIn, so CusPart_ from the request also
        // narrows which rows are deleted.
        ds.addWhere(headIn).eq("CorpNo_", handle.getCorpNo()).eq("CusCorpNo_").eq("PartCode_").eq("CusPart_").build();
        ds.open();
        // Every matching row is deleted, and true is returned even when none matched.
        while (!ds.eof())
            ds.delete();
        return true;
    }

    private MysqlQuery open(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery part = new MysqlQuery(handle);
        part.add("select Code_ from %s", "PartInfo");
        part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", headIn.getString("PartCode_")).build();
        part.openReadonly();
        // This check runs first, so no mapping is written for a part missing from PartInfo.
        if (part.eof())
            throw new WorkingException(String.format(Lang.as("商品编号 %s 不存在！"), headIn.getString("PartCode_")));
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "part_cus");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CusCorpNo_", headIn.getString("CusCorpNo_"))
                .eq("PartCode_", headIn.getString("PartCode_")).build();
        // Opened editable, not read-only, because callers append to or edit this query.
        ds.open();
        return ds;
    }

    private void append(IHandle handle, MysqlQuery ds, DataRow headIn, String cusPart) {
        // Creator and updater get the same user code and each gets a fresh time.
        ds.append();
        ds.setValue("CorpNo_", handle.getCorpNo());
        ds.setValue("CusCorpNo_", headIn.getString("CusCorpNo_"));
        ds.setValue("CusCode_", headIn.getString("CusCode_"));
        ds.setValue("PartCode_", headIn.getString("PartCode_"));
        ds.setValue("CusPart_", cusPart);
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.setValue("AppUser_", handle.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.setValue("UpdateUser_", handle.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
    }

    /**
     * Reads PartCode_ and CusPart_ from the query's current row, which is the appended, edited or
     * found mapping, and marks the reply ok.
     */
    private DataSet result(MysqlQuery ds) {
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("PartCode_", ds.getString("PartCode_"));
        dataOut.head().setValue("CusPart_", ds.getString("CusPart_"));
        return dataOut.setOk();
    }
}
