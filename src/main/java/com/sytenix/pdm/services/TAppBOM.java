/*
 * Serves BOM data for a manufacturing back end: process master records in BOMProcess, and BOM
 * documents made of a header (BOMH), finished-product lines (BOMB), material lines (BOML1) and
 * process lines (BOML2). Most public methods read the request from dataIn() and fill dataOut();
 * others take a handle and a DataRow or DataSet and return a DataSet. Write paths run inside a
 * Transaction and commit only at the end, so a thrown exception leaves nothing saved. Batch
 * methods get a second TAppBOM bean and drive its dataIn/dataOut step by step: load a document
 * with a Download method, edit the rows, then pass them back to a Modify method. Import paths
 * collect rows in memory and then call createH, createB, createL1 and createL2 in that order,
 * because the later three need the document number that createH returns.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.QueueItem;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.core.UIComponent;
import com.sytenix.pdm.entity.MaterialCalculate;
import com.sytenix.pdm.entity.ProcessDetailEntity;
import com.sytenix.pdm.forms.TFrmBOM;
import com.sytenix.pdm.queue.QueueSyncBOM;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.AppDB;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.FieldTypeEnum;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.func.MathUtil;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.AllowDiyPartCode;
import site.diteng.common.admin.services.options.user.HideHistory;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.make.utils.ManufactureTools;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.my.services.MyOss;
import site.diteng.common.ord.services.TBChangeLog;
import site.diteng.common.pdm.entity.BomHEntity;
import site.diteng.common.pdm.entity.BomL1Entity;
import site.diteng.common.pdm.entity.BomL2Entity;
import site.diteng.common.pdm.entity.BomProcessEncodeEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.Bomb;
import site.diteng.common.pdm.entity.PartAssemblyHEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.pdm.utils.PartInfoImage;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.StockServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.bo.SyncERP;
import site.diteng.common.stock.services.TAppPartStock;
import site.diteng.common.trade.other.ChildProductCost;
import site.diteng.csp.api.ApiMenuSyncSet;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiBomInfo;

/**
 * BOM常用查询
 */
@Component
@Scope("prototype")
public class TAppBOM extends CustomService implements ApiBomInfo {

    /**
     * Shared user cache used by almost every query to turn the AppUser_/UpdateUser_ codes in
     * result rows into display names (AppName, UpdateName or the overwritten code fields).
     */
    @Autowired
    private UserList userList;

    /**
     * 查询制程清单
     *
     * @param dataIn:
     *            没有
     * @param dataOut:
     *            过滤后的BOMProcess表的内容
     */
    public boolean SearchBOMProcess() {

        // Every filter is scoped to the caller's account, so process codes from other accounts
        // never appear; the remaining filters are added only when the matching input field has a
        // value.
        BuildQuery f = new BuildQuery(this);
        f.byField("pl.CorpNo_", this.getCorpNo());

        DataRow headIn = this.dataIn().head();

        // SearchText_ is matched through byLink against both the process code and the process
        // name, so one text box searches both columns.
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[] { "pl.Code_", "pl.Name_" }, headIn.getString("SearchText_"));
        if (headIn.hasValue("Disable_"))
            f.byField("pl.Disable_", headIn.getBoolean("Disable_"));

        // The selected column list is fixed; DeptCode_ and DeptName_ are not selected here and are
        // added per row below from the entity caches.
        f.add("select pl.CorpNo_,pl.It_,pl.Code_,pl.Name_,pl.ProcUP_,pl.MakeUP_,pl.Disable_,pl.Remark_,");
        f.add("pl.AppUser_,pl.AppDate_,pl.UpdateUser_,pl.UpdateDate_,pl.MachineHead_,pl.Assistant_");
        f.add("from %s pl ", "BOMProcess");

        f.setOrderText("order by pl.It_,pl.Code_");

        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);

        // Both caches are created once, before the row loop, and are reused for every row instead
        // of being opened once per process.
        BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(this, BomProcessEntity.class);
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(this, DeptEntity.class);
        while (dataOut().fetch()) {
            // creator
            String appUser = dataOut().getString("AppUser_");
            // AppUser_ and UpdateUser_ are overwritten in place with names, so callers of this
            // method receive names rather than user codes in these two fields.
            dataOut().setValue("AppUser_", userList.getName(appUser));
            // updates
            String updateUser = dataOut().getString("UpdateUser_");
            dataOut().setValue("UpdateUser_", userList.getName(updateUser));
            // Dept
            String procCode = dataOut().getString("Code_");
            // Only rows whose code resolves to a BomProcessEntity get DeptCode_ and DeptName_; for
            // other rows the two fields are left unset.
            processList.get(procCode).ifPresent(item -> {
                this.dataOut().setValue("DeptCode_", item.getDeptCode_());
                this.dataOut().setValue("DeptName_", deptList.getOrDefault(DeptEntity::getName_, item.getDeptCode_()));
            });
        }

        return true;
    }

    /**
     * Status change entry point: -1 voids the draft (UpdateStatus3), 0 reverts to draft
     * (UpdateStatus0), 1 makes the document effective (UpdateStatus1); any other value throws
     * before any data is touched. The handlers run in one transaction, and the sync queue below is
     * filled only after that commit.
     */
    @Deprecated
    public boolean update_status() throws DataException {
        DataRow headIn = this.dataIn().head();

        int status = headIn.getInt("Status_");
        String tbNo = headIn.getString("TBNo_");

        try (Transaction tx = new Transaction(this)) {
            // When UpdateStatus1 sends the document into the approval workflow it returns normally
            // after setting Status_ to 2, so the commit below still runs and saves that pending
            // state.
            switch (status) {
                case -1:
                    this.UpdateStatus3(headIn);
                    break;
                case 0:
                    this.UpdateStatus0(headIn);
                    break;
                case 1:
                    this.UpdateStatus1(headIn);
                    break;
                default:
                    throw new DataValidateException(Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status));
            }
            // The commit happens before the queue messages are built, so a failure in the sync
            // step cannot roll back the status change.
            tx.commit();
        }

        // 附加：同步产品数据到销售系统
        if (status > -1) {
            // Sync targets are looked up by the simple class name of TFrmBOM; an empty list skips
            // the queue entirely.
            DataSet syncList = CspServer.target(ApiMenuSyncSet.class).getSyncList(this, TFrmBOM.class.getSimpleName());
            if (!syncList.eof()) {
                QueueSyncBOM queue = SpringBean.get(QueueSyncBOM.class);
                MessageGroup group = new MessageGroup(this, Lang.as("产品BOM同步"));
                // One queue item is built per sync target, carrying the document number, the new
                // status and that target's token, code, account and user; next() is called after
                // each item is added and start() once after the loop.
                while (syncList.fetch()) {
                    DataRow row = new DataRow();
                    row.setValue("TBNo_", tbNo).setValue("Status_", status);
                    row.setValue("token", syncList.getString("sync_token_"));
                    row.setValue("sync_code_", syncList.getString("sync_code_"));
                    row.setValue("corp_no_", syncList.getString("corp_no_"));
                    row.setValue("user_code_", syncList.getString("sync_user_"));
                    group.addItem(new QueueItem(queue, row.json()));
                    group.next();
                }
                group.start();
            }
        }

        return true;
    }

    public boolean AppendBOMProcess() throws DataException {
        DataRow headIn = this.dataIn().head();

        // A blank Code_ makes the service generate the next code with getObjCode; a supplied code
        // is used as given.
        String procCode =  headIn.getString("Code_");
        if (Utils.isEmpty(procCode)) {
            procCode = getObjCode();
        }
        // The lambda below needs an effectively final variable, so the possibly replaced code is
        // copied into one.
        final String code = procCode;

        // Insertion happens only when no process with this code exists; an existing code raises a
        // DataQueryException and nothing is changed.
        EntityOne.open(this, BomProcessEntity.class, code)//
                .isPresentThrow(() -> new DataQueryException(String.format(Lang.as("制程代码 %s 已存在！"), code)))//
                .orElseInsert(item -> {
                    item.setIt_(headIn.getInt("It_"));
                    item.setDisable_(headIn.getBoolean("Disable_"));
                    item.setCode_(code);
                    item.setCorpNo_(this.getCorpNo());
                    item.setMachineHead_(headIn.getDouble("MachineHead_"));
                    item.setAssistant_(headIn.getDouble("Assistant_"));
                    item.setName_(headIn.getString("Name_"));
                    item.setProcUP_(headIn.getDouble("ProcUP_"));
                    item.setMakeUP_(headIn.getDouble("MakeUP_"));
                    item.setRemark_(headIn.getString("Remark_"));
                    item.setDeptCode_(headIn.getString("DeptCode_"));
                });
        this.dataOut().head().setValue("Code_", code);
        return true;
    }

    public boolean DownloadBOMProcess() throws DataQueryException {
        // An empty CorpNo_ falls back to the caller's own account.
        String CorpNo = dataIn().head().getString("CorpNo_");
        if ("".equals(CorpNo))
            CorpNo = this.getCorpNo();
        String Code = dataIn().head().getString("Code_");
        DataRow dataOut = dataOut().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", CorpNo);
        f.byField("Code_", Code);
        f.setMaximum(1);
        f.add("select * ");
        f.add("from %s", "BOMProcess");
        f.open();


        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(this, DeptEntity.class);
        // A record is returned only when it exists and the requested account equals the caller's
        // account; asking for another account's process always ends in the not-found exception
        // even if that record exists.
        if (!f.dataSet().eof() && CorpNo.equals(this.getCorpNo())) {
            dataOut.copyValues(f.dataSet().current());
            // creator
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", userList.getName(appUser));
            // updates
            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", userList.getName(updateUser));

            // dept
            String deptCode = dataOut.getString("DeptCode_");
            // The department name is resolved through the dept cache; the department code itself
            // stays in DeptCode_ from the copied row.
            dataOut.setValue("DeptName_", deptList.getOrDefault(DeptEntity::getName_, deptCode));
        } else
            throw new DataQueryException(String.format(Lang.as("制程代码 %s 不存在！"), Code));

        return true;
    }

    public boolean ModifyBOMProcess() throws DataQueryException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String code = headIn.getString("Code_");

        if (headIn.hasValue("DeptCode_")) {
            // A supplied DeptCode_ of eight characters or fewer is rejected as not being a
            // second-level or deeper department; for example an eight-character code fails and a
            // ten-character code passes. An empty DeptCode_ skips this check.
            if (headIn.getString("DeptCode_").length() <= 8) {
                DataValidateException.stopRun(Lang.as("请选择二级或者大于二级的部门"), true);
            }
        }

        // The process must already exist; every editable column is then overwritten from the
        // input, including fields the caller left blank.
        EntityOne.open(this, BomProcessEntity.class, code)//
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("制程代码 %s 不存在！"), code)))
                .update(item -> {
                    item.setIt_(headIn.getInt("It_"));
                    item.setName_(headIn.getString("Name_"));
                    item.setMakeUP_(headIn.getDouble("MakeUP_"));
                    item.setProcUP_(headIn.getDouble("ProcUP_"));
                    item.setRemark_(headIn.getString("Remark_"));
                    item.setMachineHead_(headIn.getDouble("MachineHead_"));
                    item.setAssistant_(headIn.getDouble("Assistant_"));
                    item.setDeptCode_(headIn.getString("DeptCode_"));
                });

        return true;
    }

    /**
     * Searches BOM headers with optional filters and decorates each row with customer name,
     * product summary, user names, audit text and rejection remark; returns the query with state
     * 1.
     */
    public DataSet SearchBOM(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // 生成查询语句
        BuildQuery f = new BuildQuery(handle);
        // The account filter uses this service's account while the query object is built on the
        // supplied handle.
        f.byField("bh.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_"))
            f.byField("bh.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("bh.ManageNo_", headIn.getString("ManageNo_"));

        // With ShowAllCus on, the AppUser_ filter comes from the input; otherwise the caller only
        // sees documents they created.
        if (ShowAllCus.isOn(this))
            f.byField("bh.AppUser_", headIn.getString("AppUser_"));
        else
            f.byField("bh.AppUser_", this.getUserCode());

        // A product-code filter is applied as a correlated EXISTS subquery over BOMB joined to
        // PartInfo, so the outer query still returns one header per matching document; '*'
        // characters are stripped before AddSearch builds the search clause.
        if (headIn.hasValue("PartCode_")) {
            // 使用子查询
            BuildQuery f2 = new BuildQuery(handle);
            String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("PartCode_"), "*", ""));
            f2.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
            f2.byField("b.CorpNo_", this.getCorpNo());
            f2.byField("b.TBNo_", headIn.getString("TBNo_")); // 前端查询有单号则会用到
            f2.setMaximum(1);
            // This condition ties the subquery to the outer header row; without it the EXISTS
            // would be true for every header as soon as any BOM matches.
            f2.byParam("b.TBNo_=bh.TBNo_");
            f2.add("select b.TBNo_ ");
            f2.add("from %s b inner join %s pi ", "BOMB", "PartInfo");
            f2.add("on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ");
            f.byParam(String.format("exists(%s)", f2.getCommandText()));
        }
        // Same EXISTS pattern as above, but over the material lines in BOML1, so documents can be
        // found by a material they use.
        if (headIn.hasValue("L1PartCode_")) {
            // 使用子查询
            BuildQuery f3 = new BuildQuery(handle);
            String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("L1PartCode_"), "*", ""));
            f3.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
            f3.byField("l1.CorpNo_", this.getCorpNo());
            f3.byField("l1.TBNo_", headIn.getString("TBNo_")); // 前端查询有单号则会用到
            f3.setMaximum(1);
            f3.byParam("l1.TBNo_=bh.TBNo_");
            f3.add("select l1.TBNo_ ");
            f3.add("from %s l1 inner join %s pi ", "BOML1", "PartInfo");
            f3.add("on l1.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_ ");
            f.byParam(String.format("exists(%s)", f3.getCommandText()));
        }
        if (headIn.hasValue("Status_")) {
            // A Status_ above -2 is matched exactly (so -1 finds voided documents); -2 or lower
            // means every document that is not voided. Example: -2 returns statuses 0, 1 and 2.
            if (headIn.getInt("Status_") > -2) {
                f.byField("bh.Status_", headIn.getInt("Status_"));
            } else
                f.byParam("bh.Status_>-1");
        }
        if (headIn.hasValue("CusCode_")) {
            f.byField("bh.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("bh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // These class, warehouse, brand and classify filters apply to the PartInfo rows reached
        // through the left joins, so a header matches when any of its product lines matches.
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("CWCode_"))
            f.byField("pi.CWCode_", headIn.getString("CWCode_"));

        if (headIn.hasValue("MaxRecord_")) {
            int maxRecord = headIn.getInt("MaxRecord_");
            // The row limit is capped at 50000; a request for 80000 becomes 50000, while smaller
            // values are used as given.
            maxRecord = maxRecord > 50000 ? 50000 : maxRecord;
            f.setMaximum(maxRecord);
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Classify_")) {
            f.byField("pi.Classify_", headIn.getString("Classify_"));
        }
        // DISTINCT is needed because the joins to BOMB and PartInfo yield one row per product
        // line; without it a header with three products would appear three times.
        f.add("select distinct bh.TBNo_,bh.TBDate_,bh.CusCode_,bh.ManageNo_,");
        f.add("bh.Ver_,bh.Status_,bh.Final_,bh.Remark_,bh.AppDate_,");
        f.add("bh.UpdateDate_,bh.AppUser_,bh.UpdateUser_,bh.PrintTimes_");
        f.add("from %s bh left join %s b on bh.CorpNo_=b.CorpNo_ and bh.TBNo_=b.TBNo_", "BOMH", "BOMB");
        f.add("left join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("order by bh.TBDate_,bh.TBNo_");
        MysqlQuery query = f.openReadonly();

        // 取配置
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.OM.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");

        // Product summaries for all returned documents are fetched in one call to
        // GetBOMProductsList instead of one query per row.
        query.first();
        List<String> tbNoList = query.records().stream().map(x -> x.getString("TBNo_")).distinct().toList();
        var ds = this.GetBOMProductsList(tbNoList, false);
        while (query.fetch()) {
            // 客户信息
            String cusCode = query.getString("CusCode_");
            // A customer code starting with "S" is treated as a supplier and resolved from
            // SupInfoEntity; every other code, including an empty one, is looked up among
            // customers.
            if (!Utils.isEmpty(cusCode) && cusCode.startsWith("S")) {
                BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
                query.setValue("CusName", supList.getOrDefault(SupInfoEntity::getShortName_, cusCode));
            } else {
                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                query.setValue("CusName", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            }

            // 产品信息
            if (ds.locate("TBNo_", query.getString("TBNo_"))) {
                // Products_ and PartCodes come from the summary set located by TBNo_; documents
                // without product lines get neither field.
                query.setValue("Products_", ds.getString("Products_"));
                query.setValue("PartCodes", ds.getString("PartCodes"));
                // ProductSite is set by GetBOMProductsList only for documents with exactly one
                // product line, so Desc_, Spec_ and PartCode_ are copied only in that case.
                if (ds.current().hasValue("ProductSite")) {
                    query.setValue("ProductSite", ds.getInt("ProductSite"));
                    query.setValue("Desc_", ds.getString("Desc_"));
                    query.setValue("Spec_", ds.getString("Spec_"));
                    query.setValue("PartCode_", ds.getString("PartCode_"));
                }
            }

            // creator
            String appUser = query.getString("AppUser_");
            query.setValue("AppName", userList.getName(appUser));
            // updates
            String updateUser = query.getString("UpdateUser_");
            query.setValue("UpdateName", userList.getName(updateUser));

            int status = query.getInt("Status_");
            String tbNo = query.getString("TBNo_");
            
            // Only status 2 (in approval) loads the audit trail; each "<br>" in it becomes
            // "&nbsp;", so the trail is shown on one line.
            if (status == 2) { // 如果是审核中，直接显示出审核记录
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord
                        .callLocal(handle, DataRow.of("TBNo_", tbNo, "data", "")).getHeadOutElseThrow().getString("result");
                query.setValue("CheckRecord_", result.replace("<br>", "&nbsp;"));
            }

            // For drafts under workflow the rejection remark, if any, is HTML-escaped with
            // UIComponent.escape before being placed in check_remark_.
            if (workFlowEnabled && status == 0)
                DitengCommon.getRejectCheckRemark(handle, tbNo).ifPresent(item -> {
                    query.setValue("check_remark_", UIComponent.escape(item));
                });
        }
        return query.setState(1);
    }


    public boolean AppendBOMH_B() throws DataValidateException {
        //查看当前用户是否有新增权限
        if (!SecurityPolice.check(this, "make.base.data", "insert")) {
            return this.fail(Lang.as("您没有BOM表新增权限，无法新增！"));
        }
        try (Transaction tx = new Transaction(this)) {
            BuildQuery f1 = new BuildQuery(this);
            BuildQuery f2 = new BuildQuery(this);
            int seq;
            int i = 0;
            StringBuilder APartCode = new StringBuilder();
            String tbNo = this.dataIn().head().getString("TBNo_");
            // An empty TBNo_ gets a new OM document number; a supplied number is used only when no
            // header with it exists yet.
            if ("".equals(tbNo))
                tbNo = BuildTBNo.CreateOfTB(this, TBType.OM);
            f1.byField("CorpNo_", this.getCorpNo());
            f1.byField("TBNo_", tbNo);
            f1.setMaximum(1);
            f1.add("select * ");
            f1.add("from %s", "BOMH");
            f1.open();
            // A header is created only when the number is unused; an existing number goes to the
            // else branch and throws a duplicate error.
            if (f1.dataSet().eof()) {
                f1.dataSet().append();
                f1.dataSet().setValue("CorpNo_", this.getCorpNo());
                f1.dataSet().setValue("TB_", TBType.OM.name());
                f1.dataSet().setValue("TBDate_", this.dataIn().head().hasValue("TBDate_") ? this.dataIn().head().getFastDate("TBDate_") : new FastDate());
                f1.dataSet().setValue("Status_", 0);
                f1.dataSet().setValue("Final_", false);
                f1.dataSet().setValue("Ver_", 0);
                f1.dataSet().setValue("ManageNo_", "");
                f1.dataSet().setValue("UpdatePartLevel_", true);
                f1.dataSet().setValue("CusCode_", "");
                f1.dataSet().setValue("Remark_", this.dataIn().head().getString("Remark_"));

                // Builds the header's PartCode_ summary from the first product codes in the input.
                // Trace with rows A, B, C, D: A is appended and i=1, B gives i=2, C gives i=3 and
                // the loop breaks, giving "A;B;C;...". Exactly three rows also end with "..."
                // because the break happens at i==3; two rows give "A;B;".
                this.dataIn().first();
                while (!this.dataIn().eof()) {
                    APartCode.append(this.dataIn().getString("PartCode_")).append(";");
                    if (++i == 3) {
                        break;
                    }
                    this.dataIn().next();
                }
                if (i == 3)
                    f1.dataSet().setValue("PartCode_", APartCode + "...");
                else
                    f1.dataSet().setValue("PartCode_", APartCode.toString());

                // UpdatePartLevel_ defaults to true and is overridden only when the input header
                // contains the field at all.
                if (this.dataIn().head().exists("UpdatePartLevel_")) {
                    f1.dataSet().setValue("UpdatePartLevel_", dataIn().head().getBoolean("UpdatePartLevel_"));
                }

                f1.dataSet().setValue("TBNo_", tbNo);
                f1.dataSet().setValue("AppUser_", this.getUserCode());
                f1.dataSet().setValue("AppDate_", new Datetime());
                f1.dataSet().setValue("UpdateUser_", this.getUserCode());
                f1.dataSet().setValue("UpdateDate_", new Datetime());
                f1.dataSet().post();

                // The number used is returned to the caller right after the header is posted,
                // before the product lines are added.
                this.dataOut().head().setValue("TBNo_", tbNo);

                // A maximum of 0 opens an empty BOMB result that serves only as a buffer for
                // appending new rows.
                f2.setMaximum(0);
                f2.add("select * ");
                f2.add("from %s", "BOMB");
                f2.open();
                this.dataIn().first();
                while (!this.dataIn().eof()) {
                    // Each product line's It_ is its row position in dataIn, so input order
                    // decides line numbers.
                    seq = this.dataIn().recNo();
                    f2.dataSet().append();
                    f2.dataSet().setValue("CorpNo_", this.getCorpNo());
                    f2.dataSet().setValue("TBNo_", tbNo);
                    f2.dataSet().setValue("PartCode_", this.dataIn().getString("PartCode_"));
                    f2.dataSet().setValue("It_", seq);
                    f2.dataSet().setValue("Final_", false);
                    f2.dataSet().setValue("AppUser_", this.getUserCode());
                    f2.dataSet().setValue("AppDate_", new Datetime());
                    f2.dataSet().setValue("UpdateUser_", this.getUserCode());
                    f2.dataSet().setValue("UpdateDate_", new Datetime());
                    f2.dataSet().post();
                    this.dataIn().next();
                }
            } else
                throw new DataValidateException(String.format(Lang.as("单据编号 %s 已存在，不允许重复添加！"), tbNo));

            tx.commit();
        }
        return true;
    }

    // 下载用料清单单头及单身
    public boolean DownloadBOMH_B() throws DataQueryException {
        BuildQuery f1 = new BuildQuery(this);
        BuildQuery f2 = new BuildQuery(this);
        String TBNo = this.dataIn().head().getString("TBNo_");
        // A document number is required; an empty TBNo_ stops the download before any query.
        if (Utils.isEmpty(TBNo))
            throw new DataQueryException(Lang.as("\u5355\u636e\u7f16\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"));

        // 根据单据编号取得表单数据
        f1.byField("bh.CorpNo_", this.getCorpNo());
        f1.byField("bh.TBNo_", TBNo);
        f1.setMaximum(1);
        f1.add("select ");
        f1.add("bh.CorpNo_,bh.TB_,bh.TBNo_,bh.TBDate_,");
        f1.add("bh.CusCode_,bh.ManageNo_,bh.Ver_,bh.Status_,bh.Final_,bh.Remark_,");
        f1.add("bh.AppUser_,bh.AppDate_,bh.UpdateUser_,bh.UpdateDate_,bh.UpdatePartLevel_ ");
        f1.add("from %s bh ", "BOMH");
        f1.open();
        if (f1.dataSet().eof())
            throw new DataQueryException(String.format(Lang.as("\u5355\u636e\u7f16\u53f7 %s \u4e0d\u5b58\u5728\uff01"), TBNo));
        this.dataOut().head().copyValues(f1.dataSet().current());
        String cusCode = f1.dataSet().getString("CusCode_");
        // The customer name is filled only for a non-empty CusCode_; codes starting with "S"
        // resolve as suppliers, other codes as customers.
        if (!Utils.isEmpty(cusCode)) {
            if (cusCode.startsWith("S")) {
                BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
                this.dataOut().head().setValue("CusName", supList.getOrDefault(SupInfoEntity::getShortName_, cusCode));
            } else {
                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                this.dataOut().head().setValue("CusName", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            }
        }
        String appUser = f1.dataSet().getString("AppUser_");
        this.dataOut().head().setValue("AppName", this.userList.getName(appUser));
        String updateUser = f1.dataSet().getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName", this.userList.getName(updateUser));

        // 根据表单取得表身数据
        f2.byField("B.CorpNo_", this.getCorpNo());
        f2.byField("B.TBNo_", TBNo);
        f2.add("select P.Desc_,P.Spec_,P.ReadmeUrl_,");
        f2.add("B.CorpNo_,B.TBNo_,B.It_,B.PartCode_,B.Final_,");
        f2.add("B.AppUser_,B.AppDate_,B.UpdateUser_,B.UpdateDate_ ");
        f2.add("from %s B ", "BOMB");
        // The inner join to PartInfo drops product lines whose part code has no PartInfo record in
        // the same account.
        f2.add("inner join %s P on B.PartCode_=P.Code_ and B.CorpNo_=P.CorpNo_ ", "PartInfo");
        f2.open();
        DataSet dataOut = this.dataOut().appendDataSet(f2.dataSet());
        dataOut.first();
        // Each body row gets AppName and UpdateName beside the original user code fields, which
        // stay unchanged.
        while (dataOut.fetch()) {
            String bodyAppUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", this.userList.getName(bodyAppUser));
            String bodyUpdateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", this.userList.getName(bodyUpdateUser));
        }
        return true;
    }

    // 修改用料清单单头及单身
    public boolean ModifyBOMH_B() throws DataException {
        // 权限检查
        if (!SecurityPolice.check(this, "make.base.data", "update"))
            return fail(Lang.as("\u60a8\u6ca1\u6709BOM\u8868\u4fee\u6539\u6743\u9650\uff0c\u65e0\u6cd5\u4fee\u6539\uff01"));

        // A missing TBDate_ in the input header stops the save before the transaction starts.
        DataValidateException.stopRun(Lang.as("\u5355\u636e\u65e5\u671f\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"), !this.dataIn().head().hasValue("TBDate_"));

        boolean result = false;
        try (Transaction tx = new Transaction(this)) {
            BuildQuery f1 = new BuildQuery(this);
            BuildQuery f2 = new BuildQuery(this);
            StringBuilder APartCode = new StringBuilder();
            String TBNo = this.dataIn().head().getString("TBNo_");
            if ("".equals(TBNo))
                throw new DataValidateException(Lang.as("\u5355\u636e\u7f16\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"));
            // A request that marks the document itself as effective (Final_ true) is refused; this
            // check reads the input header, not the stored one.
            if (this.dataIn().head().getBoolean("Final_"))
                throw new DataValidateException(Lang.as("\u4e0d\u80fd\u4fdd\u5b58\u5df2\u751f\u6548\u7684\u5355\u636e\uff01"));

            // 根据单据编号取得表单数据
            f1.byField("CorpNo_", this.getCorpNo());
            f1.byField("TBNo_", TBNo);
            f1.setMaximum(1);
            f1.add("select * ");
            f1.add("from %s", "BOMH");
            f1.open();
            if (f1.dataSet().eof()) {
                throw new DataQueryException(Lang.as("\u627e\u4e0d\u5230\u5355\u636e\u7f16\u53f7\uff1a%s"), TBNo);
            }

            // 表单数据提交
            f1.dataSet().edit();
            // Only input fields that exist as columns of BOMH are copied onto the stored header.
            f1.dataSet().copyRecord(this.dataIn().head(), f1.dataSet().fields());
            // Same summary rule as in AppendBOMH_B: at most three codes, with "..." once a third
            // code is reached.
            int i = 0;
            this.dataIn().first();
            while (!this.dataIn().eof()) {
                APartCode.append(this.dataIn().getString("PartCode_")).append(";");
                if (++i == 3)
                    break; // 假如没有这一行，就是将表身的所有料件编号都抓取到，生成一串文字
                this.dataIn().next();
            }
            if (i == 3)
                f1.dataSet().setValue("PartCode_", APartCode + "...");
            else
                f1.dataSet().setValue("PartCode_", APartCode.toString());
            // Update user and time are written after the input copy, so input values for these
            // fields never survive.
            f1.dataSet().setValue("UpdateUser_", getUserCode());
            f1.dataSet().setValue("UpdateDate_", new Datetime());
            if (this.dataIn().head().exists("UpdatePartLevel_")) {
                f1.dataSet().setValue("UpdatePartLevel_", this.dataIn().head().getBoolean("UpdatePartLevel_"));
            } else {
                f1.dataSet().setValue("UpDatePartLevel_", false);
            }
            f1.dataSet().post();

            // 根据表单取得表身数据
            f2.byField("CorpNo_", this.getCorpNo());
            f2.byField("TBNo_", TBNo);
            f2.add("select * from %s", "BOMB");
            f2.open();

            // 先将表身资料清空，再行新增
            f2.dataSet().first();
            // Every stored product line is deleted before re-inserting from the input, so lines
            // missing from the input disappear. The loop relies on delete() leaving the cursor on
            // the following row until eof.
            while (!f2.dataSet().eof())
                f2.dataSet().delete();

            // 表身数据提交
            this.dataIn().first();
            while (!this.dataIn().eof()) {
                f2.dataSet().append();
                // New lines take every matching column from the input row; TBNo_ and the audit
                // fields are then forced, so a wrong TBNo_ in an input row cannot move a line to
                // another document.
                f2.dataSet().copyRecord(this.dataIn().current(), f2.dataSet().fields());
                f2.dataSet().setValue("TBNo_", TBNo);
                f2.dataSet().setValue("AppUser_", this.getUserCode());
                f2.dataSet().setValue("AppDate_", new Datetime());
                f2.dataSet().setValue("UpdateUser_", this.getUserCode());
                f2.dataSet().setValue("UpdateDate_", new Datetime());
                f2.dataSet().post();
                this.dataIn().next();
            }
            // result becomes true only after commit, so an exception skips it and the method never
            // returns true for a rolled-back save.
            tx.commit();
            result = true;
        }
        return result;
    }

    // 下载用料清单单头及明细资料
    public boolean DownloadBOMH_L1() throws DataQueryException {
        // Loads a BOM header plus its material lines and decorates each line with names, stock,
        // images, attachments and the newest related BOM of the material.
        BuildQuery f1 = new BuildQuery(this);
        BuildQuery f2 = new BuildQuery(this);
        String TBNo = dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(TBNo)) {
            throw new DataQueryException(Lang.as("\u5355\u636e\u7f16\u53f7\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff01"));
        }

        // 根据单据编号取得表单数据
        f1.byField("bh.CorpNo_", this.getCorpNo());
        f1.byField("bh.TBNo_", TBNo);
        f1.setMaximum(1);
        f1.add("select ");
        f1.add("bh.CorpNo_,bh.TB_,bh.TBNo_,bh.TBDate_,");
        f1.add("bh.CusCode_,bh.ManageNo_,bh.Ver_,bh.Status_,bh.Final_,bh.Remark_,");
        f1.add("bh.AppUser_,bh.AppDate_,bh.UpdateUser_,bh.UpdateDate_,bh.UpdatePartLevel_ ");
        f1.add("from %s bh ", "BOMH");
        f1.open();
        if (f1.dataSet().eof()) {
            throw new DataQueryException(String.format(Lang.as("\u5355\u636e\u7f16\u53f7 %s \u4e0d\u5b58\u5728\uff01"), TBNo));
        }
        this.dataOut().head().copyValues(f1.dataSet().current());
        String cusCode = f1.dataSet().getString("CusCode_");
        // A customer code starting with "S" resolves as a supplier; every other value, including
        // empty, goes to the customer cache.
        if (!Utils.isEmpty(cusCode) && cusCode.startsWith("S")) {
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            dataOut().head().setValue("CusName", supList.getOrDefault(SupInfoEntity::getShortName_, cusCode));
        } else {
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            dataOut().head().setValue("CusName", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        }
        String appUser = f1.dataSet().getString("AppUser_");
        this.dataOut().head().setValue("AppName", this.userList.getName(appUser));
        String updateUser = f1.dataSet().getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName", this.userList.getName(updateUser));

        // 根据筛选明细表单取得表身数据，并以下面SQL语句的结果集作为输出返回给客户端对象dataOut
        this.dataOut().head().setValue("Products_", this.GetBOMProducts(f1.dataSet().getString("TBNo_"), true));

        // Material lines come from BOML1 inner-joined to PartInfo, so lines whose material has no
        // PartInfo record are left out.
        f2.byField("bl1.CorpNo_", this.getCorpNo());
        f2.byField("bl1.TBNo_", TBNo);
        // An optional PartCode_ in the header filters lines by material code, description or
        // specification through byLink.
        if (dataIn().head().hasValue("PartCode_")) {
            f2.byLink(new String[]{"bl1.PartCode_", "p.Desc_", "p.Spec_"}, dataIn().head().getString("PartCode_"));
        }
        f2.add("select p.Desc_,p.Spec_,p.ReadmeUrl_,p.SupCode_,p.PartSource_,");
        f2.add("bl1.CorpNo_,bl1.TBNo_,p.BomLevel_,bl1.It_,bl1.ProcCode_,bl1.BomType_,");
        f2.add("bl1.PartCode_,bl1.AssNum_,bl1.BaseNum_,bl1.Unit_,bl1.LoseRate_,bl1.FixedLoss_,bl1.AxleNum_,");
        f2.add("bl1.Remark_,bl1.Final_,bl1.MainMaterial_,bl1.AppUser_,bl1.AppDate_,");
        f2.add("bl1.UpdateUser_,bl1.UpdateDate_,bl1.Genre_,bl1.Select_,p.FileNum_,bl1.AtCost_");
        f2.add("from %s bl1 ", "BOML1");
        f2.add("inner join %s p on bl1.CorpNo_=p.CorpNo_ and bl1.PartCode_=p.Code_ ", "PartInfo");
        f2.setOrderText("order by bl1.It_");
        f2.open();

        // 输出表身数据
        DataSet dataOut = dataOut().appendDataSet(f2.dataSet());
        // All material codes are passed to PartInfoImage up front so the image of each line can be
        // read from it in the loop.
        List<String> partCodes = dataOut.records().stream().map(item -> item.getString("PartCode_")).toList();
        PartInfoImage partInfoImage = new PartInfoImage(this, partCodes);
        // 采购资料权限
        PassportRecord ps = new PassportRecord(this, "purchase.base.manage");
        // Users without execute right on purchase.base.manage get SupName_ blanked further down.
        boolean isExecute = ps.isExecute();
        // 采购供应商查询
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        // 工序名称
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        // 工区
        BatchCache<PartAssemblyHEntity> assemblyList = EntityQuery.findBatch(this, PartAssemblyHEntity.class);

        dataOut.first();
        //料号list
        List<String> list2 = dataOut.records()
                .stream()
                .map(item -> item.getString("PartCode_"))
                .toList();
        //查询料件关联BOM数据
        MysqlQuery ds2_bom = null;
        // The related-BOM lookup runs only when there are material lines, so no query is built
        // with an empty IN list.
        if (list2.size() > 0) {
            ds2_bom = new MysqlQuery(this);
            ds2_bom.add("select b.TBNo_,b.PartCode_,b.AppDate_,h.Status_ from %s b", "BOMB");
            ds2_bom.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMH");
            ds2_bom.addWhere()
                    .eq("b.CorpNo_", getCorpNo())
                    .in("h.Status_", List.of(0, 1, 2))
                    .in("b.PartCode_", list2).build();
            ds2_bom.openReadonly();
            // Sorting by AppDate_ descending makes the later locate() find the newest open BOM for
            // a material among statuses 0, 1 and 2.
            ds2_bom.setSort("AppDate_ DESC");
        }
        // BomType_ from the request filters the material lines; an empty value keeps all of them.
        String bomType = dataIn().head().getString("BomType_");

        MyOss myOss = new MyOss(this);
        // HasMBOM is set on the head before the type filter deletes rows, so it reports an MBOM
        // line even when MBOM lines are filtered out.
        while (dataOut.fetch()) {
            //判断是否存在MBOM
            if ("MBOM".equals(dataOut.getString("BomType_")))
                dataOut.head().setValue("HasMBOM", true);

            //根据终端传入的bomType过滤表身
            if (!Utils.isEmpty(bomType) && !Utils.isEmpty(dataOut.getString("BomType_")) && !dataOut.getString("BomType_").equals(bomType)) {
                // A row is removed only when both the requested type and the row type are
                // non-empty and differ. Example: requesting MBOM keeps rows typed "" and "MBOM"
                // and drops "EBOM".
                dataOut.delete();
                continue;
            }

            String bodyAppUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", this.userList.getName(bodyAppUser));
            String bodyUpdateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", this.userList.getName(bodyUpdateUser));

            dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));

            String procCode = dataOut.getString("ProcCode_");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            dataOut.setValue("ProcName_", procName);

            // The supplier name is filled first and then cleared for users without purchase
            // rights, so the field always exists but may be empty.
            if (!isExecute) {
                //没有权限清空采购信息
                dataOut.setValue("SupName_", "");
            }

            //回填表身组装工区名称
            String genre = dataOut.getString("Genre_");
            // Genre_ holds an assembly-area code; its name is read from PartAssemblyHEntity.
            dataOut.setValue("GenreName_", assemblyList.getOrDefault(PartAssemblyHEntity::getName_, genre));

            //回填现有库存
            String partCode = dataOut.getString("PartCode_");
            // Current stock is queried per line through GetStockTotal for the caller's account.
            dataOut.setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), partCode));

            //回填料号图片
            dataOut.setValue("ImgUrl_", partInfoImage.getPartImage(partCode));

            //回填料件附件数量
            if (dataIn().head().getBoolean("ShowAccessoryNum")) {
                // The attachment count excludes files whose key2_ is mainImages or otherImages, so
                // image files do not add to PartAccessoryNum.
                DataSet partFile = myOss.getFileLinkList(partCode);
                List<DataRow> list = partFile.records()
                        .stream().filter(f -> !"mainImages".equals(f.getString("key2_"))
                                && !"otherImages".equals(f.getString("key2_")))
                        .toList();
                dataOut.setValue("PartAccessoryNum", list.size());
            }

            //回填关联BOM数据
            if (ds2_bom != null && ds2_bom.locate("PartCode_", dataOut.getString("PartCode_"))) {
                // BomNo_ and Status_ come from the newest non-voided BOM whose product is this
                // material, taken from the sort above.
                dataOut.setValue("BomNo_", ds2_bom.getString("TBNo_"));
                dataOut.setValue("Status_", ds2_bom.getInt("Status_"));
            }
        }
        return true;
    }

    /**
     * Moves one material line from old_it_ to new_it_ and shifts the lines between them by one.
     * new_it_ is rounded up, so 2.3 becomes 3.
     */
    public DataSet modify_bomhl1_it(IHandle handle, DataSet dataIn) throws DataQueryException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        int oldIt = headIn.getInt("old_it_");
        // Both positions must be positive and differ; equal positions are refused as having
        // nothing to change.
        if (oldIt <= 0) {
            throw new DataQueryException("\u65e7\u6b21\u5e8f\u5fc5\u987b\u5927\u4e8e0");
        }
        int newIt = Utils.ceil(headIn.getDouble("new_it_"));
        if (newIt <= 0) {
            throw new DataQueryException("\u65b0\u6b21\u5e8f\u5fc5\u987b\u5927\u4e8e0\uff0c\u652f\u6301\u7528\u5c0f\u6570\u8c03\u6574");
        }
        if (oldIt == newIt) {
            throw new DataQueryException("\u65b0\u65e7\u6b21\u5e8f\u4e00\u6837\uff0c\u4e0d\u9700\u8981\u518d\u6b21\u4fee\u6539");
        }

        MysqlQuery query = new MysqlQuery(handle);
        // 查询所有符合条件的表身
        query.add("select * from %s", "BOML1");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        query.open();
        // The document must have material lines, and old_it_ may not exceed the line count, which
        // presumes positions run from 1 to n without gaps.
        if (query.eof()) {
            throw new DataQueryException(String.format("%s \u6750\u6599\u6e05\u5355\u4e0d\u5b58\u5728", tbNo));
        }
        if (oldIt > query.size()) {
            throw new DataQueryException("\u65e7\u6b21\u5e8f\u4e0d\u5b58\u5728\uff0c\u8bf7\u5237\u65b0\u91cd\u8bd5");
        }
        // 旧次序至新次序之间的次序需要重新编排
        int min = Math.min(oldIt, newIt);
        // Only positions between min and max change. offset is +1 when moving a line up (old >
        // new) and -1 when moving down.
        int max = Math.max(oldIt, newIt);
        int offset = oldIt > newIt ? 1 : -1;
        try (Transaction tx = new Transaction(handle)) {
            while (query.fetch()) {
                int it = query.getInt("It_");
                if (it < min || it > max) {
                    continue;
                }
                // Writing negatives first means no intermediate value repeats a positive It_ still
                // held by another row.
                query.edit();
                if (it == oldIt) {
                    // 次序等于旧次序时，该行次序应变为新次序
                    query.setValue("It_", newIt * -1);
                } else {
                    // 其他行依次顺移一位，填补旧次序留下的空位
                    query.setValue("It_", (it + offset) * -1);
                }
                query.post();
            }
            // 上方先将调整过的 It_ 改成负数以避免冲突，接下来再统一转回正数
            query.first();
            // The second pass turns every negative It_ positive, completing the move; rows outside
            // the range were never touched.
            while (query.fetch()) {
                int it = query.getInt("It_");
                if (it < 0) {
                    query.edit();
                    query.setValue("It_", it * -1);
                    query.post();
                }
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Saves material lines: deletes missing lines, updates or adds the rest with change logs,
     * checks main materials, renumbers lines and, in replace mode on an effective BOM,
     * recalculates part levels.
     */
    public boolean ModifyBOMH_L1() throws DataException {
        if (!SecurityPolice.check(this, "make.base.data", "update"))
            return fail(Lang.as("您没有BOM表修改权限，无法修改材料清单！"));

        // ReplacePart on the header is the only way to save an effective (Final_) document here,
        // and it also triggers the level update at the end.
        boolean replacePart = dataIn().head().getBoolean("ReplacePart");
        try (Transaction tx = new Transaction(this)) {
            String tbNo = dataIn().head().getString("TBNo_");
            DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), "".equals(tbNo));
            MysqlQuery dsH = new MysqlQuery(this);
            // The document number is escaped before being placed in the quoted SQL literal.
            dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "BOMH", this.getCorpNo(), escapeSqlText(tbNo));
            dsH.open();
            if (dsH.eof())
                throw new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo);
            // Effective documents are refused unless replace mode is on.
            if (dsH.getBoolean("Final_") && replacePart == false)
                throw new DataValidateException(Lang.as("不能保存已生效的单据！"));
            dsH.edit();
            dsH.copyRecord(dataIn().head(), new String[]{});
            dsH.setValue("UpdateUser_", this.getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());
            // UpdatePartLevel_ is changed only when the input carries a value for it.
            if (dataIn().head().hasValue("UpdatePartLevel_"))
                dsH.setValue("UpdatePartLevel_", dataIn().head().getBoolean("UpdatePartLevel_"));
            dsH.post();

            // All stored lines of the document are loaded; the loop below compares them with the
            // input by It_.
            MysqlQuery dsL1 = new MysqlQuery(this);
            dsL1.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "BOML1", this.getCorpNo(), escapeSqlText(tbNo));
            dsL1.open();

            // 当行已不存在时，直接删掉
            while (!dsL1.eof()) {
                // A stored line whose It_ is still present in the input is kept; any other line is
                // logged as removed and deleted, and delete() moves the cursor on.
                if (dataIn().locate("It_", dsL1.getInt("It_"))) {
                    dsL1.next();
                    continue;
                }
                TBChangeLog obj = new TBChangeLog();
                obj.setTb(TBType.OM.name());
                obj.setTbNo(tbNo);
                obj.setIt(dsL1.getInt("It_"));
                obj.setLog(Lang.as("删除BOM使用材料"));
                obj.setField("PartCode_");
                obj.setFieldName(Lang.as("商品编号"));
                obj.setOldValue(dsL1.getString("PartCode_"));
                obj.setNewValue("");
                obj.save(this);
                dsL1.delete();
            }

            // 开始更新或添加
            dataIn().first();
            while (dataIn().fetch()) {

                // 底数是否为整数
                if(!dataIn().getString("BaseNum_").matches("[0-9]*")){
                    // BaseNum_ must consist of digits only, so "2.5" or "-1" are rejected here; an
                    // empty value passes this test and is caught by the empty check below.
                    throw new DataValidateException( String.format(Lang.as("商品【%s】的底数不为整数，请改为整数"), dataIn().getString("PartCode_")));
                }


                // It_ links the input row to a stored line; a value not found in the stored lines
                // makes a new line.
                int It = dataIn().getInt("It_");

                //用量内容是否为数字
                DataValidateException.stopRun(Lang.as("请输入正确的用量！"), Utils.isNotNumeric(dataIn().getString("AssNum_")));

                // 底数不允为等于0或空
                if (!dataIn().current().hasValue("BaseNum_")
                        || Utils.isNotNumeric(dataIn().getString("BaseNum_")))
                    return fail(String.format(Lang.as("序 %d 的底数不允许为空！"), dataIn().getInt("It_")));
                // A zero BaseNum_ would make quantity calculations divide by zero, so it fails the
                // save; fail() returns false without commit, so nothing is saved.
                if (dataIn().getDouble("BaseNum_") == 0)
                    return fail(String.format(Lang.as("序 %d 的底数不允许等于0！"), dataIn().getInt("It_")));
                // 损耗率与固定损耗
                if (!dataIn().current().hasValue("LoseRate_")
                        || Utils.isNotNumeric(dataIn().getString("LoseRate_")))
                    dataIn().setValue("LoseRate_", 0);
                // Missing or non-numeric loss values are replaced with 0 in the input row before
                // being copied.
                if (!dataIn().current().hasValue("FixedLoss_")
                        || Utils.isNotNumeric(dataIn().getString("FixedLoss_")))
                    dataIn().setValue("FixedLoss_", 0);

                // For an existing line the change log must be written while dsL1 still holds the
                // stored values, which is why saveChangeLog runs before any setValue below.
                if (dsL1.locate("It_", It)) {
                    dsL1.edit();
                    // 非重排序时记录修改日志
                    if (!dataIn().head().hasValue("ReSort"))
                        saveChangeLog(tbNo, dsL1, It);
                } else {
                    // New lines get their keys, initial BomType_ and creator here and are logged
                    // as added; later copies fill the remaining fields.
                    dsL1.append();
                    dsL1.setValue("CorpNo_", this.getCorpNo());
                    dsL1.setValue("TBNo_", tbNo);
                    dsL1.setValue("It_", It);
                    dsL1.setValue("Final_", false);
                    dsL1.setValue("BomType_", dataIn().getString("BomType_"));
                    dsL1.setValue("AppUser_", this.getUserCode());
                    dsL1.setValue("AppDate_", new Datetime());

                    TBChangeLog obj = new TBChangeLog();
                    obj.setTb(TBType.OM.name());
                    obj.setTbNo(tbNo);
                    obj.setIt(It);
                    obj.setLog(Lang.as("新增BOM使用材料"));
                    obj.setField("PartCode_");
                    obj.setFieldName(Lang.as("商品编号"));
                    obj.setOldValue("");
                    obj.setNewValue(dataIn().getString("PartCode_"));
                    obj.save(this);
                }

                //如果有替换清单时，记录替换记录 
                if (dataIn().current().hasValue("ReplacePart")) {
                    // A row flagged ReplacePart logs the old and new material codes, reading the
                    // old code from dsL1 before it is overwritten.
                    TBChangeLog obj = new TBChangeLog();
                    obj.setTb(TBType.OM.name());
                    obj.setTbNo(tbNo);
                    obj.setIt(It);
                    obj.setLog(Lang.as("替换BOM使用材料"));
                    obj.setField("PartCode_");
                    obj.setFieldName(Lang.as("商品编号"));
                    obj.setOldValue(dsL1.getString("PartCode_"));
                    obj.setNewValue(dataIn().getString("PartCode_"));
                    obj.save(this);
                    dsL1.setValue("PartCode_", dataIn().getString("PartCode_"));
                    dsL1.setValue("Unit_", dataIn().getString("Unit_"));
                }

                // Only process, base, loss and axle fields are copied generically; the other
                // fields are set one by one below with conversions.
                dsL1.copyRecord( //
                        dataIn().current(), //
                        new String[]{"ProcCode_", "BaseNum_", "LoseRate_", "FixedLoss_", "AxleNum_"});

                dsL1.setValue("Genre_", dataIn().getString("Genre_").trim());
                // Remark_ is cut to its first 50 characters; a 60-character remark keeps
                // characters 1 to 50.
                String remark = dataIn().getString("Remark_");
                // 备注最多保留50个字符
                dsL1.setValue("Remark_", remark.substring(0, Math.min(remark.length(), 50)));
                dsL1.setValue("AssNum_", dataIn().getDouble("AssNum_"));
                dsL1.setValue("PartCode_", dataIn().getString("PartCode_"));
                dsL1.setValue("Unit_", dataIn().getString("Unit_"));
                dsL1.setValue("MainMaterial_", dataIn().getBoolean("MainMaterial_"));
                dsL1.setValue("AtCost_", dataIn().getBoolean("AtCost_"));
                dsL1.setValue("Select_", dataIn().getBoolean("Select_"));
                dsL1.setValue("UpdateUser_", this.getUserCode());
                dsL1.setValue("UpdateDate_", new Datetime());
                dsL1.post();
            }

            // 检查当前BOM类型里的主材是否符合条件
            Map<String, List<DataRow>> map = dsL1.records().stream() //
                    .collect(Collectors.groupingBy(item -> item.getString("BomType_")));

            // Lines are grouped by BomType_, and each type may hold at most one main material.
            // Example: two main lines in EBOM throw; one main in EBOM and one in MBOM pass.
            for (String key : map.keySet()) {
                boolean existsMainMaterial = false;
                List<DataRow> list = map.get(key);
                for (DataRow row : list) {
                    // 保证只有一个主材
                    if (existsMainMaterial && row.getBoolean("MainMaterial_"))
                        throw new DataValidateException(Lang.as("材料清单中只允许一个材料为主材！"));
                    if (row.getBoolean("MainMaterial_"))
                        existsMainMaterial = true;
                }
            }

            //重排序
            dsL1.first();
            // First pass: each row gets size*10 plus its position, so every row moves into a range
            // above the final 1..n values before the second pass assigns them.
            int beseIt = dsL1.size() * 10;
            while (dsL1.fetch()) {
                dsL1.edit();
                dsL1.setValue("It_", beseIt + dsL1.recNo());
                dsL1.post();
            }

            //整理序列号
            List<String> partL1 = new ArrayList<>();
            dsL1.first();
            while (dsL1.fetch()) {
                dsL1.edit();
                dsL1.setValue("It_", dsL1.recNo());
                dsL1.post();
                partL1.add(dsL1.getString("PartCode_"));
            }

            // 已生效、为替换模式且需更新商品阶层时，重新计算阶层
            if (replacePart && dsH.getBoolean("Final_") && dsH.getBoolean("UpdatePartLevel_")) {
                // 原清单
                EntityMany<Bomb> listOld = EntityMany.open(this, Bomb.class, tbNo);
                // The codes passed as the second list come from the document's BOMB product lines,
                // not from the old material list.
                List<String> listOriginal = listOld.stream().map(Bomb::getPartCode_).toList();
                //更新BOM阶层
                ManufactureTools.updateBomLevel(this, partL1, listOriginal);
            }
            // The commit runs only after every line, check and renumbering has passed; any throw
            // or fail() earlier leaves the transaction uncommitted.
            tx.commit();
            return true;
        }
    }

    /**
     * Compares the current input row with the stored line (dsL1 must not be edited yet) and writes
     * one change log entry per changed field; numbers are compared exactly as doubles.
     */
    private void saveChangeLog(String tbNo, MysqlQuery dsL1, int It) {
        // 记录修改日志
        if (!dataIn().getString("ProcCode_").equals(dsL1.getString("ProcCode_"))) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(It);
            obj.setLog(Lang.as("修改材料制程"));
            obj.setField("ProcCode_");
            obj.setFieldName(Lang.as("制程"));
            obj.setOldValue(dsL1.getString("ProcCode_"));
            obj.setNewValue(dataIn().getString("ProcCode_"));
            obj.save(this);
        }
        // Old and new numeric values are logged as String.valueOf of the doubles, for example
        // "2.0" and "2.5".
        if (dataIn().getDouble("AssNum_") != dsL1.getDouble("AssNum_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(It);
            obj.setLog(Lang.as("修改材料用量"));
            obj.setField("AssNum_");
            obj.setFieldName(Lang.as("用量"));
            obj.setOldValue(String.valueOf(dsL1.getDouble("AssNum_")));
            obj.setNewValue(String.valueOf(dataIn().getDouble("AssNum_")));
            obj.save(this);
        }
        if (dataIn().getDouble("BaseNum_") != dsL1.getDouble("BaseNum_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(It);
            obj.setLog(Lang.as("修改材料底数"));
            obj.setField("BaseNum_");
            obj.setFieldName(Lang.as("底数"));
            obj.setOldValue(String.valueOf(dsL1.getDouble("BaseNum_")));
            obj.setNewValue(String.valueOf(dataIn().getDouble("BaseNum_")));
            obj.save(this);
        }
        if (dataIn().getDouble("LoseRate_") != dsL1.getDouble("LoseRate_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(It);
            obj.setLog(Lang.as("修改材料损耗率"));
            obj.setField("LoseRate_");
            obj.setFieldName(Lang.as("损耗率"));
            obj.setOldValue(String.valueOf(dsL1.getDouble("LoseRate_")));
            obj.setNewValue(String.valueOf(dataIn().getDouble("LoseRate_")));
            obj.save(this);
        }
        if (dataIn().getDouble("FixedLoss_") != dsL1.getDouble("FixedLoss_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(It);
            obj.setLog(Lang.as("修改材料固定损耗"));
            obj.setField("FixedLoss_");
            obj.setFieldName(Lang.as("固定损耗"));
            obj.setOldValue(String.valueOf(dsL1.getDouble("FixedLoss_")));
            obj.setNewValue(String.valueOf(dataIn().getDouble("FixedLoss_")));
            obj.save(this);
        }
        // Main material changes are logged in both directions with yes/no text instead of raw
        // booleans.
        if (dataIn().getBoolean("MainMaterial_") && !dsL1.getBoolean("MainMaterial_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(It);
            obj.setLog(Lang.as("修改材料主材"));
            obj.setField("MainMaterial_");
            obj.setFieldName(Lang.as("主材"));
            obj.setOldValue(Lang.as("否"));
            obj.setNewValue(Lang.as("是"));
            obj.save(this);
        }
        if (!dataIn().getBoolean("MainMaterial_") && dsL1.getBoolean("MainMaterial_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(It);
            obj.setLog(Lang.as("修改材料主材"));
            obj.setField("MainMaterial_");
            obj.setFieldName(Lang.as("主材"));
            obj.setOldValue(Lang.as("是"));
            obj.setNewValue(Lang.as("否"));
            obj.save(this);
        }
    }

    /**
     * Partial material update: loads the whole document, overlays the input rows by It_, and saves
     * the merged set through ModifyBOMH_L1 so every validation and log still applies.
     */
    public boolean ModifyBOMH_L1_body() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            // DownloadBOMH_L1 fills dataOut with the stored header and lines, which serve as the
            // base of the merge.
            DownloadBOMH_L1();
            DataSet dataIn = dataIn();
            DataSet dataOut = dataOut();
            dataIn.first();
            while (dataIn.fetch()) {
                // Only the fields present in the input row overwrite the downloaded line; an It_
                // that is not in the document throws.
                if (dataOut.locate("It_", dataIn.getInt("It_")))
                    dataOut.copyRecord(dataIn.current(), dataIn.fields());
                else
                    throw new DataQueryException(String.format(Lang.as("找不到序号为 %s 的记录"), dataIn.getInt("It_")));
            }
            // dataIn is cleared before the merged rows are appended; without clear() the original
            // partial rows would be saved as well.
            dataIn().clear();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);
            // The outer transaction commits only when ModifyBOMH_L1 returns true; a fail() result
            // leaves it uncommitted.
            boolean result = ModifyBOMH_L1();
            if (result)
                tx.commit();
            return result;
        }
    }

    /**
     * Loads a BOM header and its process lines with department and user names, applying an
     * optional BomType_ filter.
     */
    public boolean DownLoadBOMH_L2() throws DataQueryException {
        BuildQuery f1 = new BuildQuery(this);
        BuildQuery f2 = new BuildQuery(this);
        String TBNo = dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(TBNo))
            throw new DataQueryException(Lang.as("单据编号不允许为空！"));
        f1.byField("bh.CorpNo_", this.getCorpNo());
        f1.byField("bh.TBNo_", TBNo);
        f1.setMaximum(1);
        f1.add("select ");
        f1.add("bh.CorpNo_,bh.TB_,bh.TBNo_,bh.TBDate_,");
        f1.add("bh.CusCode_,bh.ManageNo_,bh.Ver_,bh.Status_,bh.Final_,bh.Remark_,");
        f1.add("bh.AppUser_,bh.AppDate_,bh.UpdateUser_,bh.UpdateDate_,bh.UpdatePartLevel_ ");
        f1.add("from %s bh ", "BOMH");
        f1.open();

        if (f1.dataSet().eof())
            throw new DataQueryException(String.format(Lang.as("单据编号 %s 不存在！"), TBNo));
        dataOut().head().copyValues(f1.dataSet().current());
        //取供应商或客户简称
        String cusCode = f1.dataSet().getString("CusCode_");
        if (!Utils.isEmpty(cusCode) && cusCode.startsWith("S")) {
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            dataOut().head().setValue("CusName", supList.getOrDefault(SupInfoEntity::getShortName_, cusCode));
        } else {
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            dataOut().head().setValue("CusName", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        }
        String appUser = f1.dataSet().getString("AppUser_");
        dataOut().head().setValue("AppName", userList.getName(appUser));
        String updateUser = f1.dataSet().getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", userList.getName(updateUser));

        f2.byField("bl2.CorpNo_", this.getCorpNo());
        f2.byField("bl2.TBNo_", TBNo);
        f2.add("select bl2.CorpNo_,bl2.TBNo_,bl2.It_,bp.Name_ as ProcName_,bl2.ProcCode_,bl2.DeptCode_,bl2.BomType_,");
        f2.add("bl2.ProcUP_,bl2.MakeUP_,bl2.StandardTime_,bl2.Remark_,bl2.Final_,bl2.AppUser_,bl2.AppDate_,");
        f2.add("bl2.UpdateUser_,bl2.UpdateDate_,bl2.EndProcess_,bl2.LeadDay_");
        f2.add("from %s bl2 ", "BOML2");
        // The inner join to BOMProcess drops process lines whose code has no process master
        // record.
        f2.add("inner join %s bp on bl2.CorpNo_=bp.CorpNo_ and bl2.ProcCode_=bp.Code_ ", "BOMProcess");
        f2.open();
        DataSet dataOut = dataOut().appendDataSet(f2.dataSet());
        //批量查询所有部门后缓存下来
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(this, DeptEntity.class);
        String bomType = dataIn().head().getString("BomType_");
        dataOut.first();
        while (dataOut.fetch()) {
            //判断有无MBOM表
            if ("MBOM".equals(dataOut.getString("BomType_")))
                dataOut.head().setValue("HasMBOM", true);

            // Lines are kept when no type was requested, when the line type is empty, or when it
            // equals the requested type; others are deleted after HasMBOM is checked.
            if (Utils.isEmpty(bomType) || Utils.isEmpty(dataOut.getString("BomType_"))
                    || dataOut.getString("BomType_").equals(bomType)) {
                String bodyAppUser = dataOut.getString("AppUser_");
                dataOut.setValue("AppName", userList.getName(bodyAppUser));
                String bodyUpdateUser = dataOut.getString("UpdateUser_");
                dataOut.setValue("UpdateName", userList.getName(bodyUpdateUser));
                String deptCode = dataOut.getString("DeptCode_");
                dataOut.setValue("DeptName_", deptList.getOrDefault(DeptEntity::getName_, deptCode));
            } else
                dataOut.delete();
        }
        return true;
    }

    /**
     * 保存BOM_L2资料
     *
     * @throws DataException e
     */
    public boolean ModifyBOMH_L2() throws DataException {

        // 检测用户权限
        if (!SecurityPolice.check(this, "make.base.data", "update"))
            return fail(Lang.as("您没有BOM表修改权限，无法修改制程清单！"));

        // Saves the process list: writes the header, rewrites all BOML2 lines from input and flags
        // the last one as the end process.
        try (Transaction tx = new Transaction(this)) {
            BuildQuery f1 = new BuildQuery(this);
            BuildQuery f2 = new BuildQuery(this);

            // 保存数据表头
            String TBNo = dataIn().head().getString("TBNo_");
            if ("".equals(TBNo))
                throw new DataValidateException(Lang.as("单据编号不允许为空！"));
            // As in ModifyBOMH_B, the Final_ check reads the input header, so a request marking
            // the document effective is refused.
            if (dataIn().head().getBoolean("Final_"))
                throw new DataValidateException(Lang.as("不能保存已生效的单据！"));

            f1.byField("CorpNo_", getCorpNo());
            f1.byField("TBNo_", TBNo);
            f1.setMaximum(1);
            f1.add("select * ").add("from %s", "BOMH").open();
            if (f1.dataSet().eof())
                throw new DataQueryException(Lang.as("找不到单据编号：%s"), TBNo);
            f1.dataSet().edit();
            // All matching input header fields are copied, and the update audit fields are then
            // forced.
            f1.dataSet().copyRecord(dataIn().head());
            f1.dataSet().setValue("UpdateUser_", this.getUserCode());
            f1.dataSet().setValue("UpdateDate_", new Datetime());
            if (dataIn().head().exists("UpdatePartLevel_"))
                f1.dataSet().setValue("UpdatePartLevel_", dataIn().head().getBoolean("UpdatePartLevel_"));
            f1.dataSet().post();

            // 保存明细表
            f2.byField("CorpNo_", getCorpNo());
            f2.byField("TBNo_", TBNo);
            f2.add("select * from %s", "BOML2").open();
            f2.dataSet().first();
            // Process detail records are deleted only for processes missing from the input;
            // processes that stay keep their detail.
            while (!f2.dataSet().eof()) {
                if (!dataIn().locate("ProcCode_", f2.dataSet().getString("ProcCode_")))
                    EntityMany.open(this, ProcessDetailEntity.class,
                            new String[]{TBNo, f2.dataSet().getString("ProcCode_")}).deleteAll();
                // Every stored line is deleted and rebuilt from the input, and delete() advances
                // the cursor for the while loop.
                f2.dataSet().delete();
            }
            dataIn().first();
            while (!dataIn().eof()) {
                f2.dataSet().append();
                f2.dataSet().copyRecord(dataIn().current());
                f2.dataSet().setValue("CorpNo_", getCorpNo());
                f2.dataSet().setValue("TBNo_", TBNo);
                f2.dataSet().setValue("Final_", false);
                // LeadDay_ is set with getInt, so a fractional lead time from the input is read as
                // an integer.
                f2.dataSet().setValue("LeadDay_", dataIn().getInt("LeadDay_"));
                f2.dataSet().setValue("AppUser_", this.getUserCode());
                f2.dataSet().setValue("AppDate_", new Datetime());
                f2.dataSet().setValue("UpdateUser_", this.getUserCode());
                f2.dataSet().setValue("UpdateDate_", new Datetime());
                // EndProcess_ starts false on every new line; the block below sets it only on the
                // last inserted line.
                f2.dataSet().setValue("EndProcess_", false);
                f2.dataSet().post();

                dataIn().next();
            }
            // Example: inputs P1, P2, P3 are saved in that order and only P3 gets EndProcess_
            // true; an empty input leaves no lines.
            if (f2.dataSet().size() > 0) {
                f2.dataSet().last();
                f2.dataSet().edit();
                f2.dataSet().setValue("EndProcess_", true);
                f2.dataSet().post();
            }

            // 提交所有变更
            tx.commit();
            return true;
        } // end Transaction
    }

    /**
     * Standard time of a process is the sum of StdHour_ over its WorkStepEntity rows; a process
     * without steps gives 0.
     */
    private double getProcStdHour(String procCode) {
        return EntityMany.open(this, WorkStepEntity.class,
                        (Consumer<SqlWhere>) where -> where.eq("ProcCode_", procCode))
                .stream().mapToDouble(item -> item.getStdHour_()).sum();
    }

    /**
     * Partial process update, following the same download, overlay, rebuild and save pattern as
     * ModifyBOMH_L1_body.
     */
    public boolean ModifyBOMH_L2_body() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            // 得到当前表中的数据
            DownLoadBOMH_L2();
            // 循环整理表中编号所带入的数据
            DataSet dataIn = dataIn();
            DataSet dataOut = dataOut();
            dataIn.first();
            while (dataIn.fetch()) {
                if (!dataOut.locate("It_", dataIn.getInt("It_")))
                    throw new DataQueryException(String.format(Lang.as("找不到序号为 %s 的记录"), dataIn.getInt("It_")));
                dataOut.copyRecord(dataIn.current(), dataIn.fields());
            }
            // 数据回传
            dataIn().clear();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);
            // Commit depends on ModifyBOMH_L2 returning true, so its fail() path leaves the outer
            // transaction uncommitted.
            boolean result = ModifyBOMH_L2();
            if (result)
                tx.commit();
            return result;
        }
    }

    /**
     * Builds print data for one BOM from its product lines; the key read is "tbNo" in lower camel
     * case.
     */
    @Override
    public DataSet getBomDetailData(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tbNo");
        DataValidateException.stopRun(Lang.as("记录号不允许为空！"), "".equals(tbNo));

        DataSet dataSet = new DataSet();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select P.Code_,P.Desc_,P.Spec_,B.AppDate_");
        query.add("from %s B", "BOMB");
        query.add("inner join %s P on B.PartCode_=P.Code_ and B.CorpNo_=P.CorpNo_ ", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("B.CorpNo_", handle.getCorpNo());
        where.eq("B.TBNo_", tbNo);
        where.build();
        query.openReadonly();
        DataValidateException.stopRun(String.format(Lang.as("单据 %s 记录不存在，无法获取打印数据"), tbNo), query.eof());
        query.first();
        while (query.fetch()) {
            String partCode = query.getString("Code_");
            // Only product codes containing "/" are used: the part before the first "/" becomes
            // PartCode_ and the second part is the box order. Example: "A100/2" gives PartCode_
            // "A100" and box order "2".
            String[] parts = partCode.split("/");
            if (parts.length >= 2) {
                String[] descs = query.getString("Desc_").split("/");
                // Header values are overwritten by each qualifying product line, so the last one
                // in query order wins.
                dataSet.head().setValue("PartCode_", parts[0]);
                dataSet.head().setValue("PartName", descs[0]);
                dataSet.head().setValue("Spec_", query.getString("Spec_"));
                dataSet.head().setValue("Date", query.getFastDate("AppDate_"));
                // The full product code, not the split part, is passed on to collect materials.
                addBomList(handle, query.getString("Code_"), dataSet, tbNo, parts[1]);
            }
        }
        return dataSet.setState(1);
    }

    /**
     * Collects the materials of one product on one BOM and recurses into materials that have their
     * own BOM. Component materials become detail rows; packaging materials are gathered into one
     * text per box order stored on the head.
     */
    private boolean addBomList(IHandle handle, String partCode, DataSet dataSet, String tbNo, String boxOrder) {
        // The three Class2_ labels that qualify a material: the component class and the two
        // packaging classes, translated through Lang.as.
        ArrayList<String> list = new ArrayList<>();
        list.add(Lang.as("部件"));
        list.add(Lang.as("包材"));
        list.add(Lang.as("包材（纸品）"));
        MysqlQuery cdsBomlist = new MysqlQuery(handle);
        cdsBomlist.add("select l1.PartCode_,l1.Genre_,l1.Remark_,l1.AssNum_,l1.BaseNum_,");
        cdsBomlist.add("pi.Spec_,pi.PartType_,pi.Desc_,pi.Class2_,pi.Class3_");
        cdsBomlist.add("from %s b", "BOMB");
        cdsBomlist.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        cdsBomlist.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        SqlWhere where = cdsBomlist.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo());
        where.eq("b.PartCode_", partCode);
        where.eq("b.TBNo_", tbNo);
        where.in("pi.Class2_", list);
        where.AND().eq("l1.BomType_", "").or().eq("l1.BomType_", "MBOM");
        where.build();
        cdsBomlist.openReadonly();

        DataSet classSet = new DataSet();
        if (!cdsBomlist.eof()) {
            while (cdsBomlist.fetch()) {
                String partCodeBom = cdsBomlist.getString("PartCode_");
                String class2 = cdsBomlist.getString("Class2_");
                // Materials in the component class become detail rows tagged with the box order.
                if (Lang.as("部件").equals(class2)) {
                    dataSet.append();
                    dataSet.copyRecord(cdsBomlist.current());
                    dataSet.setValue("boxOrder", boxOrder);
                } else {
                    String class3 = cdsBomlist.getString("Class3_");
                    // Packaging materials are kept only when they have both Class3_ and Spec_,
                    // stored as "Spec=AssNum", for example "30x20=2".
                    if (!Utils.isEmpty(class3) && !Utils.isEmpty(cdsBomlist.getString("Spec_"))) {
                        classSet.append();
                        classSet.setValue("Class3_", class3);
                        classSet.setValue("spec", String.format("%s=%s", cdsBomlist.getString("Spec_"),
                                cdsBomlist.getString("AssNum_")));

                    }
                }

                // 下级料号若另有BOM，则递归取其明细
                MysqlQuery cdsListLower = new MysqlQuery(handle);
                // Any BOM whose BOMB lines contain this material causes recursion, using the first
                // document number returned.
                cdsListLower.add("select TBNo_ from %s", "BOMB");
                cdsListLower.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCodeBom).build();
                cdsListLower.openReadonly();
                if (!cdsListLower.eof())
                    addBomList(handle, partCodeBom, dataSet, cdsListLower.getString("TBNo_"), boxOrder);
            }

            // Packaging entries are grouped by Class3_ and joined with "、", and the trailing
            // separator is removed.
            if (!classSet.eof()) {
                Map<String, List<DataRow>> detailMap = classSet.records()
                        .stream().collect(Collectors.groupingBy(i -> i.getString("Class3_")));

                for (String class3 : detailMap.keySet()) {
                    List<DataRow> value = detailMap.get(class3);
                    StringBuilder result = new StringBuilder();
                    for (DataRow dataRow : value) {
                        String spec = dataRow.getString("spec");
                        result.append(spec).append("、");
                    }
                    if (result.length() > 0)
                        result.deleteCharAt(result.length() - 1);
                    // The first group sets the head field named by the box order to "(box)class3:
                    // specs"; later groups append with two spaces. Example: box "2", class "X",
                    // specs "S1=2" and "S2=1" give "(2)X: S1=2、S2=1".
                    if (Utils.isEmpty(dataSet.head().getString(boxOrder)))
                        dataSet.head().setValue(boxOrder, String.format("(%s)%s: %s", boxOrder, class3, result));
                    else {
                        String oldResult = dataSet.head().getString(boxOrder);
                        dataSet.head().setValue(boxOrder, String.format("%s  %s: %s", oldResult,
                                class3, result));
                    }
                }
            }
        }
        return true;
    }

    /**
     * 通查制程代码取得制程名称
     *
     * @return 服务执行结构
     */
    @DataValidate("ProcCode_")
    public boolean GetProcName() {
        String ProcCode = dataIn().head().getString("ProcCode_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Code_", ProcCode);
        f.setMaximum(1);
        f.add("select Name_ ").add("from %s ", "BOMProcess").open();
        // An unknown process code makes the service fail with a message and return false instead
        // of throwing.
        if (f.dataSet().eof())
            return fail(Lang.as("制程代码不存在请检查！"));

        dataOut().head().setValue("Name_", f.dataSet().getString("Name_"));

        return true;
    }

    // 回传工程主件对应的部件号码
    public boolean GetBOMBDetail() {
        // Returns only the product codes of the given document, with no join or name lookup.
        String TBNo = dataIn().head().getString("TBNo_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select PartCode_ from %s", "BOMB");
        cdsTmp.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", TBNo).build();
        cdsTmp.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Interface form that summarizes products from the caller's own account.
     */
    @Override
    public String GetBOMProducts(String tbNo, boolean showAll) {
        return GetBOMProducts(tbNo, showAll, "");
    }

    //通过用一工程编码获得对应的产品描述
    public String GetBOMProducts(String tbNo, boolean showAll, String supCorpNo) {
        // Builds a short product summary for one document, read from supCorpNo when given or else
        // from the caller's account.
        StringBuilder result = new StringBuilder();
        String corpNo;

        corpNo = this.getCorpNo();
        if (!Utils.isEmpty(supCorpNo))
            corpNo = supCorpNo;
        BuildQuery f = new BuildQuery(this);
        f.byField("bb.CorpNo_", corpNo);
        f.byField("bb.TBNo_", tbNo);
        f.byField("pi.CorpNo_", corpNo);
        // At most three product lines are read, so even showAll lists no more than three products.
        f.setMaximum(3);
        f.add("select bb.PartCode_,pi.Desc_,pi.Spec_ ");
        f.add("from %s bb", "BOMB");
        f.add("inner join %s pi on pi.CorpNo_=bb.CorpNo_ and bb.PartCode_=pi.Code_", "PartInfo");


        MysqlQuery ds = f.open();
        // A single product returns "Desc,Spec" without truncation; zero lines fall through the
        // loop and return an empty string.
        if (ds.size() == 1) {
            return BuildDescSpec(ds.current());
        } else {
            ds.first();
            while (ds.fetch()) {
                String str = BuildDescSpec(ds.current());
                result.append(str).append(";");

            }
            // The trailing ";" is removed by copying all but the last character.
            if (!"".equals(result.toString()))
                result = new StringBuilder(Utils.copy(result.toString(), 1, result.length() - 1));

            // Unless showAll is set, text longer than 50 characters is cut to 47 characters plus
            // "...", giving exactly 50.
            if (result.length() > 50 && !showAll)
                result = new StringBuilder(Utils.copy(result.toString(), 1, 47) + "...");

            return result.toString();
        }
    }

    //通过一组工程单据取得对应的产品描述
    public DataSet GetBOMProductsList(List<String> tbNoList, boolean showAll) {
        // An empty list returns an empty DataSet without querying.
        if (Utils.isEmpty(tbNoList)) {
            return new DataSet();
        }
        StringBuilder result = new StringBuilder();
        String corpNo;
        corpNo = this.getCorpNo();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select bb.TBNo_,bb.PartCode_,pi.Desc_,pi.Spec_ ");
        query.add("from %s bb", "BOMB");
        query.add("inner join %s pi on pi.CorpNo_=bb.CorpNo_ and bb.PartCode_=pi.Code_", "PartInfo");

        query.addWhere().eq("bb.CorpNo_", corpNo)
                .in("bb.TBNo_", tbNoList).eq("pi.CorpNo_", corpNo).build();
        // All documents are read in one query ordered by product line position, then grouped by
        // TBNo_; the HashMap gives no fixed order across documents.
        query.add("order by bb.It_");
        query.open();

        Map<String, List<DataRow>> map = query.records().stream().
                collect(Collectors.groupingBy(item -> item.getString("TBNo_")));
        DataSet ds = new DataSet();
        for (Map.Entry<String, List<DataRow>> entry : map.entrySet()) {
            String item = entry.getKey();
            List<DataRow> list = map.get(item);
            List<String> partCodes = new ArrayList<>();
            // A single product fills Products_, ProductSite 1, Desc_ and Spec_; SearchBOM reads
            // those extra fields only when ProductSite is set.
            if (list.size() == 1) {
                DataRow row = list.get(0);
                // 如果需要简化描述，将result修改为TBNo记录号
                ds.createDataRow().setValue("TBNo_", item).setValue("Products_", BuildDescSpec(row));
                ds.setValue("ProductSite", list.size());
                ds.setValue("Desc_", row.getString("Desc_"));
                ds.setValue("Spec_", row.getString("Spec_"));
                partCodes.add(row.getString("PartCode_"));
            } else {
                // With several products only the first three are summarized and joined with ";",
                // then trimmed and truncated as in GetBOMProducts.
                for (int i = 0; i < (list.size() > 3 ? 3 : list.size()); i++) {
                    String str = BuildDescSpec(list.get(i));
                    result.append(str).append(";");
                    partCodes.add(list.get(i).getString("PartCode_"));
                }
                if (!"".equals(result.toString()))
                    result = new StringBuilder(Utils.copy(result.toString(), 1, result.length() - 1));

                if (result.length() > 50 && !showAll)
                    result = new StringBuilder(Utils.copy(result.toString(), 1, 47) + "...");
                // 如果需要简化描述，将result修改为TBNo记录号
                ds.createDataRow().setValue("TBNo_", item).setValue("Products_", result.toString());
                // result is reset after every multi-product document so summaries do not carry
                // over.
                result = new StringBuilder();
            }
            // PartCode_ holds the first product code and PartCodes up to three codes joined with "
            // ，".
            if (list.size() > 0) {
                ds.setValue("PartCode_", list.get(0).getString("PartCode_"));
                ds.setValue("PartCodes", String.join(" ，", partCodes));
            }
        }
        return ds;
    }


    /**
     * 取得制程表的下一个序号（当前最大序号加1）
     */
    public boolean GetIt() {
        // ifnull makes an empty table give 0, so the next position is 1; the eof branch is only a
        // fallback.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select ifnull(max(It_),0) as RecordCount from %s where CorpNo_='%s' ", "BOMProcess",
                getCorpNo());
        cdsTmp.open();
        if (!cdsTmp.eof())
            dataOut().head().setValue("RecordCount", cdsTmp.getInt("RecordCount") + 1);
        else
            dataOut().head().setValue("RecordCount", 1);
        return true;
    }

    public boolean DownloadDisableProc() {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        // exists() rather than hasValue() is used, so a Disable_ key with a false value still
        // filters for enabled processes only.
        if (dataIn().head().exists("Disable_"))
            f.byField("Disable_", dataIn().head().getBoolean("Disable_"));
        f.add("select * from %s ", "BOMProcess");
        f.setOrderText("order by It_,Code_");
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    public boolean Update_Disable() throws DataQueryException {
        DataRow headIn = this.dataIn().head();
        boolean newDisable = headIn.getBoolean("NewDisable");
        String processCode = headIn.getString("Code_");

        // Sets the disabled flag to NewDisable; a missing process throws.
        EntityOne.open(this, BomProcessEntity.class, processCode)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("%s 制程代码不存在"), processCode)))
                .update(ent -> ent.setDisable_(newDisable));
        return true;
    }

    public boolean DeleteBOMProc() throws DataException {
        String procCode = this.dataIn().head().getString("Code_");
        // Deletion order is fixed: code required, record must exist, record must be disabled, and
        // the process must not be in use.
        if (Utils.isEmpty(procCode))
            throw new DataValidateException(Lang.as("制程代码不允许为空！"));
        EntityOne<BomProcessEntity> cdsTmp = EntityOne.open(this, BomProcessEntity.class, procCode)
                .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("制程代码 %s 未找到！"), procCode)));
        BomProcessEntity entity = cdsTmp.get();
        if (!entity.getDisable_()) {
            throw new DataValidateException(String.format(Lang.as("制程代码 %s 不在停用状态，不允许删除！"), procCode));
        }
        // AppDB.getProcTable(this).exists tells whether the process is in use; if so the delete is
        // refused.
        if (AppDB.getProcTable(this).exists(procCode))
            throw new DataValidateException(String.format(Lang.as("制程 %s 正在使用中，无法删除！"), procCode));

        cdsTmp.delete();
        return true;
    }

	/**
	 * 删除BOM使用的材料，若该工序下已无材料则同时删除该工序
	 * 
	 * @param dataIn TBNo_:单头编号，It_:整型 数据集
	 * @throws DataQueryException
	 */
	public boolean DeleteBOMPartList(IHandle handle, DataSet dataIn) throws DataQueryException {
		// Deletes listed material lines one by one and removes the matching process line once no
		// material uses that process.
		if (!SecurityPolice.check(this, "make.base.data", "update"))
			return this.fail(Lang.as("您没有BOM表修改权限，无法修改材料清单！"));
		dataIn.first();
		while (dataIn.fetch()) {
			String tbNo = dataIn.getString("TBNo_");
			int it = dataIn.getInt("It_");

			// 按ID查找目标数据
			EntityOne<BomL1Entity> boml1 = EntityOne.open(this, BomL1Entity.class, new String[] { tbNo, String.valueOf(it) })
					.isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("单据编号 %s 不存在！"), tbNo)));
			// The line's process code is kept before deletion, because the entity is gone
			// afterwards.
			String procCode_ = boml1.get().getProcCode_(); // 选配工序
			
			// Each input row gets its own transaction, so rows processed before a failing row stay
			// deleted.
			try (Transaction tx = new Transaction(this)) {
				// 记录变更日志
				TBChangeLog obj = new TBChangeLog();
				obj.setTb(TBType.OM.name());
				obj.setTbNo(tbNo);
				obj.setIt(it);
				obj.setLog(Lang.as("删除BOM使用材料"));
				obj.setField("PartCode_");
				obj.setFieldName(Lang.as("商品编号"));
				obj.setOldValue(boml1.get().getPartCode_());
				obj.setNewValue("");
				obj.save(this);
				// 删除BOM选配的材料
				boml1.delete();

				// 判断该工序选配的材料是否全部清空
				// 1.是，删除BOML2工序数据
				// 2.否，不做处理
				boolean result = EntityMany.open(this, BomL1Entity.class, where -> {
					where.eq("TBNo_", tbNo);
					where.eq("ProcCode_", procCode_);
				}).isEmpty();
				// When no material line of this document uses the process any more, the process
				// line for it is deleted too.
				if (result) {
					EntityOne<BomL2Entity> boml2 =EntityOne.open(this, BomL2Entity.class, where ->
					{
						where.eq("TBNo_", tbNo);
						where.eq("ProcCode_", procCode_);});
					boml2.delete();
				}
				tx.commit();
			}
		}
		return true;
	}

	
	/**
	 * 查找BOM的适用单品
	 *
	 * @throws DataQueryException 
	 */
	public boolean SearchBOMB() throws DataQueryException {
		// Returns product lines with description and specification; a document without product
		// lines raises a not-found exception.
		String TBNo = this.dataIn().head().getString("TBNo_");

		MysqlQuery cdsTmp = new MysqlQuery(this);
		cdsTmp.add("select b.It_,b.PartCode_,b.AppUser_,b.AppDate_,b.UpdateUser_,b.UpdateDate_,pi.Desc_,pi.Spec_");
		cdsTmp.add("from %s b", "BOMB");
		cdsTmp.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
		cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), Utils.safeString(TBNo));
		cdsTmp.open();
		if (!cdsTmp.eof()) {
			this.dataOut().appendDataSet(cdsTmp);
			boolean Result = true;
			return Result;
		} else
			throw new DataQueryException(String.format(Lang.as("单据编号为 %s 的BOM不存在适用产品信息！"), TBNo));
	}

	/**
	 * 查找BOM的材料
	 */
	public boolean SearchBOML1() {
		String TBNo = this.dataIn().head().getString("TBNo_");

		MysqlQuery cdsTmp = new MysqlQuery(this);
		cdsTmp.add("select l1.CorpNo_,l1.It_,l1.ProcCode_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.Unit_,");
		cdsTmp.add("l1.LoseRate_,l1.FixedLoss_,l1.AxleNum_,l1.Remark_,bp.Name_ as ProcName_,pi.Desc_,pi.Spec_");
		cdsTmp.add("from %s l1", "BOML1");
		// Inner joins to BOMProcess and PartInfo drop material lines whose process or material is
		// missing from those tables.
		cdsTmp.add("inner join %s bp on l1.CorpNo_=bp.CorpNo_ and l1.ProcCode_=bp.Code_", "BOMProcess");
		cdsTmp.add("inner join %s pi on l1.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
		cdsTmp.add("where l1.CorpNo_='%s' and l1.TBNo_='%s'", this.getCorpNo(), Utils.safeString(TBNo));
		cdsTmp.open();
		this.dataOut().appendDataSet(cdsTmp);
		return true;
	}
	
	/**
	 * 查找BOM的工序
	 */
	public boolean SearchBOML2() {
		String TBNo = this.dataIn().head().getString("TBNo_");

		MysqlQuery cdsTmp = new MysqlQuery(this);
		cdsTmp.add("select l2.It_,l2.ProcCode_,l2.ProcUP_,l2.MakeUP_,l2.Remark_,bp.Name_ as ProcName_");
		cdsTmp.add("from %s l2", "BOML2");
		cdsTmp.add("inner join %s bp on l2.CorpNo_=bp.CorpNo_ and l2.ProcCode_=bp.Code_", "BOMProcess");
		// Only process lines with an empty BomType_ or MBOM are returned.
		cdsTmp.add("where l2.CorpNo_='%s' and l2.TBNo_='%s' and (l2.BomType_='' or l2.BomType_='%s')", this.getCorpNo(), Utils.safeString(TBNo), "MBOM");
		cdsTmp.open();
		this.dataOut().appendDataSet(cdsTmp);
		return true;
	}
	

	/**
	 * 将一个BOM内容复制给另一个不存在的新的编号
	 * 1.获取输入的单据编号
	 * 2.获取历史BOM
	 * 2.1获取历史BOM的表头信息
	 * 2.2获取历史BOM的单身信息
	 * 2.3获取历史BOM的材料信息
	 * 2.4获取历史BOM的工序信息
	 * 3.根据历史BOM的表头信息生成新BOM的表头信息
	 * 3.1将历史BOM的表头信息复制到新生成的BOM的表头信息中
	 * 3.2为新BOM生成新的单号
	 * 3.3设置BOM的相关信息
	 * 4.根据历史BOM的单身信息生成新BOM的单身信息
	 * 4.1将历史BOM的单身信息复制到新生成的BOM的单身信息中
	 * 5.根据历史BOM的材料信息生成新BOM的材料信息
	 * 5.1将历史BOM的材料信息复制到新生成的BOM的材料信息中
	 * 6.根据历史BOM的工序信息生成新BOM的工序信息
	 * 6.1将历史BOM的工序信息复制到新生成的BOM的工序中
	 */
	@Override
	public boolean AppendBOM() throws DataQueryException {
		// Copies an existing BOM to a new document number: header, product lines, material lines
		// and process lines, in one transaction.
		try (Transaction tx = new Transaction(this)) {
			// 获取各个表
			BuildQuery f1 = new BuildQuery(this); // BOMH
			BuildQuery f2 = new BuildQuery(this); // BOMH
			BuildQuery f3 = new BuildQuery(this); // BOMB
			BuildQuery f4 = new BuildQuery(this); // BOMB
			BuildQuery f5 = new BuildQuery(this); // BOML1
			BuildQuery f6 = new BuildQuery(this); // BOML1
			BuildQuery f7 = new BuildQuery(this); // BOML2
			BuildQuery f8 = new BuildQuery(this); // BOML2
			
			// 获取历史BOM的单号
			String TBNo = this.dataIn().head().getString("TBNo_");
			// When PartCode_ is given, the copy gets that one product instead of the source's
			// product lines.
			String partCode = this.dataIn().head().getString("PartCode_");

			// 获取历史BOM
			// 历史BOM表头信息
			f1.byField("CorpNo_", this.getCorpNo());// 历史客户代码
			f1.byField("TBNo_", TBNo);// 历史BOM单号
			f1.setMaximum(1);
			f1.add("select * ");
			f1.add("from %s ", "BOMH");
			f1.open();

			// A missing source header stops the copy before anything is written.
			if (f1.dataSet().eof())
				throw new DataQueryException(String.format(Lang.as("不存在单据编号为 %s 的历史BOM，无法复制！"), TBNo));

			// 将历史BOM的表头信息复制一份给新生成的BOM
			f2.setMaximum(0);
			f2.add("select * ");
			f2.add("from %s", "BOMH");
			f2.open();
			f2.dataSet().append();
			// Only these header fields are carried over; number, date, version, status and audit
			// fields are newly set.
			f2.dataSet().copyRecord(f1.dataSet().current(),
					new String[] { "CorpNo_", "TB_", "CusCode_", "ManageNo_", "Remark_", "PartCode_" });
			// The new document number is generated here and read back from f2 for every line
			// below.
			f2.dataSet().setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.OM)); // 单号
			f2.dataSet().setValue("TBDate_", new FastDate()); // 单据日期
			f2.dataSet().setValue("Ver_", 0); // 版本号
			f2.dataSet().setValue("Status_", 0); // 状态
			f2.dataSet().setValue("Final_", false); // 是否系统生成
			f2.dataSet().setValue("UpdatePartLevel_", true); // 是否更新零件的层序
			f2.dataSet().setValue("AppUser_", this.getUserCode());// 创建人
			f2.dataSet().setValue("AppDate_", new Datetime());// 创建时间
			f2.dataSet().setValue("UpdateUser_", this.getUserCode());// 修改人
			f2.dataSet().setValue("UpdateDate_", new Datetime());// 修改时间
			f2.dataSet().post();
			this.dataOut().head().setValue("TBNo_", f2.dataSet().getString("TBNo_")); // 获取生成后的BOM的单号

			// 历史BOM单身信息，若传入了商品编号则以该商品作为单身
			if (Utils.isEmpty(partCode)) {
				// Without PartCode_ the source product lines are read from the database.
				f3.byField("CorpNo_", this.getCorpNo());// 历史客户代码
				f3.byField("TBNo_", TBNo);// 历史BOM单号
				f3.add("select * from %s ", "BOMB");
				f3.open();
			} else {
				// With PartCode_, one in-memory product row (It_ 1) is built with storage
				// disabled, so it only feeds the copy loop and is never saved itself.
				f3.dataSet().disableStorage().append().setValue("CorpNo_", getCorpNo());
				f3.dataSet().setValue("It_", "1").setValue("PartCode_", partCode);
			}

			// 历史BOM不存在单身信息，则抛出异常
			if (f3.dataSet().eof())
				throw new DataQueryException(String.format(Lang.as("单据编号为 %s 的BOM不存在单身信息，无法复制！"), TBNo));

			// 将历史BOM的单身信息复制一份给新生成的BOM
			f4.setMaximum(0);
			f4.add("select * ");
			f4.add("from %s", "BOMB");
			f4.open();
			while (!f3.dataSet().eof()) {
				f4.dataSet().append();
				// Product lines keep account, position and product code; TBNo_ and audit fields
				// are replaced.
				f4.dataSet().copyRecord(f3.dataSet().current(), new String[] { "CorpNo_", "It_", "PartCode_" });
				f4.dataSet().setValue("TBNo_", f2.dataSet().getString("TBNo_")); // 该条BOM的单号
				f4.dataSet().setValue("Final_", false); // 是否系统生成
				f4.dataSet().setValue("AppUser_", this.getUserCode());// 创建人
				f4.dataSet().setValue("AppDate_", new Datetime());// 创建时间
				f4.dataSet().setValue("UpdateUser_", this.getUserCode());// 修改人
				f4.dataSet().setValue("UpdateDate_", new Datetime());// 修改时间
				f4.dataSet().post();
				f3.dataSet().next();
			}

			// 历史BOM的材料信息
			f5.byField("CorpNo_", this.getCorpNo());// 历史客户代码
			f5.byField("TBNo_", TBNo);// 历史BOM单号
			f5.add("select * from %s ", "BOML1");
			f5.open();
			// 历史BOM不存在材料信息,不抛异常

			// 历史BOM存在材料信息
			if (!f5.dataSet().eof()) {
				// Material lines are copied only when the source has them; a BOM without materials
				// is still copied.
				f6.setMaximum(0);
				f6.add("select * ");
				f6.add("from %s", "BOML1");
				f6.open();

				// 将历史BOM的材料信息复制到新生成的BOM的材料信息中
				while (!f5.dataSet().eof()) {
					f6.dataSet().append();
					// The listed columns and BomType_ are kept, so EBOM and MBOM lines are copied
					// alike.
					f6.dataSet().copyRecord(f5.dataSet().current(), new String[] { "CorpNo_", "It_", "ProcCode_", "PartCode_",
							"AssNum_", "BaseNum_", "Unit_", "LoseRate_", "FixedLoss_", "AxleNum_", "Remark_", "Genre_", "Select_", "AtCost_" });
					f6.dataSet().setValue("TBNo_", f2.dataSet().getString("TBNo_")); // 新生成BOM的单号
					f6.dataSet().setValue("BomType_", f5.dataSet().getString("BomType_")); // 新生成BOM的类型
					f6.dataSet().setValue("Final_", false); // 是否系统生成
					f6.dataSet().setValue("AppUser_", this.getUserCode());// 创建人
					f6.dataSet().setValue("AppDate_", new Datetime());// 创建时间
					f6.dataSet().setValue("UpdateUser_", this.getUserCode());// 修改人
					f6.dataSet().setValue("UpdateDate_", new Datetime());// 修改时间
					f6.dataSet().post();
					f5.dataSet().next();
				}
			}

			// 历史BOM的工序信息
			f7.byField("CorpNo_", this.getCorpNo());// 历史客户代码
			f7.byField("TBNo_", TBNo);// 历史BOM单号
			f7.add("select * from %s ", "BOML2");
			f7.open();
			// 历史BOM不存在工序信息,不抛异常

			// 历史BOM存在工序信息
			if (!f7.dataSet().eof()) {
				f8.setMaximum(0);
				f8.add("select * ");
				f8.add("from %s", "BOML2");
				f8.open();

				// 将历史BOM的工序信息复制到新生成的BOM的工序信息中
				while (!f7.dataSet().eof()) {
					f8.dataSet().append();
					f8.dataSet().copyRecord(f7.dataSet().current(),
							new String[] { "CorpNo_", "It_", "ProcCode_", "ProcUP_", "MakeUP_", "Remark_" });
					f8.dataSet().setValue("TBNo_", f2.dataSet().getString("TBNo_")); // 新生成BOM的单号
					f8.dataSet().setValue("BomType_", f7.dataSet().getString("BomType_")); // 新生成BOM的类型
					// Standard time is recalculated from the current work steps instead of copying
					// the source value.
					f8.dataSet().setValue("StandardTime_", this.getProcStdHour(f7.dataSet().getString("ProcCode_")));
					f8.dataSet().setValue("Final_", false); // 是否系统生成
					f8.dataSet().setValue("AppUser_", this.getUserCode());// 创建人
					f8.dataSet().setValue("AppDate_", new Datetime());// 创建时间
					f8.dataSet().setValue("UpdateUser_", this.getUserCode());// 修改人
					f8.dataSet().setValue("UpdateDate_", new Datetime());// 修改时间
					f8.dataSet().post();
					f7.dataSet().next();
				}
			}
			tx.commit();
		}
		return true;
	}


	/**
	 * 根据传进来的父件规格获取替换的材料
	 * 1.汇总传入的全部父件规格
	 * 2.按品名和规格查找匹配的商品
	 * 3.循环遍历传入的父件规格，输出匹配的商品信息
	 * 
	 * @return true/false
	 */
	@Override
	public boolean ReplaceBOML1() {
		// Finds replacement parts: for each input row, a part with the requested Desc_ whose Spec_
		// equals the row's ParentSpec.
		try (Transaction tx = new Transaction(this)) {
			BuildQuery f1 = new BuildQuery(this);
			String Spec = "";			
			
			// 汇总传入的父件规格
			dataIn().first();
			while (!dataIn().eof()) {
				// Specifications are made SQL-safe with Utils.safeString, quoted and joined into
				// an IN list, for example 'a','b'.
				if ("".equals(Spec))
					Spec = String.format("'%s'", Utils.safeString(dataIn().getString("ParentSpec")));
				else
					Spec += String.format(",'%s'", Utils.safeString(dataIn().getString("ParentSpec")));

				dataIn().next();
			}

			// 通过规格查找出匹配的全部父件
			f1.byField("CorpNo_", this.getCorpNo());
			f1.byField("Desc_", dataIn().head().getString("Desc_"));
			f1.byParam(String.format("Spec_ in (%s)", Spec));
			f1.add("select Code_, Desc_, Spec_, Unit_ from %s", "PartInfo");
			f1.open();

			if (f1.dataSet().size() > 0) {
				dataIn().first();
				while (!dataIn().eof()) {
					// Each input row whose ParentSpec matches a found part produces one output
					// row; when several parts share that spec, locate() picks the first.
					if (f1.dataSet().locate("Spec_", dataIn().getString("ParentSpec"))) {
						// 获取匹配的数据
						dataOut().append();
						dataOut().setValue("ParentCode_", dataIn().getString("ParentCode_"));
						dataOut().setValue("ParentSpec", dataIn().getString("ParentSpec"));
						dataOut().setValue("PartCode_", f1.dataSet().getString("Code_"));
						dataOut().setValue("Desc_", f1.dataSet().getString("Desc_"));
						dataOut().setValue("Spec_", f1.dataSet().getString("Spec_"));
						dataOut().setValue("Unit_", f1.dataSet().getString("Unit_"));
					}

					dataIn().next();
				}
			}
			tx.commit();
		}
		return true;
	}
	
	
	/**
	 * 根据传进来的成品信息复制一份新的BOM
	 * 1.获取历史BOM单号，新的成品的代码
	 * 2.获取历史BOM
	 * 2.1获取历史BOM的表头信息
	 * 2.2获取历史BOM的单身信息
	 * 2.3获取历史BOM的工序信息
	 * 3.根据历史BOM的表头信息生成新BOM的表头信息
	 * 3.1将历史BOM的表头信息复制到新生成的BOM的表头信息中
	 * 3.2为新BOM生成新的单号
	 * 3.3设置新的商品代码
	 * 3.4设置单据日期、版本号、状态、是否系统生成
	 * 3.5设置创建人、创建时间、修改人、修改时间
	 * 4.根据历史BOM的表头单身信息生成新BOM的单身信息
	 * 4.1将历史BOM的单身信息复制到新生成的BOM的单身信息中
	 * 5.将传入的材料信息写入新生成的BOM
	 * 6.根据历史BOM的工序信息生成新BOM的工序信息
	 * 6.1将历史BOM的单身工序信息复制一份给新生成的BOM
	 */
	@Override
	public boolean EasyAppendBOM() throws DataQueryException {
		// Like AppendBOM, but every copied product line gets the new PartCode_ and the material
		// lines come from dataIn instead of the source BOM.
		try (Transaction tx = new Transaction(this)) {
			// 获取各个表
			BuildQuery f1 = new BuildQuery(this); // BOMH
			BuildQuery f2 = new BuildQuery(this); // BOMH
			BuildQuery f3 = new BuildQuery(this); // BOMB
			BuildQuery f4 = new BuildQuery(this); // BOMB
			BuildQuery f6 = new BuildQuery(this); // BOML1
			BuildQuery f7 = new BuildQuery(this); // BOML2
			BuildQuery f8 = new BuildQuery(this); // BOML2

			// 获取历史BOM的单号
			String TBNo = this.dataIn().head().getString("TBNo_");
			String PartCode = this.dataIn().head().getString("PartCode_");

			// 获取历史BOM
			// 历史BOM表头信息
			f1.byField("CorpNo_", this.getCorpNo());// 历史客户代码
			f1.byField("TBNo_", TBNo);// 历史BOM单号
			f1.setMaximum(1);
			f1.add("select * ");
			f1.add("from %s ", "BOMH");
			f1.open();

			if (f1.dataSet().eof())
				throw new DataQueryException(String.format(Lang.as("不存在单据编号为 %s 的历史BOM，无法复制！"), TBNo));

			// 将历史BOM的表头信息复制一份给新生成的BOM
			f2.setMaximum(0);
			f2.add("select * ");
			f2.add("from %s", "BOMH");
			f2.open();
			f2.dataSet().append();
			// PartCode_ is not copied from the source header; the new product code is set on the
			// next line.
			f2.dataSet().copyRecord(f1.dataSet().current(),
					new String[] { "CorpNo_", "TB_", "CusCode_", "ManageNo_", "Remark_"});
			f2.dataSet().setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.OM)); // 单号
			f2.dataSet().setValue("PartCode_", PartCode); // 新复制的成品的代码
			f2.dataSet().setValue("TBDate_", new FastDate()); // 单据日期
			f2.dataSet().setValue("Ver_", 0); // 版本号
			f2.dataSet().setValue("Status_", 0); // 状态
			f2.dataSet().setValue("Final_", false); // 是否系统生成
			f2.dataSet().setValue("AppUser_", this.getUserCode());// 创建人
			f2.dataSet().setValue("AppDate_", new Datetime());// 创建时间
			f2.dataSet().setValue("UpdateUser_", this.getUserCode());// 修改人
			f2.dataSet().setValue("UpdateDate_", new Datetime());// 修改时间
			f2.dataSet().post();
			this.dataOut().head().setValue("TBNo_", f2.dataSet().getString("TBNo_")); // 获取生成后的BOM的单号

			// 历史BOM单身信息
			f3.byField("CorpNo_", this.getCorpNo());// 历史客户代码
			f3.byField("TBNo_", TBNo);// 历史BOM单号
			f3.add("select * from %s ", "BOMB");
			f3.open();
			// 历史BOM不存在单身信息，则抛出异常
			if (f3.dataSet().eof())
				throw new DataQueryException(String.format(Lang.as("单据编号为 %s 的BOM不存在单身信息，无法复制！"), TBNo));

			// 将历史BOM的单身信息复制一份给新生成的BOM
			f4.setMaximum(0);
			f4.add("select * ");
			f4.add("from %s", "BOMB");
			f4.open();
			while (!f3.dataSet().eof()) {
				f4.dataSet().append();
				// Only account and position are copied; every product line then carries the same
				// new product code.
				f4.dataSet().copyRecord(f3.dataSet().current(), new String[] { "CorpNo_", "It_" });
				f4.dataSet().setValue("TBNo_", f2.dataSet().getString("TBNo_")); // 该条BOM的单号
				f4.dataSet().setValue("PartCode_", PartCode); // 填充新选择的成品在BOM中
				f4.dataSet().setValue("Final_", false); // 是否系统生成
				f4.dataSet().setValue("AppUser_", this.getUserCode());// 创建人
				f4.dataSet().setValue("AppDate_", new Datetime());// 创建时间
				f4.dataSet().setValue("UpdateUser_", this.getUserCode());// 修改人
				f4.dataSet().setValue("UpdateDate_", new Datetime());// 修改时间
				f4.dataSet().post();
				f3.dataSet().next();
			}

			// 填充导入的BOM材料到复制的BOM中
			if (!dataIn().eof()) {
				// Material lines are added only when the request holds rows; each row becomes a
				// line with BomType_ "".
				f6.setMaximum(0);
				f6.add("select * ");
				f6.add("from %s", "BOML1");
				f6.open();

				// 将导入的材料信息写入新生成的BOM的材料信息中
				dataIn().first();
				while (!dataIn().eof()) {
					f6.dataSet().append();
					f6.dataSet().copyRecord(dataIn().current(), new String[] { "CorpNo_", "It_", "ProcCode_", "PartCode_",
							"AssNum_", "BaseNum_", "Unit_", "LoseRate_", "FixedLoss_", "AxleNum_", "Remark_" });
					f6.dataSet().setValue("TBNo_", f2.dataSet().getString("TBNo_")); // 新生成BOM的单号
					f6.dataSet().setValue("Final_", false); // 是否系统生成
					f6.dataSet().setValue("BomType_", ""); // 新生成BOM的类型
					f6.dataSet().setValue("AppUser_", this.getUserCode());// 创建人
					f6.dataSet().setValue("AppDate_", new Datetime());// 创建时间
					f6.dataSet().setValue("UpdateUser_", this.getUserCode());// 修改人
					f6.dataSet().setValue("UpdateDate_", new Datetime());// 修改时间
					f6.dataSet().post();
					dataIn().next();
				}
			}
		
			// 历史BOM的工序信息
			f7.byField("CorpNo_", this.getCorpNo());// 历史客户代码
			f7.byField("TBNo_", TBNo);// 历史BOM单号
			f7.add("select * from %s ", "BOML2");
			f7.open();
			// 历史BOM不存在工序信息,不抛异常

			// 历史BOM存在工序信息
			if (!f7.dataSet().eof()) {
				f8.setMaximum(0);
				f8.add("select * ");
				f8.add("from %s", "BOML2");
				f8.open();

				// 将历史BOM的工序信息复制到新生成的BOM的工序信息中
				while (!f7.dataSet().eof()) {
					f8.dataSet().append();
					f8.dataSet().copyRecord(f7.dataSet().current(),
							new String[] { "CorpNo_", "It_", "ProcCode_", "ProcUP_", "MakeUP_", "Remark_" });
					f8.dataSet().setValue("BomType_", f7.dataSet().getString("BomType_")); // 新生成BOM的类型
					f8.dataSet().setValue("TBNo_", f2.dataSet().getString("TBNo_")); // 新生成BOM的单号
					f8.dataSet().setValue("Final_", false); // 是否系统生成
					f8.dataSet().setValue("StandardTime_", this.getProcStdHour(f7.dataSet().getString("ProcCode_")));
					f8.dataSet().setValue("AppUser_", this.getUserCode());// 创建人
					f8.dataSet().setValue("AppDate_", new Datetime());// 创建时间
					f8.dataSet().setValue("UpdateUser_", this.getUserCode());// 修改人
					f8.dataSet().setValue("UpdateDate_", new Datetime());// 修改时间
					f8.dataSet().post();
					f7.dataSet().next();
				}
			}
			tx.commit();
		}
		return true;
	}

	/**
	 * 用于显示BOM的详细子阶配置表
	 */
	public boolean ExpandBOM() {
		// Expands the effective BOM of PartCode_ one level into dataOut, hiding prices when report
		// options say so.
		String PartCode = dataIn().head().getString("PartCode_");
		ReportOptions report = new ReportOptions(this);
		// Prices are shown unless the user's ShowInUP option equals upHide.
		boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;
		ExpandBOMDetail(PartCode, "", showInUP);
		return true;
	}

    /**
     * 查询产品生产BOM各制程的工价
     */
    public boolean LaborCost() {
        String PartCode = dataIn().head().getString("PartCode_");

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.PartCode_", PartCode);
        f.byField("b.Final_", true);
        // Only effective BOMs without a customer code (in-house) are used, with process lines of
        // empty type or MBOM.
        f.byParam("ifnull(h.CusCode_,'')=''"); // 只取本厂制
        f.byParam(String.format("l2.BomType_='' or l2.BomType_='%s'", "MBOM"));
        f.add("select h.CorpNo_,h.TBNo_,L2.ProcCode_,l2.ProcUP_,l2.MakeUP_,bp.Name_ ");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH", "BOMB");
        f.add("inner join %s l2 on b.CorpNo_=l2.CorpNo_ and", "BOML2");
        f.add("b.TBNo_=l2.TBNo_ and l2.Final_=1");
        f.add("inner join %s bp on bp.CorpNo_=l2.CorpNo_ and bp.Code_=l2.ProcCode_", "BOMProcess");
        MysqlQuery ds = f.open();

        ReportOptions report = new ReportOptions(this);
        boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;

        // One query object is reused for every price lookup in getProcAmount, which clears it each
        // time.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        while (ds.fetch()) {
            dataOut().append();
            dataOut().setValue("ProcCode_", ds.getString("ProcCode_"));
            dataOut().setValue("ProcName_", ds.getString("Name_"));
            // The process amount is the newest delegated or daily-report price for this product
            // and process, falling back to the BOM's ProcUP_.
            dataOut().setValue("ProcAmount_", getProcAmount(cdsTmp, PartCode, ds.getString("ProcCode_"), ds.getDouble("ProcUP_")));
            dataOut().setValue("MakeAmount_", ds.getDouble("MakeUP_"));

            // Hidden prices set both amounts to 0 after they were calculated.
            if (!showInUP) {
                dataOut().setValue("ProcAmount_", 0);
                dataOut().setValue("MakeAmount_", 0);
            }
        }

        return true;
    }

    /**
     * Price lookup order: newest effective outsourcing price for the part and process, then newest
     * effective daily production price, then def.
     */
    private double getProcAmount(MysqlQuery cdsTmp, String partCode, String procCode, double def) {
        cdsTmp.clear();
        cdsTmp.setMaximum(1);
        cdsTmp.add("select b.OriUP_ from %s h", "ProcDeputeH");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProcDeputeB");
        cdsTmp.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.ProcCode_", procCode).eq("h.Final_", 1)
                .eq("b.PartCode_", partCode).build();
        cdsTmp.add("order by h.TBDate_ desc");
        cdsTmp.open();

        // The query is limited to one row and ordered by header date descending, so the newest
        // record wins.
        if (!cdsTmp.eof())
            return cdsTmp.getDouble("OriUP_");

        cdsTmp.clear();
        cdsTmp.setMaximum(1);
        cdsTmp.add("select b.OriUP_ from %s h", "ProDayH");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        cdsTmp.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.ProcCode_", procCode).eq("b.Final_", 1)
                .eq("b.PartCode_", partCode).build();
        cdsTmp.add("order by h.TBDate_ desc");
        cdsTmp.open();

        return cdsTmp.eof() ? def : cdsTmp.getDouble("OriUP_");
    }

    /**
     * 取当前为产品的原始单价
     *
     * @throws DataValidateException
     */
    public boolean getProcUp() throws DataValidateException {
        DataRow dataIn = dataIn().head();
        // Both keys must be present; an empty value still counts as present here.
        if (!dataIn.exists("ProcCode_") || !dataIn.exists("TBNo_")) {
            throw new DataValidateException(Lang.as("调用参数不足，无法执行！"));
        }
        String procCode = dataIn.getString("ProcCode_");
        String tbNo = dataIn.getString("TBNo_");
        double oriUP = getOriUP(tbNo, procCode);
        // getOriUP returns -1 when nothing was found, so no row is output in that case; a real
        // price of 0 still produces a row.
        if (oriUP > -1) {
            dataOut().append();
            dataOut().setValue("OriUp_", oriUP);
        }
        return true;
    }

    /**
     * Lists non-voided BOMs whose material lines use OldPartCode, with customer name and product
     * summary.
     */
    @DataValidate(value = "OldPartCode", message = "被替换的旧料号不允许为空！")
    public boolean searchBOMHL1() {
        DataRow headIn = dataIn().head();
        String oldPartCode = headIn.getString("OldPartCode");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select l1.TBNo_,h.Remark_,h.TBDate_,h.ManageNo_,h.Ver_,h.Status_,h.CusCode_");
        ds.add("from %s l1", "BOML1");
        // The join to BOMB and PartInfo allows searching by product; a BOM with several products
        // can appear once per product.
        ds.add("inner join %s h on l1.CorpNo_=h.CorpNo_ and l1.TBNo_=h.TBNo_ and h.Status_>-1", "BOMH");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMB");
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        ds.addWhere().eq("l1.CorpNo_", getCorpNo()).eq("l1.PartCode_", oldPartCode).build();

        // 查找产品名称或规格
        SqlWhere where = new SqlWhere();
        // The search text is matched against product description or specification, wrapped in
        // parentheses so the OR stays inside it.
        if (headIn.hasValue("SearchText_")) {
            where.like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            where.or().like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        if (where.size() > 0) {
            ds.add("and (%s)", where);
        }
        ds.open();

        DataSet dataOut = dataOut().appendDataSet(ds);
        while (dataOut.fetch()) {
            String cusCode = dataOut.getString("CusCode_");
            // Codes starting with "S" resolve as suppliers; others, including empty, as customers.
            if (!Utils.isEmpty(cusCode) && cusCode.startsWith("S")) {
                var supList = EntityQuery.findBatch(this, SupInfoEntity.class);
                dataOut.setValue("CusName", supList.getOrDefault(SupInfoEntity::getShortName_, cusCode));
            } else {
                var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                dataOut.setValue("CusName", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            }
            dataOut.setValue("Products_", this.GetBOMProducts(dataOut.getString("TBNo_"),false));
        }
        return true;
    }

    /**
     * Replaces OldPartCode with NewPartCode and NewUnit on every matching material line of one BOM
     * and writes a one-year history record.
     */
    public boolean modifyBOMHL1() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String oldPartCode = headIn.getString("OldPartCode");
        String newPartCode = headIn.getString("NewPartCode");

        DataValidateException.stopRun(Lang.as("BOM单号不允许为空！"), "".equals(tbNo));
        DataValidateException.stopRun(Lang.as("被替换的料号不允许为空！"), "".equals(oldPartCode));
        DataValidateException.stopRun(Lang.as("替换料号不允许为空！"), "".equals(newPartCode));

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("PartCode_", oldPartCode);
        f.byField("TBNo_", tbNo);
        f.add("select * from %s ", "BOML1");
        MysqlQuery ds = f.open();
        // Every matching line is changed, so a material used in several processes is replaced in
        // all of them.
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("PartCode_", newPartCode);
            ds.setValue("Unit_", headIn.getString("NewUnit"));
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        // 修改完成后，记录日志
        String tempStr = String.format(Lang.as("%s 将BOM表 %s 的使用材料 %s 替换成了 %s ！"), this.getSession().getUserName(), tbNo, oldPartCode, newPartCode);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Searches material lines of non-voided BOMs by material or product text, process and unit
     * match, one row per line.
     */
    public DataSet searchBOMHL1Lsit(IHandle handle, DataRow headIn) {
        boolean unitStatus = headIn.getBoolean("UnitStatus");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select l1.TBNo_,l1.It_,l1.ProcCode_,l1.Remark_,h.TBDate_,p.Desc_,p.Spec_,");
        ds.add("l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.AxleNum_,h.Status_,");
        ds.add("l1.Unit_ as OldUnit_,p.Unit_ as NewUnit_");
        ds.add("from %s l1", "BOML1");
        ds.add("inner join %s h on l1.CorpNo_=h.CorpNo_ and l1.TBNo_=h.TBNo_ and h.Status_>-1", "BOMH");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMB");
        ds.add("inner join %s p on l1.CorpNo_=p.CorpNo_ and l1.PartCode_=p.Code_", "PartInfo");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("l1.CorpNo_", this.getCorpNo());
        // 查找材料料号、名称或规格，以及产品料号、名称或规格
        SqlWhere search = where.AND();
        // SearchText_ matches the material description or specification by LIKE, or its code
        // exactly.
        if (headIn.hasValue("SearchText_")) {
            search.like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().eq("l1.PartCode_", headIn.getString("SearchText_"));
        }
        // Products_ matches the product description or specification by LIKE, or the product code
        // exactly, ANDed with the material search.
        if (headIn.hasValue("Products_")) {
            search.AND().like("pi.Desc_", headIn.getString("Products_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("pi.Spec_", headIn.getString("Products_"), SqlWhere.LinkOptionEnum.All)
                    .or().eq("b.PartCode_", headIn.getString("Products_"));
        }
        if (headIn.hasValue("newProcCode")) {
            where.eq("ProcCode_", headIn.getString("newProcCode"));
        }
        where.build();
        // UnitStatus true keeps lines whose unit equals the part master unit, false keeps lines
        // where they differ, and an absent value applies no unit filter.
        if (headIn.hasValue("UnitStatus")) {
            if (unitStatus) {
                ds.add("and l1.Unit_=p.Unit_");
            } else {
                ds.add("and l1.Unit_<>p.Unit_");
            }
        }
        // Grouping by TBNo_ and It_ collapses rows repeated by several product lines into one row
        // per material line.
        ds.add("group by l1.TBNo_,l1.It_");
        // 返回条数，最多50000条
        int maxRecord = headIn.getInt("MaxRecord_");
        // MaxRecord_ is capped at 50000; 120000 becomes 50000.
        maxRecord = maxRecord > 50000 ? 50000 : maxRecord;
        ds.setMaximum(maxRecord);
        ds.openReadonly();
        var procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        DataSet dataOut = dataOut().appendDataSet(ds);
        while (dataOut.fetch()) {
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, dataOut.getString("ProcCode_"));
            dataOut.setValue("procName", procName);
            dataOut.setValue("Products_", this.GetBOMProducts(dataOut.getString("TBNo_"),false));
        }
        return dataOut.setState(1);
    }

    /**
     * Applies the header values to each listed line (TBNo_, It_), changing only fields the header
     * carries and logging each change, all in one transaction.
     */
    public DataSet modifyBOMHL1List(IHandle handle, DataSet dataIn) throws DataValidateException {
        if (!SecurityPolice.check(this, "make.base.data", "update")) {
            throw new DataValidateException(Lang.as("您没有BOM表修改权限，无法修改！"));
        }
        // One transaction covers all rows, so a failure on any row saves none of them.
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                int it = dataIn.getInt("It_");
                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select * from %s", "BOML1");
                ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
                ds.open();
                DataValidateException.stopRun(String.format(Lang.as("找不到BOM表 %s 序 %s 的材料清单"), tbNo, it), ds.eof());
                ds.edit();
                // Old values are read before any setValue so the change logs hold the stored
                // values.
                String oldProcCode = ds.getString("ProcCode_");
                double oldAssNum = ds.getDouble("AssNum_");
                double oldBaseNum = ds.getDouble("BaseNum_");
                double oldLoseRate = ds.getDouble("LoseRate_");
                double oldFixedLoss = ds.getDouble("FixedLoss_");
                double oldAxleNum = ds.getDouble("AxleNum_");
                String oldRemark = ds.getString("Remark_");
                if (headIn.hasValue("ProcCode_")) {
                    String newProcCode = dataIn.head().getString("ProcCode_");
                    if (!newProcCode.equals(oldProcCode)) {
                        MysqlQuery mq = new MysqlQuery(handle);
                        mq.add("select * from %s", "BOML2");
                        mq.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("ProcCode_", newProcCode).build();
                        mq.openReadonly();
                        // A new process is accepted only if the BOM's process list already
                        // contains it.
                        DataValidateException.stopRun(String.format(Lang.as("BOM表 %s 的制程清单不存在制程 %s,请先添加相应制程"), tbNo, newProcCode), mq.eof());

                        ds.setValue("ProcCode_", newProcCode);
                        TBChangeLog obj = new TBChangeLog();
                        obj.setTb(TBType.OM.name());
                        obj.setTbNo(tbNo);
                        obj.setIt(it);
                        obj.setLog(Lang.as("修改材料制程"));
                        obj.setField("ProcCode_");
                        obj.setFieldName(Lang.as("制程"));
                        obj.setOldValue(oldProcCode);
                        obj.setNewValue(newProcCode);
                        obj.save(this);
                    }
                }

                if (headIn.hasValue("AssNum_")) {
                    double newAssNum = dataIn.head().getDouble("AssNum_");
                    if (newAssNum != oldAssNum) {
                        ds.setValue("AssNum_", newAssNum);
                        TBChangeLog obj = new TBChangeLog();
                        obj.setTb(TBType.OM.name());
                        obj.setTbNo(tbNo);
                        obj.setIt(it);
                        obj.setLog(Lang.as("修改材料用量"));
                        obj.setField("AssNum_");
                        obj.setFieldName(Lang.as("用量"));
                        obj.setOldValue(String.valueOf(oldAssNum));
                        obj.setNewValue(String.valueOf(newAssNum));
                        obj.save(this);
                    }
                }

                if (headIn.hasValue("BaseNum_")) {
                    // The new base number must be digits only; "1.5" is refused.
                    if (!dataIn.head().getString("BaseNum_").matches("[0-9]*")) {
                        throw new DataValidateException(Lang.as("底数必须是整数，请重新输入！"));
                    }
                    double newBaseNum = dataIn.head().getDouble("BaseNum_");
                    if (newBaseNum != oldBaseNum) {
                        ds.setValue("BaseNum_", newBaseNum);
                        TBChangeLog obj = new TBChangeLog();
                        obj.setTb(TBType.OM.name());
                        obj.setTbNo(tbNo);
                        obj.setIt(it);
                        obj.setLog(Lang.as("修改材料底数"));
                        obj.setField("BaseNum_");
                        obj.setFieldName(Lang.as("底数"));
                        obj.setOldValue(String.valueOf(oldBaseNum));
                        obj.setNewValue(String.valueOf(newBaseNum));
                        obj.save(this);
                    }
                }

                if (headIn.hasValue("LoseRate_")) {
                    double newLoseRate = dataIn.head().getDouble("LoseRate_");
                    if (newLoseRate != oldLoseRate) {
                        ds.setValue("LoseRate_", newLoseRate);
                        TBChangeLog obj = new TBChangeLog();
                        obj.setTb(TBType.OM.name());
                        obj.setTbNo(tbNo);
                        obj.setIt(it);
                        obj.setLog(Lang.as("修改材料损耗率"));
                        obj.setField("LoseRate_");
                        obj.setFieldName(Lang.as("损耗率"));
                        obj.setOldValue(String.valueOf(oldLoseRate));
                        obj.setNewValue(String.valueOf(newLoseRate));
                        obj.save(this);
                    }
                }

                if (headIn.hasValue("FixedLoss_")) {
                    double newFixedLoss = dataIn.head().getDouble("FixedLoss_");
                    if (newFixedLoss != oldFixedLoss) {
                        ds.setValue("FixedLoss_", newFixedLoss);
                        TBChangeLog obj = new TBChangeLog();
                        obj.setTb(TBType.OM.name());
                        obj.setTbNo(tbNo);
                        obj.setIt(it);
                        obj.setLog(Lang.as("修改材料固定损耗"));
                        obj.setField("FixedLoss_");
                        obj.setFieldName(Lang.as("固定损耗"));
                        obj.setOldValue(String.valueOf(oldFixedLoss));
                        obj.setNewValue(String.valueOf(newFixedLoss));
                        obj.save(this);
                    }
                }

                if (headIn.hasValue("AxleNum_")) {
                    // Axle numbers change only when a customer-specific plugin is enabled;
                    // otherwise the header value is ignored.
                    if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
                        double newAxleNum = dataIn.head().getDouble("AxleNum_");
                        if (newAxleNum != oldAxleNum) {
                            ds.setValue("AxleNum_", dataIn.head().getDouble("AxleNum_"));
                            TBChangeLog obj = new TBChangeLog();
                            obj.setTb(TBType.OM.name());
                            obj.setTbNo(tbNo);
                            obj.setIt(it);
                            obj.setLog(Lang.as("修改材料轴数"));
                            obj.setField("AxleNum_");
                            obj.setFieldName(Lang.as("轴数"));
                            obj.setOldValue(String.valueOf(oldAxleNum));
                            obj.setNewValue(String.valueOf(newAxleNum));
                            obj.save(this);
                        }
                    }
                }

                if (headIn.hasValue("Remark_")) {
                    String newRemark = dataIn.head().getString("Remark_");
                    if (!newRemark.equals(oldRemark)) {
                        ds.setValue("Remark_", newRemark);
                        TBChangeLog obj = new TBChangeLog();
                        obj.setTb(TBType.OM.name());
                        obj.setTbNo(tbNo);
                        obj.setIt(it);
                        obj.setLog(Lang.as("修改材料备注"));
                        obj.setField("Remark_");
                        obj.setFieldName(Lang.as("备注"));
                        obj.setOldValue(String.valueOf(oldRemark));
                        obj.setNewValue(newRemark);
                        obj.save(this);
                    }
                }
                // Update user and time are written on every listed line, even when no field
                // changed.
                ds.setValue("UpdateUser_", handle.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 创建BOM表时,查询是否有可复制的BOM表
     */
    public DataSet searchAppendBOMB(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,h.TBDate_,h.Status_");
        ds.add("from %s b", "BOMB");
        ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ and h.Status_>-1", "BOMH");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("b.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From_")) {
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From_"),
                    headIn.getFastDate("TBDate_To_"));
        }
        // 商品大类查询
        if (headIn.hasValue("PartClass_")) {
            String[] partClass = headIn.getString("PartClass_").split("->");
            // 大类
            if (partClass.length > 0)
                where.eq("pi.Class1_", partClass[0]);
            // 中类
            if (partClass.length > 1)
                where.eq("pi.Class2_", partClass[1]);
            // 小类
            if (partClass.length > 2)
                where.eq("pi.Class3_", partClass[2]);
        }
        SqlWhere search = where.AND();
        if (headIn.hasValue("Products_")) {
            search.like("pi.Desc_", headIn.getString("Products_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("pi.Spec_", headIn.getString("Products_"), SqlWhere.LinkOptionEnum.All).or()
                    .eq("b.PartCode_", headIn.getString("Products_"));
        }
        where.build();
        ds.add("group by b.TBNo_");
        ds.openReadonly();
        DataSet dataOut = this.dataOut().appendDataSet(ds);
        while (dataOut.fetch()) {
            // 查询BOM单据中的商品信息
            dataOut.setValue("Products_", GetBOMProducts(dataOut.getString("TBNo_"), false));
        }
        return dataOut.setState(1);
    }

    /**
     * 批量添加BOM使用商品
     */
    public DataSet batchAppendBOMPart(IHandle handle, DataSet dataIn) throws DataValidateException {
        if (!SecurityPolice.check(this, "make.base.data", "update"))
            throw new DataValidateException(Lang.as("您没有BOM表修改权限，无法修改！"));
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            String partCode = headIn.getString("PartCode_");
            String procCode = headIn.getString("ProcCode_");
            double assNum = headIn.getDouble("AssNum_");
            double baseNum = headIn.getDouble("BaseNum_");
            // The base number must be digits only; the check runs once on the header before any
            // document is touched.
            if (!(headIn.getString("BaseNum_").matches("[0-9]*"))) {
                throw new DataValidateException(Lang.as("底数必须是整数，请重新输入！"));
            }
            double loseRate = headIn.getDouble("LoseRate_");
            double fixedLoss = headIn.getDouble("FixedLoss_");
            // Axle number is used only with the customer-specific plugin enabled; otherwise it
            // stays 0 and is not written.
            double axleNum = 0;
            if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class))
                axleNum = headIn.getDouble("AxleNum_");
            String remark = headIn.getString("Remark_");
            // Each listed document gets the same material line, all inside one transaction.
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                MysqlQuery mq = new MysqlQuery(handle);
                mq.add("select * from %s", "BOML2");
                mq.addWhere()
                        .eq("CorpNo_", handle.getCorpNo())
                        .eq("TBNo_", tbNo)
                        .eq("ProcCode_", procCode)
                        .build();
                mq.openReadonly();
                DataValidateException.stopRun(String.format(Lang.as("BOM表 %s 的制程清单不存在制程 %s,请先添加相应制程"), tbNo, procCode),
                        mq.eof());
                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select * from %s", "BOML1");
                ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
                ds.add("order by It_ desc");
                ds.setMaximum(1);
                ds.open();
                // The new position is the highest It_ plus one, or 1 for an empty list. Example:
                // highest 7 gives 8.
                int it = ds.eof() ? 1 : ds.getInt("It_") + 1;
                MysqlQuery query8 = new MysqlQuery(handle);
                query8.add("select Final_ from %s", "BOMH");
                query8.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
                query8.openReadonly();
                // The header must exist; its Final_ is copied to the new line so the line matches
                // the document state.
                DataValidateException.stopRun(String.format(Lang.as("BOM表 %s 不存在!"), tbNo), query8.eof());
                PartinfoEntity entity =
                        EntityOne.open(handle, PartinfoEntity.class, new String[]{partCode}).get();
                // The same material in the same process on the same document is refused as a
                // duplicate.
                MysqlQuery dup = new MysqlQuery(handle);
                dup.add("select It_ from %s", "BOML1");
                dup.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo)
                        .eq("PartCode_", partCode).eq("ProcCode_", procCode).build();
                dup.openReadonly();
                if (!dup.eof())
                    throw new DataValidateException(
                            String.format(Lang.as("BOM表 %s 的商品编号 %s 已存在相应制程 %s，不用重复添加！"), tbNo, partCode, procCode));
                ds.append();
                ds.setValue("CorpNo_", handle.getCorpNo());
                ds.setValue("TBNo_", tbNo);
                ds.setValue("It_", it);
                ds.setValue("ProcCode_", procCode);
                ds.setValue("BomType_", "");
                ds.setValue("PartCode_", partCode);
                ds.setValue("AssNum_", assNum);
                ds.setValue("BaseNum_", baseNum);
                // The unit comes from the part master, not from the request.
                ds.setValue("Unit_", entity.getUnit_());
                ds.setValue("LoseRate_", loseRate);
                ds.setValue("FixedLoss_", fixedLoss);
                if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class))
                    ds.setValue("AxleNum_", axleNum);
                ds.setValue("Remark_", remark);
                ds.setValue("Final_", query8.getBoolean("Final_"));
                ds.setValue("MainMaterial_", false);
                ds.setValue("AppUser_", handle.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.setValue("UpdateUser_", handle.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
                TBChangeLog obj = new TBChangeLog();
                obj.setTb(TBType.OM.name());
                obj.setTbNo(tbNo);
                obj.setIt(it);
                obj.setLog(Lang.as("新增BOM使用材料"));
                obj.setField("PartCode_");
                obj.setFieldName(Lang.as("商品编号"));
                obj.setOldValue("");
                obj.setNewValue(partCode);
                obj.save(this);
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * 批量添加BOM制程清单数据
     */
    public DataSet batchAppendBOMProc(IHandle handle, DataSet dataIn) throws DataValidateException {
        if (!SecurityPolice.check(this, "make.base.data", "update"))
            throw new DataValidateException(Lang.as("您没有BOM表修改权限，无法修改！"));
        DataRow headIn = dataIn.head();
        String procCode = headIn.getString("ProcCode_");
        double procUP = headIn.getDouble("ProcUP_");
        double makeUP = headIn.getDouble("MakeUP_");
        String remark = headIn.getString("Remark_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ProcUP_,MakeUP_,Remark_ from %s", "BOMProcess");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", procCode).build();
        query.add("order by It_ desc");
        query.openReadonly();
        // Zero prices and an empty remark in the request fall back to the process master values.
        if (procUP == 0)
            procUP = query.getDouble("ProcUP_");
        if (makeUP == 0)
            makeUP = query.getDouble("MakeUP_");
        if (Utils.isEmpty(remark))
            remark = query.getString("Remark_");
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            MysqlQuery mq = new MysqlQuery(handle);
            mq.add("select * from %s", "BOML2");
            mq.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            mq.add("order by It_ desc");
            mq.open();
            // The list is ordered by It_ descending, so the first row holds the highest position
            // and the new one gets that plus one.
            int it = mq.eof() ? 1 : mq.getInt("It_") + 1;
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select Final_ from %s", "BOMH");
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            ds.openReadonly();
            // The header must exist; its Final_ is copied onto a newly added process line.
            DataValidateException.stopRun(String.format(Lang.as("BOM表 %s 不存在!"), tbNo), ds.eof());
            // 修改BOM制程清单的"最后制程"标识,确保只有最后一个制程为最终制程
            while (mq.fetch()) {
                mq.edit();
                mq.setValue("EndProcess_", false);
                mq.post();
            }
            // A process not yet on the BOM is appended as the new end process after all existing
            // flags were cleared.
            if (!mq.locate("ProcCode_", procCode)) {
                mq.append();
                mq.setValue("CorpNo_", handle.getCorpNo());
                mq.setValue("TBNo_", tbNo);
                mq.setValue("It_", it);
                mq.setValue("ProcCode_", procCode);
                mq.setValue("BomType_", "");
                mq.setValue("StandardTime_", getProcStdHour(procCode));
                mq.setValue("ProcUP_", procUP);
                mq.setValue("MakeUP_", makeUP);
                mq.setValue("EndProcess_", true);
                mq.setValue("Remark_", remark);
                mq.setValue("Final_", ds.getBoolean("Final_"));
                mq.setValue("AppUser_", handle.getUserCode());
                mq.setValue("AppDate_", new Datetime());
                mq.setValue("UpdateUser_", handle.getUserCode());
                mq.setValue("UpdateDate_", new Datetime());
                mq.post();
            } else {
                // The process is already on the BOM, so the highest line is marked as the end process again.
                mq.first();
                // mq.first() is the highest position because of the descending order.
                mq.edit();
                mq.setValue("EndProcess_", true);
                mq.post();
            }
        }
        return new DataSet().setState(1);
    }

    /**
     * Creates one new BOM per selected product by copying the source BOM and reducing each copy to
     * a single product line for that product.
     */
    public boolean multipleBOM() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();
            String tbNo = headIn.getString("TBNo_");
            // 判断单号是否为空
            DataValidateException.stopRun(Lang.as("单号不允许为空！"), "".equals(tbNo));
            // 判断选择的商品数据是否为空
            DataValidateException.stopRun(Lang.as("商品不允许为空！"), dataIn.eof());
            // 复制BOM
            TAppBOM bom = Application.getBean(this, TAppBOM.class);
            // 用于下载BOMH_B的数据集
            DataSet bomDataIn = bom.dataIn();
            while (dataIn.fetch()) {
                // The source BOM number is set at the start of each pass, so each pass copies the
                // same source BOM.
                bomDataIn.head().setValue("TBNo_", tbNo);
                // 进行复制 复制完成后，dataOut中随即产生新单号
                bom.AppendBOM();
                // AppendBOM writes the new document number into the helper's dataOut header.
                String newTBNo = bom.dataOut().head().getString("TBNo_");
                this.dataOut().append().setValue("TBNo_", newTBNo);
                this.dataOut().setValue("PartCode_", dataIn.getString("PartCode_"));

                // Both helper sets are cleared between steps so each call starts without rows from
                // the previous step.
                bom.dataIn().clear();// 清除dataIn
                bom.dataOut().clear();// 清除dataOut
                // 下载BOM单身信息
                bomDataIn.head().setValue("TBNo_", newTBNo);
                bom.DownloadBOMH_B();
                // 只保留序号为1的单身，并替换其商品编号
                bom.dataOut().first();
                while (bom.dataOut().fetch()) {
                    if (bom.dataOut().getInt("It_") != 1) {
                        bom.dataOut().delete();
                        continue;
                    }
                    bom.dataOut().edit();
                    bom.dataOut().setValue("PartCode_", dataIn.getString("PartCode_"));
                }

                bom.dataIn().clear();
                // 为复制单提供数据
                bom.dataIn().head().copyValues(bom.dataOut().head());
                // The downloaded header supplies TBDate_ and TBNo_, which ModifyBOMH_B requires.
                bom.dataIn().appendDataSet(bom.dataOut());
                bom.dataOut().clear();
                // BOM修改保存
                bom.ModifyBOMH_B();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * 查询BOM材料用量
     */
    public boolean batchDownloadBOMH_L1() throws DataValidateException {
        BuildQuery f2 = new BuildQuery(this);
        // All requested BOMs are read at the same material position It_, which must not be empty.
        String it = this.dataIn().head().getString("It_");
        DataValidateException.stopRun(Lang.as("单号不能为空！"), dataIn().eof());
        DataValidateException.stopRun(Lang.as("序号不能为空！"), "".equals(it));
        dataIn().first();
        // 收集单号
        List<String> tbNos = new ArrayList<>();
        while (dataIn().fetch()) {
            tbNos.add(dataIn().getString("TBNo_"));
        }
        f2.byField("bl1.CorpNo_", this.getCorpNo());
        // Document numbers come from every input row; byRange filters on all of them at once.
        f2.byRange("bl1.TBNo_", tbNos.toArray(new String[0]));
        f2.byField("bl1.It_", it);
        // Only material lines with an empty type or MBOM are read.
        f2.byParam(String.format("bl1.BomType_='' or bl1.BomType_='%s'", "MBOM"));
        f2.add("select bp.Name_ as ProcName_,p.Desc_,p.Spec_,");
        f2.add("bl1.CorpNo_,bl1.TBNo_,");
        f2.add("bl1.It_,bl1.ProcCode_,bl1.PartCode_,bl1.AssNum_,bl1.BaseNum_,bl1.Unit_,");
        f2.add("bl1.LoseRate_,bl1.FixedLoss_,bl1.AxleNum_,bl1.Remark_,bl1.Final_,bl1.AppUser_,bl1.AppDate_,");
        f2.add("bl1.UpdateUser_,bl1.UpdateDate_,bl1.Genre_ ");
        f2.add("from %s bl1 ", "BOML1");
        f2.add("inner join %s p on bl1.CorpNo_=p.CorpNo_ and bl1.PartCode_=p.Code_ ", "PartInfo");
        f2.add("left join %s bp on bp.CorpNo_=bl1.CorpNo_ and bp.Code_=bl1.ProcCode_ ", "BOMProcess");
        f2.open();
        DataSet dataOut = dataOut().appendDataSet(f2.dataSet());
        List<String> partCodes = new ArrayList<>();
        dataIn().first();
        while (dataIn().fetch()) {
            partCodes.add(dataIn().getString("PartCode_"));
            // PartCode1_ is the input row's product code, written on the first located line of
            // that document.
            if (dataOut.locate("TBNo_", dataIn().getString("TBNo_"))) {
                dataOut.setValue("PartCode1_", dataIn().getString("PartCode_"));
            }
        }
        // 添加查询商品信息
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("CorpNo_", this.getCorpNo());
        f1.byRange("Code_", partCodes.toArray(new String[0]));
        f1.add("select * from %s ", "PartInfo");
        DataSet ds = f1.open();
        dataOut.first();
        while (dataOut.fetch()) {
            // Description and specification of that product are added as Desc1_ and Spec1_.
            if (ds.locate("Code_", dataOut.getString("PartCode1_"))) {
                dataOut.setValue("Desc1_", ds.getString("Desc_"));
                dataOut.setValue("Spec1_", ds.getString("Spec_"));
            }
        }
        return true;
    }

    /**
     * 批量修改BOM材料用量
     */
    public boolean batchModifyBOMH_L1() throws DataException {
        // Batch quantity update: for each input row, one document is loaded, one line at It_ is
        // changed, and the whole list is saved through ModifyBOMH_L1 in one transaction.
        try (Transaction tx = new Transaction(this)) {
            DataValidateException.stopRun(Lang.as("更新材料不能为空！"), dataIn().eof());
            // A separate bean keeps this request's dataIn intact while the helper's dataIn/dataOut
            // are reused for each document.
            TAppBOM bom = Application.getBean(this, TAppBOM.class);
            DataSet bomDataIn = bom.dataIn();

            while (dataIn().fetch()) {
                String tbNo = dataIn().getString("TBNo_");
                bomDataIn.head().setValue("TBNo_", tbNo);
                // BOM表材料用量信息查询
                bom.DownloadBOMH_L1();
                // 清除dataIn的数据
                bom.dataIn().clear();
                // 进行更新
                bom.dataIn().head().copyValues(bom.dataOut().head());
                // Only the line at the input It_ changes; when no line is found the document is
                // saved again unchanged.
                if (bom.dataOut().locate("It_", dataIn().getString("It_"))) {
                    bom.dataOut().setValue("AssNum_", dataIn().getDouble("AssNum_"));
                    bom.dataOut().setValue("BaseNum_", dataIn().getDouble("BaseNum_"));
                    bom.dataOut().setValue("LoseRate_", dataIn().getDouble("LoseRate_"));
                    bom.dataOut().setValue("FixedLoss_", dataIn().getDouble("FixedLoss_"));
                    bom.dataOut().setValue("AxleNum_", dataIn().getDouble("AxleNum_"));
                    bom.dataOut().setValue("Remark_", dataIn().getString("Remark_"));
                }
                bom.dataIn().appendDataSet(bom.dataOut());
                // 清除 保存BOM时使用的dataOut的数据
                bom.dataOut().clear();
                // ModifyBOMH_L1 applies its own checks; a fail() there returns false, but the loop
                // continues and the outer commit still runs.
                bom.ModifyBOMH_L1();
            }
            tx.commit();
            return true;
        }
    }

    /**
     * 批量查询BOM材料明细
     */
    public boolean getBatchData() throws DataValidateException {
        DataSet dataIn = dataIn();
        DataValidateException.stopRun(Lang.as("导出记录不允许为空！"), dataIn.eof());

        List<String> items = new ArrayList<>();
        while (dataIn.fetch()) {
            items.add(dataIn.getString("TBNo_"));
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        // Export of product and material lines for several BOMs; only material lines with an empty
        // type or MBOM are included.
        f.byRange("b.TBNo_", items.toArray(new String[]{}));
        f.byParam(String.format("l1.BomType_='' or l1.BomType_='%s'", "MBOM"));
        f.add("select b.TBNo_,b.PartCode_,p1.Desc_,p1.Spec_,l1.ProcCode_,bp.Name_ as ProcName_,");
        f.add("l1.PartCode_ as LPartCode,p2.Desc_ as LDesc,p2.Spec_ as LSpec,p2.SupCode_,p2.InUP_,");
        f.add("l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.AxleNum_,l1.Remark_,l1.Unit_");
        f.add("from %s b", "BOMB");
        f.add("inner join %s p1 on b.CorpNo_=p1.CorpNo_ and b.PartCode_=p1.Code_", "PartInfo");
        f.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        f.add("inner join %s p2 on l1.CorpNo_=p2.CorpNo_ and l1.PartCode_=p2.Code_", "PartInfo");
        f.add("left join %s bp on l1.CorpNo_=bp.CorpNo_ and l1.ProcCode_=bp.Code_", "BOMProcess");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());

        // 批量缓存供应商列表
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);

        MysqlQuery ds = new MysqlQuery(this);
        ReportOptions report = new ReportOptions(this);
        // 进价显示控制
        boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;
        // When the account setting is on, purchase prices are replaced by the newest effective
        // supply price.
        boolean changeInUP = CorpConfig.changeInUPToCDPrice(this);

        while (dataOut().fetch()) {
            // Price replacement runs before the hide rule, so hidden prices end up 0 either way.
            dataOut().setValue("SupName_", sl.getOrDefault(SupInfoEntity::getShortName_, dataOut().getString("SupCode_")));
            if (changeInUP)
                dataOut().setValue("InUP_", getNewCDPrice(ds, dataOut().getString("LPartCode"), dataOut().getDouble("InUP_")));
            if (!showInUP)
                dataOut().setValue("InUP_", 0);
        }

        return true;
    }

    /**
     * Doubles backslashes and single quotes for use inside a quoted SQL literal, so a'b becomes
     * a''b.
     */
    private static String quoteText(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns the newest effective supply price of the part by header date, or the given inUP when
     * none exists.
     */
    private double getNewCDPrice(MysqlQuery ds, String partCode, double inUP) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select pb.OriUP_ from %s pb", "PartSupplyB");
        ds.add("inner join %s ph on ph.CorpNo_=pb.CorpNo_ and ph.TBNo_=pb.TBNo_", "PartSupplyH");
        ds.add("where pb.CorpNo_='%s' and pb.PartCode_='%s' and pb.Final_=true", this.getCorpNo(), partCode);
        ds.add("order by ph.TBDate_ desc");
        ds.open();
        return ds.eof() ? inUP : ds.getDouble("OriUP_");
    }

    /**
     * bom 详情
     */
    public boolean getSortData() throws TBNoNotFindException {
        // Returns the header and its material lines of an empty type or MBOM; an unknown number
        // throws TBNoNotFindException.
        DataRow headIn = this.dataIn().head();

        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "BOMH", this.getCorpNo(), escapeSqlText(tbNo));
        cdsTranH.open();

        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        dataOut().head().copyValues(cdsTranH.current());


        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select b.* from %s b", "BOML1");
        cdsTranB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), escapeSqlText(tbNo));
        cdsTranB.add("and (b.BomType_='' or b.BomType_='%s')", "MBOM");
        // Sorting converts the class, description and specification text to GBK, so Chinese text
        // sorts by GBK code order.
        cdsTranB.add("order by convert(p.Class1_ using gbk),convert(p.Class2_ using gbk),convert(p.Class3_ using gbk),");
        cdsTranB.add("convert(p.Desc_ using gbk),convert(p.Spec_ using gbk)");

        cdsTranB.open();
        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * 查找没有bom的商品
     *
     * @return true
     */
    public boolean searchNoBOM() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        // Two modes: without TBNo_ it lists all made or outsourced parts without a BOM level; with
        // TBNo_ it starts from an order's product lines.
        boolean searchTBNo = headIn.hasValue("TBNo_");

        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam("pi.Used_<2");
        // Without an order number the SQL already limits to PartSource_ 1 or 2 with BomLevel_ 0.
        if (!headIn.hasValue("TBNo_")) {
            f.byParam("pi.PartSource_=1 or pi.PartSource_=2");
            f.byField("pi.BomLevel_", 0);
        }
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("Desc_")) {
            // Description and specification are escaped with quoteText and matched with LIKE on
            // both sides.
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", quoteText(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", quoteText(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("SearchText_")) {
            String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("SearchText_"), "*", ""));
            f.byParam(String.format(" %s ", Utils.copy(SQLCmd, 1, SQLCmd.length())));
        }
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        // CheckOrdNum keeps parts with non-zero ordered or manufacturing quantity in PartStock.
        if (headIn.hasValue("CheckOrdNum"))
            f.byParam("ps.OrdNum_<>0 or ps.MakeNum_<>0");

        f.add("select pi.Code_ as PartCode_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,pi.Unit_,pi.DeptCode_,");
        f.add("ps.OrdNum_,pi.BomLevel_,pi.PartSource_ from %s pi", "PartInfo");
        f.add("inner join %s ps on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_", "PartStock");
        // With an order number, parts are joined to that order's OrdB lines instead.
        if (searchTBNo) {
            f.add("inner join %s b on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "OrdB");
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        }

        MysqlQuery ds = f.openReadonly();
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

        List<String> items = new ArrayList<>();
        // With an order number, every product code goes into items, even the ones filtered out of
        // dataOut below.
        if (headIn.hasValue("TBNo_")) {
            ds.forEach(row -> items.add(row.getString("PartCode_")));
        }

        ds.first();
        while (ds.fetch()) {
            // Without an order number every row is output. With one, a row is output only when
            // BomLevel_ is 0 and PartSource_ is 1 or 2; for example a level-0 purchased part
            // (source 3) is skipped.
            if (!(searchTBNo && (!searchTBNo || ds.getInt("BomLevel_") != 0
                    || ds.getInt("PartSource_") != 1 && ds.getInt("PartSource_") != 2))) {
                dataOut().append();
                dataOut().copyRecord(ds.current(),
                        new String[]{"PartCode_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_", "OrdNum_"});
                String deptName = findDeptBatch
                        .getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_"));
                dataOut().setValue("DeptName_", deptName);
            }
        }

        // Order mode then searches effective BOMs of those products for materials that still lack
        // a BOM.
        if (!items.isEmpty()) {
            checkL1BOM(items, dataOut());
        }

        return true;
    }

    /**
     * 逐层查找已生效BOM的材料中尚未建立BOM的自制或委外商品
     **/
    private void checkL1BOM(List<String> items, DataSet dataOut) {
        // Walks down effective BOMs level by level, adding made or outsourced materials with level
        // 0 that are not listed yet, then repeats with all found materials.
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byRange("b.PartCode_", items.toArray(new String[0]));
        f.byParam("b.Final_=1");
        f.byParam(String.format("l1.BomType_='' or l1.BomType_='%s'", "MBOM"));
        f.add("select l1.PartCode_,p.BomLevel_,p.Class1_,p.Class2_,p.Class3_,p.Desc_,p.Spec_,p.Unit_,p.DeptCode_");
        f.add("from %s b", "BOMB");
        f.add("inner join %s l1 on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_", "BOML1");
        // Only materials with PartSource_ 1 or 2 are considered.
        f.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_ and p.PartSource_ in (1,2)", "PartInfo");

        MysqlQuery ds = f.openReadonly();
        // Recursion ends when none of the given parts has an effective BOM with such materials.
        if (ds.eof()) {
            return;
        }

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        List<String> items1 = new ArrayList<>();
        while (ds.fetch()) {
            // A material is added only with BomLevel_ 0 and when dataOut does not already list it.
            if (ds.getInt("BomLevel_") == 0 && !dataOut.locate("PartCode_", ds.getString("PartCode_"))) {
                dataOut.append();
                dataOut.copyRecord(ds.current(),
                        new String[]{"PartCode_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_"});
                String deptName = findDeptBatch
                        .getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_"));
                dataOut.setValue("DeptName_", deptName);
            }
            items1.add(ds.getString("PartCode_"));
        }
        // Every found material goes into the next round, including those already listed, so their
        // own BOMs are searched as well.
        checkL1BOM(items1, dataOut);
    }

    /**
     * 获取订单未完成的商品列表，且未生成的BOM
     *
     * @return true
     */
    public boolean searchNoBOMByNotFinishOD() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);

        f.byField("pi.CorpNo_", this.getCorpNo());
        f.byParam("pi.Used_<2");
        f.byParam("pi.PartSource_=1 or pi.PartSource_=2");
        f.byField("pi.BomLevel_", 0);
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", quoteText(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", quoteText(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("SearchText_")) {
            String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("SearchText_"), "*", ""));
            f.byParam(String.format(" %s ", Utils.copy(SQLCmd, 1, SQLCmd.length())));
        }
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        f.add("select distinct pi.Code_ as PartCode_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.DeptCode_ from %s pi", "PartInfo");
        // Order lines qualify when effective, not finished and without shipped quantity; DISTINCT
        // lists each part once.
        f.add("inner join %s b on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ and b.Finish_=0 and b.OutNum_=0 and b.Final_=1", "OrdB");

        MysqlQuery ds = f.openReadonly();
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (ds.fetch()) {
            dataOut().append();
            dataOut().copyRecord(ds.current(),
                    new String[]{"PartCode_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_"});
            String deptName = findDeptBatch
                    .getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_"));
            dataOut().setValue("DeptName_", deptName);
        }

        return true;
    }

    /**
     * 导入材料清单
     *
     * @return true
     */
    public boolean importMaterial() throws DataException {
        // Imports material lines into a BOM that has none yet; the document number is required.
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "BOML1");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();
        // A BOM that already has material lines is refused, so an import never mixes with existing
        // lines.
        if (!ds.eof()) {
            throw new DataQueryException(String.format(Lang.as("BOM表 %s 当前材料清单不为空，不允许导入！"), tbNo));
        }

        var dataIn = dataIn();
        DataValidateException.stopRun(Lang.as("导入数据为空，无法执行！"), dataIn.eof());

        try (Transaction tx = new Transaction(this)) {
            // Process names map to codes; with duplicate names, the code read last wins.
            Map<String, String> process = new HashMap<>();
            EntityQuery.findMany(this, BomProcessEntity.class)
                    .forEach(entity -> process.put(entity.getName_(), entity.getCode_()));
            MysqlQuery cdsTmp = new MysqlQuery(this);
            dataIn.first();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                String desc = dataIn.getString("Desc_");
                String spec = dataIn.getString("Spec_");
                // A given part code must exist; otherwise the part is found by exact description
                // and specification.
                if (!Utils.isEmpty(partCode)) {
                    cdsTmp.clear();
                    cdsTmp.add("select * from %s where CorpNo_='%s' and Code_='%s'",
                            "PartInfo", getCorpNo(), escapeSqlText(partCode));
                    cdsTmp.openReadonly();
                    if (cdsTmp.eof()) {
                        throw new DataQueryException(Lang.as("找不到商品编号：%s"), partCode);
                    }
                } else {
                    cdsTmp.clear();
                    cdsTmp.add("select * from %s", "PartInfo");
                    cdsTmp.add("where CorpNo_='%s' and Desc_='%s' and Spec_='%s'", this.getCorpNo(),
                            escapeSqlText(desc), escapeSqlText(spec));
                    cdsTmp.openReadonly();
                    if (cdsTmp.eof()) {
                        throw new DataQueryException(String.format(Lang.as("品名规格[%s,%s]在系统中不存在对应料号"), desc, spec));
                    }
                    partCode = cdsTmp.getString("Code_");
                }
                // The unit always comes from the part master.
                String unit = cdsTmp.getString("Unit_");

                String procName = dataIn.getString("ProcName_");
                if (Utils.isEmpty(procName)) {
                    throw new DataQueryException(Lang.as("制程不允许为空！"));
                }

                // Each row must name a process that exists by name.
                String procCode = process.get(procName);
                if (Utils.isEmpty(procCode)) {
                    throw new DataValidateException(String.format(Lang.as("制程 %s 在系统中不存在对应代码！"), procName));
                }

                // A repeated part and process pair is skipped; the first row wins.
                if (!ds.locate("PartCode_;ProcCode_", partCode, procCode)) {
                    ds.append();
                    ds.setValue("CorpNo_", this.getCorpNo());
                    ds.setValue("TBNo_", tbNo);
                    ds.setValue("It_", dataIn.recNo());
                    ds.setValue("PartCode_", partCode);
                    ds.setValue("ProcCode_", procCode);
                    ds.setValue("BomType_", "");
                    ds.setValue("Unit_", unit);
                    ds.setValue("AssNum_", dataIn.getDouble("AssNum_"));
                    ds.setValue("BaseNum_", dataIn.getDouble("BaseNum_"));
                    ds.setValue("LoseRate_", dataIn.getDouble("LoseRate_"));
                    ds.setValue("FixedLoss_", dataIn.getDouble("FixedLoss_"));
                    ds.setValue("AxleNum_", dataIn.getDouble("AxleNum_"));
                    ds.setValue("Final_", false);
                    ds.setValue("Remark_", dataIn.getString("Remark_"));
                    ds.setValue("Genre_", dataIn.getString("Genre_"));
                    ds.setValue("UpdateUser_", this.getUserCode());
                    ds.setValue("UpdateDate_", new Datetime());
                    ds.setValue("AppUser_", this.getUserCode());
                    ds.setValue("AppDate_", new Datetime());
                    ds.post();
                }
            }
            tx.commit();
        }

        return true;
    }

    public boolean searchSupUnDownloadBOM() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String supCorpNo = headIn.getString("SupCorpNo_");
        DataValidateException.stopRun(Lang.as("供应商帐套不允许为空！"), Utils.isEmpty(supCorpNo));
        // Subquery for filtering the supplier's BOMs by product text, tied to the outer header.
        BuildQuery f2 = new BuildQuery(this);
        if (headIn.hasValue("PartCode_")) {
            String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("PartCode_"), "*", ""));
            f2.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
        }
        f2.setMaximum(1);

        f2.byField("b.CorpNo_", supCorpNo);
        f2.byParam("b.TBNo_=bh.TBNo_");
        f2.add("select b.TBNo_ ");
        f2.add("from %s b inner join %s pi ", "BOMB", "PartInfo");
        f2.add("on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ");

        BuildQuery f1 = new BuildQuery(this);

        // All reads target the supplier account given in SupCorpNo_.
        f1.byField("bh.CorpNo_", supCorpNo);
        if (headIn.hasValue("TBDate_From"))
            f1.byBetween("bh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_"))
            f1.byField("bh.TBNo_", headIn.getString("TBNo_"));

        if (headIn.hasValue("PartCode_")) f1.byParam(String.format("exists(%s)", f2.getCommandText()));
        if (headIn.hasValue("Class1_"))
            f1.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f1.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f1.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("Brand_"))
            f1.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("MaxRecord_"))
            f1.setMaximum(headIn.getInt("MaxRecord_"));
        // Only effective supplier BOMs are listed.
        f1.byField("bh.Status_", 1);
        // A row is kept when our account has no BOM for the mapped product, including rows without
        // any mapping.
        f1.byParam("b2.PartCode_ is null");
        f1.add("select distinct bh.TBDate_,bh.TBNo_,ci.ShortName_ as CusName,bh.ManageNo_,bh.Ver_,pc.CusPart_,b2.PartCode_");
        f1.add("from %s bh", "BOMH");
        f1.add("inner join %s b1 on b1.CorpNo_=bh.CorpNo_ and b1.TBNo_=bh.TBNo_", "BOMB");
        f1.add("inner join %s p on b1.CorpNo_=p.CorpNo_ and b1.PartCode_=p.Code_", "PartInfo");
        f1.add("left join %s ci on bh.CorpNo_=ci.CorpNo_ and bh.CusCode_=ci.Code_", "cusinfo");
        // part_cus maps the supplier's product to our own part code (CusPart_).
        f1.add("left join %s pc on pc.CorpNo_='%s' and pc.CusCorpNo_='%s' and b1.PartCode_=pc.PartCode_",
                "part_cus", supCorpNo, this.getCorpNo());
        f1.add("left join %s b2 on b2.CorpNo_='%s' and b2.PartCode_=pc.CusPart_",
                "BOMB", this.getCorpNo());
        f1.setOrderText("order by bh.TBDate_,bh.TBNo_");
        MysqlQuery cdsTmp = f1.openReadonly();
        DataSet dataOut = dataOut();
        while (cdsTmp.fetch()) {
            dataOut.append().current().copyValues(cdsTmp.current());
            // The product summary is read from the supplier account.
            String bomProducts = GetBOMProducts(cdsTmp.getString("TBNo_"), false, supCorpNo);
            dataOut.setValue("Products_", bomProducts);
        }
        return true;
    }

    /**
     * Builds packaging BOMs per product from import rows, creating missing parts, sub-BOMs for
     * nested positions, and then a second set of component BOMs with cutting, edge, sticker and
     * paint materials from size formulas.
     */
    public boolean batchImportBom_204017() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            // Each distinct product code gets one main BOM with a packaging process.
            List<String> partCodes = dataIn.records().stream().map(item -> item.getString("PartCode_")).distinct().collect(Collectors.toList());
            StringBuilder str = new StringBuilder();
            DataSet dsB = new DataSet();
            DataSet dsL1 = new DataSet();
            DataSet dsL2 = new DataSet();
            Map<String, DataRow> map = new HashMap<>();
            Map<String, String> bomMap = new HashMap<>();
            Map<String, SupInfoEntity> sup = new HashMap<>();
            // Suppliers are looked up by short name or code; both keys point to the same entity.
            EntityQuery.findMany(this, SupInfoEntity.class, where -> {
                where.eq("Disable_", 0);
            }).forEach(item -> {
                sup.put(item.getShortName_(), item);
                sup.put(item.getCode_(), item);
            });
            // 循环导入BOM
            for (String partCode : partCodes) {
                // The shared sets are reset for every product so lines from the previous product
                // do not leak in.
                dsB.clear();
                dsB.append();
                dsB.setValue("PartCode_", partCode);
                dsL1.clear();
                dsL2.clear();
                dsL2.append();
                dsL2.setValue("ProcName_", Lang.as("包装"));
                dataIn.first();
                DataSet dsChildB = new DataSet();
                DataSet dsChildL1 = new DataSet();
                DataSet dsChildL2 = new DataSet();
                // All input rows are scanned for each product.
                while (dataIn.fetch()) {
                    if (partCode.equals(dataIn.getString("PartCode_"))) {
                        String partOrder = dataIn.getString("LPartOrder_");
                        String lPartCode = dataIn.getString("LPartCode_");
                        // Rows without a position but with a material become plain packaging
                        // lines, once per material code.
                        if (Utils.isEmpty(partOrder)) {
                            if (!Utils.isEmpty(lPartCode)) {
                                if (!dsL1.locate("LPartCode_", lPartCode)) {
                                    dsL1.append();
                                    dsL1.copyRecord(dataIn.current(), new String[]{"Unit_"});
                                    dsL1.setValue("ProcName_", Lang.as("包装"));
                                    dsL1.setValue("LPartCode_", lPartCode);
                                    dsL1.setValue("AssNum_", dataIn.getDouble("LAssNum_"));
                                    dsL1.setValue("BaseNum_", 1);
                                    dsL1.setValue("LoseRate_", 0);
                                    dsL1.setValue("FixedLoss_", 0);
                                    dsL1.setValue("MainMaterial_", false);
                                    dsL1.setValue("Genre_", dataIn.getString("PackLevel_"));
                                    dsL1.setValue("Remark_", dataIn.getString("LBandRemark_"));
                                }
                            }
                        } else {
                            // A position of letters only, or without a dot, is a top-level item; a
                            // dotted position is a child of the position before its last dot.
                            boolean isCharact = partOrder.matches("[a-zA-Z]+");
                            if (Utils.isEmpty(lPartCode))
                                throw new DataValidateException(Lang.as("部件顺序不为空、部件料号不允许为空！"));

                            // A supplier given by name or code must exist; its code is written
                            // back into the row.
                            String supName = dataIn.getString("SupName_");
                            if (!Utils.isEmpty(supName)) {
                                DataValidateException.stopRun(String.format(Lang.as("厂商简称或代码 %s 不存在！"), supName), !sup.containsKey(supName));
                                dataIn.setValue("SupCode_", sup.get(supName).getCode_());
                            }

                            // saveLPartInfo creates the part when missing; letter positions use
                            // the bought-in class rules.
                            saveLPartInfo(dataIn.current(), isCharact);
                            // 子项处理
                            if (isCharact || !partOrder.contains(".")) {
                                if (!dsL1.locate("LPartCode_", lPartCode)) {
                                    dsL1.append();
                                    dsL1.copyRecord(dataIn.current(), new String[]{"Unit_"});
                                    dsL1.setValue("ProcName_", Lang.as("包装"));
                                    dsL1.setValue("LPartCode_", lPartCode);
                                    dsL1.setValue("AssNum_", dataIn.getDouble("LAssNum_"));
                                    dsL1.setValue("BaseNum_", 1);
                                    dsL1.setValue("LoseRate_", 0);
                                    dsL1.setValue("FixedLoss_", 0);
                                    dsL1.setValue("MainMaterial_", false);
                                    dsL1.setValue("Genre_", dataIn.getString("PackLevel_"));
                                    dsL1.setValue("Remark_", dataIn.getString("LBandRemark_"));
                                }
                                // Top-level rows are remembered under "product-position" for their
                                // children.
                                map.put(partCode + "-" + partOrder, dataIn.current());
                            } else {
                                // 处理子阶
                                String newOrder = partOrder.substring(0, partOrder.lastIndexOf("."));
                                // A child whose parent position was not seen earlier is skipped
                                // silently.
                                if (map.containsKey(partCode + "-" + newOrder)) {
                                    DataRow dataParent = map.get(partCode + "-" + newOrder);
                                    String tbNo;
                                    // The parent part gets its own BOM once; later children reuse
                                    // its number from bomMap.
                                    if (bomMap.containsKey(dataParent.getString("LPartCode_")))
                                        tbNo = bomMap.get(dataParent.getString("LPartCode_"));
                                    else {
                                        dsChildB.clear();
                                        dsChildB.append();
                                        dsChildB.setValue("PartCode_", dataParent.getString("LPartCode_"));
                                        // Process names for the sub-BOM are split on the
                                        // full-width comma "，".
                                        String[] procNameList = dataIn.getString("TProcName_").split("，");
                                        dsChildL2.clear();
                                        for (String procName : procNameList) {
                                            if (!dsChildL2.locate("ProcName_", procName)) {
                                                dsChildL2.append();
                                                dsChildL2.setValue("ProcName_", procName);
                                            }
                                        }
                                        tbNo = createH("");
                                        createB(tbNo, dsChildB);
                                        createL2(tbNo, dsChildL2);
                                        bomMap.put(dataParent.getString("LPartCode_"), tbNo);
                                    }
                                    dsChildL1.clear();
                                    dsChildL1.append();
                                    dsChildL1.copyRecord(dataIn.current(), new String[]{"Unit_", "ProcName_"});
                                    dsChildL1.setValue("LPartCode_", lPartCode);
                                    dsChildL1.setValue("AssNum_", dataIn.getDouble("LAssNum_"));
                                    // The child's base number is the parent's quantity, so the
                                    // child quantity counts per parent.
                                    dsChildL1.setValue("BaseNum_", dataParent.getDouble("LAssNum_"));
                                    dsChildL1.setValue("LoseRate_", 0);
                                    dsChildL1.setValue("FixedLoss_", 0);
                                    dsChildL1.setValue("MainMaterial_", false);
                                    dsChildL1.setValue("Genre_", "");
                                    // isUnOrder true appends after existing lines of the sub-BOM.
                                    createL1(tbNo, dsChildL1, true);
                                    map.put(partCode + "-" + partOrder, dataIn.current());
                                }
                            }
                        }
                    }
                }
                // The main BOM is created after all rows of the product have been collected.
                String tbNo = createH("");
                createB(tbNo, dsB);
                createL1(tbNo, dsL1, false);
                createL2(tbNo, dsL2);
                str.append(tbNo).append(",");
            }
            // 处理辅料
            List<String> LPartCodes = dataIn.records().stream().map(item -> item.getString("LPartCode_")).distinct().collect(Collectors.toList());
            // Second phase: each material code with a numeric or dotted position gets a component
            // BOM.
            for (String lPartCode : LPartCodes) {
                dataIn.first();
                while (dataIn.fetch()) {
                    if (lPartCode.equals(dataIn.getString("LPartCode_"))) {
                        if (!Utils.isEmpty(dataIn.getString("LPartOrder_")) && !dataIn.getString("LPartOrder_").matches("[a-zA-Z]+")) {
                            if (Utils.isEmpty(dataIn.getString("LSpec_")))
                                throw new DataQueryException(Lang.as("部件编号 %s 对应的部件规格不允许为空"), dataIn.getString("LPartCode_"));
                            // LSpec_ must hold at least three values split on "*"; for example
                            // "600*400*18" is length, width, height.
                            String[] array = dataIn.getString("LSpec_").split("\\*");
                            if (array.length < 3)
                                throw new DataQueryException(Lang.as("部件编号 %s 对应的部件规格填写有误"), dataIn.getString("LPartCode_"));
                            double length = Double.parseDouble(array[0]), width = Double.parseDouble(array[1]);

                            dsB.clear();
                            dsB.append();
                            dsB.setValue("PartCode_", dataIn.getString("LPartCode_"));
                            dsL1.clear();
                            // 开料
                            if (!Utils.isEmpty(dataIn.getString("LPartCode1_"))) {
                                double assNum;
                                // Grain boards: pieces per 2440×1220 sheet in both orientations;
                                // the larger whole count wins. Example 600×400: 12.40 both ways,
                                // so 12 pieces.
                                if (dataIn.getString("Material").contains(Lang.as("纹"))) {
                                    Double num = (2440.0 / length) * (1220.0 / width);
                                    Double num2 = (2440.0 / width) * (1220.0 / length);
                                    assNum = num.intValue();
                                    if (num.intValue() < num2.intValue())
                                        assNum = num2.intValue();
                                    // Per-piece use is one over the count with 90% yield; 12
                                    // pieces give 1/12/0.9 ≈ 0.0926.
                                    assNum = 1 / assNum / 0.9;
                                } else {
                                    // Other boards use area share of a 2440×1220 sheet (2976800)
                                    // at 90% yield; 600×400 gives 0.0896.
                                    assNum = length * width / 2976800.00 / 0.9;
                                }
                                dsL1.append();
                                dsL1.setValue("LPartCode_", dataIn.getString("LPartCode1_"));
                                dsL1.setValue("Unit_", dataIn.getString("LUnit1_"));
                                dsL1.setValue("ProcName_", Lang.as("开料"));
                                dsL1.setValue("AssNum_", assNum);
                                dsL1.setValue("BaseNum_", 1);
                                dsL1.setValue("LoseRate_", 0);
                                dsL1.setValue("FixedLoss_", 0);
                                dsL1.setValue("MainMaterial_", false);
                                dsL1.setValue("Genre_", "");
                            }
                            // 封边
                            if (!Utils.isEmpty(dataIn.getString("LBandCode_"))) {
                                if (Utils.isEmpty(dataIn.getString("LPartCode2_")))
                                    throw new DataValidateException(Lang.as("封边带料号不允许为空！"));
                                // Edge banding uses the stored formula of that type, evaluated
                                // with the three sizes.
                                DataSet data = this.getFormula(dataIn.getString("LBandCode_"), MaterialCalculate.ProductTypeEnum.封边);
                                double num = this.calculateAssNum(data.getString("formula_"), array[0], array[1], array[2]);
                                DataSet partInfo = getPartInfo(dataIn.getString("LPartCode2_"));
                                dsL1.append();
                                dsL1.setValue("LPartCode_", dataIn.getString("LPartCode2_"));
                                dsL1.setValue("Unit_", partInfo.getString("Unit_"));
                                dsL1.setValue("ProcName_", Lang.as("封边"));
                                dsL1.setValue("AssNum_", num);
                                dsL1.setValue("BaseNum_", 1);
                                dsL1.setValue("LoseRate_", 0);
                                dsL1.setValue("FixedLoss_", 0);
                                dsL1.setValue("MainMaterial_", false);
                                dsL1.setValue("Genre_", "");
                            }
                            // 贴纸
                            if (!Utils.isEmpty(dataIn.getString("LStickerCode_"))) {
                                if (Utils.isEmpty(dataIn.getString("LPartCode3_")))
                                    throw new DataValidateException(Lang.as("贴纸料号不允许为空！"));
                                // Sticker use comes from a sticker-type formula and is added with
                                // the same process label as the edge line.
                                DataSet data = this.getFormula(dataIn.getString("LStickerCode_"), MaterialCalculate.ProductTypeEnum.贴纸);
                                double num = this.calculateAssNum(data.getString("formula_"), array[0], array[1], array[2]);
                                DataSet partInfo = getPartInfo(dataIn.getString("LPartCode3_"));
                                dsL1.append();
                                dsL1.setValue("LPartCode_", dataIn.getString("LPartCode3_"));
                                dsL1.setValue("Unit_", partInfo.getString("Unit_"));
                                dsL1.setValue("ProcName_", Lang.as("封边"));
                                dsL1.setValue("AssNum_", num);
                                dsL1.setValue("BaseNum_", 1);
                                dsL1.setValue("LoseRate_", 0);
                                dsL1.setValue("FixedLoss_", 0);
                                dsL1.setValue("MainMaterial_", false);
                                dsL1.setValue("Genre_", "");
                            }
                            // 喷漆
                            if (!Utils.isEmpty(dataIn.getString("LSpoutCode_"))) {
                                if (Utils.isEmpty(dataIn.getString("LPartCode4_")))
                                    throw new DataValidateException(Lang.as("油漆料号不允许为空！"));
                                DataSet data = this.getFormula(dataIn.getString("LSpoutCode_"), MaterialCalculate.ProductTypeEnum.喷漆);
                                double num = this.calculateAssNum(data.getString("formula_"), array[0], array[1], array[2]);
                                // 按配方计算用量
                                String lPartCode4 = dataIn.getString("LPartCode4_");
                                // If the paint part has an effective in-house BOM, its materials
                                // are copied and scaled instead of adding the paint part itself.
                                MysqlQuery pc4 = new MysqlQuery(this);
                                pc4.add("select b.TBNo_,b.It_ from %s h", "BOMH");
                                pc4.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
                                pc4.add("where h.CorpNo_='%s' and (h.CusCode_ is null or h.CusCode_='')", getCorpNo());
                                pc4.add("and h.Status_=1 and b.PartCode_='%s'", Utils.safeString(lPartCode4));
                                pc4.openReadonly();
                                if (!pc4.eof()) {
                                    Set<BomL1Entity> findMany = EntityQuery.findMany(this, BomL1Entity.class, where -> where.eq("TBNo_", pc4.getString("TBNo_")));
                                    findMany.forEach(item -> {
                                        dsL1.append().current().loadFromEntity(item);
                                        dsL1.setValue("LPartCode_", dsL1.getString("PartCode_"));
                                        dsL1.setValue("ProcName_", Lang.as("喷漆"));
                                        dsL1.setValue("MainMaterial_", false);
                                        double bn = dsL1.getDouble("BaseNum_");
                                        // Copied quantities become per 100 units: AssNum = num ×
                                        // AssNum/BaseNum × 100. Example: num 0.5, 2 per 1 gives
                                        // 100 per 100.
                                        dsL1.setValue("AssNum_", Utils.roundTo(num * (dsL1.getDouble("AssNum_") / bn) * 100, -4));
                                        dsL1.setValue("LoseRate_", Utils.roundTo(num * dsL1.getDouble("LoseRate_"), -4));
                                        dsL1.setValue("FixedLoss_", Utils.roundTo(num * dsL1.getDouble("FixedLoss_"), -4));
                                        dsL1.setValue("BaseNum_", 100);
                                    });
                                } else {
                                    // Without such a BOM, the paint part itself is used with the
                                    // formula amount.
                                    DataSet partInfo = getPartInfo(dataIn.getString("LPartCode4_"));
                                    dsL1.append();
                                    dsL1.setValue("LPartCode_", dataIn.getString("LPartCode4_"));
                                    dsL1.setValue("Unit_", partInfo.getString("Unit_"));
                                    dsL1.setValue("ProcName_", Lang.as("喷漆"));
                                    dsL1.setValue("AssNum_", num);
                                    dsL1.setValue("BaseNum_", 1);
                                    dsL1.setValue("LoseRate_", 0);
                                    dsL1.setValue("FixedLoss_", 0);
                                    dsL1.setValue("MainMaterial_", false);
                                    dsL1.setValue("Genre_", "");
                                }
                            }
                            // A part that got a sub-BOM in the first phase reuses it; its process
                            // list is kept.
                            String tbNo;
                            if (bomMap.containsKey(dataIn.getString("LPartCode_")))
                                tbNo = bomMap.get(dataIn.getString("LPartCode_"));
                            else {
                                String[] procNameList = dataIn.getString("TProcName_").split("，");
                                dsL2.clear();
                                for (String procName : procNameList) {
                                    if (!dsL2.locate("ProcName_", procName)) {
                                        dsL2.append();
                                        dsL2.setValue("ProcName_", procName);
                                    }
                                }
                                tbNo = createH("");
                                createB(tbNo, dsB);
                                createL2(tbNo, dsL2);
                            }
                            createL1(tbNo, dsL1, true);
                            str.append(tbNo).append(",");
                        }
                    }
                }
            }
            // The created numbers are returned joined by commas with the trailing comma removed.
            dataOut().head().setValue("TBNos", str.toString().substring(0, str.toString().length() - 1));
            tx.commit();
        }
        return true;
    }

    /**
     * Returns the PartInfo row of a code in this account, or throws when missing.
     */
    private DataSet getPartInfo(String partCode) throws DataQueryException {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo());
        where.eq("Code_", partCode);
        where.build();
        query.open();
        if (query.eof())
            throw new DataQueryException(Lang.as("找不到商品编号：%s"), partCode);
        return query;
    }

    /**
     * Replaces the length, width and height field names in the formula with the given values, then
     * evaluates it with MathUtil.arithmetic.
     */
    private double calculateAssNum(String formula, String length, String width, String height) throws DataValidateException {
        if (Utils.isEmpty(formula))
            throw new DataValidateException(Lang.as("材料用量计算公式不允许为空！"));
        formula = formula.replaceAll(FieldTypeEnum.长.getField(), length);
        formula = formula.replaceAll(FieldTypeEnum.宽.getField(), width);
        formula = formula.replaceAll(FieldTypeEnum.高.getField(), height);
        // Any evaluation error becomes a validation error that shows the substituted formula.
        try {
            return MathUtil.arithmetic(formula).doubleValue();
        } catch (Exception e) {
            throw new DataValidateException(String.format(Lang.as("表达式 %s 不正确，请检查！"), formula));
        }
    }

    /**
     * Finds a formula by name and type ordinal in this account; missing ones throw with a hint to
     * maintain formulas.
     */
    private DataSet getFormula(String pdCode, MaterialCalculate.ProductTypeEnum type) throws DataQueryException {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "material_calculate");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", getCorpNo()).eq("name_", pdCode);
        where.eq("type_", type.ordinal()).build();
        query.open();
        if (query.eof()) {
            throw new DataQueryException(String.format(Lang.as("未找到【%s】相关的计算公式，请先维护材料用量计算公式！"), pdCode));
        }
        return query;
    }

    /**
     * Plugin hook that batchImportBom calls with the raw input before grouping rows.
     */
    public interface Plugin_TAppBOM_batchImportBom extends Plugin {
        void batchImportBom_processDataIn(IHandle handle, DataSet dataSet) throws DataException;
    }

    /**
     * 材料料号不存在时，新增其商品资料
     *
     * @param current     当前记录
     * @param outFactory  按材料顺序（A/B/W）分类
     */
    private void saveLPartInfo(DataRow current, boolean outFactory) throws DataException {
        // The custom part code option must be on even when the part already exists, because this
        // check runs first.
        boolean isOn = AllowDiyPartCode.isOn(this);
        if (!isOn) {
            throw new DataValidateException(Lang.as("手动录入商品编号已关闭，请前往系统设置开启！"));
        }
        // An existing part is kept as it is.
        if (EntityOne.open(this, PartinfoEntity.class, current.getString("LPartCode_")).isPresent()) {
            return;
        }
        DataSet dataIn = new DataSet();
        DataRow headIn = dataIn.head();
        headIn.setValue("Code_", current.getString("LPartCode_"));
        headIn.setValue("Brand_", Lang.as("荣邦"));
        headIn.setValue("Spec_", current.getString("LSpec_"));
        headIn.setValue("SupCode_", current.getString("SupCode_"));
        headIn.setValue("Remark_", current.getString("LBandRemark_"));

        // Letter positions are compared in upper case, so "a" and "A" are the same.
        String LPartOrder = current.getString("LPartOrder_").toUpperCase();
        // A means paper packaging, B means packaging, W means a self-made hardware pack; other
        // letters throw IllegalArgumentException.
        if (outFactory) {
            switch (LPartOrder) {
                case "A":
                    headIn.setValue("Desc_", current.getString("PartCode_") + "-" + current.getString("LDesc_"));
                    headIn.setValue("Class1_", Lang.as("原材料类"));
                    headIn.setValue("Class2_", Lang.as("包材（纸品）"));
                    headIn.setValue("Class3_", current.getString("LDesc_"));
                    headIn.setValue("EnDesc_", current.getString("LPartCode_") + "-" + current.getString("LPartOrder_"));
                    headIn.setValue("CWCode_", Lang.as("材料仓"));
                    break;
                case "B":
                    headIn.setValue("Desc_", current.getString("PartCode_") + "-" + current.getString("LDesc_"));
                    headIn.setValue("Class1_", Lang.as("原材料类"));
                    headIn.setValue("Class2_", Lang.as("包材"));
                    headIn.setValue("Class3_", current.getString("LDesc_"));
                    headIn.setValue("EnDesc_", current.getString("LPartCode_") + "-" + current.getString("LPartOrder_"));
                    headIn.setValue("CWCode_", Lang.as("材料仓"));
                    break;
                case "W":
                    headIn.setValue("Desc_", current.getString("LDesc_"));
                    headIn.setValue("Class1_", Lang.as("半成品类"));
                    headIn.setValue("Class2_", Lang.as("五金包"));
                    headIn.setValue("PartSource_", PartinfoEntity.PartSourceEnum.自制件);
                    headIn.setValue("CWCode_", Lang.as("材料仓"));
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected value: " + LPartOrder);
            }
        } else {
            // Numeric positions make a self-made semi-finished component whose part type is the
            // row's Material.
            headIn.setValue("Desc_", current.getString("LPartCode_") + "-" + current.getString("LDesc_"));
            headIn.setValue("Class1_", Lang.as("半成品类"));
            headIn.setValue("Class2_", Lang.as("部件"));
            headIn.setValue("EnDesc_", current.getString("LPartCode_") + "-" + current.getString("LPartOrder_"));
            headIn.setValue("PartType_", current.getString("Material"));
            headIn.setValue("PartSource_", PartinfoEntity.PartSourceEnum.自制件);
            headIn.setValue("CWCode_", Lang.as("半成品仓"));
        }
        // The part is created through the stock Append service; a failure is turned into a
        // validation error with its message.
        ServiceSign svr = StockServices.TAppPartStock.Append.callLocal(this, dataIn);
        if (svr.isFail()) {
            throw new DataValidateException(String.format(Lang.as("部件商品资料添加失败，原因：%s"), svr.message()));
        }
    }

    /**
     * 批量导入Bom
     */
    @Override
    public boolean batchImportBom() throws DataException {
        // Imports BOMs grouped by ManageNo_: one document per manage number, with product,
        // material and process lines.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();

            // 使插件生效
            List<Plugin_TAppBOM_batchImportBom> plugins = PluginFactory.getPlugins(this, Plugin_TAppBOM_batchImportBom.class);
            if (!plugins.isEmpty()) {
                for (Plugin_TAppBOM_batchImportBom item : plugins) {
                    item.batchImportBom_processDataIn(this, dataIn);
                }
            }

            // 取所有管理编号
            List<DataRow> records = dataIn.records();
            // Each distinct manage number becomes one new BOM.
            List<String> manageNos = records.stream()
                    .map(item -> item.getString("ManageNo_"))
                    .distinct()
                    .collect(Collectors.toList());

            StringBuilder str = new StringBuilder();
            StringBuilder errStr = new StringBuilder();
            // 遍历单身、材料、工艺信息
            for (String manageNo : manageNos) {
                DataSet dsB = new DataSet();
                DataSet dsL1 = new DataSet();
                DataSet dsL2 = new DataSet();
                dataIn.first();
                while (dataIn.fetch()) {
                    if (manageNo.equals(dataIn.getString("ManageNo_"))) {
                        if (!Utils.isEmpty(dataIn.getString("PartCode_"))) {
                            // Product codes are listed once per manage number.
                            if (!dsB.locate("PartCode_", dataIn.getString("PartCode_"))) {
                                dsB.append();
                                dsB.setValue("PartCode_", dataIn.getString("PartCode_"));
                            }
                        }
                        if (!Utils.isEmpty(dataIn.getString("LPartCode_"))) {
                            // Materials are keyed by code plus process; a repeat is merged into
                            // the first row.
                            if (!dsL1.locate("LPartCode_;ProcName_", dataIn.getString("LPartCode_"), dataIn.getString("ProcName_"))) {
                                dsL1.append();
                                dsL1.copyRecord(dataIn.current(), new String[]{"LPartCode_", "Unit_", "ProcName_", "Genre_"});
                                dsL1.setValue("AssNum_", dataIn.getDouble("AssNum_"));
                                dsL1.setValue("BaseNum_", dataIn.getDouble("BaseNum_"));
                                dsL1.setValue("LoseRate_", dataIn.getDouble("LoseRate_"));
                                dsL1.setValue("FixedLoss_", dataIn.getDouble("FixedLoss_"));
                                dsL1.setValue("AxleNum_", dataIn.getDouble("AxleNum_"));
                                dsL1.setValue("Remark_", dataIn.getString("Remark_"));
                                dsL1.setValue("MainMaterial_", dataIn.getBoolean("MainMaterial_"));
                            } else {
                                // With a certain OEM plugin, repeated material quantities are
                                // summed; otherwise the first row's quantity stays.
                                if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                                    dsL1.setValue("AssNum_", dsL1.getDouble("AssNum_") + dataIn.getDouble("AssNum_"));
                                }
                            }
                            if (!Utils.isEmpty(dataIn.getString("TProcName_"))) {
                                // Process names split on the full-width comma "，" are added once
                                // each.
                                String[] procNameList = dataIn.getString("TProcName_").split("，");
                                for (String procName : procNameList) {
                                    if (!dsL2.locate("ProcName_", procName)) {
                                        dsL2.append();
                                        dsL2.setValue("ProcName_", procName);
                                    }
                                }
                            }
                            // Processed rows are removed so later manage numbers scan fewer rows.
                            dataIn.delete();
                        } else {
                            throw new DataValidateException(String.format(Lang.as("管理编号 %s 存在材料清单料号为空，导入失败！"), dataIn.getString("ManageNo_")));
                        }
                    }
                }
                // The header is created outside the try, so its errors are not collected.
                String tbNo = this.createH("", manageNo);
                try {
                    this.createB(tbNo, dsB);
                    this.createL1(tbNo, dsL1, false);
                    this.createL2(tbNo, dsL2);
                    str.append(tbNo).append(",");
                } catch (DataException e) {
                    // Line errors are collected per manage number so all problems are reported
                    // together.
                    errStr.append(String.format(Lang.as("管理编号 %s 错误: %s"), manageNo, e.getMessage())).append("<br/>");
                }

            }
            // Any collected error throws, and nothing is committed.
            if (!Utils.isEmpty(errStr.toString())) {
                throw new DataValidateException(errStr.toString());
            }
            this.dataOut().head().setValue("TBNos", str.toString().substring(0, str.toString().length() - 1));
            tx.commit();
        }
        return true;
    }

    /**
     * Reverts an effective or in-approval BOM to draft, resets product levels to 0, syncs with the
     * ERP and writes history.
     */
    private void UpdateStatus0(DataRow headIn) throws DataException {
        MysqlQuery cdsBomH = new MysqlQuery(this);
        MysqlQuery cdsBomB = new MysqlQuery(this);
        MysqlQuery cdsBomL1 = new MysqlQuery(this);
        MysqlQuery cdsBomL2 = new MysqlQuery(this);

        String tbNo = headIn.getString("TBNo_");
        PassportRecord ps = new PassportRecord(this, "make.base.data");
        // Needs the cancel right on make.base.data.
        DataValidateException.stopRun(Lang.as("您没有BOM表撤销权限，不允许撤销！"), !ps.isCancel());

        OpenTranDetail(cdsBomH, cdsBomB, cdsBomL1, cdsBomL2, tbNo);
        // Drafts and voided documents cannot be reverted; status 2 (in approval) can.
        if (cdsBomH.getInt("Status_") == 0) {
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        }
        if (cdsBomH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"),
                    cdsBomH.getDatetime("UpdateDate_"), cdsBomH.getString("UpdateUser_")));
        }

        // 启用审核流时更新流程状态
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                DataRow.of("tb", TBType.OM.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // With workflow enabled, the flow status is updated first.
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(this, tbNo);
        }

        // Header back to draft and non-final; SyncStatus_ 0 marks it for sync.
        cdsBomH.edit();
        cdsBomH.setValue("Status_", 0);
        cdsBomH.setValue("Final_", false);
        cdsBomH.setValue("SyncStatus_", 0);
        cdsBomH.setValue("UpdateUser_", getUserCode());
        cdsBomH.setValue("UpdateDate_", new Datetime());
        cdsBomH.post();

        cdsBomB.first();
        while (!cdsBomB.eof()) {
            cdsBomB.edit();
            cdsBomB.setValue("Final_", false);
            cdsBomB.setValue("UpdateUser_", getUserCode());
            cdsBomB.setValue("UpdateDate_", new Datetime());
            cdsBomB.post();
            String partCode = cdsBomB.getString("PartCode_");
            // Each product's BomLevel_ is reset to 0; a missing part throws.
            EntityOne.open(this, PartinfoEntity.class, partCode)
                    .isEmptyThrow(() -> new DataQueryException(partCode))
                    .update(item -> item.setBomLevel_(0));
            cdsBomB.next();
        }
        cdsBomL1.first();
        while (!cdsBomL1.eof()) {
            cdsBomL1.edit();
            cdsBomL1.setValue("Final_", false);
            cdsBomL1.setValue("UpdateUser_", getUserCode());
            cdsBomL1.setValue("UpdateDate_", new Datetime());
            cdsBomL1.post();
            cdsBomL1.next();
        }
        cdsBomL2.first();
        while (!cdsBomL2.eof()) {
            cdsBomL2.edit();
            cdsBomL2.setValue("Final_", false);
            cdsBomL2.setValue("UpdateUser_", getUserCode());
            cdsBomL2.setValue("UpdateDate_", new Datetime());
            cdsBomL2.post();
            cdsBomL2.next();
        }

        // 同步数据至ERP
        SyncERP sync = new SyncERP(this);
        // All four sets are sent as JSON under "TranBOM".
        DataSet dsSync = new DataSet();
        dsSync.head().setValue("BomH", cdsBomH.json());
        dsSync.head().setValue("BomB", cdsBomB.json());
        dsSync.head().setValue("BomL1", cdsBomL1.json());
        dsSync.head().setValue("BomL2", cdsBomL2.json());
        sync.upload(dsSync, "TranBOM", dsSync);

        String tempStr = String.format(Lang.as("%s 撤消了已生效的BOM表 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Makes a draft effective after checks, or routes it into approval when the workflow check
     * does not pass.
     */
    private void UpdateStatus1(DataRow headIn) throws DataException {
        MysqlQuery cdsBomH = new MysqlQuery(this);
        MysqlQuery cdsBomB = new MysqlQuery(this);
        MysqlQuery cdsBomL1 = new MysqlQuery(this);
        MysqlQuery cdsBomL2 = new MysqlQuery(this);
        String tbNo = headIn.getString("TBNo_");

        PassportRecord ps = new PassportRecord(this, "make.base.data");
        // Needs the finish right on make.base.data.
        DataValidateException
                .stopRun(Lang.as("您没有BOM表生效权限，不允许生效！"),
                        !ps.isFinish());

        BuildQuery f1 = new BuildQuery(this);
        BuildQuery f2 = new BuildQuery(this);

        this.OpenTranDetail(cdsBomH, cdsBomB, cdsBomL1, cdsBomL2, tbNo);

        // Products, materials and processes must each have at least one line.
        if (cdsBomB.size() == 0) {
            throw new DataValidateException(
                    String.format(Lang.as("单号 %s 的单身为空，不允许生效！"), tbNo));
        }
        if (cdsBomL1.size() == 0) {
            throw new DataValidateException(
                    String.format(Lang.as("单号 %s 的使用材料为空，不允许生效！"), tbNo));
        }
        if (cdsBomL2.size() == 0) {
            throw new DataValidateException(String.format(Lang.as("单号 %s 的制程清单为空，不允许生效！"), tbNo));
        }

        // 检查单位是否与商品档案一致
        Set<BomL1Entity> many = EntityQuery.findMany(this, BomL1Entity.class, where -> {
            where.eq("CorpNo_", getCorpNo());
            where.eq("TBNo_", tbNo);
        });
        // Unit mismatches with the part master are collected into one message.
        List<String> checkList = new ArrayList<>();

        BatchCache<PartinfoEntity> batch = EntityQuery.findBatch(f2, PartinfoEntity.class);
        many.forEach(item -> {
            batch.get(item.getPartCode_())
                    .ifPresent(partInfo -> {
                        if (!partInfo.getUnit_().equals(item.getUnit_())) {
                            checkList.add(String.format(Lang.as("料号[%s]单位[%s]与材料清单中的单位[%s]不一致"), partInfo.getCode_(),
                                    partInfo.getUnit_(), item.getUnit_()));
                        }
                    });
        });
        DataValidateException.stopRun(String.format(Lang.as("%s，不允许生效！"), String.join("、", checkList)), checkList.size() > 0);

        // Status checks run after the line checks, so an empty or mismatched document reports
        // those errors first.
        if (cdsBomH.getInt("Status_") == 1) {
            throw new DataValidateException(Lang.as("不可以重复生效单据！"));
        }
        if (cdsBomH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        }

        // 走审核流信息
        TBType tb = TBType.OM;
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                        DataRow.of("tb", tb.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        WorkflowImpl obj = null;
        if (workFlowEnabled) {
            String flowClass = TbUtils.getFlowClass(this, tb);
            obj = (WorkflowImpl) Application.getBean(this, flowClass);
            // A failed workflow check sets status 2, flags WorkFlow_ and returns without making
            // lines effective.
            if (!obj.check(cdsBomH.current())) {
                cdsBomH.edit();
                cdsBomH.setValue("Status_", 2);
                cdsBomH.post();

                dataOut().head().setValue("WorkFlow_", true);
                return;
            }
        }
        String ErrorPartCode = "";
        // 判断主要件是否有生效其它生效单号
        f1.byField("b2.CorpNo_", getCorpNo());
        // Finds products already in another effective BOM with the same customer code.
        f1.byParam("b2.TBNo_<>b1.TBNo_");
        f1.byParam("b2.Final_=1");
        f1.byParam("b1.PartCode_=b2.PartCode_ and h1.CusCode_=h2.CusCode_");
        f1.setMaximum(1);
        f1.add("select b2.PartCode_ from %s b2 inner join %s h2 on b2.CorpNo_=h2.CorpNo_ and b2.TBNo_=h2.TBNo_",
                new Object[]{"BOMB", "BOMH"});
        f2.byField("b1.CorpNo_", getCorpNo());
        f2.byField("b1.TBNo_", tbNo);
        f2.byParam(String.format("exists(%s)", f1.getCommandText()));
        f2.add("select b1.PartCode_ from %s b1 inner join %s h1 on b1.CorpNo_=h1.CorpNo_ and b1.TBNo_=h1.TBNo_",
                new Object[]{"BOMB", "BOMH"});
        MysqlQuery ds = f2.open();
        while (ds.fetch()) {
            if ("".equals(ErrorPartCode)) {
                ErrorPartCode = ds.getString("PartCode_");
            } else {
                ErrorPartCode = ErrorPartCode + ";" + ds.getString("PartCode_");
            }
        }
        // All duplicated product codes are reported together, separated by ";".
        if (!"".equals(ErrorPartCode)) {
            throw new DataValidateException(
                    String.format(Lang.as("产品编码%s，BOM建立重复，拒绝执行！"), ErrorPartCode));
        }

        // 改变待生效状态为生效状态
        cdsBomH.edit();
        cdsBomH.setValue("Status_", 1);
        cdsBomH.setValue("Final_", true);
        cdsBomH.setValue("SyncStatus_", 0);
        // Each approval raises Ver_ by one, for example 2 to 3.
        cdsBomH.setValue("Ver_", cdsBomH.getInt("Ver_") + 1);
        cdsBomH.setValue("UpdateUser_", getUserCode());
        cdsBomH.setValue("UpdateDate_", new Datetime());
        cdsBomH.post();

        cdsBomB.first();
        while (cdsBomB.fetch()) {
            cdsBomB.edit();
            cdsBomB.setValue("Final_", true);
            cdsBomB.setValue("UpdateUser_", getUserCode());
            cdsBomB.setValue("UpdateDate_", new Datetime());
            cdsBomB.post();
        }

        List<String> items = new ArrayList<>();
        boolean existsMainMaterial = false;
        cdsBomB.first();
        cdsBomL1.first();
        while (cdsBomL1.fetch()) {
            String partCodeFree = cdsBomL1.getString("PartCode_");
            String procCode = cdsBomL1.getString("ProcCode_");
            if (Utils.isEmpty(procCode)) {
                throw new DataValidateException(String.format(Lang.as("材料清单中商品 %s 制程为空，不允许生效！"), partCodeFree));
            }

            String bomType = cdsBomL1.getString("BomType_");
            // A material may appear only once per process and BOM type.
            if (items.contains(partCodeFree + procCode + bomType)) {
                throw new DataValidateException(
                        String.format(Lang.as("材料清单中商品 %s 包含重复制程 %s，不允许生效，请确认！"), partCodeFree, procCode));
            }
            items.add(partCodeFree + procCode + bomType);

            // A material may not also be one of the document's products.
            if (cdsBomB.locate("PartCode_", partCodeFree)) {
                throw new DataValidateException(
                        String.format(Lang.as("材料清单和成品中存在相同商品 %s ，不允许生效！"), partCodeFree));
            }
            if (cdsBomL1.getDouble("BaseNum_") == 0) {
                throw new DataValidateException(Lang.as("材料清单中存在底数为0的材料，不允许生效！"));
            }
            cdsBomL1.edit();
            cdsBomL1.setValue("Final_", true);
            cdsBomL1.setValue("UpdateUser_", getUserCode());
            cdsBomL1.setValue("UpdateDate_", new Datetime());
            cdsBomL1.post();
            if (cdsBomL1.getBoolean("MainMaterial_")) {
                existsMainMaterial = true;
            }
        }

        // 未指定主料时，以项次 1 的材料作为主料
        if (!existsMainMaterial) {
            // When no main material is flagged, the line at position 1 becomes the main material.
            cdsBomL1.first();
            while (cdsBomL1.fetch()) {
                if (cdsBomL1.getInt("It_") != 1) {
                    continue;
                }
                cdsBomL1.edit();
                cdsBomL1.setValue("MainMaterial_", true);
                cdsBomL1.post();
                break;
            }
        }

        cdsBomL2.first();
        while (cdsBomL2.fetch()) {
            cdsBomL2.edit();
            cdsBomL2.setValue("Final_", true);
            cdsBomL2.setValue("UpdateUser_", getUserCode());
            cdsBomL2.setValue("UpdateDate_", new Datetime());
            cdsBomL2.post();
        }

        if (cdsBomH.getBoolean("UpdatePartLevel_")) {
            // Only lines with an empty type or EBOM count for the level update.
            List<String> codes = cdsBomL1.records().stream()
                            .filter(item -> Utils.isEmpty(item.getString("BomType_")) || "EBOM".equals(item.getString("BomType_")))
                            .map(item -> item.getString("PartCode_"))
                            .toList();
            List<String> partCodes = cdsBomB.records().stream().map(item -> item.getString("PartCode_")).toList();
            ManufactureTools.updateBomLevel(this, codes, partCodes);
        }

        // 整理数据向ERP传送
        SyncERP sync = new SyncERP(this);
        // Effective data is sent to the ERP as four JSON sets.
        DataSet dsSync = new DataSet();
        dsSync.head().setValue("BomH", cdsBomH.json());
        dsSync.head().setValue("BomB", cdsBomB.json());
        dsSync.head().setValue("BomL1", cdsBomL1.json());
        dsSync.head().setValue("BomL2", cdsBomL2.json());
        sync.upload(dsSync, "TranBOM", dsSync);

        String tempStr = String.format(Lang.as("%s 确认了草稿状态的BOM表 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // 通知使用者
        WorkflowConfig.notifyUsers(obj, tbNo, getUserCode());
    }

    /**
     * Voids a draft: sets status -1 and marks it for sync; lines are not changed.
     */
    private void UpdateStatus3(DataRow headIn) throws DataException {
        MysqlQuery cdsBomH = new MysqlQuery(this);
        MysqlQuery cdsBomB = new MysqlQuery(this);
        MysqlQuery cdsBomL1 = new MysqlQuery(this);
        MysqlQuery cdsBomL2 = new MysqlQuery(this);
        String tbNo = headIn.getString("TBNo_");

        PassportRecord ps = new PassportRecord(this, "make.base.data");
        DataValidateException
                .stopRun(Lang.as("您没有BOM表作废权限，不允许作废！"),
                        !ps.isRecycle());

        this.OpenTranDetail(cdsBomH, cdsBomB, cdsBomL1, cdsBomL2, tbNo);

        if (cdsBomH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }
        // Effective documents must be reverted before they can be voided.
        if (cdsBomH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }

        cdsBomH.edit();
        cdsBomH.setValue("Status_", -1);
        cdsBomH.setValue("SyncStatus_", 0);
        cdsBomH.setValue("UpdateUser_", getUserCode());
        cdsBomH.setValue("UpdateDate_", new Datetime());
        cdsBomH.post();

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的BOM表 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Loads header, products, materials and processes of one document into four queries; a missing
     * header throws with the number.
     */
    private void OpenTranDetail(MysqlQuery cdsBomH, MysqlQuery cdsBOMB,
                                MysqlQuery cdsBomL1, MysqlQuery cdsBomL2, String ATBNo) throws DataQueryException {
        // 打开Head
        cdsBomH.clear();
        cdsBomH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", new Object[]{"BOMH", getCorpNo(), escapeSqlText(ATBNo)});
        cdsBomH.open();
        if (cdsBomH.eof()) {
            throw new DataQueryException(ATBNo);
        }
        // 打开cdsBOMB
        cdsBOMB.clear();
        // Line queries use the account read from the loaded header.
        cdsBOMB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'",
                new Object[]{"BOMB", cdsBomH.getString("CorpNo_"), escapeSqlText(ATBNo)});
        cdsBOMB.open();
        // 打开cdsBomL1
        cdsBomL1.clear();
        cdsBomL1.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'",
                new Object[]{"BOML1", cdsBomH.getString("CorpNo_"), escapeSqlText(ATBNo)});
        cdsBomL1.open();
        // 打开cdsBomL2
        cdsBomL2.clear();
        cdsBomL2.add("select * From %s where CorpNo_='%s' and TBNo_='%s'",
                new Object[]{"BOML2", cdsBomH.getString("CorpNo_"), escapeSqlText(ATBNo)});
        cdsBomL2.open();
    }

    /**
     * "Desc,Spec", or just Desc when the spec is empty.
     */
    private String BuildDescSpec(DataRow dataSet) {
        if (!"".equals(dataSet.getString("Spec_"))) {
            return dataSet.getString("Desc_") + "," + dataSet.getString("Spec_");
        } else {
            return dataSet.getString("Desc_");
        }
    }

    /**
     * New process code: two year characters taken from position 3 of the four-digit year, followed
     * by a four-digit serial.
     */
    private String getObjCode() throws DataValidateException {
        String str;
        String flag = Utils.copy((new FastDate()).format("yyyy"), 3, 2);
        // 获取当前年
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byParam(String.format("Code_ like '%s'", flag + "%"));
        f.byParam("len(Code_)=6");
        f.add("select Code_ ");
        f.add("from %s ", new Object[]{"BOMProcess"});
        f.setOrderText("order by Code_ desc");
        f.setMaximum(1);
        MysqlQuery cdsTmp = f.open();
        // 如果不存在，则直接生成0001
        int i = 1;
        if (!cdsTmp.eof()) {
            // The serial is read from the newest code of length 6 with this prefix and then
            // incremented.
            i = Utils.strToIntDef(Utils.copy(cdsTmp.getString("Code_"), 3, 4), 0) + 1;
        }
        // More than 9999 codes per prefix is refused.
        DataValidateException.stopRun(Lang.as("编码总数大于 9999，系统暂不支持"), i > 9999);
        // The serial is left-padded to four digits: 42 becomes "0042".
        str = "0000" + Utils.intToStr(i);
        return flag + Utils.copy(str, str.length() - 3, 4);
    }

    /**
     * Appends one level of material rows of the effective BOM for APartCode to dataOut, with
     * position, quantity and price.
     */
    private void ExpandBOMDetail(String APartCode, String AIt, boolean showInUP) {
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", getCorpNo());
        f.byField("b.PartCode_", APartCode);
        f.byField("b.Final_", true);
        f.byParam(String.format("l1.BomType_='' or l1.BomType_='%s'", "MBOM"));
        f.byParam(String.format("l2.BomType_='' or l2.BomType_='%s'", "MBOM"));
        f.add(
                "select h.CorpNo_,h.TBNo_,h.CusCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,l1.ProcCode_,l1.PartCode_,");
        f.add(
                "l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.AxleNum_,l1.Remark_,l2.ProcUP_,l2.MakeUP_,pi.BomLevel_ ");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_",
                new Object[]{"BOMH", "BOMB"});
        f.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_ ", new Object[]{"BOML1"});
        // Process lines are left-joined, so materials without an effective process line are kept.
        f.add("left join %s l2 on l1.CorpNo_=l2.CorpNo_ and ", new Object[]{"BOML2"});
        f.add("l1.TBNo_=l2.TBNo_ and l2.Final_=1 and l1.ProcCode_=l2.ProcCode_ ");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_",
                new Object[]{"PartInfo"});
        MysqlQuery ds = f.open();
        if (!ds.eof()) {
            // When APartCode already has a row, that row is marked as not an end item and gets a
            // make cost for its quantity.
            if (dataOut().locate("PartCode_", APartCode)) {
                dataOut().setValue("isEnd_", false);
                // 先计算总数
                double AssNum = dataOut().getDouble("AssNum_") / dataOut().getDouble("BaseNum_")
                        * (1 + dataOut().getDouble("LoseRate_"));
                ChildProductCost cpc = new ChildProductCost(this);
                double MakeUP = AssNum * cpc.getMakeUP(APartCode);
                dataOut().setValue("MakeUP_", showInUP ? Utils.roundTo(MakeUP, -4) : 0);
            }
        }
        while (!ds.eof()) {
            dataOut().append().current().copyValues(ds.current());
            dataOut().setValue("ParentCode_", APartCode);
            dataOut().setValue("isEnd_", true);
            dataOut().setValue("MakeUP_", 0);
            // Positions are "n" at the top level and "parent.n" below, for example "1.2".
            if ("".equals(AIt)) {
                dataOut().setValue("It_", ds.recNo());
            } else {
                dataOut().setValue("It_", AIt + "." + ds.recNo());
            }
            dataOut().setValue("DescSpec",
                    ds.getString("Desc_") + "," + ds.getString("Spec_"));
            // The output shows 1 for a zero base number.
            if (ds.getDouble("BaseNum_") == 0) {
                dataOut().setValue("BaseNum_", 1);
            }
            // Quantity = AssNum/BaseNum × (1 + LoseRate). Example: 2, 1, 0.05 give 2.1.
            double AssNum = ds.getDouble("AssNum_") / ds.getDouble("BaseNum_")
                    * (1 + ds.getDouble("LoseRate_"));
            // Level-0 materials are priced with InUP_; others use this month's MaterialUP_.
            if (ds.getInt("BomLevel_") == 0) {
                dataOut().setValue("Amount_", Utils.roundTo(ds.getDouble("InUP_") * AssNum, -4));
            } else {
                var vipprice = getMaterialUP(ds.getString("PartCode_"));
                dataOut().setValue("Amount_", Utils.roundTo(vipprice * AssNum, -4));
            }
            if (!showInUP) {
                dataOut().setValue("Amount_", 0);
                dataOut().setValue("InUP_", 0);
            }
            ds.next();
        }
    }

    /**
     * Material cost of the part for the current year-month, or 0 when none exists.
     */
    private double getMaterialUP(String partCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add(
                "select MaterialUP_ from %s where CorpNo_='%s' and YM_=%s and PartCode_='%s'",
                new Object[]{"ProductCost", this.getCorpNo(), new Datetime().getYearMonth(), partCode});
        ds.open();
        if (ds.eof()) {
            return 0;
        } else {
            return ds.getDouble("MaterialUP_");
        }
    }

    /**
     * 取该制程最近一笔已审核委托加工单的原单价，无记录时返回 -1
     */
    private double getOriUP(String tbNo, String procCode) {
        BuildQuery query = new BuildQuery(this);
        query.byField("h.CorpNo_", this.getCorpNo());
        query.byParam("h.Status_=1 and b.Final_=1");
        query.byField("h.ProcCode_", procCode);
        query.byField("t.TBNo_", tbNo);
        query.add("select b.OriUP_ ");
        query.add("from %s h inner join %s b on ", "ProcDeputeH", "ProcDeputeB");
        query.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        // Any product of the given BOM qualifies.
        query.add("inner join %s t on h.CorpNo_=t.CorpNo_ and t.PartCode_=b.PartCode_ ", "BOMB");
        // Newest header date wins, then newest update.
        query.setOrderText("order by h.TBDate_ desc,h.UpdateDate_ desc");
        query.setMaximum(1);
        MysqlQuery ds = query.open();
        if (!ds.eof())
            return ds.getDouble("OriUP_");
        return -1;
    }

    /**
     * Adds process lines by name; a missing name throws. It_ is the row position.
     */
    private void createL2(String tbNo, DataSet dataSet) throws DataQueryException {
        EntityMany<BomL2Entity> entity = EntityMany.open(this, BomL2Entity.class,
                (SqlWhere where) -> where.eq("TBNo_", tbNo));
        for (dataSet.first(); dataSet.fetch(); ) {
            String procName = dataSet.getString("ProcName_");
            String procCode = this.getProcCode(procName);
            entity.insert(item -> {
                item.setCorpNo_(this.getCorpNo());
                item.setTBNo_(tbNo);
                item.setIt_(dataSet.recNo());
                item.setProcCode_(procCode);
                // Standard time comes from work steps; prices start at 0.
                item.setStandardTime_(this.getProcStdHour(procCode));
                item.setProcUP_(0.0);
                item.setMakeUP_(0.0);
                item.setFinal_(false);
                item.setAppUser_(this.getUserCode());
                item.setAppDate_(new Datetime());
                item.setUpdateUser_(this.getUserCode());
                item.setUpdateDate_(new Datetime());
            });
        }
    }

    /**
     * 主料信息生成
     *
     * @param tbNo
     * @param dataSet
     * @throws DataQueryException
     */
    private void createL1(String tbNo, DataSet dataSet, boolean isUnOrder) throws DataQueryException {
        EntityMany<BomL1Entity> entity = EntityMany.open(this, BomL1Entity.class,
                (SqlWhere where) -> where.eq("TBNo_", tbNo));
        for (dataSet.first(); dataSet.fetch(); ) {
            String lPartCode = dataSet.getString("LPartCode_");
            // The material must exist; its unit is used.
            PartinfoEntity partinfoEntity = EntityOne.open(this, PartinfoEntity.class, lPartCode)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到商品：%s"), lPartCode))
                    .get();
            //数据中已包含制程代码时直接使用
            String procName = dataSet.getString("ProcName_");
            // A given ProcCode_ is used; otherwise the code is found by ProcName_.
            boolean hasCode = dataSet.current().hasValue("ProcCode_");
            String procCode = hasCode ? dataSet.getString("ProcCode_") : this.getProcCode(procName);
            entity.insert(item -> {
                item.setCorpNo_(this.getCorpNo());
                item.setTBNo_(tbNo);
                // isUnOrder appends after existing lines (three lines give 4); otherwise the row
                // position is used.
                if (isUnOrder)
                    item.setIt_(entity.isEmpty() ? 1 : entity.dataSet().size() + 1);
                else item.setIt_(dataSet.recNo());
                item.setProcCode_(procCode);
                item.setPartCode_(lPartCode);
                item.setAssNum_(dataSet.getDouble("AssNum_"));
                item.setBaseNum_(dataSet.getInt("BaseNum_"));
                item.setUnit_(partinfoEntity.getUnit_());
                item.setLoseRate_(dataSet.getDouble("LoseRate_"));
                item.setFixedLoss_(dataSet.getDouble("FixedLoss_"));
                item.setAxleNum_(dataSet.getDouble("AxleNum_"));
                item.setRemark_(dataSet.getString("Remark_"));
                item.setMainMaterial_(dataSet.getBoolean("MainMaterial_"));
                item.setGenre_(dataSet.getString("Genre_"));
                item.setFinal_(false);
                item.setAppUser_(this.getUserCode());
                item.setAppDate_(new Datetime());
                item.setUpdateUser_(this.getUserCode());
                item.setUpdateDate_(new Datetime());
            });
        }
    }

    /**
     * 商品生成
     *
     * @param tbNo
     * @param dataSet
     * @throws DataQueryException
     */
    private void createB(String tbNo, DataSet dataSet) throws DataQueryException {
        // Adds product lines; each part must exist and must not be on another non-voided BOM.
        EntityMany<Bomb> cdsTranB = EntityMany.open(this, Bomb.class,
                (SqlWhere where) -> where.eq("TBNo_", tbNo));
        for (dataSet.first(); dataSet.fetch(); ) {
            String partCode = dataSet.getString("PartCode_");
            //检查料品
            EntityOne.open(this, PartinfoEntity.class, partCode)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到商品：%s"), partCode));
            //该料品在BOM单已存在，则不允许导入
            this.checkPartCode(partCode);
            cdsTranB.insert(item -> {
                item.setCorpNo_(this.getCorpNo());
                item.setTBNo_(tbNo);
                item.setIt_(dataSet.recNo());
                item.setPartCode_(partCode);
                item.setFinal_(false);
                item.setAppUser_(this.getUserCode());
                item.setAppDate_(new Datetime());
                item.setUpdateUser_(this.getUserCode());
                item.setUpdateDate_(new Datetime());
            });
        }
    }

    /**
     * Header without a manage number.
     */
    private String createH(String remark) {
        return createH(remark, "");
    }

    /**
     * BOM单生成
     *
     * @param manageNo
     * @return TBNo_
     */
    private String createH(String remark, String manageNo) {
        // New draft header with a fresh OM number.
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.OM);
        EntityOne<BomHEntity> entity = EntityOne.open(this, BomHEntity.class, tbNo);
        entity.orElseInsert(item -> {
            item.setCorpNo_(this.getCorpNo());
            item.setTB_(TBType.OM.name());
            item.setTBNo_(tbNo);
            item.setCusCode_("");
            item.setTBDate_(new FastDate());
            item.setManageNo_(manageNo);
            item.setVer_(0);
            item.setStatus_(0);
            item.setFinal_(false);
            item.setUpdatePartLevel_(true);
            item.setAppUser_(this.getUserCode());
            item.setAppDate_(new Datetime());
            item.setUpdateUser_(this.getUserCode());
            item.setUpdateDate_(new Datetime());
            item.setRemark_(remark);
        });
        return tbNo;
    }

    /**
     * Finds a process code by exact name; missing names throw.
     */
    private String getProcCode(String procName) throws DataQueryException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "BOMProcess");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Name_", procName).build();
        ds.open();
        if (ds.eof())
            throw new DataQueryException(String.format(Lang.as("不存在制程名称为%s的制程"), procName));
        return ds.getString("Code_");
    }

    /**
     * 该料品在BOM单已存在，则不允许导入
     *
     * @param partCode
     */
    private void checkPartCode(String partCode) throws DataQueryException {
        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select h.TBNo_ from %s b", "BOMB");
        cdsTranB.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        cdsTranB.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.PartCode_", partCode).build();
        // Voided BOMs are ignored.
        cdsTranB.add("and h.Status_!=-1");
        cdsTranB.open();
        if (!cdsTranB.eof())
            throw new DataQueryException(String.format(Lang.as("料号 %s 已存在BOM表 %s，不允许再次导入！"), partCode, cdsTranB.getString("TBNo_")));
    }


    /**
     * 导出主料信息明细
     *
     * @return boolean true
     */
    public boolean findBOMDetail() {
        // Exports the effective material lines of products sold on filtered sales documents.
        DataRow headIn = this.dataIn().head();
        BuildQuery query = new BuildQuery(this);
        query.byField("bh.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            query.byBetween("bh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("CusCode_"))
            query.byField("bh.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("RecCode_"))
            query.byField("bh.RecCode_", headIn.getString("RecCode_"));
        if (headIn.hasValue("WHCode_"))
            query.byField("bh.WHCode_", headIn.getString("WHCode_"));
        if (headIn.hasValue("SalesCode_"))
            query.byField("bh.SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("AppUser_"))
            query.byField("bh.AppUser_", headIn.getString("AppUser_"));
        // Without ShowAllCus only own or sales-assigned documents are used.
        if (!ShowAllCus.isOn(this))
            query.byParam(String.format("(bh.SalesCode_=N'%s') or (bh.AppUser_=N'%s')", this.getUserCode(), this.getUserCode()));
        if (headIn.hasValue("TBNo_"))
            query.byField("bh.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("ScanStatus_") && headIn.getInt("ScanStatus_") > -1)
            query.byField("bh.ScanStatus_", headIn.getInt("ScanStatus_"));
        if (headIn.hasValue("OrdNo_")) {
            String ordNo = headIn.getString("OrdNo_");
            if (ordNo.startsWith(TBType.OD.name())) {
                query.byField("bb.OrdNo_", ordNo);
            } else {
                query.byLink(new String[]{"bb.PartCode_", "bb.Desc_", "bb.Spec_"}, ordNo);
            }
        }
        if (headIn.hasValue("IncludeSpare"))
            query.byParam("bb.SpareNum_ > 0");
        // With user accreditation, customers must match a granted object code prefix.
        if (PdmTools.enableUserAccredit(this))
            query.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and" +
                            " left(ci.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit",
                    this.getCorpNo(),
                    this.getUserCode()));
        if (headIn.hasValue("SearchText_"))
            query.byLink(new String[]{"bh.CusCode_", "bh.Remark_", "bh.ManageNo_", "bh.PayRemark_", "bh.Logistics_", "bh.FastMail_", "bh.FreightWay_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("PayType_"))
            query.byField("bh.PayType_", headIn.getInt("PayType_"));
        if (headIn.hasValue("Status_")) {
            int status = headIn.getInt("Status_");
            if (status > -2) {
                query.byField("bh.Status_", status);
            } else {
                query.byParam("bh.Status_>-1");
            }
        }
        if (headIn.hasValue("NoPay_") && headIn.getDouble("NoPay_") == 0)
            query.byParam("bh.CashAmount_=0 and bh.FastAmount_=0 and bh.BankAmount_=0 and bh.PayType_=1");
        if (headIn.hasValue("CashAmount_") && headIn.getDouble("CashAmount_") == 1)
            query.byParam("bh.CashAmount_>0 or bh.PayType_=0");
        if (headIn.hasValue("FastAmount_") && headIn.getDouble("FastAmount_") == 2)
            query.byParam("bh.FastAmount_>0");
        if (headIn.hasValue("BankAmount_") && headIn.getDouble("BankAmount_") == 3)
            query.byParam("bh.BankAmount_>0");
        // 超过指定天数隐藏
        Variant ADay = new Variant();
        // Hidden history limits to documents within the last N days.
        if (HideHistory.isHideHistoryData(this, ADay))
            query.byParam(String.format("(bh.TBDate_>='%s')",
                    new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));
        // Default limit is 100.
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        } else {
            query.setMaximum(100);
        }
        query.add("select bh.TBNo_");
        query.add("from %s bh", "TranB1H");
        query.add("inner join %s ci on ci.CorpNo_=bh.CorpNo_ and ci.Code_=bh.CusCode_", "cusinfo");
        query.openReadonly();
        String tbNos = query.dataSet()
                .records()
                .stream()
                .map(item -> escapeSqlText(item.getString("TBNo_")))
                .collect(Collectors.joining("','"));
        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select distinct PartCode_ from %s", "TranB1B");
        cdsTranB.add("where CorpNo_='%s'", this.getCorpNo());
        // No documents gives in(''), which matches nothing.
        cdsTranB.add("and TBNo_ in('" + tbNos + "')");
        cdsTranB.openReadonly();
        String partCodes = cdsTranB.records()
                .stream()
                .map(item -> escapeSqlText(item.getString("PartCode_")))
                .collect(Collectors.joining("','"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,b.PartCode_,p1.Desc_,p1.Spec_,");
        ds.add("l1.PartCode_ as LPartCode,p2.Desc_ as LDesc,p2.Spec_ as LSpec,p2.SupCode_,p2.InUP_,l1.AxleNum_,");
        ds.add("l1.ProcCode_,bp.Name_ as ProcName_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.Unit_");
        ds.add("from %s b", "BOMB");
        ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMH");
        ds.add("inner join %s p1 on b.CorpNo_=p1.CorpNo_ and b.PartCode_=p1.Code_", "PartInfo");
        ds.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        ds.add("inner join %s p2 on l1.CorpNo_=p2.CorpNo_ and l1.PartCode_=p2.Code_", "PartInfo");
        ds.add("left join %s bp on l1.CorpNo_=bp.CorpNo_ and l1.ProcCode_=bp.Code_", "BOMProcess");
        ds.add("where b.CorpNo_='%s'", this.getCorpNo());
        // Only effective BOMs of those products are listed.
        ds.add("and b.PartCode_ in('" + partCodes + "')");
        ds.add("and b.Final_=1");
        ds.add("and (l1.BomType_='' or l1.BomType_='%s')", "MBOM");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        // 供应商简称，显示进价权限
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        ReportOptions report = new ReportOptions(this);
        boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;
        while (dataOut().fetch()) {
            dataOut().setValue("SupName_", sl.getOrDefault(SupInfoEntity::getShortName_, dataOut().getString("SupCode_")));
            if (!showInUP)
                dataOut().setValue("InUP_", 0);
        }
        return true;
    }


    /**
     * 获取制造费用计算公式
     */
    public DataSet searchMaterialCal(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "material_calculate");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("code_"))
            where.like("code_", headIn.getString("code_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("type_"))
            where.eq("type_", headIn.getString("type_"));
        if (headIn.hasValue("name_"))
            where.like("name_", headIn.getString("name_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("UID_"))
            where.eq("UID_", headIn.getInt("UID_"));
        where.build();
        query.add("order by create_date_ desc");
        query.open();

        query.first();
        // Creator names are resolved from user codes.
        while (query.fetch())
            query.setValue("create_name_", userList.getName(query.getString("create_user_")));

        return query.setOk();
    }

    /**
     * 新增制造费用计算公式
     */
    public DataSet appendFormula(IHandle handle, DataRow headIn) throws DataException {
        // A missing code is generated.
        String code = headIn.hasValue("code_") ? headIn.getString("code_") : getFormulaCode(handle);
        DataValidateException.stopRun(Lang.as("制造工艺类型不允许为空！"), !headIn.hasValue("type_"));
        DataValidateException.stopRun(Lang.as("计算公式不允许为空！"), !headIn.hasValue("formula_"));
        DataValidateException.stopRun(Lang.as("制造工艺名称不允许为空！"), !headIn.hasValue("name_"));

        EntityOne<MaterialCalculate> entity = EntityOne.open(handle, MaterialCalculate.class, code)
                .isPresentThrow(() -> new DataQueryException(Lang.as("制造工艺代码已存在，请重新填写！")));

        String name = headIn.getString("name_");
        MaterialCalculate.ProductTypeEnum type = headIn.getEnum("type_", MaterialCalculate.ProductTypeEnum.class);

        Set<MaterialCalculate> varifyName = EntityQuery.findMany(handle, MaterialCalculate.class, where ->
                where.eq("type_", type.ordinal()).eq("name_", name));
        // Names must be unique within a type; the formula is tested with 1, 1, 1 before insert.
        if (!varifyName.isEmpty())
            throw new DataQueryException(Lang.as("工艺类型 %s 的制造工艺名称 %s 已存在！"), type.name(), name);

        //公式如果违规  不允许添加
        this.calculateAssNum(headIn.getString("formula_"), "1", "1", "1");

        // 不存在 添加资料
        entity.orElseInsert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setCode_(code);
            item.setName_(name);
            item.setType_(type);
            item.setFormula_(headIn.getString("formula_"));
            item.setUpdate_user_(handle.getUserCode());
            item.setUpdate_date_(new Datetime());
            item.setCreate_user_(handle.getUserCode());
            item.setCreate_date_(new Datetime());
        });
        return entity.dataSet().setOk();
    }

    /**
     * Null becomes an empty string; backslashes and quotes are doubled.
     */
    private static String escapeSqlText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Same code scheme as getObjCode, for formulas.
     */
    private String getFormulaCode(IHandle handle) throws DataValidateException {
        String flag = Utils.copy(new FastDate().format("yyyy"), 3, 2);
        BuildQuery f = new BuildQuery(handle);
        f.byField("corp_no_", handle.getCorpNo());
        f.byParam(String.format("code_ like '%s'", flag + "%"));
        f.byParam("len(code_)=6");
        f.add("select code_ from %s ", "material_calculate");
        f.setOrderText("order by code_ desc");
        f.setMaximum(1);
        MysqlQuery cdsTmp = f.open();
        int i = 1;
        if (!cdsTmp.eof())
            i = Utils.strToIntDef(Utils.copy(cdsTmp.getString("code_"), 3, 4), 0) + 1;
        DataValidateException.stopRun(Lang.as("编码总数大于 9999，系统暂不支持"), i > 9999);
        String str = "0000" + Utils.intToStr(i);
        return flag + Utils.copy(str, str.length() - 3, 4);
    }

    // 修改计算公式
    public DataSet modifyFormula(IHandle handle, DataRow headIn) throws DataException {
        if (!headIn.hasValue("code_"))
            throw new DataValidateException(Lang.as("制造工艺代码不允许为空！"));
        if (!headIn.hasValue("type_"))
            throw new DataValidateException(Lang.as("制造工艺类型不允许为空！"));
        if (!headIn.hasValue("formula_"))
            throw new DataValidateException(Lang.as("计算公式不允许为空！"));

        // The formula must evaluate with test values.
        calculateAssNum(headIn.getString("formula_"), "1", "1", "1");

        // 检查编号是否存在
        EntityOne.open(handle, MaterialCalculate.class, where -> {
            where.eq("code_", headIn.getString("code_"));
            where.neq("UID_", headIn.getInt("UID_"));
        }).isPresentThrow(() -> new DataQueryException(Lang.as("制造工艺代码已存在，请重新填写！")));

        // The record is found by UID_.
        EntityOne<MaterialCalculate> entity = EntityOne.open(handle, MaterialCalculate.class,
                        where -> where.eq("UID_", headIn.getInt("UID_")))
                .isEmptyThrow(() -> new DataQueryException(Lang.as("计算公式数据不存在，修改失败！")));
        entity.update(item -> {
            item.setCode_(headIn.getString("code_"));
            item.setName_(headIn.getString("name_"));
            item.setType_(headIn.getEnum("type_", MaterialCalculate.ProductTypeEnum.class));
            item.setFormula_(headIn.getString("formula_"));
            item.setUpdate_user_(handle.getUserCode());
            item.setUpdate_date_(new Datetime());
        });
        return entity.dataSet().setOk();
    }

    // 删除指定计算公式
    public boolean deleteFormula(IHandle handle, DataRow headIn) throws DataException {
        if (!headIn.hasValue("UID_"))
            throw new DataValidateException(Lang.as("主键UID不允许为空！"));

        // The record must exist before deletion.
        EntityOne<MaterialCalculate> entity = EntityOne.open(handle, MaterialCalculate.class,
                        where -> where.eq("UID_", headIn.getString("UID_")))
                .isEmptyThrow(() -> new DataQueryException(Lang.as("计算公式数据不存在，删除失败！")));
        entity.delete();
        return true;
    }

    // 获取组装品的部品数据和材料数据(传入组装品的单号集合）
    public DataSet getReportData2(IHandle handle, DataRow headIn) throws DataException {
        // Document numbers are comma-separated.
        String TBNo_ = headIn.getString("TBNo_");
        String[] array = TBNo_.split(",");
        List<String> classList = Arrays.asList(Lang.as("部件"), Lang.as("包材"), Lang.as("包材（纸品）"));
        Set<String> parts = new HashSet<String>();
        Map<String, DataSet> map = new HashMap<String, DataSet>();
        for (String tbNo : array) {
            EntityMany<Bomb> entity = EntityMany.open(handle, Bomb.class, where -> {
                        where.eq("TBNo_", tbNo);
                    })
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("未找到对应的bom表")));
            Bomb bomb = entity.get(0);
            String partCode = bomb.getPartCode_();
            PartinfoEntity materEntity = EntityOne.open(handle, PartinfoEntity.class, partCode)
                    .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("未找到【%s】对应的商品信息！"), partCode))).get();
            String desc = materEntity.getDesc_();
            // Only the description before "/" and the spec are kept.
            String[] materArray = desc.split("/");
            parts.add(materArray[0] + "`" + materEntity.getSpec_());
            EntityMany<BomL1Entity> entityBomL1 = EntityMany.open(handle, BomL1Entity.class, tbNo);
            for (BomL1Entity bomL1Entity : entityBomL1) {
                String materPart = bomL1Entity.getPartCode_();
                PartinfoEntity partinfoEntity = EntityOne.open(handle, PartinfoEntity.class, materPart).isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("未找到【%s】对应的材料商品信息！"), materPart))).get();
                // Component and packaging materials are skipped.
                if (classList.contains(partinfoEntity.getClass2_()))
                    continue;
                DataSet data = new DataSet();
                // Materials are grouped by Class2_.
                if (map.containsKey(partinfoEntity.getClass2_()))
                    data = map.get(partinfoEntity.getClass2_());
                else data = new DataSet();
                data.append();
                data.setValue("Code", partinfoEntity.getCode_());
                data.setValue("It_", data.recNo());
                data.setValue("Desc_", partinfoEntity.getDesc_());
                data.setValue("Spec_", partinfoEntity.getSpec_());
                data.setValue("Num_", bomL1Entity.getAssNum_());
                data.setValue("BaseNum_", bomL1Entity.getBaseNum_());
                data.setValue("Color_", "");
                data.setValue("UpdateDate_", bomL1Entity.getUpdateDate_());
                data.setValue("Remark_", bomL1Entity.getRemark_());
                data.setValue("Product_", materEntity.getDesc_());
                map.put(partinfoEntity.getClass2_(), data);
            }
        }
        DataSet dataOut = new DataSet();
        DataRow head = dataOut.head();
        // Each set entry overwrites the head, so one entry ends up there.
        for (String partInfo : parts) {
            String[] arrayPart = partInfo.split("`");
            head.setValue("Desc_", arrayPart[0]);
            if (arrayPart.length > 1)
                head.setValue("Spec_", arrayPart[1]);
            else head.setValue("Spec_", "");
            head.setValue("Color_", "");
        }
        // Each group gets Class2_ and is sorted by product.
        for (Map.Entry<String, DataSet> entry : map.entrySet()) {
            DataSet dataSet = entry.getValue();
            dataSet.forEach(item -> item.setValue("Class2_", entry.getKey()));
            dataSet.setSort(new String[]{"Product_ ASC"});
            dataOut.appendDataSet(dataSet);
        }
        return dataOut.setOk();
    }

    //批量导入创建部件物料单
    public DataSet batchImportBom_204017_2(IHandle handle, DataSet dataIn) throws DataException {
        // Creates one component BOM for PartCode_ with a packaging process and imported materials.
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            //创建BomH
            DataRow headIn = dataIn.head();
            String partCode = headIn.getString("PartCode_");
            DataValidateException.stopRun(Lang.as("部件料号不允许为空！"), Utils.isEmpty(partCode));
            EntityOne.open(handle, PartinfoEntity.class, partCode).isEmptyThrow(() -> new DataQueryException(Lang.as("部件商品 %s 不存在！"), partCode));
            String tbNo = this.createH("");
            //创建BomB
            DataSet dsB = new DataSet();
            dsB.append().setValue("PartCode_", partCode);
            this.createB(tbNo, dsB);

            //创建BomL2
            DataSet dsL2 = new DataSet();
            dsL2.append().setValue("ProcName_", Lang.as("包装"));
            this.createL2(tbNo, dsL2);

            //创建BomL1
            Map<String, SupInfoEntity> sup = new HashMap<>();
            EntityQuery.findMany(this, SupInfoEntity.class, where -> {
                        where.eq("Disable_", 0);
                    })
                    .forEach(item -> {
                        sup.put(item.getShortName_(), item);
                        sup.put(item.getCode_(), item);
                    });
            DataSet dsL1 = new DataSet();
            // Parts are found by code, or by trimmed name and spec.
            while (dataIn.fetch()) {
                String code = dataIn.getString("Code_");
                Set<PartinfoEntity> partMany = EntityQuery.findMany(handle, PartinfoEntity.class, where -> {
                    if (!Utils.isEmpty(code)) {
                        where.eq("Code_", code);
                    } else {
                        where.eq("Desc_", dataIn.getString("Name_").trim());
                        where.eq("Spec_", dataIn.getString("Spec_").trim());
                    }
                });
                // A missing name/spec part is reported and skipped.
                if (partMany.isEmpty() && Utils.isEmpty(code)) {
                    String descSpec = dataIn.getString("Name_") + "-" + dataIn.getString("Spec_");
                    dataOut.append();
                    dataOut.setValue("msg", String.format(Lang.as("序号 %s 商品 %s 不存在！"),
                            dataIn.getInt("It_"), Utils.isEmpty(code) ? descSpec : code));
                    continue;
                }
                // A missing code creates a bought part when the option is on.
                if (partMany.isEmpty()) {// 开站选项【AllowDiyPartCode】打开后允许自定义商品编码
                    DataValidateException.stopRun(Lang.as("手动录入商品编号已关闭，请前往系统设置开启！"), !AllowDiyPartCode.isOn(this));
                    // 开启选项时允许自定义新增商品资料
                    PartinfoEntity part = new PartinfoEntity();
                    part.setCode_(code);
                    part.setBrand_(Lang.as("荣邦"));
                    part.setSpec_(dataIn.getString("Spec_"));
                    part.setDesc_(dataIn.getString("Name_"));
                    part.setClass1_(Lang.as("原材料类"));
                    part.setClass2_(Lang.as("包材（纸品）"));
                    part.setClass3_(Lang.as("配件盒"));
                    part.setEnDesc_(dataIn.getString("Name_"));
                    part.setPartSource_(PartinfoEntity.PartSourceEnum.外购件);
                    part.setCWCode_(Lang.as("材料仓"));
                    part.setUnit_("PCS");
                    String supName = dataIn.getString("SupName_");
                    if (!Utils.isEmpty(supName)) {
                        DataValidateException.stopRun(String.format(Lang.as("厂商简称或代码 %s 不存在！"), supName), !sup.containsKey(supName));
                        part.setSupCode_(sup.get(supName).getCode_());
                    }

                    // 追加部件数据
                    DataRow dataRow = new DataRow().loadFromEntity(part);
                    ServiceSign svr = StockServices.TAppPartStock.Append.callLocal(this, dataRow);
                    if (svr.isFail())
                        throw new DataValidateException(String.format(Lang.as("部件材料资料添加失败，原因：%s"), svr.message()));
                    partMany.add(part);
                }
                PartinfoEntity part = partMany.iterator().next();
                dsL1.append();
                dsL1.setValue("Unit_", part.getUnit_());
                dsL1.setValue("ProcName_", Lang.as("包装"));
                dsL1.setValue("LPartCode_", part.getCode_());
                dsL1.setValue("AssNum_", dataIn.getDouble("LAssNum_"));
                dsL1.setValue("BaseNum_", 1);
                dsL1.setValue("LoseRate_", 0);
                dsL1.setValue("FixedLoss_", 0);
                dsL1.setValue("MainMaterial_", false);
                dsL1.setValue("Remark_", dataIn.getString("Remark_"));
            }
            if (!dsL1.eof())
                this.createL1(tbNo, dsL1, false);
            // Reported errors return without commit.
            if (!dataOut.eof())
                return dataOut.setError();
            dataOut.head().setValue("TBNos", tbNo);
            tx.commit();
        }
        return dataOut.setOk();
    }

    //部件bom管理 单据撤销
    @DataValidate(value = "TBNo_", name = "单据编号")
    public boolean updateFlowH_B(IHandle handle, DataRow headIn) throws DataException {
        // Resets the workflow and sets draft; effective documents throw.
        String tbNo = headIn.getString("TBNo_");
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        EntityOne<BomHEntity> one = EntityOne.open(handle, BomHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        BomHEntity entity = one.get();
        if (entity.getStatus_() == 1) {
            throw new DataValidateException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }
        one.update(item -> {
            item.setStatus_(0);
        });
        return true;
    }

    public DataSet getBomByPartCode(IHandle handle, DataRow headIn) {
        String partCode = headIn.getString("part_code_");
        DataSet dataOut = new DataSet();
        // An empty part code returns an empty set.
        if (Utils.isEmpty(partCode))
            return dataOut.setOk();
        BuildQuery f2 = new BuildQuery(handle);
        f2.byField("a.CorpNo_", handle.getCorpNo());
        f2.byField("a.PartCode_", partCode);
        f2.byField("b.Final_", true);
        f2.byParam("ltrim(rtrim(h.CusCode_))=''");
        f2.byParam(String.format("b.BomType_='' or b.BomType_='%s'", "MBOM"));
        f2.add("select h.TBNo_,b.PartCode_,b.AssNum_,b.BaseNum_,b.LoseRate_,b.FixedLoss_,b.ProcCode_,b.MainMaterial_,");
        f2.add("pi.Unit_,b.Genre_,h.CusCode_,b.Remark_,b.Select_,pi.Brand_,pi.Code_,pi.Desc_,pi.BoxUnit_,pi.BoxNum_,");
        f2.add("b.BaseNum_,b.AssNum_,b.LoseRate_");
        f2.add("from %s a", "BOMB");
        f2.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
        f2.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        f2.add("inner join %s pi on a.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f2.openReadonly();
        dataOut = f2.dataSet();
        while (dataOut.fetch()) {
            double avaiNum = GetStockTotal.getStockNum(handle, handle.getCorpNo(), dataOut.getString("Code_"));
            dataOut.setValue("Stock_", avaiNum);
            // Quantity per unit = AssNum/BaseNum × (1+LoseRate); 3, 2, 0.1 give 1.65.
            double assNum = dataOut.getDouble("AssNum_") / dataOut.getDouble("BaseNum_")
                    * (1 + dataOut.getDouble("LoseRate_"));// 数量=(AssNum_/BaseNum_)*(1+LoseRate_)
            dataOut.setValue("AssNum_", assNum);
        }
        return f2.dataSet().setOk();
    }

    @Description("获取制程的一物一码配置")
    @DataValidate(value = "Code_", name = "制程代码")
    public DataSet getProcessEncode(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("e.CorpNo_", handle.getCorpNo());
        f.byField("e.Code_", headIn.getString("Code_"));
        if (headIn.hasValue("UID_")) f.byField("e.UID_", headIn.getString("UID_"));
        if (headIn.hasValue("CusCode_")) f.byField("e.CusCode_", headIn.getString("CusCode_"));
        // Desc and spec are made SQL-safe with Utils.safeString.
        if (headIn.hasValue("Desc_")) f.byParam(String.format("p.Desc_ like '%%%s%%'", Utils.safeString(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_")) f.byParam(String.format("p.Spec_ like '%%%s%%'", Utils.safeString(headIn.getString("Spec_"))));
        f.add("select e.UID_,e.CusCode_,e.PartCode_,e.Remark_,c.ShortName_ as CusName_,");
        f.add("p.Desc_,p.Spec_ ");
        f.add("from %s e", "BOMProcessEncode");
        f.add("left join %s c on e.CorpNo_=c.CorpNo_ and e.CusCode_=c.Code_", "cusinfo");
        f.add("left join %s p on e.CorpNo_=p.CorpNo_ and e.PartCode_=p.Code_", "PartInfo");
        f.openReadonly();
        return f.dataSet().setOk();
    }

    @DataValidate(value = "Code_", name = "制程代码")
    public DataSet appendProcessEncode(IHandle handle, DataRow headIn) throws WorkingException {
        String code = headIn.getString("Code_");
        String partCode = headIn.getString("PartCode_");
        String cusCode = headIn.getString("CusCode_");
        // The same process, part and customer combination may exist only once.
        EntityOne.open(handle, BomProcessEncodeEntity.class, where -> {
            where.eq("CorpNo_", handle.getCorpNo());
            where.eq("Code_", code);
            where.eq("PartCode_", partCode);
            where.eq("CusCode_", cusCode);
        }).isPresentThrow(
            () -> new WorkingException(
                String.format(Lang.as("制程代码 %s 下已经存在料号 %s 客户代码 %s 的一物一码编码。"), code, partCode, cusCode))
        ).orElseInsert(item -> {
            item.setCorpNo_(handle.getCorpNo());
            item.setCode_(code);
            item.setPartCode_(partCode);
            item.setCusCode_(cusCode);
            if (headIn.hasValue("Remark_")) {
                item.setRemark_(headIn.getString("Remark_"));
            }
        });
        return new DataSet().setOk();
    }

    @DataValidates({
            @DataValidate(value = "Code_", name = "制程代码"),
            @DataValidate(value = "UID_", name = "一物一码编号")
    })
    public DataSet modifyProcessEncode(IHandle handle, DataRow headIn) throws WorkingException {
        String uid = headIn.getString("UID_");
        EntityOne.open(handle, BomProcessEncodeEntity.class, uid).isEmptyThrow(
                () -> new WorkingException(String.format(Lang.as("一物一码编号 %s 不存在。"), uid))
        ).update(item -> {
            item.setCorpNo_(handle.getCorpNo());
            item.setCode_(headIn.getString("Code_"));
            item.setPartCode_(headIn.getString("PartCode_"));
            item.setCusCode_(headIn.getString("CusCode_"));
            if (headIn.hasValue("Remark_")) {
                item.setRemark_(headIn.getString("Remark_"));
            }
        });
        return new DataSet().setOk();
    }

    /**
     * Runs ServiceSign.buildSourceCode for this class.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppBOM.class);
    }

    @Override
    @DataValidate("TBNo_")
    public DataSet getBOMH(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        // Storage is disabled on the returned header set.
        return EntityOne.open(handle, BomHEntity.class, tbNo).dataSet().disableStorage().setOk();
    }

    @Override
    @DataValidates({ @DataValidate("TBNo_"), @DataValidate("CusCorpNo_") })
    public DataSet getBOMB(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        String cusCorpNo = headIn.getString("CusCorpNo_");
        // CusPartCode_ is added from part_cus for the given customer account.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.*,pc.CusPart_ as CusPartCode_");
        ds.add("from %s b", "BOMB");
        // escape the value placed inside the quoted literal of the join condition
        ds.add("left join %s pc on pc.CorpNo_=b.CorpNo_ and pc.CusCorpNo_='%s' and pc.PartCode_=b.PartCode_", "part_cus",
                cusCorpNo.replace("\\", "\\\\").replace("'", "''"));
        ds.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", tbNo).build();
        ds.open();
        return ds.disableStorage().setOk();
    }

    @Override
    @DataValidates({ @DataValidate("TBNo_"), @DataValidate("CusCorpNo_") })
    public DataSet getBOML1(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        String cusCorpNo = headIn.getString("CusCorpNo_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select l1.*,pc.CusPart_ as CusPartCode_");
        ds.add("from %s l1", "BOML1");
        // escape the value placed inside the quoted literal of the join condition
        ds.add("left join %s pc on pc.CorpNo_=l1.CorpNo_ and pc.CusCorpNo_='%s' and pc.PartCode_=l1.PartCode_", "part_cus",
                cusCorpNo.replace("\\", "\\\\").replace("'", "''"));
        ds.addWhere().eq("l1.CorpNo_", handle.getCorpNo()).eq("l1.TBNo_", tbNo).build();
        ds.open();
        return ds.disableStorage().setOk();
    }

    @Override
    @DataValidate("TBNo_")
    public DataSet getBOML2(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        return EntityMany.open(handle, BomL2Entity.class, tbNo).dataSet().disableStorage().setOk();
    }

    /**
     * Sets the given process on the listed lines.
     */
    @DataValidates({ @DataValidate(value = "tbNo_", name = "单据编号"), @DataValidate(value = "newProcCode_", name = "新领料制程")})
    public DataSet updateBatchProc(IHandle handle, DataSet dataIn) throws DataException {
        if (dataIn.eof()) {
            throw new DataValidateException("需修改的领料制程不允许为空");
        }
        // 选中 Item 列表
        List<String> itList = dataIn.records().stream().map(item -> item.getString("it_")).distinct().toList();
        // At least one line is required.
        if (Utils.isEmpty(itList)) {
            throw new DataValidateException("需修改的领料制程不允许为空");
        }
        String tbNo = dataIn.head().getString("tbNo_");
        String newProcCode = dataIn.head().getString("newProcCode_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号不允许为空");
        }
        if (Utils.isEmpty(newProcCode)) {
            throw new DataValidateException("修改领料制程不允许为空");
        }
        EntityMany.open(handle, BomL1Entity.class, item -> {
            item.eq("TBNo_", tbNo);
            item.in("It_", itList);
        }).updateAll(item -> item.setProcCode_(newProcCode));
        return new DataSet().setOk();
    }

    /**
     * Plugin hook that receives the handle and BOM data.
     */
    public interface Plugin_TAppBOM_DownloadBOMH_L1 extends Plugin {
        void DownloadBOMH_L1_afterPost(IHandle handle, DataSet dataBOM);
    }
}
