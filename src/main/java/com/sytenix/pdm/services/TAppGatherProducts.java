/*
 * Builds the product pick list for a document type TB_ and a counterpart ObjCode_, together with
 * the brand and class lists that go with it. download first picks a price column from the document
 * type. It then queries PartInfo joined with PartStock, and with StockNum when a warehouse is
 * given, applying the filters of the input head. It prepares the customer or supplier price helper
 * for every fetched code, then writes one output row per product with a price from the matching
 * chain, or 0 when user price control hides it. getInitData returns brand and class1 names as
 * Type_/Data_ rows.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.AvailableStockOption;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.admin.services.options.user.ShowInUP;
import site.diteng.common.admin.services.options.user.ShowOutUP;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.pdm.services.GetVipProductPrice;
import site.diteng.common.pdm.services.price.GetCusProductPrice;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.csp.api.ApiPartClass;
import site.diteng.csp.api.CspServer;

/**
 * 处理用户选择产品的数据源，这是一个公共数据源处理接口，通用性较强
 *
 */
@Component
@Scope("prototype")
public class TAppGatherProducts extends CustomService {

    public boolean download() throws CusNotFindException, PartNotFindException, SupNotFindException, WorkingException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        String tb = headIn.getString("TB_");
        String objCode = headIn.getString("ObjCode_");
        ReportOptions report = new ReportOptions(this);
        // Both flags start from the user's own price options. For sales documents, showOutUP is
        // then replaced by the control derived from the customer's price level.
        boolean showOutUP = ShowOutUP.val(this) != UserPriceControlEnum.upHide.ordinal();
        boolean showInUP = ShowInUP.val(this) != UserPriceControlEnum.upHide.ordinal();
        boolean avaiStockOption = AvailableStockOption.isOn(this);  // 是否使用可用库存

        String cwCode = headIn.getString("CWCode_");
        boolean cwctrl = EnableTranDetailCW.isOn(this);
        GetVipProductPrice priceV = new GetVipProductPrice(this);
        String commonCusCode = "";
        // 查询单价对应的字段
        String UPField;
        // For sales documents (OD, BC, AG), the customer must exist or CusNotFindException is
        // thrown. The name of its OutUPLevel_ value becomes the PartInfo column selected as
        // OriUP_. commonCusCode falls back to ObjCode_ when the customer has no common customer
        // code.
        if (TBType.OD.name().equals(tb) || TBType.BC.name().equals(tb) || TBType.AG.name().equals(tb)) { //销售单据
            BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            CusInfoEntity entity = cl.get(objCode).orElseThrow(() -> new CusNotFindException(objCode));
            CusInfoEntity.OutUPLevelEnum outUpLevel = entity.getOutUPLevel_();
            UserPriceControlEnum upControl = report.getUpControl(outUpLevel);
            showOutUP = upControl != UserPriceControlEnum.upHide;
            UPField = outUpLevel.name();
            commonCusCode = Utils.isEmpty(entity.getCommonCusCode_()) ? objCode : entity.getCommonCusCode_();
        } else if (TBType.DA.name().equals(tb) || TBType.AB.name().equals(tb)
                || TBType.BG.name().equals(tb)) { // 采购单据
            // Only DA, AB and BG select InUP_ here. FA and AA fall to ListUP_, although further
            // down they take the purchase branch, so their fallback price is ListUP_.
            UPField = "InUP_";
        } else {
            UPField = "ListUP_";
        }

        // 产品资料
        f.byField("pi.CorpNo_", this.getCorpNo());
        // Keeps only products with Used_ below 2 and Classify_ other than 1. Each optional filter
        // below is added only when its head field has a value.
        f.byParam("pi.Used_<2 and pi.Classify_<>1");
        // 是否查询品牌
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        // 是否查询 class1
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        // 是否查询 class2
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        // 是否查询 class3
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        // 是否只查询有库存的
        if (headIn.hasValue("CWCode_")) {
            // With CWCode_, the filter uses the StockNum columns and accepts any non-zero value,
            // including negatives. Without it, PartStock must be strictly positive.
            // AvailableStockOption chooses between available and on-hand stock.
            if (headIn.getBoolean("Stock_")) {
                if (avaiStockOption) {
                    f.byParam("sn.AvaiStock_<>0");
                } else {
                    f.byParam("sn.Stock_<>0");
                }
            }
        } else {
            if (headIn.getBoolean("Stock_")) {
                if (avaiStockOption) {
                    f.byParam("ps.AvaiStock_>0");
                } else {
                    f.byParam("ps.Stock_>0 ");
                }
            }
        }

        // 最大下载记录
        f.setMaximum(headIn.getInt("MaxRecord"));
        // 搜索条件
        if (headIn.hasValue("SearchText")) {
            String searchText = headIn.getString("SearchText");
            // When the text contains a space, each space becomes %. For example, "bolt m6" matches
            // Desc_+Spec_ or PYCode_+Spec_ against '%bolt%m6%'. Text without a space goes to
            // byLink over four columns.
            if (Utils.pos(" ", searchText) > 0) {
                f.byParam(String.format("concat(pi.Desc_,pi.Spec_) like '%%%s%%' or concat(pi.PYCode_,pi.Spec_) like '%%%s%%'",
                        Utils.replace(Utils.safeString(searchText), " ", "%"),
                        Utils.replace(Utils.safeString(searchText), " ", "%")));
            } else {
                f.byLink(new String[]{"pi.Desc_", "pi.Spec_", "pi.PYCode_", "pi.Code_"}, searchText);
            }
        }
        // 是否启用用户授权控制
        if (PdmTools.enableUserAccredit(this)) {
            // Keeps a product only if one of the user's UserAccredit rows has an ObjCode_ that is
            // a prefix of its ObjType_. For example, ObjCode_ 'A1' admits ObjType_ 'A101'.
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }

        f.add("select pi.Code_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,pi.ReadmeUrl_,pi.Unit_,");
        // The column chosen earlier is always returned under the alias OriUP_, so the row loop
        // reads a single name whatever the document type.
        f.add("pi.PYCode_,pi.%s as OriUP_", UPField);
        if (!Utils.isEmpty(cwCode)) {
            f.add(",sn.AvaiStock_,sn.Stock_");
        } else {
            f.add(",ps.AvaiStock_,ps.Stock_");
        }
        f.add("from %s pi", "PartInfo");
        // The inner join drops every product that has no PartStock row.
        f.add("inner join %s ps on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_", "PartStock");

        if (!Utils.isEmpty(cwCode)) {
            if (cwctrl) {
                // StockNum is joined only for the current year-month. With EnableTranDetailCW on,
                // the product's own CWCode_ is matched instead of the requested warehouse. The
                // left join leaves the stock null when no row exists.
                f.add("left join %s sn on sn.CorpNo_='%s' and sn.YM_=%s and sn.PartCode_=pi.Code_ and sn.CWCode_=pi.CWCode_", "StockNum", this.getCorpNo(), new Datetime().getYearMonth());
            } else {
                f.add("left join %s sn on sn.CorpNo_='%s' and sn.YM_=%s and sn.PartCode_=pi.Code_ and sn.CWCode_='%s'", "StockNum", this.getCorpNo(), new Datetime().getYearMonth(), Utils.safeString(cwCode));
            }
        }

        // 按 gbk 编码排序，符合中文的需求
        f.setOrderText("order by convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");
        f.openReadonly();

        // Every code is passed to prepare before the per-row of() calls. Prices are prepared only
        // for the document types and visibility flags that will actually read them.
        GetCusProductPrice priceC = new GetCusProductPrice(this, objCode, commonCusCode);
        if ((TBType.OD.name().equals(tb) || TBType.BC.name().equals(tb) || TBType.AG.name().equals(tb)) && showOutUP) //销售单据
            f.dataSet().forEach(row -> {
                priceC.prepare(row.getString("Code_"));
            });
        GetSupProductPrice priceS = new GetSupProductPrice(this, objCode);
        if ((TBType.DA.name().equals(tb) || TBType.AB.name().equals(tb) || TBType.BG.name().equals(tb) || TBType.FA.name().equals(tb)) && showInUP)
            f.dataSet().forEach(row -> {
                priceS.prepare(row.getString("Code_"));
            });

        DataSet dataOut = this.dataOut();
        for (DataRow src : f.dataSet()) {
            // Joins two columns with a comma. For example, Desc_ "Bolt" and Spec_ "M6" give
            // "Bolt,M6". PartClass_ joins the three class columns the same way.
            String descSpec = src.getString("Desc_") + "," + src.getString("Spec_");
            dataOut.append();
            dataOut.setValue("Code_", src.getString("Code_"));
            dataOut.setValue("Brand_", src.getString("Brand_"));
            dataOut.setValue("DescSpec_", descSpec);
            dataOut.setValue("PartClass_", src.getString("Class1_") + "," + src.getString("Class2_") + "," + src.getString("Class3_"));
            dataOut.setValue("Unit_", src.getString("Unit_"));

            String partCode = src.getString("Code_");
            if (TBType.OD.name().equals(tb) || TBType.BC.name().equals(tb) || TBType.AG.name().equals(tb)) { //销售单据
                if (showOutUP) {
                    // The sales price is the first one found in this order: the customer's
                    // contract price, the common customer's contract price, the last price, the
                    // base price, and finally the PartInfo column named by the customer level.
                    double oriUP = priceC.of(partCode).orGetCCPrice(0.0).orGetCommonCCPrice(0.0).orGetLastPrice().orGetBasePrice().orElse(src.getDouble("OriUP_"));
                    dataOut.setValue("OriUP_", oriUP);
                } else {
                    dataOut.setValue("OriUP_", 0);
                }
                dataOut.setValue("Stock_", avaiStockOption ? src.getDouble("AvaiStock_") : src.getDouble("Stock_"));
            } else if (TBType.DA.name().equals(tb) || TBType.AB.name().equals(tb) || TBType.AA.name().equals(tb) || TBType.BG.name().equals(tb) || TBType.FA.name().equals(tb)) { //采购单据
                if (showInUP) {
                    // The purchase price is the supplier's contract price, then the base price,
                    // and otherwise the OriUP_ column.
                    double oriUP = priceS.of(partCode).orGetCDPrice(0.0).orGetBasePrice().orElse(src.getDouble("OriUP_"));
                    dataOut.setValue("OriUP_", oriUP);
                } else {
                    dataOut.setValue("OriUP_", 0);
                }
                dataOut.setValue("Stock_", src.getDouble("Stock_"));
            } else {
                if (showOutUP) {
                    // Any other document type uses the VIP price for ObjCode_, with ListUP_ as the
                    // default. It is shown or hidden only by the user's ShowOutUP option.
                    double oriUP = priceV.get(objCode, partCode, src.getDouble("OriUP_"));
                    dataOut.setValue("OriUP_", oriUP);
                } else {
                    dataOut.setValue("OriUP_", 0);
                }
                dataOut.setValue("Stock_", avaiStockOption ? src.getDouble("AvaiStock_") : src.getDouble("Stock_"));
            }

        }
        return true;
    }

    /**
     * 取得初始化资料：品牌列表（brand）与产品大类列表（class1）
     */
    public boolean getInitData() throws WorkingException {
        // OriUP_Title is set in the head as the caption for the price column. Brand rows and class
        // rows share one output set and are distinguished by Type_.
        DataSet dataOut = this.dataOut();
        dataOut.head().setValue("OriUP_Title", Lang.as("零售价"));
        MysqlQuery ds1 = new MysqlQuery(this);
        // Lists each distinct enabled brand (Disable_=0) of the corporation once, sorted by its
        // gbk encoding.
        ds1.add("select distinct Brand_ from %s where CorpNo_='%s' and Disable_=0 order by convert(Brand_ using gbk)", "SCMSupBrand", getCorpNo());
        ds1.open();
        for (DataRow item : ds1) {
            dataOut.append();
            dataOut.setValue("Type_", "brand");
            dataOut.setValue("Data_", item.getString("Brand_"));
        }

        // 查询产品大类
        DataSet dataSet = CspServer.target(ApiPartClass.class).GetNameList(this);
        // A failed remote call throws WorkingException with the server's message. By then, the
        // brand rows have already been appended to the output.
        if (dataSet.isFail())
            throw new WorkingException(dataSet.message());

        for (DataRow item : dataSet) {
            dataOut.append();
            dataOut.setValue("Type_", "class1");
            dataOut.setValue("Data_", item.getString("Name_"));
        }
        return true;
    }
}
