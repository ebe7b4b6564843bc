/*
 * Looks up a serial number by joining BatchNumber with PartUnique and adding each row's company
 * short name, then appends those rows to the output. When ds.eof() is false after that, it also
 * puts the part's description and spec in the output head and appends a scan record to scanrecord.
 * Values pasted straight into SQL text go through safeText.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.OurInfoList;

@Component
@Scope("prototype")
public class SvrSearchSerialNumber extends CustomService {

    @Autowired
    private OurInfoList ourInfoList;

    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // Stops with a validation error when the head has no SerialNumber_, before any query runs.
        DataValidateException.stopRun(Lang.as("序列号不允许为空！"), !headIn.hasValue("SerialNumber_"));
        String serialNumber = headIn.getString("SerialNumber_");
        BuildQuery f = new BuildQuery(this);
        f.byField("pu.SerialNumber_", serialNumber);
        // PartCode_ comes from BatchNumber and all other columns from PartUnique, matched on
        // company and TBNo_; the serial filter added above becomes the where clause.
        f.add("select pu.*,bn.PartCode_ from %s bn", "BatchNumber");
        f.add("inner join %s pu", "PartUnique");
        f.add(" on bn.CorpNo_=pu.CorpNo_ and bn.TBNo_=pu.TBNo_");
        MysqlQuery ds = f.open();
        // 填充专用单位简称
        while (ds.fetch()) {
            String corpNo = ds.getString("CorpNo_");
            // ourInfoList maps each row's CorpNo_ to a short name, which is stored in ShortName_
            // of that row.
            String shortName = ourInfoList.getShortName(corpNo);
            ds.setValue("ShortName_", shortName);
        }
        this.dataOut().appendDataSet(ds);
        if (!ds.eof()) {
            MysqlQuery cdsPartInfo = new MysqlQuery(this);
            cdsPartInfo.add("select * from %s", "PartInfo");
            // Company and part code are read from the current record of ds, so only one part's
            // info is looked up.
            cdsPartInfo.add("where CorpNo_='%s' and Code_='%s'", safeText(ds.getString("CorpNo_")),
                    safeText(ds.getString("PartCode_")));
            cdsPartInfo.open();
            if (!cdsPartInfo.eof()) {
                String DescSpec;
                DescSpec = cdsPartInfo.getString("Desc_");
                // Spec_ is added after a comma only when it is not empty, e.g. Desc_ "Bolt" with
                // Spec_ "M6" gives "Bolt,M6", and an empty spec leaves "Bolt".
                if (!"".equals(cdsPartInfo.getString("Spec_"))) {
                    DescSpec = DescSpec + "," + cdsPartInfo.getString("Spec_");
                }
                this.dataOut().setValue("DescSpec", DescSpec);
            }

            MysqlQuery cdsScan = new MysqlQuery(this);
            cdsScan.add("select * from %s", "scanrecord");
            // A maximum of 0 is set before open, so the query is used only to append the new scan
            // row.
            cdsScan.setMaximum(0);
            cdsScan.open();
            // Type_ is 1 when the session has a company number and 2 when getCorpNo() is empty.
            int type = 2;
            if (!"".equals(this.getCorpNo())) {
                type = 1;
            }
            cdsScan.append();
            cdsScan.setValue("CorpNo_", this.getCorpNo());
            cdsScan.setValue("SerialNumber_", serialNumber);
            cdsScan.setValue("Type_", type);
            cdsScan.setValue("AppUser_", this.getUserCode());
            cdsScan.setValue("AppDate_", new Datetime());
            cdsScan.post();
        }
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
