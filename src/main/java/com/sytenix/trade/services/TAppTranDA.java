/*
 * Purchase order services on PurH and PurB. Most methods forward to TranBill. SelectProduct wraps
 * PartSearch and is reused by AppendShopingCar, which groups the requested parts by supplier and
 * appends one order per supplier through append. The remaining methods read order lines back or
 * set their finish flag.
 */
package com.sytenix.trade.services;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

import com.sytenix.stock.services.PartSearch;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.exception.WorkingException;

// Purchase orders (PurH/PurB, TB_ DA).
@Component
public class TAppTranDA implements IService {
    private static final String H = "PurH", B = "PurB";

    /**
     * An error is raised only when PartCode_ is given and nothing matches. Without PartCode_, an
     * empty result comes back as it is.
     */
    public DataSet SelectProduct(IHandle handle, DataRow headIn) throws WorkingException {
        DataSet dataOut = PartSearch.search(handle, headIn);
        if (headIn.hasValue("PartCode_") && dataOut.eof())
            throw new WorkingException(Lang.as("料号 %s 不存在"), headIn.getString("PartCode_"));
        return dataOut;
    }

    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        return TranBill.download(handle, H, B, headIn.getString("TBNo_"));
    }

    /**
     * This is the same as download.
     */
    public DataSet GetDetailData(IHandle handle, DataRow headIn) throws WorkingException {
        return download(handle, headIn);
    }

    // records tbNo/it: those lines, head of the first document
    public DataSet GetDetailDataList(IHandle handle, DataSet dataIn) throws WorkingException {
        // Items whose line cannot be found are skipped. The head comes only from the first
        // document that has a found line, and the first() call puts the cursor back on the first
        // copied line.
        DataSet dataOut = new DataSet();
        for (DataRow item : dataIn) {
            MysqlQuery body = TranBill.open(handle, B, item.getString("tbNo"));
            if (!body.locate("It_", item.getInt("it")))
                continue;
            if (dataOut.size() == 0)
                dataOut.head().copyValues(TranBill.head(handle, H, item.getString("tbNo")).current());
            dataOut.createDataRow().copyValues(body.current());
        }
        dataOut.first();
        return dataOut.setOk();
    }

    // the line with that UID_, under its head
    public DataSet getLotNoDetailData(IHandle handle, DataRow headIn) throws WorkingException {
        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", B);
        // The line is looked up by UID_ within the handle's company, whichever document it belongs
        // to.
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UID_", headIn.getLong("UID_")).build();
        body.openReadonly();
        if (body.eof())
            throw new WorkingException(Lang.as("找不到采购单明细 %s"), headIn.getString("UID_"));
        body.head().copyValues(TranBill.head(handle, H, body.getString("TBNo_")).current());
        return body.setOk();
    }

    public DataSet append(IHandle handle, DataSet dataIn) {
        return TranBill.append(handle, H, B, "DA", dataIn);
    }

    public DataSet modify(IHandle handle, DataSet dataIn) throws WorkingException {
        return TranBill.modify(handle, H, B, dataIn);
    }

    public boolean update_status(IHandle handle, DataRow headIn) throws WorkingException {
        // The status is passed without the extra -1 argument that the BE and BG services give.
        return TranBill.setStatus(handle, H, B, headIn.getString("TBNo_"), headIn.getInt("Status_"));
    }

    // records TBNo_, It_, Value (Finish_), FinishRemark_
    public boolean update_finish(IHandle handle, DataSet dataIn) throws WorkingException {
        // The loop stops with an error at the first line it cannot find. By then, the items before
        // it have already been posted.
        for (DataRow item : dataIn) {
            MysqlQuery body = TranBill.open(handle, B, item.getString("TBNo_"));
            if (!body.locate("It_", item.getInt("It_")))
                throw new WorkingException(Lang.as("找不到单据 %s-%s"), item.getString("TBNo_"), item.getString("It_"));
            body.edit().setValue("Finish_", item.getInt("Value")).setValue("FinishRemark_", item.getString("FinishRemark_"));
            TranBill.stamp(handle, body.current(), false);
            body.post();
        }
        return true;
    }

    // one draft order per supplier (PartInfo.SupCode_) for the parts given; records out: TBNo_
    public DataSet AppendShopingCar(IHandle handle, DataSet dataIn) throws WorkingException {
        // LinkedHashMap keeps suppliers in the order they first appear. For parts A of S1, B of S2
        // and C of S1, this gives two orders: S1 with A and C, then S2 with B, in that order in
        // dataOut.
        Map<String, DataSet> bills = new LinkedHashMap<>();
        for (DataRow item : dataIn) {
            // An unknown part throws before any order is appended, because appending waits until
            // the grouping loop has finished.
            DataSet part = SelectProduct(handle, DataRow.of("PartCode_", item.getString("PartCode_")));
            // The supplier and the line values are taken from the first row of the search result.
            DataSet bill = bills.computeIfAbsent(part.getString("SupCode_"), sup -> {
                DataSet ds = new DataSet();
                ds.head().copyValues(dataIn.head(), "DeptCode_", "Remark_");
                ds.head().setValue("SupCode_", sup).setValue("ManageNo_", dataIn.head().getString("OrdNo_"));
                return ds;
            });
            bill.append().current().copyValues(part.current(), "PartCode_", "Desc_", "Spec_", "Unit_", "CWCode_", "OriUP_", "GoodUP_");
            bill.setValue("Num_", item.getDouble("Num_")).setValue("OrdNo_", dataIn.head().getString("OrdNo_"));
        }
        DataSet dataOut = new DataSet();
        for (DataSet bill : bills.values())
            dataOut.append().setValue("TBNo_", append(handle, bill).head().getString("TBNo_"));
        return dataOut.setOk();
    }
}
