/*
 * Answers supplier-to-customer link queries for a multi-company trading system: pricing of linked
 * parts taken from an upstream supplier, downstream sales movement by brand, part or customer,
 * purchase delivery completeness, brand sharing and counts of parts available for download. Each
 * public entry method reads its parameters from the head of dataIn(), checks the required ones,
 * often fetches link cards or remote data first, then calls private helpers once per linked
 * company. Most helpers run twice, once for the TranB1H/TranB1B table pair and once for
 * TranB2H/TranB2B, and add into the same dataOut() rows. Several helpers write to whatever
 * dataOut() row is current, so callers must position the cursor before calling them. Remote
 * failures become WorkingException or DataValidateException carrying the remote message.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.ISystemTable;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.ErpServer;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.crm.entity.MySupCorpInfo;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.sign.ScmServices;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiCusInfo;
import site.diteng.trade.api.ApiPartInfo;

/**
 * Spring bean with prototype scope, so each lookup gets a new instance and its dataIn()/dataOut()
 * state is not shared between requests. Public methods are service entry points that return true
 * on success and report every failure by throwing.
 */
@Component
@Scope("prototype")
public class TAppVineLink extends CustomService {
    /**
     * Resolves a company account number to its short name; used to fill CusName_, ShortName_ and
     * SupName_ columns.
     */
    @Autowired
    private OurInfoList ourInfoList;
    /**
     * Supplies the name of the current-user table that Search_MgrLink counts rows in to report
     * login times.
     */
    @Autowired
    private ISystemTable systemTable;

    /**
     * Dispatches on the head flag Discrepant_: true lists parts joined through part_gre
     * (price-difference mappings filtered by supplier code), false lists parts joined through
     * part_sup. Both branches fill dataOut() with one row per local part plus the supplier's
     * prices.
     */
    public boolean get_LinkPartInfo() throws SupNotFindException, DataValidateException,
            WorkingException {
        DataRow headIn = this.dataIn().head();
        boolean tag = headIn.getBoolean("Discrepant_");
        if (tag) {
            getGrePartInfo(headIn);
        } else {
            getLinkPartInfo(headIn);
        }
        return true;
    }

    /**
     * 获取价格差异的商品
     */
    private void getGrePartInfo(DataRow headIn) throws DataValidateException,
            SupNotFindException, WorkingException {
        // Brand and supplier code are both required; stopRun throws DataValidateException with the
        // message when its condition is true, so an empty value ends the call before any query
        // runs.
        String brand = headIn.getString("Brand_");
        DataValidateException.stopRun(Lang.as("品牌不允许为空,请确认！"), "".equals(brand));
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun(Lang.as("供应商代码不允许为空！"), "".equals(supCode));
        // Turns the local supplier code into the supplier's own account number, which is needed to
        // address its ERP server and to filter the join below; an unknown code raises
        // SupNotFindException.
        String supCorpNo = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);
        // Asks the supplier's server which price level and discount it grants to this company.
        // Only the first returned row is read, so one level and one discount apply to every part
        // listed.
        DataSet cdsCusInfo = ErpServer.target(ApiCusInfo.class, supCorpNo)
                .getOutUpLevelByCorpNo(this, DataRow.of(
                        "CusCorpNo_", this.getCorpNo()
                ));
        if (cdsCusInfo.isFail()) {
            throw new WorkingException(cdsCusInfo.message());
        }
        // An empty answer means the supplier has set no pricing arrangement for this company, so
        // nothing can be priced and the call stops.
        DataValidateException.stopRun(String.format(Lang.as("找不到上游供应商 %s 授予您的取价方式，无法同步！"), supCorpNo),
                cdsCusInfo.eof());
        double discount = cdsCusInfo.getDouble("Discount_");
        int outUpLevel = cdsCusInfo.getInt("OutUPLevel_");
        // Filters local PartInfo by this company and brand and keeps rows with Used_ below 2;
        // ge.CorpNo_ is filtered as well as in the join condition.
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byField("pi.Brand_", brand);
        f.byField("ge.CorpNo_", this.getCorpNo());
        f.byParam("pi.Used_<2");
        // SearchText_ is matched against brand, the three class levels, code, description and
        // spec, so one search box covers all of them.
        if (headIn.exists("SearchText_")) {
            f.byLink(new String[]{"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_",
                    "pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        // MaxRecord_ caps how many parts are fetched, which also caps how many remote part lookups
        // appendSupPartList makes.
        if (headIn.exists("MaxRecord_")) {
            //设置查询下载数
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // Local columns get a Cus prefix so they do not collide with the supplier-side InUP_,
        // OutUP2_, ListUP_ and similar columns that appendSupPartList writes into the same output
        // row.
        f.add("select pi.Brand_,pi.Class1_ as CusClass1_,pi.Class2_ as CusClass2_,");
        f.add("pi.Class3_ as CusClass3_,pi.Code_,pi.Desc_ as CusDesc_,pi.Spec_ as CusSpec_,pi.Unit_ as CusUnit_,");
        f.add("pi.InUP_ as CusInUP_,pi.OutUP_ as CusOutUP_,pi.OutUP2_ as CusOutUP2_,pi.ListUP_ as CusListUP_,");
        // The supplier's part code is aliased PartCode_; it is copied to the output and passed to
        // appendSupPartList to look up the supplier part.
        f.add("ge.SupPart_ as PartCode_ ");
        f.add("from %s pi ", "PartInfo");
        f.add("inner join %s ge on ", "part_gre");
        // The join keeps only mappings owned by this company for this supplier code and supplier
        // account, so local parts without a price-difference mapping are dropped.
        f.add("ge.CorpNo_='%s' and ge.SupCode_='%s' and SupCorpNo_='%s' and ge.PartCode_=pi.Code_"
                , this.getCorpNo(), supCode, supCorpNo);
        MysqlQuery cdsTmp = f.open();
        // No matching parts for the brand stops the call with a message instead of returning an
        // empty set.
        DataValidateException.stopRun(String.format(Lang.as("品牌【%s】暂时没有价格差异的商品"), brand), cdsTmp.eof());
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            //写入数据到 dataOut
            dataOut().append();
            // append() must come first: the copy, every setValue below and appendSupPartList all
            // write to the newly appended current row.
            dataOut().current().copyValues(cdsTmp.current(),
                    new String[]{"Brand_", "CusUnit_", "CusOutUP_", "CusInUP_",
                            "CusOutUP2_", "CusListUP_", "PartCode_"});
            dataOut().setValue("Code_", cdsTmp.getString("Code_"));
            //写入规格信息
            String desc = cdsTmp.getString("CusDesc_");
            String spec = cdsTmp.getString("CusSpec_");
            // Description and spec are joined with a full-width comma, or the description alone
            // when spec is empty; desc "Bolt", spec "M6" gives "Bolt，M6".
            dataOut().setValue("CusDescSpec", "".equals(spec) ? desc : desc + "，" + spec);
            //写入物料类别
            String partClass = cdsTmp.getString("CusClass1_");
            // Class levels are joined with "-" and each empty level is skipped on its own test;
            // classes A, empty, C give "A-C" and A, B, empty give "A-B".
            String class2 = cdsTmp.getString("CusClass2_");
            String class3 = cdsTmp.getString("CusClass3_");
            if (!"".equals(class2)) {
                partClass += "-" + class2;
            }
            if (!"".equals(class3)) {
                partClass += "-" + class3;
            }
            dataOut().setValue("CusPartClass_", partClass);

            String supPartCode = cdsTmp.getString("PartCode_");
            // Adds the supplier's unit, description, class and level-based prices to the same row;
            // a supplier part that is not found leaves only the local values.
            appendSupPartList(supCorpNo, supPartCode, outUpLevel, discount);
        }
    }

    /**
     * 获取已建立卡片的商品信息提供批量关联卡片商品价格功能调用
     *
     * @param headIn DataRow
     */
    private void getLinkPartInfo(DataRow headIn) throws DataValidateException,
            SupNotFindException, WorkingException {
        // Same checks, remote price-level lookup and output layout as getGrePartInfo; only the
        // join table and its conditions differ.
        String brand = headIn.getString("Brand_");
        DataValidateException.stopRun(Lang.as("品牌不允许为空,请确认！"), "".equals(brand));
        String supCode = headIn.getString("SupCode_");//供应商代码
        DataValidateException.stopRun(Lang.as("供应商代码不允许为空！"), "".equals(supCode));
        String supCorpNo = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);
        DataSet cdsCusInfo = ErpServer.target(ApiCusInfo.class, supCorpNo)
                .getOutUpLevelByCorpNo(this, DataRow.of(
                        "CusCorpNo_", this.getCorpNo()
                ));
        if (cdsCusInfo.isFail()) {
            throw new WorkingException(cdsCusInfo.message());
        }
        DataValidateException.stopRun(String.format(Lang.as("找不到上游供应商 %s 授予您的取价方式，无法同步！"), supCorpNo),
                cdsCusInfo.eof());
        double discount = cdsCusInfo.getDouble("Discount_");
        int outUpLevel = cdsCusInfo.getInt("OutUPLevel_");
        //建立SQL语句
        BuildQuery f = new BuildQuery(this);
        // Unlike getGrePartInfo, there is no filter on the joined table's CorpNo_ here because the
        // join condition already carries it.
        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byField("pi.Brand_", brand);
        //只启用中的商品
        f.byParam("pi.Used_<2");
        if (headIn.exists("SearchText_")) {
            f.byLink(new String[]{"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_",
                    "pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.exists("MaxRecord_")) {
            //设置查询下载数
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.add("select pi.Brand_,pi.Class1_ as CusClass1_,pi.Class2_ as CusClass2_,");
        f.add("pi.Class3_ as CusClass3_,pi.Code_,pi.Desc_ as CusDesc_,pi.Spec_ as CusSpec_,pi.Unit_ as CusUnit_,");
        f.add("pi.InUP_ as CusInUP_,pi.OutUP_ as CusOutUP_,pi.OutUP2_ as CusOutUP2_,pi.ListUP_ as CusListUP_,");
        // part_sup supplies the supplier part code for each local part that has been linked to the
        // supplier.
        f.add("cp.SupPart_ as PartCode_ ");
        f.add("from %s pi ", "PartInfo");
        f.add("inner join %s cp on ", "part_sup");
        // This join matches on company and supplier account only, without the local supplier code,
        // so every part_sup mapping to that supplier account is included.
        f.add("cp.CorpNo_='%s' and cp.SupCorpNo_='%s' and cp.PartCode_=pi.Code_ "
                , this.getCorpNo(), supCorpNo);
        MysqlQuery cdsTmp = f.open();
        // An empty result stops the call with the "no parts of this brand" message.
        DataValidateException.stopRun(String.format(Lang.as("很遗憾，本公司暂时没有【%s】品牌的商品"), brand), cdsTmp.eof());
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            //写入数据到 dataOut
            dataOut().append();
            dataOut().current().copyValues(cdsTmp.current(),
                    new String[]{"Brand_", "CusUnit_", "CusOutUP_", "CusInUP_",
                            "CusOutUP2_", "CusListUP_", "PartCode_"});
            dataOut().setValue("Code_", cdsTmp.getString("Code_"));
            //写入规格信息
            String desc = cdsTmp.getString("CusDesc_");
            String spec = cdsTmp.getString("CusSpec_");
            dataOut().setValue("CusDescSpec", "".equals(spec) ? desc : desc + "，" + spec);
            //写入物料类别
            String partClass = cdsTmp.getString("CusClass1_");
            String class2 = cdsTmp.getString("CusClass2_");
            String class3 = cdsTmp.getString("CusClass3_");
            if (!"".equals(class2)) {
                partClass += "-" + class2;
            }
            if (!"".equals(class3)) {
                partClass += "-" + class3;
            }
            dataOut().setValue("CusPartClass_", partClass);
            //追加供应商商品信息
            String supPartCode = cdsTmp.getString("PartCode_");
            // Called once per local part, so each output row costs one remote openSinglePart call
            // to the supplier's server.
            appendSupPartList(supCorpNo, supPartCode, outUpLevel, discount);
        }
    }

    /**
     * 追加供应商商品信息
     *
     * @param supCorpNo  供应商 SupCorpNo_
     * @param supPartCode 商品代码
     * @param outUpLevel 取价等级 OutUPLevel_
     * @param discount 折扣 Discount_
     */
    private void appendSupPartList(String supCorpNo, String supPartCode, int outUpLevel,
                                   double discount) throws WorkingException {
        // Reads one part from the supplier's ERP server by the supplier's part code; writes go to
        // the current dataOut() row prepared by the caller.
        DataSet cdsPart = ErpServer.target(ApiPartInfo.class, supCorpNo)
                .openSinglePart(this, DataRow.of(
                        "PartCode_", supPartCode
                ));
        if (cdsPart.isFail()) {
            throw new WorkingException(cdsPart.message());
        }
        // A supplier part that no longer exists is silently skipped, leaving only the local
        // columns on the row.
        if (cdsPart.eof()) {
            return;
        }
        dataOut().setValue("Unit_", cdsPart.getString("Unit_"));
        String desc = cdsPart.getString("Desc_");//品名
        String spec = cdsPart.getString("Spec_");//规格
        // Supplier-side description and class are stored as DescSpec and PartClass, beside the
        // local CusDescSpec and CusPartClass, so both can be compared.
        dataOut().setValue("DescSpec", "".equals(spec) ? desc : desc + "，" + spec);
        //写入物料类别
        String partClass = cdsPart.getString("Class1_");
        String class2 = cdsPart.getString("Class2_");
        String class3 = cdsPart.getString("Class3_");
        if (!"".equals(class2)) {
            partClass += "-" + class2;
        }
        if (!"".equals(class3)) {
            partClass += "-" + class3;
        }
        dataOut().setValue("PartClass", partClass);
        //取价等级
        dataOut().setValue("OutUpLevel_", outUpLevel);
        // The price level decides which supplier price becomes the buying price InUP_, and OriUP_
        // is always InUP_ times the discount, passed through Utils.roundTo with -4. Example: level
        // 1 with supplier OutUP2_ 50 and discount 0.9 gives InUP_ 50 and OriUP_ 45.
        switch (outUpLevel) {
            // Level 0 takes the supplier's OutUP_ as InUP_ and also copies OutUP2_, ListUP_ and
            // VipUP_.
            case 0://零售价
                dataOut().setValue("InUP_", cdsPart.getDouble("OutUP_"));
                dataOut().setValue("OutUP2_", cdsPart.getDouble("OutUP2_"));
                dataOut().setValue("ListUP_", cdsPart.getDouble("ListUP_"));
                dataOut().setValue("VipUP_", cdsPart.getDouble("VipUP_"));
                // OriUP_ reads InUP_ back from the row just written, so it depends on InUP_ being
                // set first in each case.
                dataOut().setValue("OriUP_", Utils.roundTo(dataOut().getDouble("InUP_") * discount,
                        -4));
                break;
            // Level 1 takes the supplier's OutUP2_ as InUP_; OutUP2_ itself is not copied to the
            // row in this case.
            case 1://KA
                dataOut().setValue("InUP_", cdsPart.getDouble("OutUP2_"));
                dataOut().setValue("ListUP_", cdsPart.getDouble("ListUP_"));
                dataOut().setValue("VipUP_", cdsPart.getDouble("VipUP_"));
                dataOut().setValue("OriUP_", Utils.roundTo(dataOut().getDouble("InUP_") * discount,
                        -4));
                break;
            // Level 2 takes the supplier's ListUP_ both as InUP_ and as ListUP_.
            case 2://批发价
                dataOut().setValue("InUP_", cdsPart.getDouble("ListUP_"));
                dataOut().setValue("ListUP_", cdsPart.getDouble("ListUP_"));
                dataOut().setValue("VipUP_", cdsPart.getDouble("VipUP_"));
                dataOut().setValue("OriUP_", Utils.roundTo(dataOut().getDouble("InUP_") * discount,
                        -4));
                break;
            // Level 3 takes the supplier's InUP_ directly and is the only case that also copies
            // OutUP_.
            case 3://进价
                dataOut().setValue("InUP_", cdsPart.getDouble("InUP_"));
                dataOut().setValue("OutUP_", cdsPart.getDouble("OutUP_"));
                dataOut().setValue("OutUP2_", cdsPart.getDouble("OutUP2_"));
                dataOut().setValue("ListUP_", cdsPart.getDouble("ListUP_"));
                dataOut().setValue("VipUP_", cdsPart.getDouble("VipUP_"));
                dataOut().setValue("OriUP_", Utils.roundTo(dataOut().getDouble("InUP_") * discount,
                        -4));
                break;
            // Any price level outside 0 to 3 aborts the whole listing, not just this part.
            default: {
                throw new WorkingException(Lang.as("非法的销售取价类别: ") + outUpLevel);
            }
        }
        // 多方商品价格控制
        ReportOptions app = new ReportOptions(this);
        // When the user's price-control option equals upHide, the discounted price OriUP_ and
        // ListUP_ are cleared to null on this row; InUP_ and the other prices stay.
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        if (!showInUP) {
            dataOut().setValue("OriUP_", null);
            dataOut().setValue("ListUP_", null);
        }
    }

    /**
     * 供应商根据商品代码选择同步价格接口
     *
     * @return
     */
    public boolean Syn_SupPriceByCode() throws DataException,
            SupNotFindException, WorkingException {
        // Delegates the whole price-synchronisation job to SyncSupPrice, passing this service as
        // its context, and returns its result.
        SyncSupPrice ssp = new SyncSupPrice(this);
        return ssp.exec();
    }

    /**
     * 供应商公司资料完整度
     *
     * @return
     */
    public boolean Search_CusDAComplete() throws WorkingException {
        // Builds one dataOut() row per downstream company linked by red card, with purchase-order
        // statistics of orders that company placed with this company.
        boolean Result = false;
        MysqlQuery cdsLink = new MysqlQuery(this);
        // Raises WorkingException when there are no red links or when a linked company has no
        // matching local cusinfo row, so the loop always has names.
        DataSet cdsCusCode = GetAllCusCodeAndName();//根据当前公司代码获取所有的下游公司代码
        cdsCusCode.first();

        // Walks every linked company with an explicit first/next loop; cdsLink is reused and
        // cleared for each one.
        while (!cdsCusCode.eof()) {
            String cusCode = cdsCusCode.getString("CusCode_");//获取公司代码
            cdsLink.clear();
            // Finds the supplier code under which the downstream company records this company in
            // its own supinfo; that code filters its purchase orders below.
            cdsLink.add("select Code_ from %s", "supinfo");
            cdsLink.add("where CorpNo_='%s' and VineCorp_='%s'", cusCode, this.getCorpNo());
            cdsLink.open();
            // Any single downstream company without such a supinfo row aborts the whole report.
            if (cdsLink.eof()) {
                throw new WorkingException(Lang.as("下游客户未建立相应的供应商资料与您建立连接！"));
            }

            // The row is appended before the statistics query, so a company with no matching
            // orders still appears with only code and name.
            dataOut().append();
            dataOut().setValue("CusCode_", cusCode);//客户代码
            dataOut().setValue("CusName_", cdsCusCode.getString("CusName_"));//客户名称
            //获取客户分销商的交货率和评价交货提前时间具体内容
            BuildQuery f = new BuildQuery(this);
            // Date_From switches on the date range; Date_To is read alongside it and is expected
            // whenever Date_From is sent.
            if (this.dataIn().head().exists("Date_From")) {
                f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("Date_From"),
                        this.dataIn().head().getFastDate("Date_To"));
            }
            if (this.dataIn().head().exists("MaxRecord_")) {
                //设置查询下载数
                f.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
            }
            // Orders of the downstream company to this company that are final (Final_=1), joined
            // to this company's cusinfo row for that company to get area and type.
            f.byField("H.CorpNo_", cusCode);
            f.byField("ci.CorpNo_", this.getCorpNo());
            f.byField("H.SupCode_", cdsLink.getString("Code_"));
            f.byParam("H.Final_=1");
            f.add("select ci.SalesArea_,ci.CusType_,COUNT(*) as Num_,");
            // Average of ReceiveDate_ minus UpdateDate_ in days (MySQL DATEDIFF returns first
            // minus second); two orders at 3 and 5 days give 4.
            f.add("(sum(DATEDIFF(H.ReceiveDate_, H.UpdateDate_)) / COUNT(*)) as Aiveriage_, ");
            // Mean of Achieve_ over the counted orders; values 1 and 0.5 give 0.75.
            f.add("(sum(H.Achieve_) / COUNT(*)) as Achieve_ ");
            f.add("from %s H inner join %s ci on ci.VineCorp_=H.CorpNo_ ", "PurH", "cusinfo");
            // The GROUP BY clause is passed through setOrderText so it lands after the WHERE
            // clause that BuildQuery generates.
            f.setOrderText("group by ci.SalesArea_,ci.CusType_");
            MysqlQuery cdsTmp = f.open();

            // Only the first group is copied; if orders fall under several area/type groups the
            // others are ignored.
            if (!cdsTmp.eof()) {
                dataOut().setValue("Num_", cdsTmp.getInt("Num_"));
                dataOut().setValue("SalesArea_", cdsTmp.getString("SalesArea_"));//地区
                dataOut().setValue("CusType_", cdsTmp.getString("CusType_"));//行业
                dataOut().setValue("Achieve_", cdsTmp.getDouble("Achieve_"));//分销商交货率
                dataOut().setValue("Aiveriage_", cdsTmp.getDouble("Aiveriage_"));//评价交货：提前时间
            }
            cdsCusCode.next();
        }
        Result = true;
        return Result;
    }

    /**
     * 供应商查询下游客户动销明细
     *
     * @return
     */
    public boolean SearchCusProductSale() throws WorkingException {
        // Brand is required because both the share filter and the part query are per brand.
        String Brand = this.dataIn().head().getString("Brand_");
        if ("".equals(Brand)) {
            throw new WorkingException(Lang.as("错误的调用方式：品牌不允许为空！"));
        }
        // Gets the green and red link cards where this company is the supplier; each row carries
        // CardNo_ and the downstream CusCode_.
        DataSet dataSet = CspServer.target(ApiLinkCard.class)
                .getGreenAndRedLink(this, DataRow.of(
                        "SupCode_", this.getCorpNo()
                ));
        if (dataSet.isFail()) {
            throw new WorkingException(dataSet.message());
        }
        //将dataSet与公司商品共享表交集
        MysqlQuery ds = new MysqlQuery(this);
        // Loads the link cards this company has shared the brand with, used to filter the cards
        // above.
        ds.add("select LinkCard_ from %s", "CusShareBrand");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Brand_", Brand).build();
        ds.open();
        // Deletes every card not found in CusShareBrand, so only customers that received the brand
        // remain.
        while (dataSet.fetch()) {
            if(ds.locate("LinkCard_", dataSet.getString("CardNo_"))){

            } else {
                dataSet.delete();
            }
        }
        // Loads local customers that have an account number in VineCorp_, to translate a linked
        // account into the local customer code.
        BuildQuery f = new BuildQuery(this);
        if (this.dataIn().head().exists("MaxRecord_")) {
            //设置查询下载数
            f.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
        }
        f.byField("CorpNo_", this.getCorpNo());
        // Empty and null VineCorp_ values are excluded so they can never match a card.
        f.byParam("VineCorp_<>'' and VineCorp_ is not null");
        f.add("select VineCorp_,Code_");
        f.add("from %s", "cusinfo");
        f.open();
        // Holds local Code_ and VineCorp_ pairs of customers both linked and shared; it is the
        // list the part lookup iterates.
        DataSet cdsTmp = new DataSet();//冗余一张结果集
        //将两个表交集内的客户添加到结果集
        dataSet.first();
        // dataSet was rewound just above because the filtering loop left it at its end.
        while (dataSet.fetch()) {
            if(f.dataSet().locate("VineCorp_", dataSet.getString("CusCode_"))){
                cdsTmp.append();
                cdsTmp.setValue("Code_", f.dataSet().getString("Code_"));
                cdsTmp.setValue("VineCorp_", f.dataSet().getString("VineCorp_"));
            }
        }
        // Each customer adds its brand parts and its own sales to dataOut(); parts are merged
        // across customers by PartCode_.
        if (!cdsTmp.eof()) {
            cdsTmp.first();
            while (!cdsTmp.eof()) {
                // Passes the local customer code for part_cus and the customer's account for its
                // sales tables.
                GetPartInfoAndCusPart(cdsTmp.getString("Code_"), cdsTmp.getString("VineCorp_"), Brand);//获取零件信息及下游公司销售
                cdsTmp.next();
            }
        }
        return true;
    }

    /**
     * 获取零件信息
     *
     * @param ACusCode
     * @param ACusVineCorp
     * @param Brand
     */
    private void GetPartInfoAndCusPart(String ACusCode, String ACusVineCorp, String Brand) {
        // Lists this company's parts of the brand mapped to the given customer in part_cus,
        // together with the customer's part code.
        BuildQuery f = new BuildQuery(this);
        if (this.dataIn().head().exists("MaxRecord_")) {
            //设置查询下载数
            f.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
        }
        // MaxRecord_ limits parts per customer, not the overall output.
        f.byField("cp.CorpNo_", this.getCorpNo());
        f.byField("cp.CusCode_", ACusCode);
        f.byField("pi.Brand_", Brand);
        f.add("select cp.CusCode_,cp.CusPart_,pi.Code_ as PartCode_,pi.Brand_,pi.Desc_,");
        f.add("pi.Spec_,pi.Class1_,pi.Class2_,pi.Class3_ ");
        // part_cus and PartInfo are joined on company and part code, so only mappings to existing
        // local parts appear.
        f.add("from %s cp inner join %s pi on ", "part_cus", "PartInfo");
        f.add("cp.CorpNo_=pi.CorpNo_ and cp.PartCode_=pi.Code_ ");
        MysqlQuery cdsTmp = f.open();
        cdsTmp.first();
        while (!cdsTmp.eof()) {
            String PartCode = cdsTmp.getString("PartCode_");//零件代码
            // locate() leaves the cursor on the existing row when the part is already listed, and
            // append() moves it to the new row otherwise; either way GetCusSaleDetail below adds
            // to the correct row.
            if (!dataOut().locate("PartCode_", PartCode)) {
                //若零件未重复，则添加零件明细
                dataOut().append();
                // Only PartCode_ and Brand_ are copied; the customer columns are not kept in the
                // output.
                dataOut().current().copyValues(cdsTmp.current(), new String[]{"PartCode_", "Brand_"});
                // Always joins with ", " even when spec is empty, unlike the full-width-comma form
                // used in the pricing methods.
                dataOut().setValue("DescSpec", String.format("%s, %s",
                        cdsTmp.getString("Desc_"), cdsTmp.getString("Spec_")));//获取零件规格
                // Class3 decides the three-level form with no check on Class2; A, empty, C gives
                // "A--C". Without Class3, Class2 decides between "A-B" and "A".
                if (!"".equals(cdsTmp.getString("Class3_"))) {
                    dataOut().setValue("PartClass", String.format("%s-%s-%s",
                            cdsTmp.getString("Class1_"), cdsTmp.getString("Class2_"), cdsTmp.getString("Class3_")));//零件类别
                } else {
                    if (!"".equals(cdsTmp.getString("Class2_"))) {
                        dataOut().setValue("PartClass", String.format("%s-%s",
                                cdsTmp.getString("Class1_"), cdsTmp.getString("Class2_")));//零件类别
                    } else {
                        dataOut().setValue("PartClass", cdsTmp.getString("Class1_"));//零件类别
                    }
                }
            }
            // A non-empty part code makes GetCusSaleDetail add the customer's sales of that code
            // to the current row; calling it for both table pairs sums both.
            GetCusSaleDetail("TranB1H", "TranB1B", ACusVineCorp, PartCode, Brand, "");//获取下游公司销售
            GetCusSaleDetail("TranB2H", "TranB2B", ACusVineCorp, PartCode, Brand, "");//获取下游公司销售
            cdsTmp.next();
        }
    }

    /**
     * 获取下游公司的销售数量及金额
     *
     * @param Table_Head   TranB1H
     * @param Table_Body   TranB1B
     * @param ACusVineCorp 下游公司代码
     * @param APartCode    零件代码
     * @param ABrand       品牌
     * @param ASalesCode   销售员
     */
    private void GetCusSaleDetail(String Table_Head, String Table_Body, String ACusVineCorp, String APartCode, String ABrand, String ASalesCode) {
        // Sums quantity and amount of the given company's final sales lines per part, optionally
        // within a date range, from one head/body table pair.
        BuildQuery f = new BuildQuery(this);
        if (this.dataIn().head().exists("Date_From")) {
            f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("Date_From"),
                    this.dataIn().head().getFastDate("Date_To"));
        }
        f.byField("B.Final_", true);
        f.byField("H.CorpNo_", ACusVineCorp);
        // An empty part code or brand drops that filter, which also changes how results are merged
        // below.
        if (!"".equals(APartCode)) {
            f.byField("pi.Code_", APartCode);
        }
        if (!"".equals(ABrand)) {
            f.byField("pi.Brand_", ABrand);
        }
        f.add("select B.PartCode_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,");
        // Lines whose head TB_ is AG or AI count negative, so the sum is net of those documents.
        f.add("sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_) ");
        f.add("else (B.Num_) end) as Num_,");
        // Amount uses quantity minus SpareNum_ times OriUP_; Num_ 10, SpareNum_ 2, OriUP_ 5 gives
        // 40, or -40 on an AG or AI head.
        f.add("sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_-B.SpareNum_)*B.OriUP_ ");
        f.add("else (B.Num_-B.SpareNum_)*B.OriUP_ end) as Amount_ ");
        // The body and head tables are inserted by name, so the same query serves both the TranB1
        // and TranB2 pairs.
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", Table_Body, Table_Head);
        f.add("inner join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        // Groups by part and its descriptive columns, giving one row per part code.
        f.setOrderText("group by B.PartCode_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_ order by Amount_");
        MysqlQuery cdsTmp = f.open();
        cdsTmp.first();
        // Two merge modes: with a part code every group adds into the current dataOut() row;
        // without one, rows are matched by PartCode_.
        while (!cdsTmp.eof()) {
            //将数据集中重复的零件代码数量及金额汇总相加
            if (!"".equals(APartCode)) {
                // The caller must have positioned the cursor on the part's row; Num_ and Amount_
                // are added, so successive calls accumulate.
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsTmp.getDouble("Num_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsTmp.getDouble("Amount_"));
            } else {
                // When the part is already listed its totals grow; otherwise all query columns are
                // copied as a new row.
                if (dataOut().locate("PartCode_", cdsTmp.getString("PartCode_"))) {
                    dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsTmp.getDouble("Num_"));
                    dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsTmp.getDouble("Amount_"));
                } else {
                    dataOut().append().current().copyValues(cdsTmp.current());
                }
            }
            cdsTmp.next();
        }
    }

    /**
     * 供应商查询下游商家动销明细界面
     *
     * @return
     */
    public boolean Search_CusSaleDetail() throws DataException {
        // Brand and part code are both required; the result is one row per linked customer with
        // that part's quantity and amount.
        boolean Result = false;
        String Brand = this.dataIn().head().getString("Brand_");
        if ("".equals(Brand)) {
            throw new WorkingException(Lang.as("错误的调用方式：品牌不允许为空！"));
        }
        String PartCode = this.dataIn().head().getString("PartCode_");
        if ("".equals(PartCode)) {
            throw new WorkingException(Lang.as("错误的调用方式：商品料号不允许为空！"));
        }
        // Green and red link cards, then filtered to cards the brand was shared with, as in
        // SearchCusProductSale.
        DataSet dataSet = CspServer.target(ApiLinkCard.class)
                .getGreenAndRedLink(this, DataRow.of(
                        "SupCode_", this.getCorpNo()
                ));
        if (dataSet.isFail()) {
            throw new WorkingException(dataSet.message());
        }
        //将dataSet与公司商品共享表交集
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select LinkCard_ from %s", "CusShareBrand");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Brand_", Brand).build();
        ds.open();
        // Cards absent from CusShareBrand for the brand are deleted from the card set.
        while (dataSet.fetch()) {
            if(ds.locate("LinkCard_", dataSet.getString("CardNo_"))){

            } else {
                dataSet.delete();
            }
        }
        // Unlike SearchCusProductSale, MaxRecord_ does not limit this customer lookup.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byParam("VineCorp_<>'' and VineCorp_ is not null");
        // ShortName_ is aliased CusName_ so it can be copied straight into the output rows.
        f.add("select VineCorp_,ShortName_ as CusName_ ");
        f.add("from %s", "cusinfo");
        f.open();
        DataSet cdsTmp = new DataSet();
        dataSet.first();
        while (dataSet.fetch()) {
            // Keeps only cards whose downstream account is a local customer with that VineCorp_.
            if(f.dataSet().locate("VineCorp_", dataSet.getString("CusCode_"))){
                // Only CusCode_ is copied from the card; the name comes from the located cusinfo
                // row.
                cdsTmp.append().copyRecord(dataSet.current(), new String[]{"CusCode_"});
                cdsTmp.setValue("CusName_", f.dataSet().getString("CusName_"));
            }
        }


        // The customer rows must be in dataOut() before GetNumAndAmount runs, because it locates
        // by CusCode_ and adds into existing rows.
        if (!cdsTmp.eof()) {
            //输出品牌下游客户信息
            dataOut().appendDataSet(cdsTmp);
            cdsTmp.first();
            while (!cdsTmp.eof()) {
                // Each customer gets the TranB1 and TranB2 totals added into one row.
                GetNumAndAmount("TranB1H", "TranB1B", cdsTmp.getString("CusCode_"), Brand, PartCode);
                GetNumAndAmount("TranB2H", "TranB2B", cdsTmp.getString("CusCode_"), Brand, PartCode);
                cdsTmp.next();
            }
            Result = true;
        } else {
            // No linked, shared customer ends the call with an exception.
            throw new WorkingException(Lang.as("很遗憾，您未与任何下游建立连接，请确认！"));
        }
        return Result;
    }

    /**
     * 供应商查询动销参数
     *
     * @return
     */
    public boolean Search_MgrBrandSale() throws WorkingException {
        boolean Result = false;

        // Lists brands other companies have shared with this company, matching CusShareBrand rows
        // whose CusCode_ is this company's account.
        BuildQuery f = new BuildQuery(this);
        f.byField("CusCode_", this.getCorpNo());
        f.add("select Brand_ from %s ", "CusShareBrand");
        MysqlQuery cdsTmp = f.open();
        if (!cdsTmp.eof()) {
            dataOut().appendDataSet(cdsTmp);
            Result = true;
        } else {
            // An empty list is reported as an exception rather than an empty result.
            throw new WorkingException(Lang.as("上游未分享任何品牌，请确认！"));
        }
        return Result;
    }

    /**
     * 供应商查询品牌动销明细
     *
     * @return
     */
    public boolean GetSaleDetailByBrand() throws WorkingException {
        boolean Result = false;
        String ABrand = this.dataIn().head().getString("Brand_");
        if ("".equals(ABrand)) {
            throw new WorkingException(Lang.as("错误的调用方式：品牌不允许为空！"));
        }

        // Red link cards where this company is the supplier; each card row is copied to the output
        // before the brand totals are added.
        DataSet cdsTmp = CspServer.target(ApiLinkCard.class)
                .getRedLinkCard(this, DataRow.of(
                        "SupCode_", this.getCorpNo()
                ));
        if (cdsTmp.isFail()) {
            throw new WorkingException(cdsTmp.message());
        }
        // dataOut() ends up holding both the card rows and one row per brand, because brand rows
        // are appended after the cards.
        if (!cdsTmp.eof()) {
            //输出品牌下游客户信息
            dataOut().appendDataSet(cdsTmp);
            cdsTmp.first();
            while (!cdsTmp.eof()) {
                String CusCode = cdsTmp.getString("CusCode_");
                // Cards without a CusCode_ are kept in the output but produce no brand totals.
                if (!"".equals(CusCode)) {
                    GetCusSaleDetailByBrand("TranB1H", "TranB1B", CusCode, ABrand);
                    GetCusSaleDetailByBrand("TranB2H", "TranB2B", CusCode, ABrand);
                }
                cdsTmp.next();
            }
            Result = true;
        } else {
            throw new WorkingException(Lang.as("很遗憾，您未与任何下游商家相连！"));
        }
        return Result;
    }

    /**
     * 供应商查询某一品牌的动销明细
     *
     * @param Table_Head
     * @param Table_Body
     * @param ACorpNo
     * @param ABrand
     */
    private void GetCusSaleDetailByBrand(String Table_Head, String Table_Body, String ACorpNo, String ABrand) {
        // Adds the given company's net sales amount for one brand into a single output row per
        // brand.
        double TAmount = 0;
        BuildQuery f = new BuildQuery(this);
        if (this.dataIn().head().exists("Date_From")) {
            f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("Date_From"),
                    this.dataIn().head().getFastDate("Date_To"));
        }
        // The query is limited to one brand and one company, so it returns at most one group.
        f.byField("pi.Brand_", ABrand);
        f.byField("H.CorpNo_", ACorpNo);
        f.byParam("H.Final_=1");
        // Amount is net of AG and AI documents, computed as in GetCusSaleDetail.
        f.add("select pi.Brand_,");
        f.add("sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_-B.SpareNum_)*B.OriUP_ ");
        f.add("else (B.Num_-B.SpareNum_)*B.OriUP_ end) as Amount_ ");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", Table_Body, Table_Head);
        f.add("inner join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        // Grouping by brand is applied through setOrderText after the generated WHERE.
        f.setOrderText("group by pi.Brand_");
        MysqlQuery cdsTmp = f.open();
        cdsTmp.first();
        while (!cdsTmp.eof()) {
            // The first company and table pair creates the brand row; later calls add to it.
            // TranB1 giving 100 and TranB2 giving -20 leaves 80.
            if (!dataOut().locate("Brand_", cdsTmp.getString("Brand_"))) { //若公司品牌不存在于结果集中
                dataOut().append().current().copyValues(cdsTmp.current());
            } else {
                // TAmount is the running brand total written back into the located row.
                TAmount = dataOut().getDouble("Amount_") + cdsTmp.getDouble("Amount_");//累加品牌金额
                dataOut().setValue("Amount_", TAmount);
            }
            cdsTmp.next();
        }
    }

    /**
     * 供应商查询相关品牌不同下游动销率
     *
     * @return
     */
    public boolean Search_BrandSaleDetail() throws DataException {
        boolean Result = false;
        String Brand = this.dataIn().head().getString("Brand_");
        if ("".equals(Brand)) {
            throw new WorkingException(Lang.as("错误的调用方式：品牌不允许为空！"));
        }
        MysqlQuery cdsView = new MysqlQuery(this);

        // Red link cards where this company is the supplier; each downstream company is checked
        // for the brand before its sales are read.
        DataSet cdsTmp = CspServer.target(ApiLinkCard.class)
                .getRedLinkCard(this, DataRow.of(
                        "SupCode_", this.getCorpNo()
                ));
        if (cdsTmp.isFail()) {
            throw new WorkingException(cdsTmp.message());
        }
        if (!cdsTmp.eof()) {
            cdsTmp.first();
            while (!cdsTmp.eof()) {
                String CusCode = cdsTmp.getString("CusCode_");
                if (!"".equals(CusCode)) {
                    cdsView.clear();
                    // Reads the distinct brands in the downstream company's PartInfo to skip
                    // companies that do not carry the brand.
                    cdsView.add("select distinct Brand_ from %s where CorpNo_='%s'", "PartInfo", CusCode);
                    cdsView.open();
                    // Only companies whose part list contains the brand get sales rows.
                    if (cdsView.locate("Brand_", Brand)) {
                        // Rows are appended rather than merged, so each company can get up to two
                        // rows, one per table pair.
                        GetCusSaleDetailByCorpNo("TranB1H", "TranB1B", CusCode, Brand);
                        GetCusSaleDetailByCorpNo("TranB2H", "TranB2B", CusCode, Brand);
                    }
                }
                cdsTmp.next();
            }
            Result = true;
        } else {
            throw new WorkingException(Lang.as("很遗憾，您未与任何下游商家相连！"));
        }
        return Result;
    }

    /**
     * 供应商查询品牌下游动销详细界面
     *
     * @param Table_Head
     * @param Table_Body
     * @param ACorpNo
     * @param ABrand
     */
    private void GetCusSaleDetailByCorpNo(String Table_Head, String Table_Body, String ACorpNo, String ABrand) {
        // Appends one row per company and brand with the net sales amount and the company's short
        // name.
        BuildQuery f = new BuildQuery(this);
        if (this.dataIn().head().exists("Date_From")) {
            f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("Date_From"),
                    this.dataIn().head().getFastDate("Date_To"));
        }
        f.byField("pi.Brand_", ABrand);
        f.byField("H.CorpNo_", ACorpNo);
        f.byParam("H.Final_=1");
        // The result is grouped by company and brand and already filtered to one of each, so it
        // has at most one row.
        f.add("select H.CorpNo_ as CusCode_,pi.Brand_,sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_-B.SpareNum_)*B.OriUP_ ");
        f.add("else (B.Num_-B.SpareNum_)*B.OriUP_ end) as Amount_ ");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", Table_Body, Table_Head);
        f.add("inner join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        // GROUP BY goes through setOrderText so it follows the generated WHERE.
        f.setOrderText("group by H.CorpNo_,pi.Brand_ ");
        MysqlQuery cdsTmp = f.open();
        cdsTmp.first();
        // Each fetched group appends a new output row; nothing is merged with earlier calls.
        while (cdsTmp.fetch()) {
            dataOut().append();
            // The short name comes from the ourInfoList cache for the company passed in, not from
            // the query.
            String shortName = ourInfoList.getShortName(ACorpNo);
            dataOut().setValue("ShortName_", shortName);
            dataOut().setValue("CusCode_", cdsTmp.getString("CusCode_"));
            dataOut().setValue("Amount_", cdsTmp.getDouble("Amount_"));
        }
    }

    /**
     * 分销商资料完整度
     *
     * @return
     */
    public boolean Search_MgrDAComplete() throws DataException {
        // SupCode_ here is a supplier account number; the report lists each red-linked downstream
        // company that has that supplier in its supinfo.
        String SupCode = this.dataIn().head().getString("SupCode_");
        if ("".equals(SupCode)) {
            throw new WorkingException(Lang.as("错误的调用方式，供应商不允许为空！"));
        }
        MysqlQuery cdsLink = new MysqlQuery(this);
        // Red links of this company with CusName_ filled from ourInfoList; no links throws.
        DataSet cdsCusCode = GetAllMgrCodeAndName();//根据当前公司代码查询所有分销商
        cdsCusCode.first();

        // cdsLink is cleared and reused for every downstream company.
        while (!cdsCusCode.eof()) {
            String cusCode = cdsCusCode.getString("CusCode_"); //客户代码
            //分销商需要和供应商在供应商资料建立联系
            cdsLink.clear();
            cdsLink.add("select Code_ from %s", "supinfo");
            // Finds the downstream company's own supplier code for SupCode_, which filters its
            // purchase orders below.
            cdsLink.addWhere().eq("CorpNo_", cusCode).eq("VineCorp_", SupCode).build();
            cdsLink.open();
            // Unlike Search_CusDAComplete, a company without that supinfo row is skipped instead
            // of aborting the report.
            if (!cdsLink.eof()) {
                dataOut().append();
                dataOut().setValue("SupCode_", SupCode);
                dataOut().setValue("SupName_", this.dataIn().head().getString("SupName_"));
                dataOut().setValue("CusCode_", cusCode);
                dataOut().setValue("CusName_", cdsCusCode.getString("CusName_"));
                //获取客户分销商的交货率和评价交货提前时间具体内容
                BuildQuery f = new BuildQuery(this);
                if (this.dataIn().head().exists("Date_From")) {
                    f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("Date_From"),
                            this.dataIn().head().getFastDate("Date_To"));
                }
                if (this.dataIn().head().exists("MaxRecord_")) {
                    //设置查询下载数
                    f.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
                }
                // Orders are those the downstream company placed under its code for SupCode_,
                // joined with SupCode_'s cusinfo for area and type.
                f.byField("H.CorpNo_", cusCode);
                f.byField("ci.CorpNo_", SupCode);
                f.byField("H.SupCode_", cdsLink.getString("Code_"));
                f.byParam("H.Final_=1");
                f.add("select ci.SalesArea_,ci.CusType_,COUNT(*) as Num_,");
                f.add("(sum(H.Achieve_) / COUNT(*)) as Achieve_,");
                // Average_ is UpdateDate_ minus ReceiveDate_ in days; received on the 10th and
                // updated on the 12th counts as 2.
                f.add("(sum(DATEDIFF(H.UpdateDate_, H.ReceiveDate_)) / COUNT(*)) as Average_ ");
                f.add("from %s H inner join %s ci on ci.VineCorp_=H.CorpNo_ ", "PurH", "cusinfo");
                f.setOrderText("group by ci.SalesArea_,ci.CusType_");
                MysqlQuery cdsTmp = f.open();
                if (!cdsTmp.eof()) {
                    dataOut().setValue("Num_", cdsTmp.getInt("Num_"));
                    dataOut().setValue("SalesArea_", cdsTmp.getString("SalesArea_"));//地区
                    dataOut().setValue("CusType_", cdsTmp.getString("CusType_"));//行业
                    dataOut().setValue("Achieve_", cdsTmp.getDouble("Achieve_"));//分销商交货率
                    dataOut().setValue("Average_", cdsTmp.getDouble("Average_"));//评价交货：提前时间
                }
            }
            cdsCusCode.next();
        }
        return true;
    }

    /**
     * 供应商查询品牌各下游的动销分析
     *
     * @return
     */
    public boolean Search_MgrProductSale() throws WorkingException {
        String Brand = this.dataIn().head().getString("Brand_");
        if ("".equals(Brand)) {
            throw new WorkingException(Lang.as("错误的调用方式：品牌不允许为空！"));
        }
        // Iterates the body rows of dataIn(), each carrying one downstream account in CusCorpNo_,
        // not the head.
        dataIn().first();
        while (!dataIn().eof()) {
            String CusCorpNo = dataIn().getString("CusCorpNo_");
            // Note the argument order here is body table first, head table second, matching the
            // helper's signature.
            GetCusPartCodeSaleDetail("TranB1B", "TranB1H", CusCorpNo, Brand);
            GetCusPartCodeSaleDetail("TranB2B", "TranB2H", CusCorpNo, Brand);
            dataIn().next();
        }
        return true;
    }

    /**
     * TranB1B/TranB2B 卖出/退回 零件的数据明细
     *
     * @param Table_Body  TranB1B
     * @param Table_Head  TranB1H
     * @param ACusCorpNo  公司代码
     * @param ABrand      品牌
     */
    private void GetCusPartCodeSaleDetail(String Table_Body, String Table_Head, String ACusCorpNo, String ABrand) {
        double TAmount = 0;
        // Sums quantity and amount per part of one brand for one company and merges by PartCode_
        // into dataOut().
        BuildQuery f = new BuildQuery(this);
        if (this.dataIn().head().exists("MaxRecord_")) {
            //设置查询下载数
            f.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
        }
        if (this.dataIn().head().exists("Date_From")) {
            f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("Date_From"),
                    this.dataIn().head().getFastDate("Date_To"));
        }
        // No Final_ filter is applied here, unlike the other sales helpers.
        f.byField("pi.Brand_", ABrand);
        f.byField("H.CorpNo_", ACusCorpNo);
        f.add("select B.PartCode_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,");
        f.add("sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_) ");
        f.add("else (B.Num_) end) as Num_,");
        f.add("sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_-B.SpareNum_)*B.OriUP_ ");
        f.add("else (B.Num_-B.SpareNum_)*B.OriUP_ end) as Amount_ ");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", Table_Body, Table_Head);
        f.add("inner join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        // GROUP BY and ORDER BY are both passed through setOrderText, after the generated WHERE.
        f.setOrderText("group by B.PartCode_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_ order by Amount_,Num_");
        MysqlQuery cdsTmp = f.open();
        cdsTmp.first();
        while (!cdsTmp.eof()) {
            // New parts copy all query columns; existing parts have Num_ and Amount_ increased, so
            // the totals span all companies and both table pairs.
            if (!dataOut().locate("PartCode_", cdsTmp.getString("PartCode_"))) {
                dataOut().append().current().copyValues(cdsTmp.current());
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsTmp.getDouble("Num_"));
                TAmount = dataOut().getDouble("Amount_") + cdsTmp.getDouble("Amount_");
                dataOut().setValue("Amount_", TAmount);
            }
            // DescSpec and PartClass are rewritten on the current row each time, whether it was
            // just appended or located.
            dataOut().setValue("DescSpec", String.format("%s, %s", cdsTmp.getString("Desc_"), cdsTmp.getString("Spec_")));//规格
            // Class3 decides the three-level form, then Class2 the two-level form, else Class1
            // alone.
            if (!"".equals(cdsTmp.getString("Class3_"))) {
                dataOut().setValue("PartClass", String.format("%s-%s-%s", cdsTmp.getString("Class1_"), cdsTmp.getString("Class2_"), cdsTmp.getString("Class3_")));//零件类别
            } else {
                if (!"".equals(cdsTmp.getString("Class2_"))) {
                    dataOut().setValue("PartClass", String.format("%s-%s", cdsTmp.getString("Class1_"), cdsTmp.getString("Class2_")));//零件类别
                } else {
                    dataOut().setValue("PartClass", cdsTmp.getString("Class1_"));//零件类别
                }
            }
            cdsTmp.next();
        }
    }

    /**
     * 供应商查询下游动销明细
     *
     * @return
     */
    public boolean Search_MgrProductSaleDetail() throws DataException {
        // Brand and part code are required; the companies come from the body rows of dataIn() in
        // CusCorpNo_.
        String Brand = this.dataIn().head().getString("Brand_");
        if ("".equals(Brand)) {
            throw new WorkingException(Lang.as("错误的调用方式：品牌不允许为空！"));
        }
        String PartCode = this.dataIn().head().getString("PartCode_");
        if ("".equals(PartCode)) {
            throw new WorkingException(Lang.as("错误的调用方式：料号不允许为空！"));
        }

        // Each body row yields one output row per company, with both table pairs summed by
        // GetNumAndAmount.
        dataIn().first();
        while (!dataIn().eof()) {
            String CorpNo = dataIn().getString("CusCorpNo_");
            GetNumAndAmount("TranB1H", "TranB1B", CorpNo, Brand, PartCode);
            GetNumAndAmount("TranB2H", "TranB2B", CorpNo, Brand, PartCode);
            dataIn().next();
        }
        return true;
    }

    /**
     * 获取TranB1B表不同公司代码同一零件的成交数量，金额
     *
     * @param Table_Head TranB1H
     * @param Table_Body TranB1B
     * @param ACusCorpNo 子公司代码
     * @param ABrand     品牌
     * @param APartCode  零件代码
     */
    private void GetNumAndAmount(String Table_Head, String Table_Body, String ACusCorpNo, String ABrand, String APartCode) {
        // Totals one part of one brand for one company and merges them into the row keyed by
        // CusCode_.
        BuildQuery f = new BuildQuery(this);
        if (this.dataIn().head().exists("Date_From")) {
            f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("Date_From"),
                    this.dataIn().head().getFastDate("Date_To"));
        }
        f.byField("B.Final_", true);
        f.byField("pi.Brand_", ABrand);//品牌
        f.byField("H.CorpNo_", ACusCorpNo);//公司代码
        f.byField("pi.Code_", APartCode);//零件料号
        // H.CorpNo_ is aliased CusCode_ so the merge and the copy can use the same column name.
        f.add("select H.CorpNo_ as CusCode_,sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_) ");
        f.add("else (B.Num_) end) as Num_,");
        f.add("sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_-B.SpareNum_)*B.OriUP_ ");
        f.add("else (B.Num_-B.SpareNum_)*B.OriUP_ end) as Amount_ ");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", Table_Body, Table_Head);
        f.add("inner join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=B.PartCode_ ", "PartInfo");
        // Grouped by company with the company already fixed, so at most one group is returned.
        f.setOrderText("group by H.CorpNo_");
        MysqlQuery cdsTmp = f.open();
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            // A missing row is created with all query columns and the company's short name; an
            // existing one accumulates Num_ and Amount_.
            if (!dataOut().locate("CusCode_", cdsTmp.getString("CusCode_"))) {
                dataOut().append().current().copyValues(cdsTmp.current());
                // The name comes from the ourInfoList cache for the account passed in.
                String shortName = ourInfoList.getShortName(ACusCorpNo);
                dataOut().setValue("CusName_", shortName);
            } else {
                dataOut().setValue("Num_", dataOut().getDouble("Num_") + cdsTmp.getDouble("Num_"));
                dataOut().setValue("Amount_", dataOut().getDouble("Amount_") + cdsTmp.getDouble("Amount_"));
            }
        }
    }

    /**
     * 供应商查询分销商测评排行
     *
     * @return
     */
    public boolean Search_MgrSaleRank() throws WorkingException {
        MysqlQuery cdsView = new MysqlQuery(this);

        // The responsible sales code is required; it filters each downstream company's customer
        // list.
        String salesCode = this.dataIn().head().getString("SalesCode_");//责任业务
        if ("".equals(salesCode)) {
            throw new WorkingException(Lang.as("错误的调用方式：责任业务不允许为空！"));
        }
        // Red link cards where this company is the supplier.
        DataSet cdsTmp = CspServer.target(ApiLinkCard.class)
                .getRedLinkCard(this, DataRow.of(
                        "SupCode_", this.getCorpNo()
                ));
        if (cdsTmp.isFail()) {
            throw new WorkingException(cdsTmp.message());
        }
        if (!cdsTmp.eof()) {
            cdsTmp.first();
            // The card set is walked with fetch() and cdsView is cleared and reused per card.
            while (cdsTmp.fetch()) {
                String cusCode = cdsTmp.getString("CusCode_");
                if (!"".equals(cusCode)) {
                    cdsView.clear();
                    //输出分销商信息
                    cdsView.add("select ci.VineCorp_ as CusCode_,ci.SalesCode_ ");
                    // Looks in the downstream company's own cusinfo for customers handled by the
                    // given sales code, exposing their VineCorp_ as CusCode_.
                    cdsView.add("from %s ci", "cusinfo");
                    cdsView.addWhere().eq("ci.CorpNo_", cusCode).eq("ci.SalesCode_", salesCode).build();
                    cdsView.open();
                }
                // Requires both a card account and at least one matching customer before anything
                // is written.
                if (!"".equals(cusCode) && !cdsView.eof()) {
                    // After appending the matched customers, the loop fills CusName_ from
                    // ourInfoList for the rows it walks.
                    dataOut().appendDataSet(cdsView);
                    while (dataOut().fetch()) {
                        String corpNo = dataOut().getString("CusCode_");
                        String shortName = ourInfoList.getShortName(corpNo);
                        dataOut().setValue("CusName_", shortName);
                    }
                    // Amounts are added only to output rows whose CusCode_ equals the company the
                    // sales are read for.
                    GetAmountByCorpNo("TranB1H", "TranB1B", cusCode);
                    GetAmountByCorpNo("TranB2H", "TranB2B", cusCode);
                }
            }
        } else {
            throw new WorkingException(Lang.as("很遗憾，目前还没有下游和您建立连接！"));
        }
        return true;
    }

    /**
     * 下游动销销售金额
     *
     * @param Table_Head TranB1H
     * @param Table_Body TranB1B
     * @param ACorpNo    CusCorpNo_
     */
    private void GetAmountByCorpNo(String Table_Head, String Table_Body, String ACorpNo) {
        // Adds one company's net sales amount for the head Brand_ into the output row whose
        // CusCode_ equals that company.
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", ACorpNo);
        if (this.dataIn().head().exists("Date_From")) {
            f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("Date_From"),
                    this.dataIn().head().getFastDate("Date_To"));
        }
        // The brand is read from the request head rather than passed in.
        f.byField("pi.Brand_", this.dataIn().head().getString("Brand_"));
        f.byParam("H.Final_=1");
        // The query returns H.CorpNo_ under its own name, which is matched against CusCode_ in the
        // output.
        f.add("select H.CorpNo_,sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_-B.SpareNum_)*B.OriUP_ ");
        f.add("else (B.Num_-B.SpareNum_)*B.OriUP_ end) as Amount_ ");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ", Table_Body, Table_Head);
        f.add("inner join %s pi on pi.CorpNo_=B.CorpNo_ and pi.Code_=b.PartCode_ ", "PartInfo");
        f.setOrderText("group by H.CorpNo_");
        f.open();
        f.dataSet().first();
        while (!f.dataSet().eof()) {
            // Companies with no output row are ignored, so this method never appends.
            if (dataOut().locate("CusCode_", f.dataSet().getString("CorpNo_"))) {
                double val = dataOut().getDouble("Amount_") + f.dataSet().getDouble("Amount_");
                dataOut().setValue("Amount_", val);
            }
            f.dataSet().next();
        }
    }

    /**
     * 按供应商统计本公司采购单的到货情况
     *
     * @return
     */
    public boolean Search_MyDAComplete() throws DataValidateException {
        // Summarises this company's own final purchase orders per supplier: order count, line
        // count, ordered and received quantities, amount, arrival ratio and average days to last
        // arrival.
        DataRow headIn = dataIn().head();

        // Reads supplier code, order number and date of each final order, to be grouped per
        // supplier in memory.
        MysqlQuery query = new MysqlQuery(this);
        query.add("select SupCode_,TBNo_,TBDate_ from %s", "PurH");
        SqlWhere aw = query.addWhere().eq("CorpNo_", this.getCorpNo());
        // hasValue rather than exists: a date range is applied only when Date_From is present and
        // non-empty.
        if (headIn.hasValue("Date_From")) {
            aw.between("TBDate_",
                    headIn.getFastDate("Date_From"), headIn.getFastDate("Date_To"));
        }
        // ADay receives the configured day count when history hiding is on.
        Variant ADay = new Variant();
        // With history hiding enabled only orders dated on or after today minus ADay days are
        // read; ADay 90 keeps the last 90 days.
        if (HideHistory.isHideHistoryData(this, ADay)) {
            // 只显示最近若干天内的单据资料
            aw.gte("TBDate_", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt())
                    .toString());
        }
        // Final_ = 1 keeps only final orders; build() closes the WHERE clause before the query
        // opens.
        aw.eq("Final_", 1).build();
        query.openReadonly();

        // No orders at all stops the call with a message.
        DataValidateException.stopRun(Lang.as("您暂时未与任何供应商进行交易"), query.eof());

        //按供应商分组采购单
        Map<String, List<DataRow>> collect = query.records().stream()
                .collect(Collectors.groupingBy((i) -> i.getString("SupCode_")));
        //查询采购单完成情况
        MysqlQuery purB = new MysqlQuery(this);
        // Batch cache for supplier entities so each supplier code is looked up by key through one
        // cache.
        BatchCache<SupInfoEntity> supBatch = EntityQuery.findBatch(this, SupInfoEntity.class);
        for (String supCode : collect.keySet()) {
            //获取供应商资料
            SupInfoEntity supinfo = supBatch.get(supCode).orElse(null);
            // A supplier code with no supinfo entity produces no output row.
            if (supinfo == null) continue;
            //获取单号
            Map<String, DataRow> tbs = collect.get(supCode).stream()
                    .collect(Collectors.toMap((i) -> i.getString("TBNo_"), (i) -> i));

            // One output row per supplier; all values below accumulate into it.
            dataOut().append();
            dataOut().setValue("SupCode_", supCode);
            dataOut().setValue("SupName_", supinfo.getShortName_());
            purB.clear();
            // Per order: sums of received quantity, ordered quantity and amount, line count and
            // the latest arrival date.
            purB.add("select TBNo_,sum(InNum_) as InNum_,sum(Num_) as Num_,sum(OriAmount_) as Amount_,");
            purB.add("count(*) as Count_,Max(LastInDate_) as LastInDate_ from %s", "PurB");
            SqlWhere whereB = purB.addWhere();
            whereB.eq("CorpNo_", this.getCorpNo()).in("TBNo_", tbs.keySet());
            // Only lines with a LastInDate_ are read, so orders with no arrived line add nothing
            // to the sums.
            whereB.AND().isNull("LastInDate_", false).neq("LastInDate_", null).build();

            purB.add("group by TBNo_").openReadonly();
            // Num_ counts every order for the supplier, including orders whose lines have not
            // arrived.
            dataOut().setValue("Num_", tbs.size());
            while (purB.fetch()) {
                // Each total is formatted with "#.##" and read back on the next order, so
                // accumulation is carried through two-decimal values.
                dataOut().setValue("AllNum_", Utils.formatFloat("#.##", purB.getInt("Count_")
                        + dataOut().getInt("AllNum_")));
                dataOut().setValue("Amount_", Utils.formatFloat("#.##", purB.getDouble("Amount_")
                        + dataOut().getDouble("Amount_")));
                dataOut().setValue("InNum_", Utils.formatFloat("#.##", purB.getDouble("InNum_")
                        + dataOut().getDouble("InNum_")));
                dataOut().setValue("PurNum_", Utils.formatFloat("#.##", purB.getDouble("Num_")
                        + dataOut().getDouble("PurNum_")));
                //对比本地资料的采购日期、最后到货日期进行计算
                FastDate lastInDate = purB.getFastDate("LastInDate_");
                // The order date comes from the grouped header rows, keyed by the TBNo_ that PurB
                // returned.
                FastDate tbDate = tbs.get(purB.getString("TBNo_")).getFastDate("TBDate_");
                // Days from order date to last arrival, with a minimum of 1; ordered on the 1st
                // and last received on the 5th gives 4, same day gives 1.
                int subtract = Math.max(1, lastInDate.subtract(Datetime.DateType.Day, tbDate));
                // FinalDay_ is the sum of those day counts over the supplier's orders.
                dataOut().setValue("FinalDay_", subtract + dataOut().getDouble("FinalDay_"));
            }
            //到货率
            String achieve = "0";
            // Arrival ratio is received over ordered quantity, "0" when nothing was ordered; 80 of
            // 100 gives "0.8".
            if (dataOut().getDouble("PurNum_") != 0) {
                achieve = Utils.formatFloat("#.##", dataOut().getDouble("InNum_") / dataOut()
                        .getDouble("PurNum_"));
            }
            dataOut().setValue("Achieve_", achieve);
            //平均到货天数
            dataOut().setValue("Average_", tbs.isEmpty() ? 0 : Utils.formatFloat("#.##",
                    dataOut().getDouble("FinalDay_") / tbs.size()));
        }
        //排序
        dataOut().setSort(new String[]{"Amount_ DESC"});
        // After sorting by amount descending, suppliers with a zero amount are removed from the
        // output.
        dataOut().first();
        // Rows are deleted while walking with fetch(), so only non-zero suppliers remain.
        while (dataOut().fetch()) {
            double amount = dataOut().getDouble("Amount_");
            if(amount == 0) {
                dataOut().delete();
            }
        }
        return true;
    }


    /**
     * 订单明细获取上游可比较配件信息
     */
    public boolean Get_SupPartCodeDetail() throws DataValidateException,
            WorkingException {
        // SupCorpNo_ and PartCode_ must both be present and non-empty.
        DataRow headIn = dataIn().head();
        // stopRun throws when the supplier account is missing, before any remote call.
        DataValidateException.stopRun(Lang.as("上游帐套不允许为空"), !headIn.hasValue("SupCorpNo_"));
        String supCorpNo = headIn.getString("SupCorpNo_");
        DataValidateException.stopRun(Lang.as("本地料号不允许为空"), !headIn.hasValue("PartCode_"));
        String partCode = headIn.getString("PartCode_");

        // The supplier's server returns its parts mapped to this company's part code (CusPart_).
        DataSet cdsTmp = ErpServer.target(ApiPartInfo.class, supCorpNo)
                .getSupPart(this, DataRow.of("CusCorpNo_", this.getCorpNo(), "CusPart_", partCode));
        if (cdsTmp.isFail()) {
            throw new WorkingException(cdsTmp.message());
        }
        cdsTmp.first();

        DataSet dataOut = dataOut();
        while (!cdsTmp.eof()) {
            dataOut.append();
            // Copies a fixed list of identification, audit and description columns from each
            // supplier part.
            dataOut.current().copyValues(cdsTmp.current(), new String[]{"Code_", "ShortName_",
                    "PartCode_", "Brand_", "Unit_", "FileNum_", "UpdateUser_", "UpdateDate_",
                    "AppUser_", "AppDate_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_"});
            // DescSpec always uses ", " between description and spec.
            dataOut.setValue("DescSpec", String.format("%s, %s", cdsTmp.getString("Desc_"),
                    cdsTmp.getString("Spec_")));//规格
            // Class3 decides the three-level form, then Class2, else Class1 alone.
            if (!"".equals(cdsTmp.getString("Class3_"))) {
                dataOut.setValue("PartClass", String.format("%s-%s-%s", cdsTmp.getString("Class1_"
                ), cdsTmp.getString("Class2_"), cdsTmp.getString("Class3_")));
            } else {
                if (!"".equals(cdsTmp.getString("Class2_"))) {
                    dataOut.setValue("PartClass",
                            String.format("%s-%s", cdsTmp.getString("Class1_"),
                                    cdsTmp.getString("Class2_")));
                } else {
                    dataOut.setValue("PartClass", cdsTmp.getString("Class1_"));
                }
            }
            cdsTmp.next();
        }
        return true;
    }


    /**
     * 供应商查询分销商测评下品牌的分销商
     *
     * @return
     */
    public boolean Search_MgrSaleRankDetail() throws WorkingException {
        // Only the downstream account CorpNo_ is required; brand and sales code may be empty.
        String CusCorpNo = this.dataIn().head().getString("CorpNo_");
        String ABrand = this.dataIn().head().getString("Brand_");
        String ASalesCode = this.dataIn().head().getString("SalesCode_");
        if ("".equals(CusCorpNo)) {
            throw new WorkingException(Lang.as("错误的调用方式：分店帐套不允许为空！"));
        }
        // With an empty part code, GetCusSaleDetail merges by PartCode_, giving one row per part
        // with both table pairs summed.
        GetCusSaleDetail("TranB1H", "TranB1B", CusCorpNo, "", ABrand, ASalesCode);
        GetCusSaleDetail("TranB2H", "TranB2B", CusCorpNo, "", ABrand, ASalesCode);
        return true;
    }

    /**
     * 获取所有分销商信息
     *
     * @return
     */
    private DataSet GetAllMgrCodeAndName() throws WorkingException {
        // Copies this company's red link cards and fills CusName_ from ourInfoList.
        DataSet dataSet = new DataSet();
        // No link cards raises WorkingException instead of returning an empty set.
        DataSet cdsTmp = CspServer.target(ApiLinkCard.class)
                .getRedLinkCard(this, DataRow.of(
                        "SupCode_", this.getCorpNo()
                ));
        if (cdsTmp.isFail()) {
            throw new WorkingException(cdsTmp.message());
        }
        if (!cdsTmp.eof()) {
            dataSet.appendDataSet(cdsTmp);
            dataSet.first();
            while (!dataSet.eof()) {
                String CusCode = dataSet.getString("CusCode_");//客户代码
                // Cards without a CusCode_ keep an empty CusName_.
                if (!"".equals(CusCode)) {
                    String shortName = ourInfoList.getShortName(CusCode);
                    dataSet.setValue("CusName_", shortName);
                }
                dataSet.next();
            }
        } else {
            throw new WorkingException(Lang.as("很遗憾，您目前还未与任何商家建立连接！"));
        }
        return dataSet;
    }

    /**
     * 供应商获取所有上游信息
     *
     * @return
     */
    public boolean GetAllSupCodeAndName() throws WorkingException {
        // Lists link cards where this company is the downstream customer, with each supplier's
        // short name filled in.
        DataSet cdsTmp = CspServer.target(ApiLinkCard.class).getLinkByDownCusCode(this, DataRow.of(
                "CusCode_", this.getCorpNo()
        ));
        if (cdsTmp.isFail()) {
            throw new WorkingException(cdsTmp.message());
        }
        if (cdsTmp.eof()) {
            throw new WorkingException(Lang.as("很遗憾，目前没有上游供应商与您建立连接！"));
        }
        dataOut().appendDataSet(cdsTmp);
        dataOut().first();
        // Every row gets SupName_ from ourInfoList for its SupCode_.
        while (!dataOut().eof()) {
            String supCode = dataOut().getString("SupCode_");//供应商代码
            String shortName = ourInfoList.getShortName(supCode);
            dataOut().setValue("SupName_", shortName);
            dataOut().next();
        }
        return true;
    }

    /**
     * 供应商查询分销商代码与名称下方的所有采购单单号的资料完整度
     *
     * @return
     */
    public boolean Search_MgrDACompleteDetail() throws WorkingException {
        boolean Result = false;
        String SupCode = this.dataIn().head().getString("SupCode_");//供应商代码
        if ("".equals(SupCode)) {
            throw new WorkingException(Lang.as("错误的调用方式：上游供应商不允许为空！"));
        }
        String CusCode = this.dataIn().head().getString("CusCode_");//下游商家代码
        if ("".equals(CusCode)) {
            throw new WorkingException(Lang.as("错误的调用方式：下游商家不允许为空！"));
        }

        // Lists the final orders of downstream company CusCode_ joined to its supinfo rows
        // pointing at SupCode_.
        BuildQuery f = new BuildQuery(this);
        if (this.dataIn().head().exists("Date_From")) {
            f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("Date_From"),
                    this.dataIn().head().getFastDate("Date_To"));
        }
        if (this.dataIn().head().exists("MaxRecord_")) {
            //设置查询下载数
            f.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
        }
        f.byField("H.CorpNo_", CusCode);
        // The join is on company only and VineCorp_ filters the supinfo side, so an order repeats
        // once per matching supinfo row.
        f.byField("si.VineCorp_", SupCode);
        f.byParam("H.Final_=1");
        f.add("select H.TBNo_,H.TBDate_,H.ReceiveDate_,H.Achieve_ ");
        // Only order number, date, receive date and Achieve_ are returned.
        f.add("from %s H inner join %s si on ", "PurH", "supinfo");
        f.add("H.CorpNo_=si.CorpNo_");
        MysqlQuery cdsTmp = f.open();
        if (!cdsTmp.eof()) {
            dataOut().appendDataSet(cdsTmp);
            Result = true;
        } else {
            throw new WorkingException(Lang.as("下游暂未生成相应的单据，请确认！"));
        }
        return Result;
    }

    /**
     * 查询本公司与指定供应商的采购单明细
     *
     * @return
     */
    public boolean Search_MyDACompleteDetail() throws WorkingException {
        // Lists this company's final orders with one supplier, with line count and header amount
        // per order.
        DataRow headIn = this.dataIn().head();

        String SupCode = headIn.getString("SupCode_");
        if ("".equals(SupCode)) {
            throw new WorkingException(Lang.as("错误的调用方式：供应商代码不允许为空！"));
        }
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Date_From")) {
            f.byBetween("H.TBDate_", headIn.getFastDate("Date_From"),
                    headIn.getFastDate("Date_To"));
        }
        f.byField("h.SupCode_", SupCode);
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.byParam("h.Final_=1");
        // count(*) over the join with PurB gives the number of lines per order.
        f.add("select count(*) as AllNum_, h.TBNo_,h.TBDate_,h.ReceiveDate_,");
        f.add("h.Achieve_,h.TOriAmount_ as Amount_ ");
        f.add("from %s h inner join %s b on ", "PurH", "PurB");
        f.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_");
        // Grouping by all header columns yields one row per order.
        f.setOrderText("group by h.TBNo_,h.TBDate_,h.ReceiveDate_,h.Achieve_,h.TOriAmount_ ");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * 供应商根据当前公司代码获取所有的下游查询公司代码
     *
     * @return
     */
    private DataSet GetAllCusCodeAndName() throws WorkingException {
        // Copies red link cards and fills CusName_ from this company's cusinfo entry for each
        // linked account.
        DataSet Result = new DataSet();
        MysqlQuery cdsName = new MysqlQuery(this);
        DataSet cdsTmp = CspServer.target(ApiLinkCard.class).getRedLinkCard(this, DataRow.of(
                "SupCode_", this.getCorpNo()
        ));
        if (cdsTmp.isFail()) {
            throw new WorkingException(cdsTmp.message());
        }
        if (!cdsTmp.eof()) {
            Result.appendDataSet(cdsTmp);
            Result.first();
            while (!Result.eof()) {
                String CusCode = Result.getString("CusCode_");//客户代码
                cdsName.clear();
                // The name is the ShortName_ of the local customer whose VineCorp_ is the linked
                // account.
                cdsName.add("select ShortName_ from %s where CorpNo_='%s' and VineCorp_='%s'"
                        , "cusinfo", this.getCorpNo(), CusCode);
                cdsName.open();
                // A linked account with no local customer aborts the whole lookup.
                if (cdsName.eof()) {
                    throw new WorkingException(String.format(Lang.as("帐套%s不存在，请确认!"), CusCode));
                } else {
                    Result.setValue("CusName_", cdsName.getString("ShortName_"));
                }
                Result.next();
            }
        } else {
            throw new WorkingException(Lang.as("很遗憾，您目前还未与任何子公司建立连接！"));
        }

        return Result;
    }

    /**
     * 供应商查询下游代码与名称下方的所有采购单单号的资料完整度
     *
     * @return
     */
    public boolean Search_CusDACompleteDetail() throws WorkingException {
        // Lists the final orders of one downstream company placed through its supinfo rows that
        // point at this company.
        boolean Result = false;
        String CusCode = this.dataIn().head().getString("CusCode_");//下游商家代码
        if ("".equals(CusCode)) {
            throw new WorkingException(Lang.as("错误的调用方式：下游商家不允许为空！"));
        }

        BuildQuery f = new BuildQuery(this);
        if (this.dataIn().head().exists("Date_From")) {
            f.byBetween("H.TBDate_", this.dataIn().head().getFastDate("Date_From"),
                    this.dataIn().head().getFastDate("Date_To"));
        }
        if (this.dataIn().head().exists("MaxRecord_")) {
            //设置查询下载数
            f.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
        }
        f.byField("H.CorpNo_", CusCode);
        // Same query as Search_MgrDACompleteDetail with this company as the supplier account.
        f.byField("si.VineCorp_", this.getCorpNo());
        f.byParam("H.Final_=1");
        f.add("select H.TBNo_,H.TBDate_,H.ReceiveDate_,H.Achieve_ ");
        f.add("from %s H inner join %s si on ", "PurH", "supinfo");
        f.add("H.CorpNo_=si.CorpNo_");
        MysqlQuery cdsTmp = f.open();
        if (!cdsTmp.eof()) {
            dataOut().appendDataSet(cdsTmp);
            Result = true;
        } else {
            throw new WorkingException(Lang.as("下游暂未生成相应的单据，请确认！"));
        }
        return Result;
    }

    /**
     * 供应商查询品牌分销商关联情况
     *
     * @return
     */
    public boolean Search_MgrLink() throws SupNotFindException, DataValidateException {
        // Reports in the output head whether the supplier and the downstream company recognise
        // each other and, if both do, order and login counts.
        DataRow headIn = this.dataIn().head();
        DataRow headOut = this.dataOut().head();

        String CusCode = headIn.getString("CusCode_");
        if ("".equals(CusCode)) {
            throw new DataValidateException(Lang.as("错误调用方式：客户代码不允许为空！"));
        }
        String supCode = headIn.getString("SupCode_");
        if ("".equals(supCode)) {
            throw new DataValidateException(Lang.as("错误的调用方式：供应商代码不允许为空！"));
        }
        //从供应商帐套中查询本公司
        String supVine = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);
        // Open_ is true when the supplier's cusinfo lists CusCode_ as a customer account.
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("CorpNo_", supVine);//供应商帐套
        f1.byField("VineCorp_", CusCode);
        f1.add("select VineCorp_ from %s ", "cusinfo");
        MysqlQuery cds1 = f1.open();
        // Result of the supplier-side lookup sets Open_.
        if (cds1.eof()) {
            headOut.setValue("Open_", false);
        } else {
            headOut.setValue("Open_", true);
        }
        //从本公司查询供应商
        BuildQuery f2 = new BuildQuery(this);
        // Accept_ is true when the downstream company's supinfo lists the supplier account.
        f2.byField("CorpNo_", CusCode);
        f2.byParam(String.format("VineCorp_='%s' ", supVine));
        f2.add("select VineCorp_ from %s ", "supinfo");
        MysqlQuery cds2 = f2.open();
        if (cds2.eof()) {
            headOut.setValue("Accept_", false);//从本帐套查询不到供应商
        } else {
            headOut.setValue("Accept_", true);
        }

        // Counts are gathered only when both sides have the link.
        if (!cds1.eof() && !cds2.eof()) {
            //根据供应商帐套和分销商的帐套去查询总的单数
            BuildQuery f3 = new BuildQuery(this);
            f3.byField("CorpNo_", CusCode);
            f3.byField("SupCode_", supCode);
            f3.byParam("Final_=1 ");
            // DANum_ is the number of final purchase orders the downstream company placed under
            // the local supplier code.
            f3.add("select Count(*) as DANum_ from %s ", "PurH");
            MysqlQuery cds3 = f3.open();
            if (!cds3.eof()) {
                headOut.setValue("DANum_", cds3.getInt("DANum_"));//总的采购单数
            }

            BuildQuery f4 = new BuildQuery(this);
            f4.byField("CorpNo_", CusCode);
            f4.byField("SupCode_", supCode);
            f4.byParam("Final_=1 ");
            // ABNum_ counts the final TranA2H documents under the same supplier code.
            f4.add("select Count(*) as ABNum_ from %s ", "TranA2H");
            MysqlQuery cds4 = f4.open();
            if (!cds4.eof()) {
                headOut.setValue("ABNum_", cds4.getInt("ABNum_"));
            }
            //查询分销商的登录次数
            BuildQuery f5 = new BuildQuery(this);
            // LoginTimes_ counts rows in the current-user table whose ParamValue_ is the
            // downstream account.
            f5.byField("ParamValue_", CusCode);
            f5.add("select Count(*) as LoginTimes_ from %s ", systemTable.getCurrentUser());
            MysqlQuery cds5 = f5.open();
            if (!cds5.eof()) {
                headOut.setValue("LoginTimes_", cds5.getInt("LoginTimes_"));
            }
        } else {
            // Without a two-way link, ODNum_ and ABNum_ are set to 0 and no login count is
            // written.
            headOut.setValue("ODNum_", 0);
            headOut.setValue("ABNum_", 0);
        }

        return true;
    }


    /**
     * 查询我方建立连接的每个买家
     *
     * @return
     */
    public boolean Search_CusDetail() throws WorkingException {
        // Lists local customers that are linked to this company by a green or red card, optionally
        // filtered by search text.
        DataRow headIn = this.dataIn().head();
        DataSet dataSet = CspServer.target(ApiLinkCard.class).getGreenAndRedLink(this, DataRow.of(
                "SupCode_", this.getCorpNo()
        ));
        if (dataSet.isFail()) {
            throw new WorkingException(dataSet.message());
        }

        // Customer query over this company's cusinfo, with the customer's account in VineCorp_.
        BuildQuery f = new BuildQuery(this);
        f.byField("ci.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"ci.ShortName_", "ci.Contact_", "ci.Mobile_",
                    "ci.Tel1_", "ci.Code_"}, headIn.getString("SearchText_"));
        }
        f.add("select ci.Code_ as CusCode_,ci.ShortName_ as CusName_,ci.Contact_,ci.Mobile_,ci.Tel1_,ci.VineCorp_");
        f.add("from %s ci ", "cusinfo");
        DataSet ds = f.open();
        if (!ds.eof()) {
            while (ds.fetch()) {
                // Only customers whose VineCorp_ appears among the linked CusCode_ values are
                // copied.
                if (dataSet.locate("CusCode_", ds.getString("VineCorp_"))) {
                    dataOut().append();
                    dataOut().copyRecord(ds.current());
                    dataOut().post();
                }
            }
            // An empty output means customers exist but none is linked by a green or red card.
            if (dataOut().eof()) {
                throw new WorkingException(Lang.as("很遗憾，只有互联卡类型为绿卡或者红卡的才能连接！"));
            }
        } else {
            throw new WorkingException(Lang.as("很遗憾，目前没有下游与您对接！"));
        }
        return true;
    }

    /**
     * 查询已分享给指定下游的品牌
     */
    public boolean search_cusBrandShare() throws CusNotFindException, DataValidateException {
        // Collects the brands visible to one downstream customer: brands with ShareMode_ 2 that
        // are not disabled plus brands shared with it specifically.
        String cusCode = this.dataIn().head().getString("CusCode_");
        if ("".equals(cusCode)) {
            throw new DataValidateException(Lang.as("错误的调用方式，下游商家不允许为空！"));
        }
        // Converts the local customer code into the customer's account, which CusShareBrand uses.
        String cusVine = TAppCusShareBrand.GetCusVineCorp(this, cusCode);//获取买家代码

        // Brands from SCMSupBrand filtered by ShareMode_ 2 and Disable_ false form the first part
        // of the list.
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("CorpNo_", this.getCorpNo());
        f1.byField("ShareMode_", 2);
        f1.byField("Disable_", false);
        f1.add("select Brand_ from %s", "SCMSupBrand");
        MysqlQuery cdsTmp1 = f1.open();

        DataSet dataOut = dataOut();
        dataOut.appendDataSet(cdsTmp1);

        // Brands shared with this customer in CusShareBrand.
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", this.getCorpNo());
        f2.byField("CusCode_", cusVine);
        f2.add("select Brand_ from %s ", "CusShareBrand");
        MysqlQuery cdsTmp2 = f2.open();
        while (cdsTmp2.fetch()) {
            // Each brand is added once; brands already in the list are skipped.
            if (!dataOut.locate("Brand_", cdsTmp2.getString("Brand_"))) {
                dataOut.append();
                dataOut.copyRecord(cdsTmp2.current());
            }
        }

        // An empty combined list raises DataValidateException.
        if (dataOut.eof()) {
            throw new DataValidateException(Lang.as("您还未给下游分享任何品牌！"));
        }
        return true;
    }

    /**
     * 这个是卖家可以看到买家的商品
     */
    public boolean search_cusSellDetail() throws CusNotFindException, DataValidateException {
        // Lists the parts mapped to a downstream customer with this company's shipments, the
        // customer's own sales and its stock for each part.
        String brand = "";
        String cusCode = this.dataIn().head().getString("CusCode_");
        if ("".equals(cusCode)) {
            throw new DataValidateException(Lang.as("错误的调用方式：下游客户不允许为空！"));
        }

        // Brand is optional, but if the key is sent it must not be empty.
        if (this.dataIn().head().exists("Brand_")) {
            brand = this.dataIn().head().getString("Brand_");
            if ("".equals(brand)) {
                throw new DataValidateException(Lang.as("错误的调用方式：品牌不允许为空！"));
            }
        }

        //查询下游买家关联的商品
        search_CusSellPartCode(cusCode, brand);

        //逐个商品统计(dataOut 中必须要有 PartCode_)
        String cusVine = TAppCusShareBrand.GetCusVineCorp(this, cusCode);
        // search_CusSellPartCode has filled dataOut() with one row per mapped part; each helper
        // call below writes to the current row.
        dataOut().first();
        while (!dataOut().eof()) {
            //本公司对下游的出货
            serch_CusTranBCDetail(cusCode, dataOut().getString("PartCode_"),
                    "TranB1H", "TranB1B");
            // Both shipment table pairs add into OutNum_ and OriAmount_ of the current row.
            serch_CusTranBCDetail(cusCode, dataOut().getString("PartCode_"),
                    "TranB2H", "TranB2B");
            //下游的销售
            GetCusSaleDetail("TranB1H", "TranB1B", cusVine, dataOut().getString("CusPart_"),
                    "", "");
            // The customer's part code CusPart_ is used because the customer's sales tables use
            // its own codes.
            GetCusSaleDetail("TranB2H", "TranB2B", cusVine, dataOut().getString("CusPart_"),
                    "", "");
            //库存
            dataOut().setValue("Stock_", GetStockTotal.getStockNum(this, cusVine,
                    dataOut().getString("CusPart_")));
            dataOut().next();
        }
        return true;
    }

    /**
     * 查询上游各品牌可供下载的商品数量
     */
    public boolean searchPartCountByBrand() throws DataValidateException, WorkingException {
        // Both the supplier and customer accounts are required; the result has one row per shared
        // brand with downloaded and not downloaded part counts.
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun(Lang.as("SupCorpNo_不允许为空！"),
                !headIn.hasValue("SupCorpNo_"));
        String supCorpNo = headIn.getString("SupCorpNo_");
        DataValidateException.stopRun(Lang.as("CusCorpNo_不允许为空！"),
                !headIn.hasValue("CusCorpNo_"));
        String cusCorpNo = headIn.getString("CusCorpNo_");

        //查询对方品牌授权明细
        ServiceSign svr = ScmServices.TAppSCMBrand.getShareBrand.callRemote(
                new RemoteToken(this, supCorpNo), DataRow.of(
                        "CusCorpNo_", cusCorpNo));
        // A failed remote brand query ends the call with the remote message.
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet brands = svr.dataOut();
        // Each shared brand costs two count queries.
        while (brands.fetch()) {
            String brand = brands.getString("Brand_");
            //已下载数量
            int num1 = getDownloadCount(supCorpNo, cusCorpNo, brand);
            //未下载数量
            int num2 = getUnDownloadCount(supCorpNo, cusCorpNo, brand);

            // The two counts use different filters, so they need not add up to the brand total.
            dataOut().append();
            dataOut().setValue("Brand_", brand);
            dataOut().setValue("DownloadCount", num1);
            dataOut().setValue("UnDownloadCount", num2);
        }
        return true;
    }

    /**
     * 取可供对方下载的数量
     *
     * @param supCorpNo 代表供应商帐套
     * @param cusCorpNo 代表本地帐套
     * @param brand     品牌
     */
    private int getUnDownloadCount(String supCorpNo, String cusCorpNo, String brand) {
        // Counts eligible supplier parts of the brand that have no part_cus mapping for the
        // customer yet.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select count(*) as Num_ from %s pi ", "PartInfo");
        // Eligible means Used_ below 2, UPControl_ at least 0 and Classify_ not 1.
        cdsTmp.add("where pi.CorpNo_='%s' and pi.Brand_='%s' and pi.Used_<2 and pi.UPControl_>=0 " +
                "and pi.Classify_<>1", supCorpNo, brand);
        // NOT EXISTS removes parts the customer already mapped.
        cdsTmp.add("and not exists(select * from %s where CorpNo_=pi.CorpNo_ " +
                "and CusCorpNo_='%s' and PartCode_=pi.Code_)", "part_cus", cusCorpNo);
        cdsTmp.open();
        // A count query returns a row, so the eof guard only yields 0 when nothing comes back.
        return cdsTmp.eof() ? 0 : cdsTmp.getInt("Num_");
    }

    /**
     * 取已供对方下载的数量
     *
     * @param supCorpNo 代表供应商帐套
     * @param cusCorpNo 代表本地帐套
     * @param brand     品牌
     */
    private int getDownloadCount(String supCorpNo, String cusCorpNo, String brand) {
        // Counts part_cus mappings of the customer whose supplier part is of the brand and passes
        // the Used_ and Classify_ filters.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select count(*) as Num_ from %s pc ", "part_cus");
        cdsTmp.add("inner join %s pi on pc.CorpNo_=pi.CorpNo_ and pc.PartCode_=pi.Code_ ",
                "PartInfo");
        // The UPControl_ filter is not applied here, unlike the not-downloaded count.
        cdsTmp.add("where pc.CorpNo_='%s' and pc.CusCorpNo_='%s' and pi.Brand_='%s' " +
                "and pi.Used_<2 and pi.Classify_<>1", supCorpNo, cusCorpNo, brand);
        cdsTmp.open();
        return cdsTmp.eof() ? 0 : cdsTmp.getInt("Num_");
    }

    /**
     * 查询对方可提供多少数量给本公司下载
     */
    public boolean searchPartCountByCusBrand() throws DataValidateException {
        // Mirror of searchPartCountByBrand: the counterpart is the supplier and this company the
        // customer, and counts come from the counterpart's server.
        DataRow headIn = dataIn().head();
        // CusCorpNo_ is not checked for emptiness before it addresses the remote call.
        String cusCorpNo = headIn.getString("CusCorpNo_");
        //查询对方分享给本公司的品牌
        ServiceSign svr = ScmServices.TAppSCMBrand.getShareBrand.callRemote(
                new RemoteToken(this, cusCorpNo), DataRow.of(
                        "CusCorpNo_", this.getCorpNo()));
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        DataSet brands = svr.dataOut();
        // Each shared brand costs two remote count calls.
        while (brands.fetch()) {
            String brand = brands.getString("Brand_");
            //已下载数量
            int num1 = getDownloadCusCount(cusCorpNo, brand);
            //未下载数量
            int num2 = getUnDownloadCusCount(cusCorpNo, brand);

            dataOut().append();
            dataOut().setValue("Brand_", brand);
            dataOut().setValue("DownloadCount", num1);
            dataOut().setValue("UnDownloadCount", num2);
        }
        return true;
    }

    //获取可以下载的数量
    private int getUnDownloadCusCount(String cusCorpNo, String brand)
            throws DataValidateException {

        // The counterpart's server counts its parts of the brand not yet downloaded by this
        // company and returns Num_ in its head.
        DataSet svr = ErpServer.target(ApiPartInfo.class, cusCorpNo)
                .getUnDownloadCusCount(this, DataRow.of(
                        "SupCorpNo_", this.getCorpNo(),
                        "Brand_", brand
                ));
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        // The count is read from the head of the result, not from a record.
        return svr.head().getInt("Num_");
    }

    //获取已下载的数量
    private int getDownloadCusCount(String cusCorpNo, String brand)
            throws DataValidateException {
        // Same remote count call for parts already downloaded by this company.
        DataSet svr = ErpServer.target(ApiPartInfo.class, cusCorpNo)
                .getDownloadCusCount(this, DataRow.of(
                        "SupCorpNo_", this.getCorpNo(),
                        "Brand_", brand
                ));
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        return svr.head().getInt("Num_");
    }


    /**
     * 查询下游关联的商品代码
     *
     * @param ACusCode 公司代码
     * @param ABrand 品牌代码
     * @throws DataValidateException
     */
    private void search_CusSellPartCode(String ACusCode, String ABrand) throws DataValidateException {
        // Fills dataOut() with this company's parts mapped to the customer, each row carrying
        // PartCode_ and CusPart_, and raises if there are none.
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_ ", this.getCorpNo());
        f.byField("cp.CusCode_ ", ACusCode);
        f.byField("pi.Brand_", ABrand);
        // SearchText_ narrows by part code, description or spec.
        if (this.dataIn().head().hasValue("SearchText_")) {
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"},
                    this.dataIn().head().getString("SearchText_"));
        }
        if (this.dataIn().head().exists("MaxRecord_")) {
            //设置查询下载数
            f.setMaximum(this.dataIn().head().getInt("MaxRecord_"));
        }
        // CusPart_ is kept so later steps can query the customer's sales and stock by its own
        // code.
        f.add("select pi.Desc_,pi.Spec_,pi.Code_ as PartCode_,cp.CusPart_ ");
        f.add("from %s cp inner join %s pi on pi.CorpNo_=cp.CorpNo_ ", "part_cus",
                "PartInfo");
        f.add("and pi.Code_=cp.PartCode_ ");
        f.open();
        // No mapped part means the customer has set up no part links, which stops the call.
        if (!f.dataSet().eof()) {
            //查询客户关联的商品信息
            while (!f.dataSet().eof()) {
                dataOut().append().current().copyValues(f.dataSet().current());
                // CusStock_, Num_ and OutNum_ start at 0.0 so the later helpers accumulate from
                // zero.
                dataOut().setValue("CusStock_", 0.0);
                dataOut().setValue("Num_", 0.0);
                dataOut().setValue("OutNum_", 0.0);
                f.dataSet().next();
            }
        } else {
            throw new DataValidateException(Lang.as("下游未与您建立任何料号关联！"));
        }
    }

    /**
     * 查询买方给我方下单的出货量
     *
     * @param ACusCode   公司代码
     * @param APartCode  商品料号
     * @param TableTranH 销货单头
     * @param TableTranB 销货单身
     */
    private void serch_CusTranBCDetail(String ACusCode, String APartCode,
                                       String TableTranH, String TableTranB) {
        // Adds this company's net shipments of one part to one customer into the current dataOut()
        // row.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.CusCode_", ACusCode);
        //不允许 PartCode_ 为空，否则每次统计的都是合计值
        f.byField("b.PartCode_", APartCode);
        // Only final documents count.
        f.byField("h.Final_", true);
        // OutNum_ is quantity minus SpareNum_, negative on AG and AI documents; Num_ 10 with
        // SpareNum_ 1 gives 9.
        f.add("select pi.OutUP_,sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_-B.SpareNum_) ");
        f.add("else (B.Num_-B.SpareNum_) end) as OutNum_,");
        f.add("sum(case when H.TB_ in ('AG', 'AI') then -(B.Num_-B.SpareNum_)*B.OriUP_ ");
        f.add("else (B.Num_-B.SpareNum_)*B.OriUP_ end) as OriAmount_ ");
        f.add("from %s B inner join %s H on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ "
                , TableTranB, TableTranH);
        f.add("inner join %s pi on pi.CorpNo_=H.CorpNo_ and pi.Code_=b.PartCode_ ", "PartInfo");
        // Grouping by the current selling price OutUP_ gives one group for the part.
        f.setOrderText("group by pi.OutUP_");
        f.open();
        // Only the first group is used, and nothing is written when there are no shipments.
        if (!f.dataSet().eof()) {
            // OriUp_ takes the part's current selling price.
            dataOut().setValue("OriUp_", f.dataSet().getDouble("OutUP_"));
            // OutNum_ and OriAmount_ are added to the row, so the TranB1 and TranB2 calls sum
            // together.
            dataOut().setValue("OutNum_",
                    f.dataSet().getDouble("OutNum_") + dataOut().getDouble("OutNum_"));
            dataOut().setValue("OriAmount_",
                    f.dataSet().getDouble("OriAmount_") + dataOut().getDouble("OriAmount_"));
        }
    }
}
