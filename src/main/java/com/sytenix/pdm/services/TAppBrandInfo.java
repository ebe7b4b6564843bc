/*
 * Keeps the current corporation's own brands in SCMSupBrand and the rows of CusShareBrand that
 * share them with customers. Append adds a brand inside a transaction. delBrandShareByCardNo
 * deletes the CusShareBrand rows that match a link card, and updateBrandBySup re-points them.
 * checkBrand reads a brand's ShareMode_ and, in mode 1, also requires a CusShareBrand row for the
 * asking customer before it returns StockShare_. The three DataSet methods take an IHandle and a
 * head row whose required fields are declared by their validation annotations. No state is shared
 * between calls.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.utils.PyIme;
import site.diteng.trade.api.ApiBrandInfo;

@Component
@org.springframework.context.annotation.Scope("prototype")
public class TAppBrandInfo extends CustomService implements ApiBrandInfo {

    /**
     * Returns true both after an insert and when the brand already exists with IgnoreError set. An
     * existing brand without that flag throws, which skips tx.commit().
     */
    public boolean Append() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            // The raw brand text is what gets stored; Utils.safeString is applied only where the
            // value is placed into the SQL text.
            String Brand = dataIn().head().getString("Brand_");
            // 查询品牌资料
            MysqlQuery cdsBrand = new MysqlQuery(this);
            cdsBrand.add("select * from %s where CorpNo_=N'%s' and Brand_=N'%s'", "SCMSupBrand", getCorpNo(),
                    Utils.safeString(Brand));
            cdsBrand.open();
            if (cdsBrand.eof()) {
                cdsBrand.append();
                // A brand appended here belongs to the caller, so BrandCorpNo_ equals CorpNo_ and
                // Public_ starts at 0.
                cdsBrand.setValue("CorpNo_", getCorpNo());
                cdsBrand.setValue("BrandCorpNo_", getCorpNo());
                cdsBrand.setValue("Brand_", Brand);
                cdsBrand.setValue("Public_", 0);
                // ShareMode_, Disable_ and Remark_ are taken as given from the input head, so the
                // caller decides the sharing mode.
                cdsBrand.copyRecord(dataIn().head(), "ShareMode_", "Disable_", "Remark_");
                // PYCode_ is derived from the brand through PyIme.GetShortCode, so it does not
                // need to be supplied.
                cdsBrand.setValue("PYCode_", PyIme.GetShortCode(Brand));
                cdsBrand.setValue("UpdateUser_", this.getUserCode());
                cdsBrand.setValue("UpdateDate_", new Datetime());
                cdsBrand.setValue("AppUser_", this.getUserCode());
                cdsBrand.setValue("AppDate_", new Datetime());
                cdsBrand.setValue("UpdateKey_", Utils.newGuid());
                cdsBrand.post();
            } else if (!dataIn().head().getBoolean("IgnoreError")) {
                throw new DataValidateException(String.format(Lang.as("此品牌 %s 已经存在，无法继续增加！"), Brand));
            }
            tx.commit();
        }
        return true;
    }

    @DataValidate(value = "LinkCard_", message = "互联卡号不允许为空")
    public DataSet delBrandShareByCardNo(IHandle handle, DataRow headIn) {
        // Removes every CusShareBrand row of this corporation with the given LinkCard_. When none
        // match, it still returns ok.
        String linkCard = Utils.safeString(headIn.getString("LinkCard_"));

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s where CorpNo_='%s' and LinkCard_='%s'", "CusShareBrand",
                handle.getCorpNo(), linkCard);
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            cdsTmp.delete();
        }

        return new DataSet().setOk();
    }

    @DataValidates({@DataValidate("CusCorpNo_"), @DataValidate("CardNo_")})
    public DataSet updateBrandBySup(IHandle handle, DataRow headIn) {
        // Every CusShareBrand row whose LinkCard_ equals CardNo_ gets CusCode_ set to CusCorpNo_,
        // and the whole loop commits as one transaction. When no rows match, it still returns ok.
        String cusCorpNo = Utils.safeString(headIn.getString("CusCorpNo_"));
        String cardNo = Utils.safeString(headIn.getString("CardNo_"));
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add("select * from %s where CorpNo_='%s' and LinkCard_='%s'", "CusShareBrand",
                    handle.getCorpNo(), cardNo);
            cdsTmp.open();
            while (cdsTmp.fetch()) {
                cdsTmp.edit();
                cdsTmp.setValue("CusCode_", cusCorpNo);
                cdsTmp.post();
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * 检查产品的品牌，如果是采购本身品牌，那么需要检查品牌分享于此
     *
     * @return DataSet.ok/DataSet.error + bool StockShare
     */
    @DataValidates({@DataValidate("CusCorpNo_"), @DataValidate("Brand_")})
    public DataSet checkBrand(IHandle handle, DataRow headIn) {
        String cusCorpNo = Utils.safeString(headIn.getString("CusCorpNo_"));
        String brand = Utils.safeString(headIn.getString("Brand_"));
        String corpNo = handle.getCorpNo();

        // The brand is looked up only within the caller's own corporation.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s where CorpNo_='%s' and Brand_='%s'",
                "SCMSupBrand", corpNo, brand);
        ds.open();
        // The result is an error when the brand is missing or its ShareMode_ is 0.
        if (ds.eof()) {
            return new DataSet().setError();
        } else if (ds.getInt("ShareMode_") == 0) {
            return new DataSet().setError();
        } else {
            // Both values are read before the query is cleared and reused for the second lookup,
            // because reopening it replaces the current record.
            int shareMode = ds.getInt("ShareMode_");
            boolean stockShare = ds.getBoolean("StockShare_");
            // Only mode 1 needs a matching customer row. Any other non-zero mode goes straight to
            // ok. Example: ShareMode_=1 with StockShare_ true and no CusShareBrand row for the
            // customer gives an error; with such a row the result is ok and carries StockShare_
            // true.
            if (shareMode == 1) { //  1、单客户分享
                ds.clear();
                ds.add("select * from %s where CorpNo_='%s' and CusCode_='%s' and Brand_='%s'",
                        "CusShareBrand", corpNo, cusCorpNo, brand);
                ds.open();
                if (ds.eof()) {
                    return new DataSet().setError();
                }
            }
            DataSet dataOut = new DataSet();
            dataOut.head().setValue("StockShare_", stockShare);
            return dataOut.setOk();
        }
    }

}
