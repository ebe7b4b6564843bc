/*
 * Answers lookups about linked accounts between the current company and its customers and
 * suppliers, and removes brands. The static helpers take any handle and read one cusinfo column
 * for a given company and field. Instance methods use the service itself as handle, read input
 * from dataIn().head(), append rows to dataOut() and return true, except that Delete returns
 * fail(...) for a brand still in use. Prototype scope gives each injection its own instance, so
 * dataIn and dataOut are not shared.
 */
package site.diteng.common.crm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import site.diteng.common.my.services.MyOss;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.CspServer;

// 客户共享品牌：客户的互联帐套与互联卡
@Component
@Scope("prototype")
public class TAppCusShareBrand extends CustomService {
    /**
     * Reads the result column from the row the opened query is positioned on, so with several
     * matches only that one counts.
     */
    private static String cusField(IHandle handle, String corpNo, String field, Object value, String result) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select %s from %s", result, "cusinfo");
        query.addWhere().eq("CorpNo_", corpNo).eq(field, value).build();
        query.openReadonly();
        return query.getString(result);
    }

    // 客户的互联帐套
    public static String GetCusVineCorp(IHandle handle, String cusCode) {
        return cusField(handle, handle.getCorpNo(), "Code_", cusCode, "VineCorp_");
    }

    // 本帐套在上游帐套客户资料中的代码
    public static String GetMyCusCode(IHandle handle, String supCorpNo) {
        // The lookup runs in the supplier's company, matching its VineCorp_ against the current
        // company number.
        return cusField(handle, supCorpNo, "VineCorp_", handle.getCorpNo(), "Code_");
    }

    // 与该客户的互联卡号 (a card's CusCode_ is the customer's corp)
    public String GetLinkCardByCusCode(String cusCode) {
        String vineCorp = GetCusVineCorp(this, cusCode);
        // The CSP call is made only for a non-empty linked account; an empty one returns an empty
        // card number without a remote call.
        return "".equals(vineCorp) ? "" : CspServer.target(ApiLinkCard.class)
                .getLinkByDownCusCode(this, DataRow.of("CusCode_", vineCorp)).getString("CardNo_");
    }

    /**
     * Shared by both list methods, which differ only in table. It returns true unconditionally, so
     * callers read the results from dataOut.
     */
    private boolean linked(String table) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select Code_,Name_,ShortName_,VineCorp_,Contact_,Mobile_,Tel1_ from %s", table);
        query.addWhere().eq("CorpNo_", getCorpNo()).neq("VineCorp_", "").build();
        query.add("order by Code_");
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }

    // 已互联的上游供应商
    public boolean GetSupList() {
        return linked("supinfo");
    }

    // 已互联的下游客户
    public boolean GetCusList() {
        return linked("cusinfo");
    }

    // 本帐套（供应商）共享给下游帐套 CusCorpNo_ 的品牌
    public boolean GetSupBrands() {
        // First maps the downstream account to its customer code in this company, then lists each
        // brand shared to that code once.
        String cusCode = cusField(this, getCorpNo(), "VineCorp_", dataIn().head().getString("CusCorpNo_"), "Code_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select distinct Brand_ from %s", "CusShareBrand");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("CusCode_", cusCode).build();
        query.openReadonly();
        dataOut().appendDataSet(query);
        return true;
    }

    // 删除品牌（品牌档与共享记录），已有商品使用时不允许
    public boolean Delete() {
        String brand = dataIn().head().getString("Brand_");
        MysqlQuery used = new MysqlQuery(this);
        used.add("select Code_ from %s", "PartInfo");
        used.addWhere().eq("CorpNo_", getCorpNo()).eq("Brand_", brand).build();
        // One row is enough to prove use, so the check stops there. It runs before any delete, so
        // a brand in use leaves both tables untouched.
        used.setMaximum(1);
        used.openReadonly();
        if (!used.eof())
            return fail(Lang.as("该品牌已有商品使用，不允许删除：") + brand);
        for (String table : new String[] { "SCMSupBrand", "CusShareBrand" }) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", table);
            ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Brand_", brand).build();
            ds.open();
            while (!ds.eof())
                ds.delete();
        }
        return true;
    }

    // 删除品牌 Logo（文件关联）
    public boolean delImageUrl() {
        String brand = dataIn().head().getString("Brand_");
        new MyOss(this).deleteLink(null, brand, item -> item.key1("TFrmPartBrand"));
        return true;
    }
}
