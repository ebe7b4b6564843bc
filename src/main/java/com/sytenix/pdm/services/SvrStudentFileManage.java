/*
 * Serves studentfile records to two sides: the owning company, and the company stored in
 * CusCorpNo_. search filters the files, joins each one to its TranB2H document for Status_, and
 * fills in a customer short name. download, updateFinal and save each load one file by company and
 * UID_, and then either copy it out or change Final_ or Remark_; a missing file raises
 * WorkingException.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.crm.entity.CusInfoEntity;

@Component
@Scope("prototype")
public class SvrStudentFileManage extends CustomService {

    public boolean search() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);

        // Any CorpNo_ in the input selects the customer-side view matched on CusCorpNo_; the value
        // itself is never read.
        if (headIn.hasValue("CorpNo_")) {
            // 招生文件对B来说
            f.byField("s.CusCorpNo_", getCorpNo());
        } else {
            // 招生文件对A来说
            f.byField("s.CorpNo_", getCorpNo());
            // The owner side only sees files whose linked document has Status_ 1 and Final_ true.
            f.byField("h.Status_", 1);
            f.byField("h.Final_", true);
        }
        if (headIn.hasValue("CusCode_"))
            f.byField("s.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("Final_"))
            f.byField("s.Final_", headIn.getBoolean("Final_"));

        if (headIn.hasValue("Grade_"))
            f.byParam(String.format("year(s.BirthDay_)-GradeDiff_=year('%s')-%d-%d", new Datetime(), headIn.getInt("Grade_"), 3));

        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"s.StudentName_", "s.ParentName_", "s.School_", "s.Address_", "s.Mobile_"}, headIn.getString("SearchText_"));

        if (headIn.hasValue("BeginDate_") && headIn.hasValue("EndDate_")) {
            Datetime beginDate = headIn.getFastDate("BeginDate_");
            Datetime endDate = headIn.getFastDate("EndDate_");
            // Both dates must be in the same year because only the birthday month is compared;
            // e.g. a March to May range keeps months 3 to 5 of any birth year.
            DataValidateException.stopRun(Lang.as("开始日期与结束日期不允许跨年！"), !beginDate.getYear().equals(endDate.getYear()));
            // 只按生日的月份筛选
            f.byParam(String.format("(month(s.BirthDay_) between %d and %d)", beginDate.get(Datetime.DateType.Month), endDate.get(Datetime.DateType.Month)));
        }
        if (headIn.hasValue("DateFrom") && headIn.hasValue("DateTo"))
            f.byBetween("s.AppDate_", headIn.getFastDate("DateFrom"), headIn.getFastDate("DateTo").inc(Datetime.DateType.Day, 1));

        f.add("select s.*,h.Status_ from %s s", "studentfile");
        f.add("inner join %s h on s.CusCorpNo_=h.CorpNo_ and s.BENo_=h.TBNo_", "TranB2H");
        f.open();
        dataOut().appendDataSet(f.dataSet());

        // 客户简称
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // Rewinds the output so CusName is filled on every returned row.
        dataOut().first();
        while (dataOut().fetch()) {
            dataOut().setValue("CusName", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut().getString("CusCode_")));
        }
        return true;
    }

    public boolean download() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String uid = headIn.getString("UID_");
        // Rejects an empty UID_ before the lookup.
        DataValidateException.stopRun(Lang.as("uid不允许为空！"), "".equals(uid));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "studentfile");
        ds.add("where CorpNo_='%s' and UID_='%s'", this.getCorpNo(), safeText(uid));
        ds.open();
        if (ds.eof())
            throw new WorkingException(Lang.as("未找到此纪录：") + uid);
        // Copies every column of the found row into the output head.
        dataOut().head().copyValues(ds.current());
        return true;
    }

    public boolean updateFinal() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun(Lang.as("uid不允许为空！"), "".equals(uid));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "studentfile");
        ds.add("where CorpNo_='%s' and UID_='%s'", this.getCorpNo(), safeText(uid));
        ds.open();
        if (ds.eof())
            throw new WorkingException(Lang.as("未找到此纪录：") + uid);
        
        // Only Final_ is changed; all other columns keep their stored values.
        ds.edit();
        ds.setValue("Final_", headIn.getBoolean("Final_"));
        ds.post();
        return true;
    }

    public boolean save() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun(Lang.as("uid不允许为空！"), "".equals(uid));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "studentfile");
        ds.add("where CorpNo_='%s' and UID_='%s'", this.getCorpNo(), safeText(uid));
        ds.open();
        if (ds.eof())
            throw new WorkingException(Lang.as("未找到此纪录：") + uid);
        
        // Only Remark_ is changed on the found record.
        ds.edit();
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.post();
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
