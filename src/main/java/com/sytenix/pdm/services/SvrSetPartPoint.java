/*
 * Reads, inserts or updates, and deletes a product's custom points in t_part_point, keyed by the
 * caller's company and PartCode_. download copies the found row into the output head and leaves it
 * empty when there is none. save and delete send each change through PushMallB2C. Part codes
 * pasted into SQL text go through safeText.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.PushMallB2C;

@Description("商品自定义积分设置")
@Component
@Scope("prototype")
public class SvrSetPartPoint extends CustomService {

    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun(Lang.as("商品编号不能为空"), Utils.isEmpty(partCode));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_part_point");
        query.add("where CorpNo_='%s' and PartCode_='%s'", getCorpNo(), safeText(partCode));
        query.open();
        if (!query.eof()) {
            DataRow headOut = this.dataOut().head();
            headOut.copyValues(query.current());
        }
        return true;
    }

    public boolean save() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String partCode = headIn.getString("PartCode_");
        String integral = headIn.getString("Integral_");
        DataValidateException.stopRun(Lang.as("商品编号不能为空"), Utils.isEmpty(partCode));
        // Integral_ is read as a string, and only emptiness is checked before it is stored.
        DataValidateException.stopRun(Lang.as("兑换积分不能为空"), Utils.isEmpty(integral));
        String remark = headIn.getString("Remark_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_part_point");
        query.add("where CorpNo_='%s' and PartCode_='%s'", getCorpNo(), safeText(partCode));
        query.open();
        // With no row, a new one is added and both the App and the Update audit fields get the
        // current user and time. With an existing row, AppUser_ and AppDate_ are kept and only the
        // Update fields, points and remark change.
        if (query.eof()) {
            // 新增
            query.append();
            query.setValue("CorpNo_", getCorpNo());
            query.setValue("PartCode_", partCode);
            query.setValue("AppUser_", getUserCode());
            query.setValue("AppDate_", new Datetime());
            query.setValue("UpdateUser_", getUserCode());
            query.setValue("UpdateDate_", new Datetime());
            query.setValue("Integral_", integral);
            query.setValue("Remark_", remark);
            query.post();
            // Pushed after post, so the pushed row holds the saved values.
            PushMallB2C.appendTPartPoint(this.getSession(), query.current());
        } else {
            // 修改
            query.edit();
            query.setValue("UpdateUser_", getUserCode());
            query.setValue("UpdateDate_", new Datetime());
            query.setValue("Integral_", integral);
            query.setValue("Remark_", remark);
            query.post();
            PushMallB2C.updateTPartPoint(this.getSession(), query.current());
        }
        return true;
    }

    public boolean delete() throws DataValidateException {
        DataRow headIn = this.dataIn().head();

        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun(Lang.as("商品编号不能为空"), Utils.isEmpty(partCode));
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "t_part_point");
        query.add("where CorpNo_='%s' and PartCode_='%s'", getCorpNo(), safeText(partCode));
        query.open();
        // Fails when no row exists, so a second delete of the same part stops here.
        DataValidateException.stopRun(Lang.as("当前商品积分已经清空"), query.eof());
        // Pushed before delete, while the current row still holds the record's values.
        PushMallB2C.deleteTPartPoint(this.getSession(), query.current());

        query.delete();
        return true;
    }

    // 转义拼入SQL字符串常量的文本
    private static String safeText(String value) {
        // Returns null for null input; otherwise doubles each backslash and then each single
        // quote, so a\b'c becomes a\\b''c.
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
