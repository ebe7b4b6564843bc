/*
 * Maintains upstream sales promotion packages: a header row in SalesPromotionH and numbered lines
 * in SalesPromotionB, both keyed by CorpNo_ and TBNo_. Append and Modify write the header and
 * lines inside one transaction, and each posted row is also passed to PushMallB2C. update_status
 * sends a package to one of three transitions: void (-1), revoke to draft (0) or make effective
 * (1). The revoke and make-effective transitions also move per-part sales counters kept in Mongo.
 * All writers and transitions load their rows through OpenTranDetail, and the remaining public
 * methods are read-only queries that copy joined rows into dataOut.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.PushMallB2C;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.crm.other.CusNotFindException;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;

@Description("上游促销")
@Component
@Scope("prototype")
public class TAppTranSP extends CustomService {

    /**
     * Turns the AppUser_ and UpdateUser_ codes into display names in Search and Download.
     */
    @Autowired
    private UserList userList;

    // 查询单头
    public boolean Search() {
        DataRow headIn = this.dataIn().head();

        // Each byField or byParam adds one where condition, and the corp condition is always
        // present, so only the logged-in company's packages can match.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        if (headIn.hasValue("SPType_"))
            f.byField("h.SPType_", headIn.getInt("SPType_"));
        if (headIn.hasValue("PriceType_"))
            f.byField("h.PriceType_", headIn.getInt("PriceType_"));
        // A Status_ above -2 is matched exactly (-1, 0 or 1). A value of -2 or lower means every
        // status above -1, so drafts (0) and effective packages (1) are returned and voided ones
        // are not.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2)
                f.byField("h.Status_", headIn.getInt("Status_"));
            else
                f.byParam("h.Status_>-1");
        }
        // With no MaxRecord_, the row limit is whatever BuildQuery applies by default.
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // 未开启显示全部时，只查询登录用户建立的促销单
        if (ShowAllCus.isOn(this))
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        else
            f.byField("h.AppUser_", getUserCode());

        // A date range applies only when both bounds are given; a lone From or To value is
        // ignored.
        if (headIn.hasValue("BeginFrom_") && headIn.hasValue("BeginTo_"))
            f.byBetween("h.BeginDate_", headIn.getFastDate("BeginFrom_"),
                    headIn.getFastDate("BeginTo_"));
        if (headIn.hasValue("EndFrom_") && headIn.hasValue("EndTo_"))
            f.byBetween("h.EndDate_", headIn.getFastDate("EndFrom_"),
                    headIn.getFastDate("EndTo_"));
        f.add("select h.CorpNo_,h.TB_,h.TBNo_,h.ManageNo_,h.Subject_,h.BeginDate_,");
        f.add("h.EndDate_,h.SPType_,h.PriceType_,h.Status_,h.Final_,h.Remark_,");
        f.add("h.AppDate_,h.UpdateDate_,h.AppUser_,h.UpdateUser_ ");
        f.add("from %s h", "SalesPromotionH");
        // ManageNo_ is converted to the GBK character set, so within one TBNo_ the Chinese manage
        // numbers sort in GBK order.
        f.setOrderText("order by h.TBNo_,convert(h.ManageNo_ using gbk)");
        MysqlQuery cdsTmp = f.open();
        // The rows are copied into dataOut first, then the loop walks the output rows and adds
        // AppName_ and UpdateName_ to each one.
        this.dataOut().appendDataSet(cdsTmp);
        while (dataOut().fetch()) {
            String appUser = dataOut().getString("AppUser_");
            this.dataOut().setValue("AppName_", userList.getName(appUser));
            String updateUser = dataOut().getString("UpdateUser_");
            this.dataOut().setValue("UpdateName_",
                    userList.getName(updateUser));
        }
        return true;
    }

    /**
     * Creates a package in draft state. An empty TBNo_ gets a fresh SP number from BuildTBNo. A
     * supplied number is opened with allowEof true, so a missing header is the expected case and
     * an existing one is refused.
     */
    public boolean Append() throws TBNoNotFindException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo))
                tbNo = BuildTBNo.CreateOfTB(this, TBType.SP);
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // 执行数据打开操作
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

            // Returning fail here leaves the transaction uncommitted, so nothing from this call is
            // written.
            if (!cdsTranH.eof())
                return this.fail(String.format(Lang.as("单据编号 %s 已存在，请勿重复添加！"), tbNo));

            cdsTranH.append();
            // copyRecord first takes every header field whose name matches a column. The explicit
            // setValue calls after it replace the key, status and audit fields, so a new package
            // always starts with Status_ 0 and Final_ false, whatever the request carried.
            cdsTranH.copyRecord(headIn, cdsTranH.fields());
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("TB_", TBType.SP.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            cdsTranH.setValue("BeginDate_", headIn.getFastDate("BeginDate_"));
            cdsTranH.setValue("EndDate_", headIn.getFastDate("EndDate_"));
            cdsTranH.setValue("Subject_", headIn.getString("Subject_"));
            cdsTranH.setValue("SPType_", headIn.getInt("SPType_"));
            cdsTranH.setValue("PriceType_", headIn.getInt("PriceType_"));
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("AppUser_", this.getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            // The header is pushed only after post, so PushMallB2C receives the stored row.
            PushMallB2C.appendSalesPromotionH(this.getSession(), cdsTranH.current());

            // 促销子表内容
            DataSet dataIn = dataIn();
            // The loop walks the body rows of dataIn; each one becomes one line.
            dataIn.first();
            while (dataIn.fetch()) {
                cdsTranB.append();
                cdsTranB.copyRecord(dataIn.current(), cdsTranB.fields());
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                // It_ comes from the line's position in cdsTranB, not from the request. When the
                // line query found no rows, three input rows are stored as It_ 1, 2 and 3.
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                cdsTranB.setValue("GoodUP_", dataIn.getDouble("GoodUP_"));
                cdsTranB.setValue("Discount_", dataIn.getDouble("Discount_"));
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("IsSpare_", dataIn.getBoolean("IsSpare_"));
                cdsTranB.setValue("Final_", dataIn.getBoolean("Final_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.post();
                PushMallB2C.appendSalesPromotionB(this.getSession(), cdsTranB.current());
            }
            // The reply head carries the saved header. DownloadSPDetail then adds the just-written
            // lines to the body, before the commit, inside the same transaction.
            dataOut().head().copyValues(cdsTranH.current());
            this.DownloadSPDetail(tbNo);
            tx.commit();
            return true;
        }
    }

    // 下载促销包明细
    public boolean Download() throws DataValidateException {
        // Returns one package's header and lines. If CorpNo_ is given, the package can belong to
        // another company.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // stopRun throws when its condition is true, so an empty TBNo_ stops the call here.
        DataValidateException.stopRun(Lang.as("调用错误，促销包单号不允许为空"), "".equals(tbNo));

        // 打开下载单头
        BuildQuery f1 = new BuildQuery(this);
        // The header filter and the line filter below use the same CorpNo_ choice, so the header
        // and the lines come from one company.
        if (headIn.hasValue("CorpNo_"))
            f1.byField("CorpNo_", headIn.getString("CorpNo_"));
        else
            f1.byField("CorpNo_", this.getCorpNo());
        f1.byField("TBNo_", tbNo);
        f1.setMaximum(1);
        f1.add("select * ");
        f1.add("from %s ", "SalesPromotionH");
        MysqlQuery cdsTranH = f1.open();
        DataValidateException.stopRun(String.format(Lang.as("单据编号 %s 不存在！"), tbNo), cdsTranH.eof());
        DataSet dataOut = this.dataOut();
        dataOut.head().copyValues(cdsTranH.current());
        String appUser = cdsTranH.getString("AppUser_");
        // These head keys are AppName and UpdateName, without the trailing underscore that Search
        // uses; callers must read these exact names.
        dataOut.head().setValue("AppName", userList.getName(appUser));
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut.head().setValue("UpdateName",
                userList.getName(updateUser));

        // 打开下载单身
        BuildQuery f2 = new BuildQuery(this);
        if (headIn.hasValue("CorpNo_"))
            f2.byField("b.CorpNo_", headIn.getString("CorpNo_"));
        else
            f2.byField("b.CorpNo_", this.getCorpNo());
        f2.byField("b.TBNo_", tbNo);
        f2.add("select b.CorpNo_,b.TBNo_,b.It_,b.PartCode_,b.GoodUP_,");
        f2.add(
                "b.Discount_,b.OriUP_,b.Num_,b.IsSpare_,b.Final_,b.Remark_,p.Desc_,p.Spec_,p.ReadmeUrl_,p.Unit_ ");
        f2.add("from %s b ", "SalesPromotionB");
        // The inner join with PartInfo drops any line whose PartCode_ has no part row in the
        // package's company.
        f2.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_ ",
                "PartInfo");
        // Another corp's package shows only the lines of the brands that corp shares with this one
        if (headIn.exists("Promotion")
                || headIn.hasValue("CorpNo_") && !this.getCorpNo().equals(headIn.getString("CorpNo_"))) {
            // && binds tighter than ||. The brand filter therefore applies whenever a Promotion
            // key is present, even for the caller's own company, or when CorpNo_ names a different
            // company. The CusCode_ of the share row must equal the caller's company.
            f2.byField("sb.CusCode_", this.getCorpNo());
            f2.add("inner join %s sb on sb.CorpNo_=p.CorpNo_ and p.Brand_=sb.Brand_",
                    "CusShareBrand");
        }
        MysqlQuery cdsTranB = f2.open();
        dataOut.appendDataSet(cdsTranB);
        return true;
    }

    /**
     * Updates the header and brings the stored lines into line with the request body. A missing
     * package throws TBNoNotFindException from OpenTranDetail. BeginDate_ is never changed here.
     */
    public boolean Modify() throws TBNoNotFindException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo))
                return this.fail(Lang.as("单据编号不允许为空！"));
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // 执行数据打开操作
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);

            // PriceType_ can change only while the package has no stored lines.
            if ((cdsTranH.getInt("PriceType_") != headIn.getInt("PriceType_"))
                    && !cdsTranB.eof())
                return this.fail(Lang.as("当前促销包存在商品信息，不允许变更售价类别！"));

            // 促销说明不允许为空
            if ("".equals(headIn.getString("Subject_")))
                return this.fail(Lang.as("促销说明不允许为空，请输入！"));

            // 修改单头信息
            cdsTranH.edit();
            // Only these header fields and the audit fields are overwritten; Status_ and Final_
            // stay as stored.
            cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            cdsTranH.setValue("EndDate_", headIn.getFastDate("EndDate_"));
            cdsTranH.setValue("Subject_", headIn.getString("Subject_"));
            cdsTranH.setValue("SPType_", headIn.getInt("SPType_"));
            cdsTranH.setValue("PriceType_", headIn.getInt("PriceType_"));
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            PushMallB2C.updateSalesPromotionH(this.getSession(), cdsTranH.current());

            // 修改单身信息
            DataSet dataIn = this.dataIn();
            // 先删除已被移除的明细
            cdsTranB.first();
            // First pass: every stored line whose It_ is absent from the request is pushed as a
            // delete and then removed. The push runs before delete, while current() still holds
            // the row.
            while (cdsTranB.fetch()) {
                // dataIn中无数据，便删除
                if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    PushMallB2C.deleteSalesPromotionB(this.getSession(), cdsTranB.current());
                    cdsTranB.delete();
                }
            }
            dataIn.first();
            while (dataIn.fetch()) {
                // 已存在则修改，否则新增
                if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                    cdsTranB.edit();
                    // It_ is rewritten to the row's current position in cdsTranB, so line numbers
                    // follow the stored row order rather than the incoming It_.
                    cdsTranB.setValue("It_", cdsTranB.recNo());
                    cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                    cdsTranB.setValue("GoodUP_", dataIn.getDouble("GoodUP_"));
                    cdsTranB.setValue("Discount_", dataIn.getDouble("Discount_"));
                    cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                    cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                    cdsTranB.setValue("IsSpare_", dataIn.getBoolean("IsSpare_"));
                    cdsTranB.setValue("Final_", dataIn.getBoolean("Final_"));
                    cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                    cdsTranB.post();
                    PushMallB2C.updateSalesPromotionB(this.getSession(), cdsTranB.current());
                } else {
                    // A new line is appended at the end, so its It_ is the new row count. For
                    // example, with two stored lines left, the appended line gets It_ 3.
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("It_", cdsTranB.recNo());
                    cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                    cdsTranB.setValue("GoodUP_", dataIn.getDouble("GoodUP_"));
                    cdsTranB.setValue("Discount_", dataIn.getDouble("Discount_"));
                    cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                    cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                    cdsTranB.setValue("IsSpare_", dataIn.getBoolean("IsSpare_"));
                    cdsTranB.setValue("Final_", dataIn.getBoolean("Final_"));
                    cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                    cdsTranB.post();
                    PushMallB2C.appendSalesPromotionB(this.getSession(), cdsTranB.current());
                }
            }
            tx.commit();
            return true;
        }
    }

    // 审核、反审、作废
    public boolean update_status()
            throws TBNoNotFindException, DataValidateException, PartNotFindException, WorkingException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            int Status = this.dataIn().head().getInt("Status_");
            String tbNo = this.dataIn().head().getString("TBNo_");
            switch (Status) {
                case -1:
                    this.UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    this.UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    this.UpdateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new WorkingException(
                            Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(Status));
            }
            tx.commit();
            return true;
        }
    }

    // 撤销事件
    public boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, PartNotFindException,
            WorkingException {
        // Revoking needs the cancel right on sell.base.manage. Drafts (0) and voided packages (-1)
        // are refused, so of the statuses this class sets, only an effective package (1) can be
        // revoked.
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
        // 检查撤销权限
        PassportRecord ps = new PassportRecord(this, "sell.base.manage");
        DataValidateException.stopRun(Lang.as("您没有促销包撤销权限，不允许撤销！"), !ps.isCancel());
        if (cdsTranH.getInt("Status_") == 0)
            throw new WorkingException(Lang.as("不可以重复撤消单据！"));
        if (cdsTranH.getInt("Status_") == -1)
            throw new WorkingException(Lang.as("不可以撤消已作废单据！"));
        // 修改单头为撤单状态
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        PushMallB2C.updateSalesPromotionH(this.getSession(), cdsTranH.current());
        // 修改所有单身为未生效状态
        cdsTranB.first();
        // Every line is set back to Final_ false and pushed to PushMallB2C.
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            PushMallB2C.updateSalesPromotionB(this.getSession(), cdsTranB.current());
            // Counters are lowered only while EndDate_ is still in the future, which mirrors the
            // raise in UpdateStatus1. A package with two lines for the same part lowers that
            // part's counter by 2.
            if (cdsTranH.getFastDate("EndDate_").compareTo(new Datetime()) > 0) {
                updatePartCodeSPNum(cdsTranB.getString("PartCode_"), -1);
            }
        }
        // 写入日志
        String tempStr = String.format(Lang.as("%s 撤消了已生效的促销包 %s"),
                this.getSession().getUserName(), tbNo);
        // The log entry is written at the Year1 history level.
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 生效事件
    public boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, PartNotFindException,
            WorkingException {
        // Making a package effective needs the finish right. Already-effective and voided packages
        // are refused, so a draft is the expected input.
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
        // 检查生效权限
        PassportRecord ps = new PassportRecord(this, "sell.base.manage");
        DataValidateException.stopRun(Lang.as("您没有促销包生效权限，不允许生效！"), !ps.isFinish());
        if (cdsTranH.getInt("Status_") == 1)
            throw new WorkingException(Lang.as("不可以重复生效单据！"));
        if (cdsTranH.getInt("Status_") == -1)
            throw new WorkingException(Lang.as("不可以确认已作废单据！"));
        // 修改单头为已生效状态
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        PushMallB2C.updateSalesPromotionH(this.getSession(), cdsTranH.current());

        // This check runs after the header has been posted. The exception still leaves the
        // surrounding transaction uncommitted.
        if (cdsTranB.eof())
            throw new WorkingException(Lang.as("单身记录为空，不允许确认单据！"));
        // 修改所有单身为已生效状态
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // Every line needs a nonzero OriUP_. The message names the failing line's It_; for
            // example, a zero price on It_ 3 reports 序3.
            if (cdsTranB.getDouble("OriUP_") == 0)
                throw new WorkingException(String.format(Lang.as("序%d, 单价不允许为0！"), cdsTranB.getInt("It_")));
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
            PushMallB2C.updateSalesPromotionB(this.getSession(), cdsTranB.current());
            // For a package whose EndDate_ is still ahead, each line adds 1 to its part's counter.
            // A later revoke before EndDate_ takes the 1 away again, so the two transitions net to
            // zero.
            if (cdsTranH.getFastDate("EndDate_").compareTo(new Datetime()) > 0) {
                updatePartCodeSPNum(cdsTranB.getString("PartCode_"), 1);
            }
        }
        // 写入日志
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的促销包 %s"),
                this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 作废事件
    public boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, WorkingException {
        // Voiding needs the recycle right. A package with Final_ set must be revoked first.
        // Voiding changes only the header: lines and sales counters stay as they are.
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
        // 检查作废权限
        PassportRecord ps = new PassportRecord(this, "sell.base.manage");
        DataValidateException.stopRun(Lang.as("您没有促销包作废权限，不允许作废！"), !ps.isRecycle());
        if (cdsTranH.getInt("Status_") == -1)
            throw new WorkingException(Lang.as("不可以重复作废单据！"));
        if (cdsTranH.getBoolean("Final_"))
            throw new WorkingException(Lang.as("您不可以直接作废已生效的单据！"));
        // 修改单头为已作废状态
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        PushMallB2C.updateSalesPromotionH(this.getSession(), cdsTranH.current());
        // 写入日志
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的促销包 %s"),
                this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Adds num to the counter of the part code and, when the part's PartInfo marque is not empty,
     * to a second counter keyed by the marque text. If the part cannot be found, getMarque throws
     * after the part counter has already been changed.
     */
    private void updatePartCodeSPNum(String partCode, int num) throws PartNotFindException {
        // 更新商品编号及其品牌型号的销量统计
        updateSales(partCode, num);
        String marque = getMarque(partCode);
        if (!Utils.isEmpty(marque)) {
            updateSales(marque, num);
        }
    }

    /**
     * The Mongo document is keyed by corpNo_ and partCode_ in the collection named by
     * MongoTable.getPartInfo(). A marque counter uses the same partCode_ field, so a marque and a
     * part code with identical text share one document.
     */
    private void updateSales(String partCode, int num) {
        MongoQuery mongo = new MongoQuery(this);
        mongo.add("select * from %s", MongoTable.getPartInfo());
        mongo.add("where corpNo_='%s' and partCode_='%s'", getCorpNo(), partCode);
        mongo.open();
        // When no document matches, a new one is created with the two key fields before sales_ is
        // adjusted; otherwise the found document is edited.
        if (mongo.eof()) {
            mongo.append();
            mongo.setValue("corpNo_", getCorpNo());
            mongo.setValue("partCode_", partCode);
        } else {
            mongo.edit();
        }
        mongo.setValue("sales_", mongo.getDouble("sales_") + num);
        mongo.post();
    }

    /**
     * Missing part rows raise PartNotFindException instead of returning an empty marque.
     */
    private String getMarque(String partCode) throws PartNotFindException {
        PartinfoEntity item = EntityQuery
                .findOne(this, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new PartNotFindException(partCode));
        return item.getMarque_();
    }

    // 打开促销包单头及单身
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo,
            boolean allowEof) throws TBNoNotFindException {
        // clear resets the query text, so the same MysqlQuery objects can be loaded again.
        // allowEof true is used only by Append, where a missing header is normal.
        cdsTranH.clear();
        cdsTranH.add("select * From %s where CorpNo_='%s' and TBNo_='%s'",
                "SalesPromotionH", this.getCorpNo(), Utils.safeString(tbNo));
        cdsTranH.open();
        if (!allowEof && cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);

        // The lines are opened even when the header was missing, so the line query can be empty.
        cdsTranB.clear();
        cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'",
                "SalesPromotionB", this.getCorpNo(), Utils.safeString(tbNo));
        cdsTranB.open();
    }

    // 一键审核0->1
    public boolean Update_All_Status()
            throws TBNoNotFindException, DataValidateException, PartNotFindException,
            WorkingException {
        // Runs only the make-effective transition for the given TBNo_, in its own transaction, so
        // it has the same right and state checks as update_status with Status_ 1.
        try (Transaction tx = new Transaction(this)) {
            String TBNo = this.dataIn().head().getString("TBNo_");
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            this.UpdateStatus1(cdsTranH, cdsTranB, TBNo);
            tx.commit();
            return true;
        }
    }

    // 下载促销包单身
    private void DownloadSPDetail(String ATBNo) {
        // Appends a package's lines, joined with PartInfo for Desc_, Spec_ and Unit_, to the reply
        // body. ReadmeUrl_ is not included, unlike in Download.
        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add(
                "select b.CorpNo_,b.TBNo_,b.It_,b.PartCode_,b.GoodUP_,b.Discount_,b.OriUP_,b.Num_,b.IsSpare_,b.Final_,b.Remark_,p.Desc_,p.Spec_,p.Unit_ ");
        cdsTranB.add("from %s b inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_ ",
                "SalesPromotionB", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s' ", this.getCorpNo(), Utils.safeString(ATBNo));
        cdsTranB.open();
        this.dataOut().appendDataSet(cdsTranB);
    }

    // 根据客户代码及商品查询有效促销包
    public boolean GetSPPart() {
        // Lists the current, effective packages that contain one part at a price type fitting the
        // customer. An empty PartCode_ returns success with no rows.
        String CusCode = this.dataIn().head().getString("CusCode_");
        String PartCode = this.dataIn().head().getString("PartCode_");
        if ("".equals(PartCode))
            return true;

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("b.PartCode_", PartCode);
        f.byParam("h.Final_=1");
        // A package is current only when now lies strictly between BeginDate_ and EndDate_.
        f.byParam("h.BeginDate_<getdate() and h.EndDate_>getdate()");

        f.add("select h.TB_,h.TBNo_,h.BeginDate_,h.EndDate_,");
        f.add("h.SPType_,h.Subject_,h.Final_,h.Remark_,b.PartCode_ ");
        f.add("from %s h ", "SalesPromotionH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ",
                "SalesPromotionB");
        // 新建内部链接，链接促销包的售价类别与客户的售价类别
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and c.Code_='%s' ", "cusinfo", Utils.safeString(CusCode));
        // A customer with OutUPLevel_ 4 matches packages with PriceType_ 2; any other level must
        // equal PriceType_. So level 1 finds PriceType_ 1 packages, and level 4 finds PriceType_ 2
        // packages.
        f.add(" and if(c.OutUPLevel_=4,h.PriceType_=2,h.PriceType_=c.OutUPLevel_)");
        MysqlQuery cdsTmp = f.open();
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 根据促销包单号来下载促销包明细
    public boolean GetSPDetail() throws WorkingException {
        // Loads one of the company's own packages by TBNo_; a missing header throws
        // WorkingException.
        String TBNo = this.dataIn().head().getString("TBNo_");

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", this.getCorpNo());
        f2.byField("TBNo_", TBNo);
        f2.setMaximum(1);
        f2.add("select * from %s ", "SalesPromotionH");
        f2.open();
        if (f2.dataSet().eof())
            throw new WorkingException(String.format(Lang.as("该单 %s 不存在！"), TBNo));
        this.dataOut().head().copyValues(f2.dataSet().current());

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("b.CorpNo_", this.getCorpNo());
        f1.byField("b.TBNo_", TBNo);
        f1.add(
                "select b.CorpNo_,b.TBNo_,b.It_,b.PartCode_,b.GoodUP_,b.Discount_,");
        // Num2_ repeats Num_ as a second column. The inner join with PartStock drops any line that
        // has no stock row.
        f1.add("b.OriUP_,b.Num_,b.Num_ as Num2_,b.IsSpare_,b.Final_,b.Remark_,p.UPControl_,ps.Stock_,");
        f1.add("p.Desc_,p.Spec_,p.Unit_,p.Brand_,p.Class1_,p.Class2_,p.Class3_ ");
        f1.add("from %s b ", "SalesPromotionB");
        f1.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_ ", "PartInfo");
        f1.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_ ",
                "PartStock");
        MysqlQuery cdsTmp = f1.open();
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 根据下游公司及商品查询上游有效促销包
    public boolean GetSupSPPart() throws DataValidateException {
        // The caller's company acts as the supplier, and CusCorpNo_ names the buying company.
        // CusCorpNo_ is required; an empty PartCode_ returns success with no rows.
        DataRow headIn = this.dataIn().head();
        String supCorpNo = this.getCorpNo();
        DataValidateException.stopRun(Lang.as("CusCorpNo_ 不允许为空"), !headIn.hasValue("CusCorpNo_"));
        String cusCorpNo = headIn.getString("CusCorpNo_");

        String supPrtCode = headIn.getString("PartCode_");
        if ("".equals(supPrtCode))
            return true;

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", supCorpNo);
        f.byField("b.PartCode_", supPrtCode);
        f.byParam("h.Final_=1");
        f.byParam("h.BeginDate_<getdate() and h.EndDate_>getdate()");
        f.add("select h.TB_,h.TBNo_,h.BeginDate_,h.EndDate_,");
        f.add("h.SPType_,h.Subject_,h.Final_,h.Remark_,b.PartCode_ ");
        f.add("from %s h ", "SalesPromotionH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ",
                "SalesPromotionB");
        // The customer is found through the cusinfo row whose VineCorp_ is the buying company.
        // PriceType_ must equal OutUPLevel_ exactly; the level 4 mapping used in GetSPPart is not
        // applied here.
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.PriceType_=c.OutUPLevel_ ",
                "cusinfo");
        f.add("and c.CorpNo_='%s' and c.VineCorp_='%s' ", supCorpNo, Utils.safeString(cusCorpNo));
        MysqlQuery cdsTmp = f.open();
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 根据促销包单号来下载促销包明细
    public boolean GetSupSPDetail() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // CusCorpNo_ and TBNo_ are both required and are checked before any query runs.
        DataValidateException.stopRun(Lang.as("CusCorpNo_ 不允许为空"), !headIn.hasValue("CusCorpNo_"));
        String cusCorpNo = Utils.safeString(headIn.getString("CusCorpNo_"));

        DataValidateException.stopRun(Lang.as("TBNo_ 不允许为空"), !headIn.hasValue("TBNo_"));
        String tbNo = Utils.safeString(headIn.getString("TBNo_"));
        String supCorpNo = this.getCorpNo();

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("CorpNo_", supCorpNo);
        f1.byField("TBNo_", tbNo);
        f1.setMaximum(1);
        f1.add("select * ");
        f1.add("from %s ", "SalesPromotionH");
        MysqlQuery cdsTranH = f1.open();
        // The header is looked up without the customer match, so a package whose price type fits
        // no cusinfo row still returns its head with an empty body.
        DataValidateException.stopRun(String.format(Lang.as("该单 %s 不存在！"), tbNo), cdsTranH.eof());
        DataSet dataOut = this.dataOut();
        dataOut.head().copyValues(cdsTranH.current());

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("b.CorpNo_", supCorpNo);
        f2.byField("b.TBNo_", tbNo);
        // Only lines with Final_ set are returned, joined through their header's PriceType_ to the
        // supplier's cusinfo row for the buying company.
        f2.byParam("b.Final_=1");
        f2.add(
                "select b.CorpNo_,b.TBNo_,b.It_,b.PartCode_,b.GoodUP_,b.Discount_,");
        f2.add("b.OriUP_,b.Num_,b.Num_ as Num2_,b.IsSpare_,b.Final_,b.Remark_,p.UPControl_,ps.Stock_,");
        f2.add("p.Desc_,p.Spec_,p.Unit_,p.Brand_,p.Class1_,p.Class2_,p.Class3_ ");
        f2.add("from %s b ", "SalesPromotionB");
        f2.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_ ",
                "PartInfo");
        f2.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_ ",
                "PartStock");
        f2.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ",
                "SalesPromotionH");
        f2.add("inner join %s c on b.CorpNo_=c.CorpNo_ and h.PriceType_=c.OutUPLevel_ ",
                "cusinfo");
        f2.add("and c.VineCorp_='%s' and c.CorpNo_='%s'", cusCorpNo, supCorpNo);
        MysqlQuery cdsTranB = f2.open();
        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    // 根据客户代码及扫描的商品查询有效促销包明细
    public boolean GetSPPartScanBarcode() {
        // Same package matching as GetSPPart, including the level 4 mapping, but returns full line
        // details with AllowDiscount_ and SPType_. There is no early return for an empty
        // PartCode_.
        String CusCode = this.dataIn().head().getString("CusCode_");
        String PartCode = this.dataIn().head().getString("PartCode_");

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("b.PartCode_", PartCode);
        f.byParam("h.Final_=1");
        f.byParam("h.BeginDate_<getdate() and h.EndDate_>getdate()");

        f.add("select b.CorpNo_,b.TBNo_,b.It_,b.PartCode_,b.GoodUP_,b.Discount_,");
        f.add("b.OriUP_,b.Num_,b.Num_ as Num2_,b.IsSpare_,b.Final_,b.Remark_,p.UPControl_,ps.Stock_,");
        f.add("p.Desc_,p.Spec_,p.Unit_,p.Brand_,p.Class1_,p.Class2_,p.Class3_,p.AllowDiscount_,h.SPType_ ");
        f.add("from %s h ", "SalesPromotionH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ",
                "SalesPromotionB");
        // 新建内部链接，链接促销包的售价类别与客户的售价类别
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and c.Code_='%s' ", "cusinfo", Utils.safeString(CusCode));
        f.add(" and if(c.OutUPLevel_=4,h.PriceType_=2,h.PriceType_=c.OutUPLevel_)");
        f.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_ ",
                "PartInfo");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_ ",
                "PartStock");
        MysqlQuery cdsTmp = f.open();
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /*
     * 查询促销包明细
     */
    public boolean searchPartDetail() {
        // Lists the lines of the company's effective packages with their part description. All
        // filters are optional, and unlike Search there is no AppUser_ filter.
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Final_", 1);
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));

        if (headIn.hasValue("BeginFrom_") && headIn.hasValue("BeginTo_"))
            f.byBetween("h.BeginDate_", headIn.getFastDate("BeginFrom_"),
                    headIn.getFastDate("BeginTo_"));
        if (headIn.hasValue("EndFrom_") && headIn.hasValue("EndTo_"))
            f.byBetween("h.EndDate_", headIn.getFastDate("EndFrom_"), headIn.getFastDate("EndTo_"));
        if (headIn.hasValue("SearchText_")) {
            // byLink matches SearchText_ against the part code, description and spec columns in
            // one combined condition.
            f.byLink(new String[] { "b.PartCode_", "pi.Desc_", "pi.Spec_" },
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("SPType_"))
            f.byField("h.SPType_", headIn.getInt("SPType_"));
        if (headIn.hasValue("PriceType_"))
            f.byField("h.PriceType_", headIn.getInt("PriceType_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add(
                "select h.TBNo_,b.It_,b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,b.GoodUP_,b.Discount_,b.OriUP_,b.Num_,");
        f.add("b.IsSpare_,b.Remark_ from %s b", "SalesPromotionB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "SalesPromotionH");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.setOrderText("order by b.TBNo_,b.It_");
        // The result is opened read-only and then appended to dataOut.
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /*
     * 查询出在售的促销包信息
     */
    public boolean searchSP() throws DataValidateException, CusNotFindException {
        // Lists the lines of packages on sale today for one customer. A missing CusCode_ stops
        // with DataValidateException, and an unknown customer throws CusNotFindException.
        DataRow headIn = this.dataIn().head();
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), !headIn.hasValue("CusCode_"));
        String cusCode = headIn.getString("CusCode_");
        ReportOptions report = new ReportOptions(this);

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        CusInfoEntity.OutUPLevelEnum outUpLevel = cl.get(cusCode)
                .orElseThrow(() -> new CusNotFindException(cusCode))
                .getOutUPLevel_();

        UserPriceControlEnum upControl = report.getUpControl(outUpLevel);
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        // PriceType_ is the ordinal of the customer's OutUPLevelEnum, so the enum constant at
        // position 2 selects PriceType_ 2 packages.
        f.byField("h.PriceType_", outUpLevel.ordinal());
        // Today is compared as a date string: BeginDate_ counts from today inclusive, and EndDate_
        // must be later than today.
        f.byParam(String.format("'%s'>=h.BeginDate_ and '%s'<h.EndDate_",
                new Datetime().getDate(), new Datetime().getDate()));
        f.byField("h.Final_", true);
        if (headIn.hasValue("SPType_"))
            f.byField("h.SPType_", headIn.getString("SPType_"));
        // PartCode_ is used as a fuzzy search over code, description and spec, not as an exact
        // part match.
        if (headIn.hasValue("PartCode_")) {
            f.byLink(new String[] { "b.PartCode_", "pi.Desc_", "pi.Spec_" },
                    headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[] { "h.Subject_", "h.ManageNo_", "b.Remark_", "h.TBNo_" },
                    headIn.getString("SearchText_"));
        }
        f.add(
                "select h.Subject_,h.TBNo_,b.It_,b.PartCode_,pi.Desc_,pi.Spec_,ps.Stock_,b.Num_,b.OriUP_,b.IsSpare_,b.Remark_");
        f.add("from %s h", "SalesPromotionH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "SalesPromotionB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_",
                "PartInfo");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_",
                "PartStock");
        MysqlQuery ds = f.open();
        // Rows are copied one by one instead of with appendDataSet, so OriUP_ can be set to 0 on
        // each row when the customer's price control is upHide.
        while (ds.fetch()) {
            dataOut().append();
            dataOut().copyRecord(ds.current());
            if (upControl == UserPriceControlEnum.upHide)
                dataOut().setValue("OriUP_", 0);
        }
        return true;
    }
}
