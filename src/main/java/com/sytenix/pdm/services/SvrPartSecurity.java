/*
 * Serves part security codes: lists from partsecurity joined to PartInfo, the movement history
 * from transecurity, blank codes by lot, registration of a code as already shipped, and deletion.
 * The two list queries share the FIELDS column list. They also share the dateRange and searchText
 * helpers, which add optional conditions to a SqlWhere before build(). Every query and write is
 * limited to the handle's corporation. Each method gets its handle and input as parameters and
 * keeps no state between calls.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import com.sytenix.pdm.entity.Partsecurity;

import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;

// 商品防伪码：查询、进出明细、新增历史出货防伪码、删除
@Component
public class SvrPartSecurity implements IService {
    /**
     * Column list shared by search and searchByLotNo, so both return the same columns.
     */
    private static final String FIELDS = "ps.LotNo_,ps.SecurityCode_,ps.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,"
            + "ps.OutBoxCode_,ps.CWCode_,ps.Status_,ps.ABNo_,ps.ABIt_,ps.BCNo_,ps.BCIt_,ps.BGNo_,ps.BGIt_,"
            + "ps.AGNo_,ps.AGIt_,ps.AHNo_,ps.AHIt_,ps.ALNo_,ps.ALIt_,ps.BRNo_,ps.BRIt_";

    /**
     * Document-type codes mapped to display labels for detail(). Map.of builds a fixed map, and a
     * code that is not in it is shown as the raw code.
     */
    private static final Map<String, String> TB_NAMES = Map.of("AB", "采购进货", "BG", "采购退回", "BC", "销售出货",
            "AG", "销售退货", "BE", "零售出货", "AI", "零售退货", "AH", "库别调拨", "BR", "库存报损", "AL", "商品拆装");

    @Description("查询防伪码")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select %s", FIELDS);
        query.add("from %s ps", "partsecurity");
        query.add("left join %s pi on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.PartCode_", "PartInfo");
        SqlWhere where = query.addWhere(headIn);
        where.eq("ps.CorpNo_", handle.getCorpNo());
        // The UpdateDate_ range applies only when both date bounds are given.
        dateRange(where, "ps.UpdateDate_", headIn);
        where.eq("ps.SecurityCode_").eq("ps.ABNo_").eq("ps.BCNo_").eq("ps.CWCode_").eq("ps.OutBoxCode_");
        where.like("pi.Desc_").like("pi.Spec_");
        // Status_ is compared as an integer, and only when the head has a value for it.
        if (headIn.hasValue("Status_"))
            where.eq("ps.Status_", headIn.getInt("Status_"));
        searchText(where, headIn, "ps");
        where.build();
        query.add("order by ps.UpdateDate_ desc");
        query.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 1000);
        query.openReadonly();
        return query.setOk();
    }

    @Description("防伪码进出明细")
    public DataSet detail(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select t.PartCode_,pi.Desc_,pi.Spec_,t.SecurityCode_,t.CWCode_,ps.Status_,t.TBNo_,t.It_,t.TB_,");
        // Purchase receipts (AB) and purchase returns (BG) take the counterparty's short name from
        // supinfo; all other types take it from cusinfo. ObjCode_ is joined to both tables.
        query.add("t.TBDate_,t.Remark_,case when t.TB_ in ('AB','BG') then s.ShortName_ else c.ShortName_ end as ObjName_");
        query.add("from %s t", "transecurity");
        query.add("left join %s ps on ps.CorpNo_=t.CorpNo_ and ps.SecurityCode_=t.SecurityCode_", "partsecurity");
        query.add("left join %s pi on pi.CorpNo_=t.CorpNo_ and pi.Code_=t.PartCode_", "PartInfo");
        query.add("left join %s s on s.CorpNo_=t.CorpNo_ and s.Code_=t.ObjCode_", "supinfo");
        query.add("left join %s c on c.CorpNo_=t.CorpNo_ and c.Code_=t.ObjCode_", "cusinfo");
        SqlWhere where = query.addWhere(headIn);
        where.eq("t.CorpNo_", handle.getCorpNo());
        dateRange(where, "t.TBDate_", headIn);
        where.eq("t.SecurityCode_").eq("t.TBNo_").eq("t.TB_").eq("t.CWCode_");
        where.like("pi.Desc_").like("pi.Spec_");
        if (headIn.hasValue("Final_"))
            where.eq("t.Final_", headIn.getBoolean("Final_"));
        if (headIn.hasValue("Status_"))
            where.eq("ps.Status_", headIn.getInt("Status_"));
        searchText(where, headIn, "t");
        where.build();
        query.add("order by t.TBDate_,t.TBNo_,t.It_");
        query.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 1000);
        query.openReadonly();
        // Rows are copied into a new DataSet with a fixed column list, so TB_ is not returned.
        // TBName_ takes its place: "BC" becomes its sales-shipment label, while a code not in
        // TB_NAMES is passed through unchanged.
        DataSet dataOut = new DataSet();
        while (query.fetch()) {
            dataOut.append().current().copyValues(query.current(), "PartCode_", "Desc_", "Spec_", "SecurityCode_",
                    "CWCode_", "Status_", "TBNo_", "It_", "TBDate_", "ObjName_", "Remark_");
            String tb = query.getString("TB_");
            dataOut.setValue("TBName_", TB_NAMES.containsKey(tb) ? Lang.as(TB_NAMES.get(tb)) : tb);
        }
        return dataOut.setOk();
    }

    @Description("按批号查询空白二维码")
    public DataSet searchByLotNo(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select %s", FIELDS);
        query.add("from %s ps", "partsecurity");
        query.add("left join %s pi on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.PartCode_", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("ps.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("lotNo"))
            where.eq("ps.LotNo_", headIn.getString("lotNo"));
        // status: "" all, "-1" used, "0" unused
        if ("0".equals(headIn.getString("status")))
            where.eq("ps.Status_", 0);
        else if ("-1".equals(headIn.getString("status")))
            where.neq("ps.Status_", 0);
        where.build();
        // Newest lot numbers first, then UID_ order within a lot.
        query.add("order by ps.LotNo_ desc,ps.UID_");
        query.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 1000);
        query.openReadonly();
        return query.setOk();
    }

    @Description("新增历史出货防伪码")
    @DataValidate(value = "PartCode_", name = "商品编号")
    @DataValidate(value = "SecurityCode_", name = "防伪码")
    public boolean appendHistory(IHandle handle, DataRow headIn) throws WorkingException {
        String partCode = headIn.getString("PartCode_");
        // The code is trimmed and upper-cased before any lookup, so " ab12 " is stored and matched
        // as "AB12".
        String code = headIn.getString("SecurityCode_").trim().toUpperCase();
        MysqlQuery part = new MysqlQuery(handle);
        part.add("select Code_ from %s", "PartInfo");
        part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        part.openReadonly();
        // The part is checked before the transaction opens; an unknown code throws without writing
        // anything.
        if (part.eof())
            throw new WorkingException(String.format(Lang.as("商品编号 %s 不存在！"), partCode));
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s", "partsecurity");
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SecurityCode_", code).build();
            ds.open();
            if (!ds.eof()) {
                // a blank code (generated, unused) may be bound; a used one may not
                if (ds.getInt("Status_") != 0 || !Utils.isEmpty(ds.getString("PartCode_")))
                    throw new WorkingException(String.format(Lang.as("防伪码 %s 已登记，不允许重复添加！"), code));
                // Rebinds the existing row, located by its own LotNo_ and the code, to the part,
                // with status 2 and the history-shipment remark.
                EntityOne.open(handle, Partsecurity.class, ds.getString("LotNo_"), code).update(item -> {
                    item.setPartCode_(partCode);
                    item.setStatus_(2);
                    item.setRemark_(Lang.as("历史出货"));
                });
            } else {
                // A code not yet known is stored with an empty lot number. The orElseInsert
                // initializer fills the new row's fields.
                EntityOne.open(handle, Partsecurity.class, "", code).orElseInsert(item -> {
                    item.setLotNo_("");
                    item.setSecurityCode_(code);
                    item.setPartCode_(partCode);
                    item.setStatus_(2);
                    item.setRemark_(Lang.as("历史出货"));
                });
            }
            tx.commit();
        }
        return true;
    }

    @Description("删除防伪码")
    public boolean delete(IHandle handle, DataSet dataIn) throws WorkingException {
        if (dataIn.eof())
            throw new WorkingException(Lang.as("请选择要删除的记录"));
        try (Transaction tx = new Transaction(handle)) {
            dataIn.first();
            while (dataIn.fetch()) {
                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select * from %s", "partsecurity");
                ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("SecurityCode_", dataIn.getString("SecurityCode_"))
                        .build();
                ds.open();
                // Repeats until eof, so every matching row is removed, not just the first.
                while (!ds.eof())
                    ds.delete();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Filters from the start of DateBegin_'s day to the end of DateEnd_'s day, so a range with the
     * same begin and end covers that whole day. When either bound is missing, no date filter is
     * added.
     */
    private static void dateRange(SqlWhere where, String field, DataRow headIn) {
        if (headIn.hasValue("DateBegin_") && headIn.hasValue("DateEnd_"))
            where.between(field, new FastDate(headIn.getString("DateBegin_")).toDayStart(),
                    new FastDate(headIn.getString("DateEnd_")).toDayEnd());
    }

    /**
     * Text matching any of the four columns qualifies the row. alias picks ps or t for the part
     * and security code columns, while description and spec always come from the pi join.
     */
    private static void searchText(SqlWhere where, DataRow headIn, String alias) {
        if (!headIn.hasValue("SearchText_"))
            return;
        String text = headIn.getString("SearchText_").trim();
        where.AND().like(alias + ".PartCode_", text).or().like(alias + ".SecurityCode_", text).or()
                .like("pi.Desc_", text).or().like("pi.Spec_", text);
    }
}
