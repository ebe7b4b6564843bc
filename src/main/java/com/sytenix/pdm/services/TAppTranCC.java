/*
 * Serves sales quotation documents, whose head rows live in OrdSupplyH and line rows in
 * OrdSupplyB, always scoped to the caller's corporation. The query methods build SQL from optional
 * fields in the input head. They then add display names from the user list and the customer batch
 * cache, and let registered plugins add their own columns. The write methods check a passport
 * right and delegate to a session-bound TranCCStore. Status changes open the document by number,
 * check Status_ and Final_, post the head, append a history line and call save(). copyTicket works
 * on two documents inside one Transaction.
 */
package com.sytenix.pdm.services;

import static cn.cerc.mis.core.DataValidateException.stopRun;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.CusQuotationGrade;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.ord.other.CustomCredential;
import site.diteng.common.sign.CsmServices;

/**
 * Prototype scope makes Spring hand out a new instance for each lookup, so per-call dataIn and
 * dataOut state is not shared between requests.
 */
@Component
@Scope("prototype")
public class TAppTranCC extends CustomService {

    /**
     * Turns user codes into display names in search, download, GetDetailData and getReportData.
     */
    @Autowired
    private UserList userList;
    /**
     * Used only by getReportData to fill CorpName_.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * 查询销售报价单数据 <br>
     * 输入参数：
     *
     * @param CusCode_    客户代码
     * @param TBNo_       单据编号
     * @param Status_     单据状态
     * @param IsContract_ 是否为合同
     * @param AppUser_    制单人员代码
     * @param TBDate_     单据日期
     * @return Head
     */
    public boolean search() {
        // Each filter is added only when its key has a value, so an empty input head returns every
        // quotation of the corporation, limited only by MaxRecord_ when given.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        if (headIn.hasValue("CusCode_")) {
            f.byField("CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("Status_")) {
            // The value -2 means "any status above -1", which leaves out voided documents (-1);
            // any other value is matched exactly.
            if (headIn.getInt("Status_") == -2)
                f.byParam("Status_>-1");
            else
                f.byField("Status_", headIn.getInt("Status_"));
        }
        if (headIn.hasValue("IsContract_")) {
            f.byField("IsContract_", headIn.getBoolean("IsContract_"));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            // The date range is keyed on TBDate_From alone; TBDate_To is read with it, so callers
            // are expected to send both.
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        // The corporation filter is added whatever the input, so one account never sees another's
        // quotations.
        f.byField("CorpNo_", getCorpNo());
        f.add("select CorpNo_,TB_,TBNo_,TBDate_,CusCode_,");
        f.add("ManageNo_,Remark_,Status_,Final_,EndDate_,ContractAmount_,");
        f.add("UpdateUser_,UpdateDate_,AppUser_,AppDate_,IsContract_");
        f.add("from %s ", "OrdSupplyH");
        f.open();

        DataSet dataOut = this.dataOut();
        // Rows are copied into dataOut so the loop below can add name columns that the SQL does
        // not return.
        dataOut.appendDataSet(f.dataSet());

        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // 关联查询客户名称
        while (dataOut.fetch()) {
            // CusName_ is the customer's short name, looked up by the row's CusCode_.
            dataOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppUserName_", userList.getName(appUser));
            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateUserName_", userList.getName(updateUser));
        }

        // 插件扩展字段
        PluginFactory.getPlugins(this, Plugin_TAppTranCC_search.class).forEach(plugin -> plugin.search_extendField(this, dataOut));

        return true;
    }

    /**
     * 新建销售报价单及单身
     *
     * @throws DataException
     */
    public boolean append() throws DataException {
        // 权限检查
        if (!SecurityPolice.check(this, "base.product.manage", "insert")) {
            // A missing insert right on base.product.manage returns false with a message instead
            // of throwing.
            return fail(Lang.as("权限不足，您没有销售报价单新增权限"));
        }

        // The store must be bound to this session before TranCCSave uses it; TranCCSave does the
        // validation and the writing.
        TranCCStore store = SpringBean.get(TranCCStore.class);
        store.setSession(this.getSession());

        TranCCSave obj = new TranCCSave(store, this);
        return obj.append();
    }

    /**
     * 修改销售报价单及单身
     *
     * @throws DataException
     */
    public boolean modify() throws DataException {
        // 权限检查
        if (!SecurityPolice.check(this, "base.product.manage", "update")) {
            // Editing needs the update right on the same permission key as delete.
            return fail(Lang.as("权限不足，您没有销售报价单修改权限"));
        }

        TranCCStore store = SpringBean.get(TranCCStore.class);
        store.setSession(this.getSession());

        TranCCSave obj = new TranCCSave(store, this);
        return obj.modify();
    }

    /**
     * 查询销售报价单及单身 <br>
     * 输入参数：
     *
     * @param TBNo_ 报价单编号
     * @return Boolean
     */
    public boolean download() throws DataValidateException {
        // Returns one quotation: head columns go in the output head and every OrdSupplyB line
        // becomes an output row.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_"); // 报价单编号

        MysqlQuery cdsTranH = new MysqlQuery(this);
        // An empty number stops the call before any SQL is opened.
        stopRun(Lang.as("调用错误，传入的销售报价单号不允许为空！"), "".equals(tbNo));
        cdsTranH.add("select * from %s", "OrdSupplyH");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        // Only the head must exist; a quotation with no lines returns a head and zero rows.
        stopRun(String.format(Lang.as("传入的销售报价单号 %s 不存在！"), tbNo), cdsTranH.eof());

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", tbNo);
        f.add("select * from %s", "OrdSupplyB");
        f.open();
        MysqlQuery cdsTranB = f.dataSet();
        DataSet dataOut = this.dataOut();
        // Head values are copied before the name fields are set, so AppName_, UpdateName_ and
        // CusName_ sit beside the stored head columns.
        dataOut.head().copyValues(cdsTranH.current());
        dataOut.appendDataSet(cdsTranB);

        // 获取制单人、更新人姓名，用以输出pdf单据
        String appUser = cdsTranH.getString("AppUser_");
        dataOut.head().setValue("AppName_", userList.getName(appUser));
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut.head().setValue("UpdateName_", userList.getName(updateUser));
        // 关联查询客户名称
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        dataOut.head().setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")));

        // Download plugins receive the fully built output, head names included.
        List<Plugin_TAppTranCC_download> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppTranCC_download.class);
        pluginsList.forEach(plugins -> {
            plugins.download_extendField(this, dataOut);
        });
        return true;
    }

    /**
     * 删除单行报价内容
     *
     * @return
     * @throws DataException
     */
    public boolean delete() throws DataException {
        // 权限检查
        if (!SecurityPolice.check(this, "base.product.manage", "update")) {
            return fail(Lang.as("权限不足，您没有销售报价单修改权限"));
        }

        // Removes a single body line, chosen by It_, from a quotation that is not yet final.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        stopRun(Lang.as("调用错误，传入的销售报价单号不允许为空！"), "".equals(tbNo));

        TranCCStore store = SpringBean.get(TranCCStore.class);
        store.setSession(this.getSession());
        // open() returning 0 means no head row matched; query 0 is then the head and query 1 the
        // lines.
        if (store.open(tbNo) == 0)
            throw new TBNoNotFindException(tbNo);

        // Lines of a document with Final_ set cannot be removed; it has to be revoked first.
        stopRun(Lang.as("调用错误，不允许修改已生效的单据！"), store.getQuery(0).getBoolean("Final_"));

        String it = headIn.getString("It_");

        MysqlQuery cdsTranB = store.getQuery(1);
        // If no line has the given It_, nothing is deleted and the call still returns true after
        // save().
        cdsTranB.first();
        if (cdsTranB.locate("It_", it))
            cdsTranB.delete();
        // save() is what writes the deletion back through the store.
        store.save();

        return true;
    }

    /**
     * 撤销单据，变更单据状态为草稿，单据状态：作废=-1 草稿=0 生效=1
     *
     * @return
     * @throws DataException
     */
    public boolean updateStatus0() throws DataException {
        // 权限检查
        PassportRecord ps = new PassportRecord(this, "base.product.manage");
        // Revoking needs the cancel right, which is separate from the update right used by modify
        // and delete.
        stopRun(Lang.as("您没有销售报价单撤销权限，不允许撤销！"), !ps.isCancel());
        DataRow headIn = this.dataIn().head();

        TranCCStore store = SpringBean.get(TranCCStore.class);
        store.setSession(this.getSession());

        String tbNo = headIn.getString("TBNo_");
        // The head is read with its own query so ManageNo_ can be checked before the store is
        // opened.
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s", "OrdSupplyH");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();

        // 判断是否为云仓单据转来
        if (!Utils.isEmpty(cdsTranH.getString("ManageNo_"))) {
            // Only ManageNo_ values that start with the CC type name and hold an underscore are
            // checked. The warehouse code is the second piece, so a value of the form CCx_W01_y
            // gives W01.
            if (cdsTranH.getString("ManageNo_").startsWith(TBType.CC.name())
                    && cdsTranH.getString("ManageNo_").contains("_")) {
                String whCode = cdsTranH.getString("ManageNo_").split("_")[1];
                // 获取该仓库已通过的云仓授权记录
                CsmAccessEntity csmEntity = EntityOne.open(this, CsmAccessEntity.class, where -> {
                    where.eq("corp_no_", this.getCorpNo())
                            .eq("status_", CsmAccessEntity.AccessStatus.通过)
                            .eq("wh_code_", whCode);
                }).get();

                // 仅限云仓来的单据，在未同步状态下不能被删除或撤销
                if (csmEntity != null) {
                    RemoteToken config = new RemoteToken(this, csmEntity.getCsm_corp_no_());

                    // Asks the cloud-warehouse corporation whether it knows this CC number. Any
                    // row back blocks a manual revoke unless the request sets isAsync to true.
                    DataSet dataOut = CsmServices.SvrTranCC.checkCsmCCNo.callRemote(config,
                            DataRow.of("ccNo", tbNo)).dataOut();
                    if (!dataOut.eof()) {
                        if (!headIn.getBoolean("isAsync"))
                            throw new WorkingException(String.format(Lang.as("此单据 %s 为云仓单据抛转，不允许手动撤销!"), tbNo));
                    }
                }
            }
        }

        // This empty-number check runs only after the cloud-warehouse check above.
        stopRun(String.format(Lang.as("调用错误，传入的 %s 号不允许为空！"), TBType.CC.title()), "".equals(tbNo));
        if (store.open(tbNo) == 0)
            throw new TBNoNotFindException(tbNo);

        MysqlQuery cdsTranH2 = store.getQuery(0);
        // Only a draft is rejected here, so a voided document (-1) passes and is brought back to
        // draft.
        stopRun(Lang.as("不可以重复撤销单据！"), cdsTranH2.getInt("Status_") == 0);
        cdsTranH2.edit();
        cdsTranH2.setValue("Status_", 0);
        // Final_ is cleared with Status_, so the Final_ checks in delete, updateStatus3 and
        // copyTicket allow changes again.
        cdsTranH2.setValue("Final_", false);
        cdsTranH2.setValue("UpdateUser_", store.getUserCode());
        cdsTranH2.setValue("UpdateDate_", new Datetime());
        cdsTranH2.post();

        String tempStr = String.format(Lang.as("%s 撤销了生效状态的销售报价单 %s"), store.getSession().getUserName(), cdsTranH2.getString("TBNo_"));
        // The history line goes through the store before save(), so it is written in the same save
        // as the status change.
        HistoryLevel.Year1.append(store, tempStr);
        store.save();

        return true;
    }

    /**
     * 确认单据，变更单据状态为生效，单据状态：作废=-1 草稿=0 生效=1
     *
     * @return
     * @throws DataException
     */
    public boolean updateStatus1() throws DataException {
        // 权限检查
        PassportRecord ps = new PassportRecord(this, "base.product.manage");
        // Confirming needs the finish right on base.product.manage.
        stopRun(Lang.as("您没有销售报价单生效权限，不允许生效！"), !ps.isFinish());

        DataRow headIn = this.dataIn().head();

        TranCCStore store = SpringBean.get(TranCCStore.class);
        store.setSession(this.getSession());

        String tbNo = headIn.getString("TBNo_");
        stopRun(String.format(Lang.as("调用错误，传入的 %s 号不允许为空！"), TBType.CC.title()), "".equals(tbNo));
        if (store.open(tbNo) == 0)
            throw new TBNoNotFindException(tbNo);

        MysqlQuery cdsTranH = store.getQuery(0);
        stopRun(Lang.as("不可以重复确认单据！"), cdsTranH.getInt("Status_") == 1);

        MysqlQuery cdsTranB = store.getQuery(1);
        // A quotation with no lines cannot be confirmed.
        stopRun(Lang.as("单身记录为空，不允许确认单据！"), cdsTranB.eof());

        // The head is posted before the range check; if that check throws, the history line and
        // save() below are never reached.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", store.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 当有开启客户报价等级功能时，检查报价区间，是否有相同的商品
        if (CusQuotationGrade.isOn(store)) {
            DataSet verification = new DataSet();
            // The line cursor is rewound so the scan covers every body line.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                String partCode = cdsTranB.getString("PartCode_");
                int minNum = cdsTranB.getInt("MinNum_");
                int maxNum = cdsTranB.getInt("MaxNum_");

                if (verification.locate("PartCode_;MinNum_;MaxNum_", partCode, minNum, maxNum)) {
                    throw new DataValidateException(String.format(Lang.as("序 %d 和序 %d 最小批次及最大批次相同，不允许生效！"), cdsTranB.getInt("It_"), verification.getInt("It_")));
                }
                verification.append().copyRecord(cdsTranB.current());
            }
        }

        String tempStr = String.format(Lang.as("%s 确认了草稿状态的销售报价单 %s"), store.getSession().getUserName(), cdsTranH.getString("TBNo_"));
        HistoryLevel.Year1.append(store, tempStr);
        store.save();

        return true;
    }

    /**
     * 作废单据，变更单据状态为作废，单据状态：作废=-1 草稿=0 生效=1
     *
     * @return
     * @throws DataException
     */
    public boolean updateStatus3() throws DataException {
        // 权限检查
        PassportRecord ps = new PassportRecord(this, "base.product.manage");
        // Voiding needs the recycle right, and only a document whose Final_ is false can be
        // voided.
        stopRun(Lang.as("您没有销售报价单作废权限，不允许作废！"), !ps.isRecycle());

        DataRow headIn = this.dataIn().head();

        TranCCStore store = SpringBean.get(TranCCStore.class);
        store.setSession(this.getSession());

        String tbNo = headIn.getString("TBNo_");
        stopRun(String.format(Lang.as("调用错误，传入的 %s 号不允许为空！"), TBType.CC.title()), "".equals(tbNo));
        if (store.open(tbNo) == 0)
            throw new TBNoNotFindException(tbNo);

        MysqlQuery cdsTranH = store.getQuery(0);
        // A final quotation must be revoked with updateStatus0 before it can be voided.
        stopRun(Lang.as("您不可以直接作废已生效的单据！"), cdsTranH.getBoolean("Final_"));

        cdsTranH.edit();
        // Final_ is left as it is, since the check above has already shown it to be false.
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", store.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的销售报价单 %s"), store.getSession().getUserName(), cdsTranH.getString("TBNo_"));
        HistoryLevel.Year1.append(store, tempStr);
        store.save();

        return true;
    }

    /**
     * 单身报价记录查询 <br>
     * 输入参数：
     *
     * @param CusCode_    客户代码
     * @param TBNo_       单据编号
     * @param SearchText_ 查询文本
     * @param AppUser_    制单人员代码
     * @param TBDate_     单据日期
     * @param Status_     单据状态
     * @return Boolean
     */
    public boolean searchTranB() {
        // Same filters as search, but on the head/line join, so each output row is one quotation
        // line carrying its head's customer and currency.
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);

        if (headIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") == -2)
                f.byParam("h.Status_>-1");
            else
                f.byField("h.Status_", headIn.getInt("Status_"));
        }

        if (headIn.hasValue("AppUser_")) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched across five line columns, so a hit in any one of them selects
            // the line.
            f.byLink(new String[]{"b.PartCode_", "b.Remark_", "b.Desc_", "b.Spec_", "b.Unit_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        // The corporation filter is on the line side; the join ties h.CorpNo_ to b.CorpNo_, so
        // both tables are scoped.
        f.byField("b.CorpNo_", this.getCorpNo());
        f.add("select h.CusCode_,h.CurrencyCode_,h.CurrencyRate_,b.TBNo_,b.It_,b.PartCode_,b.OriUP_,b.ExUP_,b.Remark_,b.Final_,");
        f.add("b.Desc_,b.Spec_,b.Unit_,b.MaxNum_,b.MinNum_");
        f.add("from %s h ", "OrdSupplyH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdSupplyB");
        // Sorting keeps each quotation's lines together, in line-number order.
        f.setOrderText("order by TBNo_,It_,PartCode_");
        f.open();

        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(f.dataSet());
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // 关联查询客户名称
        while (dataOut.fetch()) {
            dataOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
        }
        return true;
    }

    /**
     * 复制报价单单身
     *
     * @return
     * @throws TBNoNotFindException
     * @throws DataValidateException
     */
    public boolean copyTicket() throws TBNoNotFindException, DataValidateException {
        // Every stopRun below throws before commit(), so leaving the block early closes the
        // transaction with nothing committed.
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = this.dataIn().head();

            var srcTB = dataIn.getString("srcTB");
            // Source and target must both be sales quotations (CC).
            stopRun(Lang.as("暂只支持从销售报价单复制"), !TBType.CC.name().equals(srcTB));

            var tarTB = dataIn.getString("targetTB");
            stopRun(Lang.as("暂只支持复制到销售报价单"), !TBType.CC.name().equals(tarTB));

            // 复制单据
            CustomCredential source = new CustomCredential(this, TBType.CC);
            // The source must have at least one line to copy.
            source.open(dataIn.getString("srcTBNo"), true);
            stopRun(String.format(Lang.as("单据编号 %s 单身为空，无法复制！"), source.getTbNo()), source.getBody().size() == 0);

            // 目标单据
            CustomCredential target = new CustomCredential(this, TBType.CC);
            target.open(dataIn.getString("targetTBNo"), true);
            // The target is rejected if it is confirmed (Status_ 1) or final.
            stopRun(Lang.as("已确认的单据不可以进行修改保存！"), target.head().getInt("Status_") == 1);
            stopRun(Lang.as("调用错误，不允许修改已生效的单据！"), target.head().getBoolean("Final_"));

            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsSrcB = source.getBody();
            MysqlQuery cdsTarB = target.getBody();
            // The first pass only checks for duplicates. If any source part code is already among
            // the target's lines, nothing is appended. Repeats within the source itself are not
            // checked.
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                var partCode = cdsSrcB.getString("PartCode_");
                var err = String.format(Lang.as("当前单据已经存在商品编号 %s ，不允许重复添加！"), partCode);
                stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            // Copied lines keep the source OriUP_, and ExUP_ is worked out against the target's
            // rate: OriUP_ 70 at CurrencyRate_ 7 gives ExUP_ 10.
            double currencyRate = cdsTarH.getDouble("CurrencyRate_");
            int maxIt = 0;
            cdsTarB.first();
            while (cdsTarB.fetch())
                maxIt = Math.max(maxIt, cdsTarB.getInt("It_"));
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                cdsTarB.append();
                cdsTarB.setValue("CorpNo_", this.getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                cdsTarB.setValue("It_", maxIt + cdsSrcB.recNo());
                // Copied lines start non-final whatever the source line held.
                cdsTarB.setValue("Final_", false);
                cdsTarB.setValue("PartCode_", cdsSrcB.getString("PartCode_"));
                cdsTarB.setValue("Desc_", cdsSrcB.getString("Desc_"));
                cdsTarB.setValue("Spec_", cdsSrcB.getString("Spec_"));
                cdsTarB.setValue("Unit_", cdsSrcB.getString("Unit_"));
                cdsTarB.setValue("OriUP_", cdsSrcB.getDouble("OriUP_"));
                cdsTarB.setValue("ExUP_", cdsSrcB.getDouble("OriUP_") / currencyRate);
                cdsTarB.setValue("Remark_", cdsSrcB.getString("Remark_"));
                cdsTarB.setValue("MinNum_", cdsSrcB.getDouble("MinNum_"));
                cdsTarB.setValue("MaxNum_", cdsSrcB.getDouble("MaxNum_"));
                cdsTarB.post();
            }
            // The commit happens only after every source line has been posted.
            tx.commit();
            return true;
        }
    }

    /**
     * 报价单明细数据导出
     *
     * @return
     */
    public boolean getExportDetail() throws DataValidateException {
        // Each input body row carries one TBNo_; an empty body is rejected.
        stopRun(Lang.as("单号不允许为空！"), dataIn().eof());
        BuildQuery f = new BuildQuery(this);
        // 取出报价单号
        List<String> tbNos = new ArrayList<>();
        while (dataIn().fetch()) {
            tbNos.add(dataIn().getString("TBNo_"));
        }
        f.byField("h.CorpNo_", getCorpNo());
        // byRange limits the join to the collected numbers within the caller's corporation.
        f.byRange("h.TBNo_", tbNos.toArray(new String[]{}));
        f.add("select h.TBNo_,h.TBDate_,h.CusCode_,b.It_,b.Remark_,b.PartCode_,b.OriUP_,b.ExUP_,b.Desc_,b.Spec_,b.Unit_,");
        f.add("b.MinNum_,b.MaxNum_,h.EndDate_ from %s h", "OrdSupplyH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdSupplyB");
        var cdsTmp = f.open();

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);

        // Each joined line becomes an output row, with the customer's short name added as
        // CusName_.
        while (cdsTmp.fetch()) {
            dataOut().append();
            dataOut().copyRecord(cdsTmp.current());
            dataOut().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_")));
        }

        return true;
    }

    /**
     * 职能：获取主身表数据，用于pdf格式打印
     *
     * @return 返回单据头身表数据集合
     * @throws UserNotFindException
     */
    public boolean GetDetailData() throws UserNotFindException {
        // Builds print data: the output head gets head fields plus the customer's contact data
        // from cusinfo, and the output rows get selected line columns.
        DataRow headIn = this.dataIn().head();

        String tbNo = headIn.getString("TBNo_");//报价单编号

        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        MysqlQuery cdsTmp = new MysqlQuery(this);

        cdsTmp.add("select TBDate_,CusCode_,TBNo_,Remark_,AppDate_,AppUser_");
        cdsTmp.add("from %s", "OrdSupplyH");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTmp.open();

        // If the head is not found, the output head stays empty, but the line query below still
        // runs.
        if (!cdsTmp.eof()) {
            String cusCode = cdsTmp.getString("CusCode_");

            var cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select Name_,Tel1_,Address_,Fax_,Contact_,Mobile_,FreightWay_");
            cdsAddr.add("from %s", "cusinfo");
            cdsAddr.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", cusCode).build();
            cdsAddr.open();

            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));

            cdsTranH.setValue("Name_", cdsAddr.getString("Name_"));
            cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("Fax_", cdsAddr.getString("Fax_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Mobile_", cdsAddr.getString("Mobile_"));
            cdsTranH.setValue("FreightWay_", cdsAddr.getString("FreightWay_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            // AppUser_ is replaced by the maker's display name, and that user's mobile is added.
            // An unknown user code throws UserNotFindException.
            UserInfoEntity userRecord = userList.get(cdsTmp.getString("AppUser_")).orElseThrow(() -> new UserNotFindException(cdsTmp.getString("AppUser_")));
            cdsTranH.setValue("AppUser_", userRecord.getName_());
            cdsTranH.setValue("UserMobile_", userRecord.getMobile_());
        }

        // The same query object is reused, so clear() resets the head SQL before the line query is
        // built.
        cdsTmp.clear();
        cdsTmp.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,ExUP_,MaxNum_,DeliveryTime_");
        cdsTmp.add("from %s", "OrdSupplyB");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTmp.open();
        cdsTranB.appendDataSet(cdsTmp);

        return true;
    }

    /**
     * 获取销售报价单数据，用于打印
     *
     * @param handle
     * @param headIn 传入数据
     * @return 报价单单头及单身数据
     * @throws DataValidateException
     * @throws TBNoNotFindException
     */
    public DataSet getReportData(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
        // Works on the given handle rather than this service's own context, and returns the lines
        // with the head values in the dataset head.
        String tbNo = headIn.getString("TBNo_");
        stopRun(Lang.as("传入的销售报价单号不允许为空！"), "".equals(tbNo));

        // 主表查询
        MysqlQuery dataHead = new MysqlQuery(handle);
        dataHead.add("select * from %s", "OrdSupplyH");
        dataHead.addWhere().eq("TBNo_", tbNo)
                .eq("CorpNo_", handle.getCorpNo()).build();
        // Both queries are opened read-only; a missing head throws before any lines are read.
        dataHead.openReadonly().disableStorage();
        if (dataHead.eof())
            throw new TBNoNotFindException(tbNo);

        // 开始查询
        MysqlQuery dataOut = new MysqlQuery(handle);
        dataOut.add("select * from %s", "OrdSupplyB");
        dataOut.addWhere().eq("TBNo_", tbNo)
                .eq("CorpNo_", handle.getCorpNo()).build();
        dataOut.openReadonly().disableStorage();
        // 返回数据
        DataRow headOut = dataOut.head();
        // The head copy comes first so the name fields below are set on the copied row.
        headOut.copyValues(dataHead.current());
        // 获取客户名
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // PrintName_ is the user of the handle running the print; AppName_ is the quotation's
        // maker.
        headOut.setValue("PrintName_", userList.getName(handle.getUserCode()))
                .setValue("AppName_", userList.getName(headOut.getString("AppUser_")))
                .setValue("CorpName_", ourInfoList.getName(handle.getCorpNo()))
                .setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, headOut.getString("CusCode_")));
        return dataOut.setOk();
    }

    /**
     * 查询已选择客户下的报价单，供合同选择
     *
     * @param handle
     * @param headIn
     * @return
     */
    public DataSet searchContract(IHandle handle, DataRow headIn) {
        // Only confirmed (Status_ 1) contract quotations of the given customer are offered.
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select TBNo_,TBDate_,ContractAmount_,Remark_");
        mq.add("from %s", "OrdSupplyH");
        SqlWhere where = mq.addWhere();
        where.eq("CorpNo_", handle.getCorpNo()).eq("Status_", 1)
                .eq("IsContract_", true);
        where.eq("CusCode_", headIn.getString("CusCode_"));

        // SearchText_ must match the quotation number exactly; it is not a partial search here.
        if (headIn.hasValue("SearchText_")) {
            where.eq("TBNo_", headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("TBDate_From")) {
            where.between("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        where.build();
        // Without MaxRecord_ the list is capped at 50 rows.
        if (headIn.hasValue("MaxRecord_")) {
            mq.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            mq.setMaximum(50);
        }
        // The ORDER BY is added after where.build(), so it follows the WHERE clause in the SQL.
        mq.add("order by TBNo_,TBDate_");
        mq.openReadonly();
        // Plugins are looked up with this service but called with the passed handle and the opened
        // result set.
        List<Plugin_TAppTranCC_searchContract> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppTranCC_searchContract.class);
        pluginsList.forEach(plugins -> plugins.searchContract_extendField(handle, mq));
        return mq.setOk();
    }

    /**
     * Plugin_TAppTranCC_search 销售报价单查询search服务扩展插件接口
     */
    public interface Plugin_TAppTranCC_search extends Plugin {
        /**
         * Called once per search with the full output, after the name columns are filled.
         */
        void search_extendField(IHandle handle, DataSet dataOut);
    }

    /**
     * Plugin_TAppTranCC_download 销售报价单查询download服务扩展插件接口
     */
    public interface Plugin_TAppTranCC_download extends Plugin {
        /**
         * Called once per download with the output head and lines already built.
         */
        void download_extendField(IHandle handle, DataSet dataOut);
    }

    /**
     * Plugin_TAppTranCC_searchContract 查询交易报价单扩展插件接口
     */
    public interface Plugin_TAppTranCC_searchContract extends Plugin {
        /**
         * Called with the read-only contract list before it is returned.
         */
        void searchContract_extendField(IHandle handle, DataSet dataSet);
    }
}
