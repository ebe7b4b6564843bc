/*
 * Maintains links that bind a part code to an e-commerce platform page, stored as rows of the
 * part_eshop table and always limited to the caller's company. Each method reads its parameters
 * from the input head and checks required fields first, because stopRun throws
 * DataValidateException and ends the call when its condition is true. A link is identified by
 * company, part code and platform type: search lists every link of a part, append inserts a new
 * one only if that key is unused, and download and modify need the keyed row to exist already.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Description("电商平台链接绑定设置")
@Component
@Scope("prototype")
public class SvrPartShopChannel extends CustomService {
    public boolean search() throws DataValidateException {
        // 验证参数
        DataRow head = dataIn().head();
        DataValidateException.stopRun(Lang.as("料号不允许为空"), !head.hasValue("PartCode_"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select CorpNo_,PartCode_,Status_,EshopType_,EshopName_,EshopPartUrl_");
        ds.add("from %s", "part_eshop");
        // There is no platform filter here, so the links for every platform of the part are
        // returned; if none match, the output is empty and the call still succeeds.
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("PartCode_", head.getString("PartCode_")).build();
        ds.open();
        dataOut().appendDataSet(ds);
        return true;
    }

    public boolean append() throws DataValidateException {
        // 验证参数
        DataRow head = dataIn().head();
        DataValidateException.stopRun(Lang.as("料号不允许为空"), !head.hasValue("PartCode_"));
        DataValidateException.stopRun(Lang.as("电商平台代码不允许为空"), !head.hasValue("EshopType_"));
        DataValidateException.stopRun(Lang.as("电商平台名称不允许为空"), !head.hasValue("EshopName_"));
        DataValidateException.stopRun(Lang.as("链接地址不允许为空"), !head.hasValue("EshopPartUrl_"));
        String partCode = head.getString("PartCode_");
        String eshopType = head.getString("EshopType_");
        String eshopName = head.getString("EshopName_");
        // 检查是否重复
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select UID_,CorpNo_,PartCode_,Status_,EshopType_,EshopName_,EshopPartUrl_,AppUser_,AppDate_,UpdateUser_,UpdateDate_");
        ds.add("from %s", "part_eshop");
        // Only the platform type is part of the duplicate key, so a second link for the same type
        // is rejected even if it has a different platform name or URL.
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("PartCode_", partCode).eq("EshopType_", eshopType).build();
        ds.open();
        // Any matching row stops the insert; the platform name in the message comes from the
        // input.
        DataValidateException.stopRun(String.format(Lang.as("电商平台【%s】链接已经存在，请勿重复添加"), eshopName), !ds.eof());
        // The new row is added to the same query object, so post inserts it into part_eshop.
        ds.append();
        ds.setValue("CorpNo_", this.getCorpNo());
        ds.setValue("PartCode_", partCode);
        // New links always start with Status_ 1; only modify can change it afterwards.
        ds.setValue("Status_", 1);
        ds.setValue("EshopType_", eshopType);
        ds.setValue("EshopName_", eshopName);
        ds.setValue("EshopPartUrl_", head.getString("EshopPartUrl_"));
        // At creation the creator and the last updater are the same user and time.
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    public boolean download() throws DataValidateException {
        // 验证参数
        DataRow head = dataIn().head();
        DataValidateException.stopRun(Lang.as("料号不允许为空"), !head.hasValue("PartCode_"));
        DataValidateException.stopRun(Lang.as("电商平台代码不允许为空"), !head.hasValue("EshopType_"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select UID_,CorpNo_,PartCode_,Status_,EshopType_,EshopName_,EshopPartUrl_,AppUser_,AppDate_,UpdateUser_,UpdateDate_");
        ds.add("from %s", "part_eshop");
        ds.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .eq("PartCode_", head.getString("PartCode_"))
                .eq("EshopType_", head.getString("EshopType_"))
                .build();
        ds.open();
        // An empty result means no link exists for this part and platform type, and the call stops
        // here.
        DataValidateException.stopRun(Lang.as("电商平台链接不存在"), ds.eof());
        // Only the first matching row is copied into the output head; the duplicate check in
        // append keeps this key to one row.
        dataOut().head().copyValues(ds.current());
        return true;
    }

    public boolean modify() throws DataValidateException {
        // 验证参数
        DataRow head = dataIn().head();
        DataValidateException.stopRun(Lang.as("料号不允许为空"), !head.hasValue("PartCode_"));
        DataValidateException.stopRun(Lang.as("电商平台代码不允许为空"), !head.hasValue("EshopType_"));
        DataValidateException.stopRun(Lang.as("电商平台名称不允许为空"), !head.hasValue("EshopName_"));
        DataValidateException.stopRun(Lang.as("链接地址不允许为空"), !head.hasValue("EshopPartUrl_"));
        String partCode = head.getString("PartCode_");
        String eshopType = head.getString("EshopType_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select UID_,CorpNo_,PartCode_,Status_,EshopType_,EshopName_,EshopPartUrl_,AppUser_,AppDate_,UpdateUser_,UpdateDate_");
        ds.add("from %s", "part_eshop");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("PartCode_", partCode).eq("EshopType_", eshopType).build();
        ds.open();
        DataValidateException.stopRun(Lang.as("电商平台链接不存在"), ds.eof());
        ds.edit();
        // The key fields are written back with the same values used in the filter, so the row
        // keeps its identity.
        ds.setValue("CorpNo_", this.getCorpNo());
        ds.setValue("PartCode_", partCode);
        // Unlike the other fields, Status_ is not checked before it is written.
        ds.setValue("Status_", head.getInt("Status_"));
        ds.setValue("EshopType_", eshopType);
        ds.setValue("EshopName_", head.getString("EshopName_"));
        ds.setValue("EshopPartUrl_", head.getString("EshopPartUrl_"));
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }
}
