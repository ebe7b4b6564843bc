/*
 * Serves sales-order requests: a part picker that prices each part it finds, and reading and
 * saving an order through the shared head/body steps of TranBill on the OrdH and OrdB tables.
 */
package com.sytenix.trade.services;

import org.springframework.stereotype.Component;

import com.sytenix.stock.services.PartSearch;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;

// Sales orders (OrdH/OrdB, TB_ OD).
@Component
public class TAppTranOD implements IService {
    private static final String H = "OrdH", B = "OrdB";

    // Code_ (or the picker's filters): the part with its sale price as OriUP_ (CusCode_ given: at the customer's price level,
    // which is its 标准价 GoodUP_ too)
    public DataSet SelectProduct(IHandle handle, DataRow headIn) throws DataException {
        DataRow filter = new DataRow();
        // The filter keeps every field the caller sent; Code_, when given, is also passed on as
        // PartCode_.
        filter.copyValues(headIn);
        if (headIn.hasValue("Code_"))
            filter.setValue("PartCode_", headIn.getString("Code_"));
        DataSet dataOut = PartSearch.search(handle, filter);
        GetCusProductPrice price = headIn.hasValue("CusCode_") ? new GetCusProductPrice(handle, headIn.getString("CusCode_")) : null;
        // A price lookup exists only when CusCode_ is given. The chained setters run left to
        // right, so with a customer GoodUP_ reads the OriUP_ just written. Without one, OriUP_
        // takes OutUP_ and GoodUP_ keeps the search value. InNum_ starts at 0 on every row.
        for (DataRow row : dataOut)
            row.setValue("OriUP_", price != null ? price.of(row.getString("Code_")).orGetBasePrice().get() : row.getDouble("OutUP_"))
                    .setValue("GoodUP_", price != null ? row.getDouble("OriUP_") : row.getDouble("GoodUP_"))
                    .setValue("InNum_", 0);
        // Rewinds the cursor that the loop left at the end.
        dataOut.first();
        return dataOut;
    }

    public DataSet download(IHandle handle, DataRow headIn) throws WorkingException {
        return TranBill.download(handle, H, B, headIn.getString("TBNo_"));
    }

    public DataSet modify(IHandle handle, DataSet dataIn) throws WorkingException {
        return TranBill.modify(handle, H, B, dataIn);
    }
}
