/*
 * Queues data changes for the mall. Each public method calls push with an action string equal to
 * its own name, and push inserts one new s_mall_push row holding the corp, that action, the row as
 * JSON and the current time. Nothing is merged or checked, so calling twice stores two rows. The
 * mall side reads these rows by their action string, so changing a string changes what the mall
 * receives, whatever the method is called.
 */
package site.diteng.common.admin.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.mysql.MysqlQuery;

// 同步到商城（B2C）的资料变更：逐笔记入 s_mall_push（动作、资料 JSON），由商城取用
public class PushMallB2C {
    /**
     * Each call opens its own query on the session and writes one row.
     */
    private static void push(ISession session, String action, DataRow data) {
        MysqlQuery ds = new MysqlQuery(new Handle(session));
        // The condition 1=0 opens an empty result, only so the table's columns are known for
        // appending.
        ds.add("select * from %s where 1=0", "s_mall_push");
        ds.open();
        ds.append();
        // The corp comes from the session, so rows are written for the corp the caller is signed
        // in to.
        ds.setValue("CorpNo_", session.getCorpNo());
        ds.setValue("Action_", action);
        // The whole row is stored as JSON, with every field the caller set.
        ds.setValue("Data_", data.json());
        // The row is stamped with the time of the push, not the time of the change.
        ds.setValue("AppDate_", new Datetime());
        ds.post();
    }

    /**
     * Each method below only fixes its action name; the data row is passed through unchanged.
     */
    public static void appendBrandInfo(ISession session, DataRow data) {
        push(session, "appendBrandInfo", data);
    }

    public static void appendBrandShare(ISession session, DataRow data) {
        push(session, "appendBrandShare", data);
    }

    public static void appendPartAttr(ISession session, DataRow data) {
        push(session, "appendPartAttr", data);
    }

    public static void appendPartBind(ISession session, DataRow data) {
        push(session, "appendPartBind", data);
    }

    public static void appendSalesPromotionB(ISession session, DataRow data) {
        push(session, "appendSalesPromotionB", data);
    }

    public static void appendSalesPromotionH(ISession session, DataRow data) {
        push(session, "appendSalesPromotionH", data);
    }

    public static void appendStockTotal(ISession session, DataRow data) {
        push(session, "appendStockTotal", data);
    }

    public static void appendTPartPoint(ISession session, DataRow data) {
        push(session, "appendTPartPoint", data);
    }

    public static void deleteBrandInfo(ISession session, DataRow data) {
        push(session, "deleteBrandInfo", data);
    }

    public static void deleteBrandShare(ISession session, DataRow data) {
        push(session, "deleteBrandShare", data);
    }

    public static void deletePartBind(ISession session, DataRow data) {
        push(session, "deletePartBind", data);
    }

    public static void deleteSalesPromotionB(ISession session, DataRow data) {
        push(session, "deleteSalesPromotionB", data);
    }

    public static void deleteTPartPoint(ISession session, DataRow data) {
        push(session, "deleteTPartPoint", data);
    }

    public static void updateBrandInfo(ISession session, DataRow data) {
        push(session, "updateBrandInfo", data);
    }

    public static void updateCusInfo(ISession session, DataRow data) {
        push(session, "updateCusInfo", data);
    }

    public static void updatePartAttr(ISession session, DataRow data) {
        push(session, "updatePartAttr", data);
    }

    public static void updatePartInfo(ISession session, DataRow data) {
        push(session, "updatePartInfo", data);
    }

    public static void updateSalesPromotionB(ISession session, DataRow data) {
        push(session, "updateSalesPromotionB", data);
    }

    public static void updateSalesPromotionH(ISession session, DataRow data) {
        push(session, "updateSalesPromotionH", data);
    }

    public static void updateStockTotal(ISession session, DataRow data) {
        push(session, "updateStockTotal", data);
    }

    public static void updateTPartPoint(ISession session, DataRow data) {
        push(session, "updateTPartPoint", data);
    }
}
