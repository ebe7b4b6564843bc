/*
 * Keeps rows of s_shopping for the current corp and user, keyed by document type, each naming the
 * document being filled and a count. Every method goes through open, which filters by corp and
 * user, optionally by type and number, and sorts newest first. Reads therefore take the most
 * recently updated row.
 */
package site.diteng.common.admin.other.mall;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.other.TBRecord;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ord.other.ShoppingRecord;

// 用户的购物车：每个单别记一张正在选购的单据（s_shopping）
public class Shopping extends Handle {

    public Shopping() {
    }

    public Shopping(IHandle handle) {
        super(handle);
    }

    /**
     * A null tb or tbNo drops that filter, so open(null, null) returns all of the user's rows
     * across every type.
     */
    private MysqlQuery open(String tb, String tbNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "s_shopping");
        var where = query.addWhere().eq("CorpNo_", getCorpNo()).eq("UserCode_", getUserCode());
        if (tb != null)
            where.eq("TB_", tb);
        if (tbNo != null)
            where.eq("TBNo_", tbNo);
        where.build();
        query.add("order by UpdateDate_ desc");
        query.open();
        return query;
    }

    public ShoppingRecord read(TBType tb) {
        MysqlQuery query = open(tb.name(), null);
        // With no row for this type the result is null, so callers must check before use.
        return query.eof() ? null : new ShoppingRecord(tb.name(), query.getString("TBNo_"), query.getInt("Num_"));
    }

    /**
     * Updates the newest row of this type if there is one and otherwise inserts a new one. Either
     * way the update date is refreshed, which makes this row the one getNewest returns next.
     */
    public void write(TBType tb, String tbNo, int num) {
        MysqlQuery query = open(tb.name(), null);
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", getCorpNo());
            query.setValue("UserCode_", getUserCode());
            query.setValue("TB_", tb.name());
        } else
            query.edit();
        query.setValue("TBNo_", tbNo);
        query.setValue("Num_", num);
        query.setValue("UpdateDate_", new Datetime());
        query.post();
    }

    public void delete(TBType tb) {
        // Passing a null number removes every row of this type for the user.
        delete(tb, null);
    }

    public void delete(TBType tb, String tbNo) {
        MysqlQuery query = open(tb.name(), tbNo);
        while (!query.eof())
            query.delete();
    }

    public void clear() {
        MysqlQuery query = open(null, null);
        while (!query.eof())
            query.delete();
    }

    /**
     * Returns the most recently updated row of any type, or null when the user has none.
     */
    public ShoppingRecord getNewest() {
        MysqlQuery query = open(null, null);
        return query.eof() ? null
                : new ShoppingRecord(query.getString("TB_"), query.getString("TBNo_"), query.getInt("Num_"));
    }

    /**
     * Returns an empty string for a type that ShoppingConfig does not know; otherwise it returns
     * that type's modify page with tbNo appended as a query parameter.
     */
    public String getShopPage(ShoppingRecord record) {
        TBRecord item = ShoppingConfig.get(record.getTb());
        return item == null ? "" : item.getModifyPage() + "?tbNo=" + record.getTbNo();
    }
}
