/*
 * Measures, for one order and product code, how far current stock covers each component of the
 * product's final BOM. detecEnough rejects a blank order or part code and runs one grouped query
 * over BOM header, BOM lines, part info and the order's picking lines. It then appends one output
 * row per component and calls getRate to fill that row's quantities, and clamps the rate it
 * returns.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.stock.bo.GetStockTotal;

@Component
@Scope("prototype")
public class TAppBOMDetec extends CustomService {

    // 检测指定料号按生产数量的备料满足率
    public boolean detecEnough() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataSet out = this.dataOut();

        String TBNo = headIn.getString("TBNo_");
        if ("".equals(TBNo)) {
            throw new DataValidateException(Lang.as("订单单号不允许为空，请确认！"));
        }

        String PartCode = headIn.getString("PartCode_");
        if ("".equals(PartCode)) {
            throw new DataValidateException(Lang.as("错误的调用方式，商品料号不允许为空，请确认！"));
        }

        double makeNum = headIn.getDouble("MakeNum_");
        BuildQuery bq = new BuildQuery(this);
        bq.byField("b.CorpNo_", this.getCorpNo());
        bq.byField("b.PartCode_", PartCode);
        bq.byParam("b.Final_=1");
        bq.byParam("b1.Final_=1");
        bq.byParam(String.format("b1.BomType_='' or b1.BomType_='%s'", "MBOM"));
        bq.add("select lb.OrdNo_,b1.PartCode_ as MKCode_,");
        // Per component, sums the still-unpicked quantity of the order's picking lines, counting a
        // line as zero once TakeNum_ reaches NeedNum_.
        bq.add("sum(case when lb.NeedNum_>lb.TakeNum_ then lb.NeedNum_-lb.TakeNum_ else 0 end) as NeedNum_,");
        bq.add("pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,b.PartCode_,b1.AssNum_,b1.BaseNum_");
        bq.add("from %s b", "BOMB");
        bq.add("inner join %s b1 on b.CorpNo_=b1.CorpNo_ and b.TBNo_=b1.TBNo_", "BOML1");
        bq.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b1.PartCode_", "PartInfo");
        // Corp and order codes are formatted into the SQL text rather than bound, so they pass
        // through quoteText first.
        bq.add("left join %s lb on lb.CorpNo_='%s' and lb.OrdNo_='%s' and lb.PartCode_=b1.PartCode_ ",
                "MakeListB", quoteText(this.getCorpNo()), quoteText(TBNo));
        bq.setOrderText("group by b1.PartCode_");
        MysqlQuery ds = bq.open();
        if (ds.eof()) {
            throw new DataValidateException(String.format(Lang.as("料号%s没有相应的BOM表，请确认！"), PartCode));
        }

        while (ds.fetch()) {
            // The row must be appended before getRate, because getRate writes into the current
            // output row.
            out.append().current().copyValues(ds.current());
            double fillRate = this.getRate(out, ds, makeNum);
            // Example: rate 2.0 gives FulfillRate_ 1 and Rate_ 2.0; a zero or negative rate sets
            // both to 0.
            if (fillRate > 1) {
                out.setValue("FulfillRate_", 1);
                out.setValue("Rate_", fillRate);
            } else if (fillRate > 0 && fillRate <= 1) {
                out.setValue("FulfillRate_", fillRate);
                out.setValue("Rate_", fillRate);
            } else {
                out.setValue("FulfillRate_", 0);
                out.setValue("Rate_", 0);
            }
        }
        return true;
    }

    private static String quoteText(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Required quantity is makeNum × AssNum_ / BaseNum_, e.g. 10 × 3 / 2 = 15, and a zero BaseNum_
     * counts as 1. The rate is (stock − unpicked) / required, so stock 50, unpicked 20 and
     * required 15 give 2.0. UseNum_ is stored but does not enter the rate.
     */
    private double getRate(DataSet out, DataSet ds, double makeNum) {
        String productCode = ds.getString("MKCode_");
        double needNum;
        if (ds.getDouble("BaseNum_") == 0) {
            needNum = makeNum * ds.getDouble("AssNum_");
        } else {
            needNum = makeNum * ds.getDouble("AssNum_") / ds.getDouble("BaseNum_");
        }
        // StockNum_ is set before the rate line, which reads it back from out.
        out.setValue("StockNum_", GetStockTotal.getStockNum(this, this.getCorpNo(), productCode));
        out.setValue("MakeNum_", needNum);
        out.setValue("NeedNum_", ds.getDouble("NeedNum_"));
        out.setValue("UseNum_", GetStockTotal.getAvaiNum(this, this.getCorpNo(), productCode));
        double fillRate = 0;
        // A zero requirement, as with a MakeNum_ of 0, yields rate 0 rather than dividing by zero.
        if (needNum == 0) {
            fillRate = 0;
        } else {
            fillRate = (out.getDouble("StockNum_") - ds.getDouble("NeedNum_")) / needNum;
        }
        return fillRate;
    }
}
