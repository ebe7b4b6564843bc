/*
 * Copies shared master data from the management-book corporation (systemTable.getManageBook())
 * into the current corporation, and maintains its list of discount reasons. InputCoupon checks
 * whether the brand 其它, the requested product's PartInfo row and its PartStock row already exist
 * here. It queues an insert…select for each one that is missing and runs them all in one
 * BatchScript at the end. download, append and delete read and edit DiscountReason rows that are
 * scoped to CorpNo_. download seeds four default reasons when the list is empty.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.ISystemTable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;

@Component
@Scope("prototype")
public class TAppCoupon extends CustomService {
    /**
     * Supplies the corporation number of the management book, which is the source of every copy
     * made by InputCoupon.
     */
    @Autowired
    private ISystemTable systemTable;

    public boolean InputCoupon() {
        // f1, f2 and f3 are used only as existence checks in the target corporation. Each empty
        // result queues one copy statement.
        BuildQuery f1 = new BuildQuery(this);
        BuildQuery f2 = new BuildQuery(this);
        BuildQuery f3 = new BuildQuery(this);
        String ProductCode = this.dataIn().head().getString("ProductCode");
        // 共享品牌资料
        f1.byField("CorpNo_", this.getCorpNo());
        f1.byParam("Brand_=N'其它'");
        f1.add("select * from %s", "SCMSupBrand");
        f1.open();
        // Statements only accumulate here. Nothing is written until bs.exec() runs at the end,
        // after all three checks.
        BatchScript bs = new BatchScript(this);
        if (f1.dataSet().eof()) {
            // insert…select copies the row of the management book while replacing CorpNo_, the
            // user fields, the dates (GETDATE()) and UpdateKey_ (NEWID()). When the management
            // book has no such row, the statement inserts nothing.
            String strCmd = String.format(
                    "insert into %s(CorpNo_, Brand_, BrandCorpNo_, Public_, ShareMode_, "
                            + "Disable_, Remark_, UpdateUser_,UpdateDate_, AppUser_, AppDate_, UpdateKey_, "
                            + "PYCode_) select N'%s', Brand_, BrandCorpNo_, Public_, ShareMode_, Disable_, "
                            + "Remark_, N'%s', GETDATE(), N'%s', GETDATE(), NEWID(), PYCode_ from %s where "
                            + "CorpNo_=N'%s' and Brand_=N'其它' ",
                    "SCMSupBrand", this.getCorpNo(), this.getUserCode(), this.getUserCode(),
                    "SCMSupBrand", this.systemTable.getManageBook());
            bs.add(strCmd);
            bs.addSemicolon();
        }
        // 共享产品资料
        f2.byField("CorpNo_", this.getCorpNo());
        f2.byField("Code_", ProductCode);
        f2.add("select * from %s", "PartInfo");
        f2.open();
        if (f2.dataSet().eof()) {
            // The product copy keeps the source's brand, classes, prices and other columns, and
            // re-stamps only the corporation, users, dates and key.
            String strCmd = String.format(
                    "insert into %s (CorpNo_, Brand_, Class1_, Class2_, Class3_, Code_, Desc_, "
                            + "Barcode_, Unit_, Remark_,UpdateUser_, UpdateDate_, AppUser_, AppDate_, "
                            + "UpdateKey_, UPControl_, CusCode_, Status_, PushMonth_, FileNum_,IDCode_, "
                            + "BoxCode_, BoxNum_, SupCode_, BoxUnit_, PYCode_,InUP_,OutUP_,OutUP2_,ListUP_) "
                            + "select N'%s', Brand_, Class1_, Class2_, Class3_, Code_, Desc_, "
                            + "Barcode_, Unit_, Remark_,N'%s', GETDATE(), N'%s', GETDATE(), NEWID(), "
                            + "UPControl_, CusCode_, Status_, PushMonth_, FileNum_,IDCode_, BoxCode_, "
                            + "BoxNum_, SupCode_, BoxUnit_, PYCode_,InUP_,OutUP_,OutUP2_,ListUP_ from %s where CorpNo_=N'%s' and  Code_=N'%s'",
                    "PartInfo", this.getCorpNo(), this.getUserCode(), this.getUserCode(),
                    "PartInfo", this.systemTable.getManageBook(), Utils.safeString(ProductCode));
            bs.add(strCmd);
            bs.addSemicolon();
        }
        // 共享产品库存
        f3.byField("CorpNo_", this.getCorpNo());
        f3.byField("Code_", ProductCode);
        f3.add("select * from %s", "PartStock");
        f3.open();
        if (f3.dataSet().eof()) {
            // The stock row copies only Code_ and UPControl_ from the source, so the other columns
            // of PartStock take their table defaults.
            String strCmd = String.format("insert into %s "
                            + "(CorpNo_,Code_,UPControl_,UpdateUser_,UpdateDate_,AppUser_,AppDate_,UpdateKey_)"
                            + " select N'%s',Code_,UPControl_,N'%s',GETDATE(),N'%s',GETDATE(),NEWID()"
                            + " from %s where CorpNo_=N'%s' and  Code_=N'%s'",
                    "PartStock", this.getCorpNo(), this.getUserCode(), this.getUserCode(),
                    "PartStock", this.systemTable.getManageBook(), Utils.safeString(ProductCode));
            bs.add(strCmd);
            bs.addSemicolon();
        }
        // When all three rows already existed, nothing was queued, and the method returns true
        // either way.
        bs.exec();
        return true;
    }

    @Deprecated
    public boolean GetJifen() {
        return true;
    }

    /**
     * 优惠原因
     */
    public boolean download() {
        // The list is ordered by UID_ descending. The same query object later receives the default
        // rows, so those appear in the output as well.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.add("select * from %s", "DiscountReason");
        f.setOrderText("order by UID_ desc");
        MysqlQuery ds = f.open();
        // The four default reasons are added only when the corporation has no reasons at all, so a
        // non-empty list is never topped up.
        if (ds.eof()) {
            appendDefaultReason(ds, Lang.as("抹零优惠"));
            appendDefaultReason(ds, Lang.as("足量优惠"));
            appendDefaultReason(ds, Lang.as("打折优惠"));
            appendDefaultReason(ds, Lang.as("友情优惠"));
        }
        this.dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Appends and posts a single DiscountReason row through the given query, which leaves that row
     * inside the query's data set.
     */
    private void appendDefaultReason(MysqlQuery ds, String subject) {
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("Subject_", subject);
        ds.setValue("AppDate_", new Datetime());
        ds.setValue("AppUser_", getUserCode());
        ds.post();
    }

    public boolean append() throws WorkingException {
        // An existing subject is left unchanged. Only when the input head has Check does the
        // duplicate raise WorkingException; otherwise the method still returns true.
        String subject = this.dataIn().head().getString("Subject_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Subject_", subject);
        f.add("select * from %s", "DiscountReason");
        MysqlQuery ds = f.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("Subject_", subject);
            ds.setValue("AppDate_", new Datetime());
            ds.setValue("AppUser_", getUserCode());
            ds.post();
        } else if (this.dataIn().head().hasValue("Check")) {
            throw new WorkingException(String.format(Lang.as("此优惠原因[%s]已存在！"), subject));
        }
        return true;
    }

    public boolean delete() throws WorkingException, DataValidateException {
        String uid = this.dataIn().head().getString("UID_");
        // Only an empty UID_ is rejected here. A UID_ that matches no row fails further down with
        // WorkingException.
        if ("".equals(uid)) {
            throw new DataValidateException(Lang.as("优惠编号不允许为空"));
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("UID_", uid);
        f.add("select * from %s", "DiscountReason");
        MysqlQuery ds = f.open();
        if (!ds.eof()) {
            // Deletes the record the query is positioned on after opening, which is the row that
            // matches both CorpNo_ and UID_.
            ds.delete();
        } else {
            throw new WorkingException(Lang.as("未找到此项优惠原因！"));
        }
        return true;
    }
}
