/*
 * Reprices open online purchase orders with current customer prices. It selects the session
 * company's orders that are dated within the last six months, have status 0 and have a non-zero
 * total. For each order it reloads the head and body and looks up prices for lines without a
 * special-price number. It then rewrites changed unit prices and amounts and writes the recomputed
 * sum back to the head total, finally returning an empty data set with state 1.
 */
package com.sytenix.pur.task;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.price.GetCusProductPrice;

@Component
public class SvrTaskUpdateDEOriup implements IService {

    @Override
    public DataSet execute(IHandle handle, DataRow headIn)
            throws DataValidateException, WorkingException,
            PartNotFindException, CusNotFindException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select distinct b.TBNo_ from %s h", "TranDEH");
        query.add("inner join %s b", "TranDEB");
        query.add("on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
        query.add("where h.CorpNo_='%s' and h.TBDate_>='%s'", handle.getCorpNo(), new FastDate().inc(Datetime.DateType.Month, -6).getDate());
        query.add("and h.Status_=0 and h.TOriAmount_<>0");
        query.open();

        while (query.fetch()) {
            //得到单据号
            String tbNo = query.getString("TBNo_");

            //得到采购单据标头及分笔
            MysqlQuery queryH = new MysqlQuery(handle);
            queryH.add("select * from %s", "TranDEH");
            queryH.add("where CorpNo_='%s'and TBNo_='%s'", handle.getCorpNo(), tbNo);
            queryH.open();

            MysqlQuery queryB = new MysqlQuery(handle);
            queryB.add("select * from %s", "TranDEB");
            queryB.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
            queryB.open();

            //得到客户编码
            String cusCode = queryH.getString("CusCode_");

            //预加载无特价单号货品的价格
            GetCusProductPrice price = new GetCusProductPrice(handle, cusCode);
            queryB.forEach(row -> {
                if (Utils.isEmpty(row.getString("SPNo_"))) {
                    price.prepare(row.getString("PartCode_"));
                }
            });

            queryB.first();
            double total = 0;
            while (queryB.fetch()) {
                //得到原单价
                double oriUP = queryB.getDouble("OriUP_");
                //新单价，为0时不更新
                double nowOriUP = 0;

                // Lines that carry a special-price number keep nowOriUP at 0 and are never
                // repriced.
                if (Utils.isEmpty(queryB.getString("SPNo_"))) {
                    //取得货品价格
                    nowOriUP = price.of(queryB.getString("PartCode_")).orGetCCPrice(0.0).orGetLastPrice().orGetBasePrice().orElse(oriUP);
                }


                if (nowOriUP != 0 && nowOriUP != oriUP) {
                    queryB.edit();
                    queryB.setValue("GoodUP_", nowOriUP);
                    queryB.setValue("OriUP_", nowOriUP);
                    queryB.setValue("Discount_", 1);
                    // The amount excludes spare quantity: 10 ordered, 2 spare and a new price of 5
                    // give (10 - 2) × 5 = 40. The discount is reset to 1.
                    queryB.setValue("OriAmount_", (queryB.getDouble("Num_") - queryB.getDouble("SpareNum_")) * nowOriUP);
                    queryB.post();
                }
                // Every line is summed, whether repriced or not, so the head total reflects the
                // whole body after the loop.
                total += queryB.getDouble("OriAmount_");
            }

            //修改原总金额
            queryH.edit();
            queryH.setValue("TOriAmount_", total);
            queryH.post();
        }

        return new DataSet().setState(1);
    }
}
