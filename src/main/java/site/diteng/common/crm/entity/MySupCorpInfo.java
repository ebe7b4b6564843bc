/*
 * For one supplier code of the current company, resolves the linked account stored in
 * supinfo.VineCorp_ and, when that is not empty, the customer code the current company has in that
 * account's cusinfo. open must run before the getters, which otherwise return empty strings; it
 * returns this so calls chain.
 */
package site.diteng.common.crm.entity;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.scm.other.SupNotFindException;

// 供应商所在的互联帐套，以及本帐套在其客户资料中的代码
public class MySupCorpInfo {
    private final IHandle handle;
    private String supCorpNo = "";
    private String cusCode = "";

    public MySupCorpInfo(IHandle handle) {
        this.handle = handle;
    }

    public MySupCorpInfo open(String supCode) throws SupNotFindException {
        MysqlQuery sup = new MysqlQuery(handle);
        sup.add("select VineCorp_ from %s", "supinfo");
        sup.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", supCode).build();
        sup.openReadonly();
        // An unknown supplier code stops here, before any field changes.
        if (sup.eof())
            throw new SupNotFindException(supCode);
        supCorpNo = sup.getString("VineCorp_");
        // Without a linked account, no cross-account lookup is made and cusCode keeps its earlier
        // value.
        if (!Utils.isEmpty(supCorpNo))
            cusCode = TAppCusShareBrand.GetMyCusCode(handle, supCorpNo);
        return this;
    }

    public String getSupCorpNo() {
        return supCorpNo;
    }

    public String getCusCode() {
        return cusCode;
    }

    public static String getSupCorpNo(IHandle handle, String corpNo, String supCode)
            throws SupNotFindException, DataValidateException {
        MySupCorpInfo info = new MySupCorpInfo(handle).open(supCode);
        // An empty link becomes a DataValidateException carrying the supplier code, so callers get
        // either a non-empty account or an exception.
        DataValidateException.stopRun(String.format(Lang.as("供应商 %s 没有互联帐套"), supCode),
                Utils.isEmpty(info.supCorpNo));
        return info.supCorpNo;
    }
}
