/*
 * Maintains a company's brands in SCMSupBrand and the customers they are shared with in
 * CusShareBrand, and sends each write on to the B2C mall through PushMallB2C. Append, Modify and
 * delete read the brand from dataIn's head and check that the row exists, or does not, under the
 * current corp number. They then write the row and, where needed, call SaveToShareList, which
 * rebuilds the brand's CusShareBrand rows from ShareMode_. Images are linked through MyOss under
 * the brand name. The search methods copy SCMSupBrand rows into dataOut, and getShareBrand merges
 * brands shared with all customers and brands shared with one downstream corp.
 */
package com.sytenix.sup.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.pdm.forms.TFrmPartBrand;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.PushMallB2C;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.PyIme;
import site.diteng.common.crm.services.TAppCusShareBrand;
import site.diteng.common.my.services.MyOss;

/**
 * Prototype scope means the Spring container builds a new instance for each lookup, so request
 * data held by one service call is not seen by another.
 */
@Component
@Scope("prototype")
@LastModified(name="王明", date = "2024-03-15")
public class TAppSCMBrand extends CustomService {

    /**
     * Turns AppUser_ and UpdateUser_ codes into display names for the rows that Modify and Search
     * return.
     */
    @Autowired
    private UserList userList;


    /**
     * Unlike the other methods, this one takes its handle and head row as arguments instead of
     * reading dataIn. It returns each enabled brand of the caller's corp once, thanks to distinct.
     * When Marque_ is given, the PartInfo join keeps only the brand used by that part code. Rows
     * sort by It_, then by the brand name converted to GBK, so Chinese names sort in GBK code
     * order.
     */
    public DataSet GetBrandList(IHandle handle,DataRow headIn) {
        BuildQuery f = new BuildQuery(handle);
        f.add("select distinct sb.Brand_ from %s sb","SCMSupBrand");
        if (headIn.hasValue("Marque_")){
            f.add("inner join %s pi on sb.CorpNo_=pi.CorpNo_ and sb.Brand_=pi.Brand_", "PartInfo");
            f.byField("pi.Code_", headIn.getString("Marque_"));
        }
        f.byField("sb.CorpNo_", handle.getCorpNo());
        f.byParam("sb.Disable_=0");
        f.setOrderText("order by sb.It_,convert(sb.Brand_ using gbk)");
        return f.open().disableStorage().setOk();
    }

    /**
     * Fails with DataQueryException if the brand already exists. The brand insert, the share-list
     * rebuild and the image link all happen inside one transaction. The mall push runs only after
     * the commit, so the mall hears only about a brand that was stored.
     */
    public boolean Append() throws DataQueryException {
        String Brand = dataIn().head().getString("Brand_");
        try (Transaction tx = new Transaction(this)) {

            BuildQuery fb = new BuildQuery(this);
            fb.byField("CorpNo_", getCorpNo());
            fb.byField("Brand_", Brand);
            fb.add("select * from %s", "SCMSupBrand");
            MysqlQuery cdsBrand = fb.open();
            // A row here means CorpNo_ and Brand_ already match an existing brand, which is
            // treated as a duplicate.
            if (!cdsBrand.eof()) {
                throw new DataQueryException(String.format(Lang.as("此品牌 %s 已经存在，无法继续增加！"), Brand));
            }
            int shareMode = dataIn().head().getInt("ShareMode_");
            // The new row is appended to the query that did the check, so it goes to the same
            // table. CorpNo_ and BrandCorpNo_ are both set to the own corp, which marks the brand
            // as self-owned for the BrandCorpNo_ filters in Search_Brand and SearchSupBrand.
            cdsBrand.append();
            cdsBrand.setValue("CorpNo_", getCorpNo());
            cdsBrand.setValue("BrandCorpNo_", getCorpNo());
            cdsBrand.setValue("Brand_", Brand);
            cdsBrand.setValue("Public_", 0);
            cdsBrand.setValue("Remark_", dataIn().head().getString("Remark_"));
            cdsBrand.setValue("ShareMode_", shareMode);
            cdsBrand.setValue("Disable_", dataIn().head().getBoolean("Disable_"));
            cdsBrand.setValue("StockShare_", dataIn().head().getBoolean("StockShare_"));
            // The short code stored in PYCode_ lets the SearchText_ filter in Search_Brand match a
            // brand by code as well as by name.
            cdsBrand.setValue("PYCode_", PyIme.GetShortCode(Brand));
            cdsBrand.setValue("UpdateUser_", this.getUserCode());
            cdsBrand.setValue("UpdateDate_", new Datetime());
            cdsBrand.setValue("AppUser_", this.getUserCode());
            cdsBrand.setValue("AppDate_", new Datetime());
            cdsBrand.setValue("UpdateKey_", Utils.newGuid());
            cdsBrand.post();

            // For ShareMode_ 1, SaveToShareList takes the customer list from dataIn's body rows,
            // so those rows must come with the same request.
            SaveToShareList(Brand, shareMode);
            // 进行图片存取
            String fileId = dataIn().head().getString("FileId_");
            // The image is linked only when FileId_ is non-empty. key1 holds TFrmPartBrand's
            // simple class name and data0 holds the brand.
            if (Utils.isNotEmpty(fileId)) {
                MyOss myOss = new MyOss(this);
                myOss.appendLink(fileId, Brand,
                        item -> {
                            item.key1(TFrmPartBrand.class.getSimpleName());
                            item.data0(Brand);
                        });
            }
            tx.commit();
            // 推送到B2C
            PushMallB2C.appendBrandInfo(this.getSession(), cdsBrand.current());
        }
        return true;
    }
    /**
     * Brand_ is the lookup key, so this method cannot rename a brand; it only updates the other
     * fields of the existing row.
     */
    public boolean Modify() throws DataQueryException {
        DataRow headIn = dataIn().head();
        String brand = headIn.getString("Brand_");

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Brand_", brand);
        f.add("select * from %s", "SCMSupBrand");
        MysqlQuery ds = f.open();

        if (ds.eof()) {
            throw new DataQueryException(String.format(Lang.as("此品牌 %s 不存在，无法进行修改！"), brand));
        }

        // The blocking checks run only on a change from enabled to disabled. Keeping a brand
        // disabled, or enabling it again, skips them.
        if (!ds.getBoolean("Disable_") && headIn.getBoolean("Disable_")) {
            // This tests the incoming ShareMode_, not the stored one, so a request that also sets
            // ShareMode_ to 0 passes this check.
            if (headIn.getInt("ShareMode_") > 0) {
                throw new DataQueryException(Lang.as("已分享于客户的品牌不允许停用！"));
            }
            if (this.getBrandUsed(brand)) {
                throw new DataQueryException(Lang.as("无法停用该品牌，因为该品牌下存在相应物料！"));
            }
        }

        // The stored and incoming modes are compared before edit changes the row. The share list
        // is rebuilt only when the mode differs, so resending mode 1 with a new customer list
        // leaves CusShareBrand as it was.
        boolean updateShareList = ds.getInt("ShareMode_") != headIn.getInt("ShareMode_");
        ds.edit();
        if (updateShareList){
            ds.setValue("ShareMode_", headIn.getInt("ShareMode_"));
        }
        ds.setValue("StockShare_", headIn.getBoolean("StockShare_"));
        ds.setValue("Disable_", headIn.getBoolean("Disable_"));
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.setValue("It_", headIn.getInt("It_"));
        // 进行图片存取
        if (headIn.hasValue("FileId_")) {
            String fileId = headIn.getString("FileId_");
            String oldFileId = headIn.getString("OldFileId_");
            MyOss myOss = new MyOss(this);
            if (Utils.isNotEmpty(oldFileId)){
                myOss.deleteLink(oldFileId, brand, null);
            }
            myOss.appendLink(fileId, brand,
                    item -> {
                        item.key1(TFrmPartBrand.class.getSimpleName());
                        item.data0(brand);
                    });
        }
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("UpdateKey_", Utils.newGuid());
        ds.post();
        //推送修改到B2C
        PushMallB2C.updateBrandInfo(this.getSession(), ds.current());
        // The share rows are rebuilt only after the brand row is posted and pushed, so they follow
        // the new mode.
        if (updateShareList){
            //更改分享客户的权限
            this.SaveToShareList(brand, headIn.getInt("ShareMode_"));
        }
        // Returns the saved row with AppUserName_ and UpdateUserName_ filled in from userList.
        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(ds);
        dataOut.first();
        while (dataOut.fetch()) {
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppUserName_", userList.getName(appUser));
            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateUserName_", userList.getName(updateUser));
        }
        return true;
    }

    //判断品牌是否已存在物料
    private boolean getBrandUsed (String brand) {
        // Only PartInfo rows with Used_ below 2 count, so parts at 2 or above do not stop a brand
        // from being disabled.
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", getCorpNo());
        f.byField("pi.Brand_", brand);
        f.byParam("pi.Used_<2");
        //加速用，只需要看下是不是存在一条就可以了
        f.setMaximum(1);
        f.add("select pi.Code_ from %s pi ", "PartInfo");
        f.open();
        // True as soon as the limited query finds any matching part.
        return f.open().size() > 0;
    }
    /**
     * Loads every existing share row for the brand. Each of modes 0, 1 and 2 first tells the mall
     * about each row and deletes it. The delete loops run until delete has removed the last row
     * and eof is reached. Any other shareMode value matches no case, so the rows stay unchanged.
     */
    private void SaveToShareList(String brand, int shareMode) {
        BuildQuery fs = new BuildQuery(this);
        fs.byField("CorpNo_", this.getCorpNo());
        fs.byField("Brand_", brand);
        fs.add("select * from %s", "CusShareBrand");
        MysqlQuery cdsCusBrand = fs.open();

        // This bean works out LinkCard_ from each customer code written below.
        TAppCusShareBrand shareBrand = Application.getBean(this, TAppCusShareBrand.class);
        switch(shareMode) {
            case 0:// 不分享
                while (!cdsCusBrand.eof()){
                    PushMallB2C.deleteBrandShare(this.getSession(), cdsCusBrand.current());
                    cdsCusBrand.delete();
                }
                break;
            case 1:
                while (!cdsCusBrand.eof()){
                    PushMallB2C.deleteBrandShare(this.getSession(), cdsCusBrand.current());
                    cdsCusBrand.delete();
                }
                // The cursor is reset because earlier steps may have moved it. Each body row of
                // dataIn becomes one share row for its CusCode_.
                dataIn().first();
                while (!dataIn().eof()) {
                    cdsCusBrand.append();
                    cdsCusBrand.setValue("CorpNo_", this.getCorpNo());
                    cdsCusBrand.setValue("Brand_", brand);
                    cdsCusBrand.setValue("LinkCard_",
                            shareBrand.GetLinkCardByCusCode(dataIn().getString("CusCode_")));
                    cdsCusBrand.setValue("CusCode_", dataIn().getString("CusCode_"));
                    cdsCusBrand.setValue("UpdateUser_", this.getUserCode());
                    cdsCusBrand.setValue("UpdateDate_", new Datetime());
                    cdsCusBrand.setValue("AppUser_", this.getUserCode());
                    cdsCusBrand.setValue("AppDate_", new Datetime());
                    cdsCusBrand.setValue("UpdateKey_", Utils.newGuid());
                    cdsCusBrand.post();
                    PushMallB2C.appendBrandShare(this.getSession(), cdsCusBrand.current());
                    dataIn().next();
                }
                break;
            case 2: // 分享所有客户
                while (!cdsCusBrand.eof()){
                    PushMallB2C.deleteBrandShare(this.getSession(), cdsCusBrand.current());
                    cdsCusBrand.delete();
                }
                // Mode 2 writes a row for every customer of this corp that has a non-null
                // VineCorp_.
                MysqlQuery cdsTmp = new MysqlQuery(this);
                cdsTmp.add("select Code_,VineCorp_ from %s where CorpNo_=N'%s' and VineCorp_ is not null", "cusinfo",
                        this.getCorpNo());
                cdsTmp.open();
                while (!cdsTmp.eof()) {
                    // Empty VineCorp_ values are skipped too. For example, customers with
                    // VineCorp_ of "C1", "" and null give two query rows but only one share row.
                    if (!"".equals(cdsTmp.getString("VineCorp_"))) {
                        cdsCusBrand.append();
                        cdsCusBrand.setValue("CorpNo_", this.getCorpNo());
                        cdsCusBrand.setValue("Brand_", brand);
                        cdsCusBrand.setValue("LinkCard_",
                                shareBrand.GetLinkCardByCusCode(cdsTmp.getString("Code_")));
                        cdsCusBrand.setValue("CusCode_", cdsTmp.getString("Code_"));
                        cdsCusBrand.setValue("UpdateUser_", this.getUserCode());
                        cdsCusBrand.setValue("UpdateDate_", new Datetime());
                        cdsCusBrand.setValue("AppUser_", this.getUserCode());
                        cdsCusBrand.setValue("AppDate_", new Datetime());
                        cdsCusBrand.setValue("UpdateKey_", Utils.newGuid());
                        cdsCusBrand.post();
                        PushMallB2C.appendBrandShare(this.getSession(), cdsCusBrand.current());
                    }
                    cdsTmp.next();
                }
                break;
        }
    }

    /**
     * Steps run in order: check that the brand exists, refuse if any part uses it, remove the
     * share rows, then remove the brand. The part check has no Used_ filter, so every PartInfo row
     * with the brand blocks deletion, unlike getBrandUsed.
     */
    public boolean delete() throws DataQueryException {
        String Brand = dataIn().head().getString("Brand_");
        // 创建一个新的查询，查找品牌表
        BuildQuery fb = new BuildQuery(this);
        fb.byField("CorpNo_", getCorpNo());
        fb.byField("Brand_", Brand);
        fb.add("select * from %s", "SCMSupBrand");
        MysqlQuery cdsBrand = fb.open();
        // 如果查询结果为空，抛出一个异常
        if (cdsBrand.eof()) {
            throw new DataQueryException(String.format(Lang.as("此品牌 %s 不存在，无法进行删除！"), Brand));
        }
        // 创建一个新的查询，查询是否有商品使用此品牌
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Brand_", Brand);
        // One matching part is enough to refuse, so the query stops after one row.
        f.setMaximum(1);
        f.add("select Code_ ");
        f.add("from %s", "PartInfo");
        f.open();
        if (!f.dataSet().eof()) {
            throw new DataQueryException(String.format(Lang.as("此品牌 %s 已被1个或更多商品料号所使用，不能删除！"), Brand));
        }
        // 创建一个新的查询，查询CusShareBrand表
        BuildQuery fs = new BuildQuery(this);
        fs.byField("CorpNo_", getCorpNo());
        fs.byField("Brand_", Brand);
        fs.add("select * from %s", "CusShareBrand");
        MysqlQuery cdsCusBrand = fs.open();
        // 如果查询结果不为空，调用PushMallB2C类的deleteBrandShare方法，并删除CusShareBrand表中的所有记录
        while (!cdsCusBrand.eof()) {
            PushMallB2C.deleteBrandShare(this.getSession(), cdsCusBrand.current());
            cdsCusBrand.delete();
        }
        // current() is read before delete so the mall gets the row's values while they still
        // exist.
        PushMallB2C.deleteBrandInfo(this.getSession(), cdsBrand.current());
        cdsBrand.delete();
        return true;
    }

    /**
     * Filters by the head field named Brand. Then, like Modify, it adds user display names to each
     * returned row.
     */
    public boolean Search() {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Brand_", dataIn().head().getString("Brand"));
        f.add("select * from %s", "SCMSupBrand");
        MysqlQuery cdsTmp = f.open();
        // appendDataSet returns dataOut itself, so the local dataOut and dataOut() below refer to
        // the same data set.
        DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);
        dataOut.first();
        while (dataOut.fetch()) {
            String appUser = dataOut.getString("AppUser_");
            dataOut().setValue("AppUserName_", userList.getName(appUser));
            String updateUser = dataOut.getString("UpdateUser_");
            dataOut().setValue("UpdateUserName_", userList.getName(updateUser));
        }
        return true;
    }

    /**
     * Each filter applies only when its head field is present. The head field i filters Disable_,
     * and SearchText_ matches either Brand_ or PYCode_ through byLink.
     */
    public boolean Search_Brand() {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("ShareMode_"))
            f.byField("ShareMode_", headIn.getInt("ShareMode_"));
        if (headIn.hasValue("BrandCorpNo_"))
            f.byField("BrandCorpNo_", headIn.getString("BrandCorpNo_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"Brand_", "PYCode_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("i"))
            f.byField("Disable_", headIn.getInt("i"));

        // FromBrandCorp keeps only brands whose BrandCorpNo_ is another corp's, the reverse of
        // what Append writes.
        if (headIn.getBoolean("FromBrandCorp"))
            f.byParam(String.format("BrandCorpNo_<>N'%s'", getCorpNo()));

        f.add("select * from %s ", "SCMSupBrand");
        // Sort order is It_, then the owner corp, then Disable_ with enabled brands (0) first,
        // then ShareMode_ from high to low, then the GBK brand name.
        f.setOrderText("order by It_,BrandCorpNo_,Disable_,ShareMode_ desc, convert(Brand_ using gbk)");
        MysqlQuery cdsTmp = f.open();

        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Returns at most one brand whose BrandCorpNo_ is another corp's. An empty result means the
     * corp holds no such brands.
     */
    public boolean SearchSupBrand() {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byParam(String.format("BrandCorpNo_<>'%s'", getCorpNo()));
        f.setMaximum(1);
        f.add("select Brand_ ");
        f.add("from %s ", "SCMSupBrand");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    //分享给客户指定的品牌列表
    public boolean getShareBrand() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // Stops with DataValidateException when CusCorpNo_ is missing, because the second query
        // needs it to find the customer.
        DataValidateException.stopRun(Lang.as("下游帐套不允许为空"), !headIn.hasValue("CusCorpNo_"));
        //客户帐套
        String cusCorpNo = headIn.getString("CusCorpNo_");
        //供应商帐套
        String supCorpNo = this.getCorpNo();

        //我方分享给所有客户的品牌
        BuildQuery f1 = new BuildQuery(this);
        // First source: every enabled brand with ShareMode_ 2, which is shared with all customers.
        f1.add("select Brand_,BrandLogo_,It_");
        f1.add("from %s", "SCMSupBrand");
        f1.byField("CorpNo_", supCorpNo);
        f1.byField("ShareMode_", 2);
        f1.byField("Disable_", false);
        MysqlQuery cdsTmp1 = f1.open();
        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(cdsTmp1);
        //我方单独分享给客户的品牌
        BuildQuery f2 = new BuildQuery(this);
        // Second source: brands listed for the customer in CusShareBrand. The join takes
        // BrandLogo_ and It_ from SCMSupBrand but does not filter on Disable_ or ShareMode_.
        f2.add("select bs.Brand_,bi.BrandLogo_,bi.It_ from %s bs", "CusShareBrand");
        f2.add("inner join %s bi on bs.CorpNo_=bi.CorpNo_ and bs.Brand_=bi.Brand_", "SCMSupBrand");
        f2.add("inner join %s ci on bs.CorpNo_=ci.CorpNo_ and bs.CusCode_=ci.Code_", "cusinfo");
        f2.byField("bs.CorpNo_", supCorpNo);
        // CusShareBrand.CusCode_ is matched through cusinfo to the customer linked to the
        // downstream corp number passed in CusCorpNo_.
        f2.byField("ci.VineCorp_", cusCorpNo);
        MysqlQuery cdsTmp2 = f2.open();
        // With no individual shares, this returns at once with the first set alone, before the It_
        // sort below.
        if (cdsTmp2.eof()) {
            return true;
        }
        while (cdsTmp2.fetch()) {
            // locate skips brands already in dataOut, so a brand from both sources appears once.
            // For example, A and B from the first set plus B and C from the second give A, B and
            // C.
            if (!dataOut.locate("Brand_", cdsTmp2.getString("Brand_"))) {
                dataOut.append();
                dataOut.copyRecord(cdsTmp2.current());
            }
        }
        // Sorts the merged list by It_, so the second source's rows do not all end up at the end.
        dataOut.setSort("It_");
        return true;
    }
}
