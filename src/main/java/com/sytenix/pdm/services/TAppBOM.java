package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.db.queue.QueueItem;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.SecurityPolice;
import com.sytenix.pdm.forms.TFrmBOM;
import com.sytenix.pdm.queue.QueueSyncBOM;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;
import site.diteng.common.stock.services.TAppPartStock;
import site.diteng.csp.api.ApiMenuSyncSet;
import site.diteng.csp.api.CspServer;
import site.diteng.trade.api.ApiBomInfo;

@Component
@Scope("prototype")
public class TAppBOM extends CustomService implements ApiBomInfo {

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

        BuildQuery f = new BuildQuery(this);
        f.byField("pl.CorpNo_", this.getCorpNo());

        DataRow headIn = this.dataIn().head();

        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[] { "pl.Code_", "pl.Name_" }, headIn.getString("SearchText_"));
        if (headIn.hasValue("Disable_"))
            f.byField("pl.Disable_", headIn.getBoolean("Disable_"));

        f.add("select pl.CorpNo_,pl.It_,pl.Code_,pl.Name_,pl.ProcUP_,pl.MakeUP_,pl.Disable_,pl.Remark_,");
        f.add("pl.AppUser_,pl.AppDate_,pl.UpdateUser_,pl.UpdateDate_,pl.MachineHead_,pl.Assistant_");
        f.add("from %s pl ", "BOMProcess");

        f.setOrderText("order by pl.It_,pl.Code_");

        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);

        BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(this, BomProcessEntity.class);
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(this, DeptEntity.class);
        // User codes in AppUser_ and UpdateUser_ are replaced in place by names. After this loop
        // those columns hold names, not codes.
        while (dataOut().fetch()) {
            // creator
            String appUser = dataOut().getString("AppUser_");
            dataOut().setValue("AppUser_", userList.getName(appUser));
            // updates
            String updateUser = dataOut().getString("UpdateUser_");
            dataOut().setValue("UpdateUser_", userList.getName(updateUser));
            // Dept
            String procCode = dataOut().getString("Code_");
            // The query does not select DeptCode_, so it is taken from the cached process entity.
            // Rows whose code has no cached entity get no DeptCode_ or DeptName_.
            processList.get(procCode).ifPresent(item -> {
                this.dataOut().setValue("DeptCode_", item.getDeptCode_());
                this.dataOut().setValue("DeptName_", deptList.getOrDefault(DeptEntity::getName_, item.getDeptCode_()));
            });
        }

        return true;
    }

    @Deprecated
    public boolean update_status() throws DataException {
        DataRow headIn = this.dataIn().head();

        int status = headIn.getInt("Status_");
        String tbNo = headIn.getString("TBNo_");

        try (Transaction tx = new Transaction(this)) {
            // Only -1, 0 and 1 are accepted. Any other status throws before commit, so nothing
            // changes and no sync is queued.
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
            tx.commit();
        }

        // 附加：同步产品数据到销售系统
        if (status > -1) {
            DataSet syncList = CspServer.target(ApiMenuSyncSet.class).getSyncList(this, TFrmBOM.class.getSimpleName());
            // When no sync targets are configured, no message group is created.
            if (!syncList.eof()) {
                QueueSyncBOM queue = SpringBean.get(QueueSyncBOM.class);
                MessageGroup group = new MessageGroup(this, Lang.as("产品BOM同步"));
                // One queue item is queued per sync target, each carrying that target's token,
                // code, corp and user. The group is started only after all items are added.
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

        String procCode =  headIn.getString("Code_");
        // An empty Code_ gets a generated code. The code is returned in dataOut so the caller
        // learns which one was used.
        if (Utils.isEmpty(procCode)) {
            procCode = getObjCode();
        }
        final String code = procCode;

        // An existing code throws instead of being overwritten, and a new code is inserted for the
        // current corp.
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
        String CorpNo = dataIn().head().getString("CorpNo_");
        // An empty CorpNo_ means the caller's own corp.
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
        // A record is returned only when it belongs to the caller's corp. A match in another corp
        // is reported as not existing.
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
            dataOut.setValue("DeptName_", deptList.getOrDefault(DeptEntity::getName_, deptCode));
        } else
            throw new DataQueryException(String.format(Lang.as("制程代码 %s 不存在！"), Code));

        return true;
    }

    public boolean ModifyBOMProcess() throws DataQueryException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String code = headIn.getString("Code_");

        if (headIn.hasValue("DeptCode_")) {
            // A department code of 8 characters or fewer is rejected before any update, so
            // DeptCode_ must be longer than 8 characters.
            if (headIn.getString("DeptCode_").length() <= 8) {
                DataValidateException.stopRun(Lang.as("请选择二级或者大于二级的部门"), true);
            }
        }

        // A missing process code throws. Disable_ and CorpNo_ are not changed by this update.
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

    public DataSet SearchBOM(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // 生成查询语句
        BuildQuery f = new BuildQuery(handle);
        f.byField("bh.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_"))
            f.byField("bh.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("bh.ManageNo_", headIn.getString("ManageNo_"));

        // Only with ShowAllCus on may the caller filter by any AppUser_. Otherwise results are
        // limited to the current user's own BOMs.
        if (ShowAllCus.isOn(this))
            f.byField("bh.AppUser_", headIn.getString("AppUser_"));
        else
            f.byField("bh.AppUser_", this.getUserCode());

        if (headIn.hasValue("PartCode_")) {
            // 使用子查询
            BuildQuery f2 = new BuildQuery(handle);
            String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("PartCode_"), "*", ""));
            f2.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
            f2.byField("b.CorpNo_", this.getCorpNo());
            f2.byField("b.TBNo_", headIn.getString("TBNo_")); // 前端查询有单号则会用到
            f2.setMaximum(1);
            f2.byParam("b.TBNo_=bh.TBNo_");
            f2.add("select b.TBNo_ ");
            f2.add("from %s b inner join %s pi ", "BOMB", "PartInfo");
            f2.add("on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ");
            // The exists subquery is tied to the outer header by b.TBNo_=bh.TBNo_. It keeps only
            // BOMs with at least one body line whose part matches the search text, with "*"
            // stripped from that text first.
            f.byParam(String.format("exists(%s)", f2.getCommandText()));
        }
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
            // This is the same restriction as the PartCode_ filter, but it checks the BOML1 lines
            // instead of the BOMB body.
            f.byParam(String.format("exists(%s)", f3.getCommandText()));
        }
        if (headIn.hasValue("Status_")) {
            // A Status_ of -1 or higher filters that exact status. A value of -2 or lower instead
            // selects every status above -1.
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
            // The requested row count is capped, e.g. 80000 becomes 50000. Without MaxRecord_ the
            // query keeps its default maximum.
            maxRecord = maxRecord > 50000 ? 50000 : maxRecord;
            f.setMaximum(maxRecord);
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Classify_")) {
            f.byField("pi.Classify_", headIn.getString("Classify_"));
        }
        f.add("select distinct bh.TBNo_,bh.TBDate_,bh.CusCode_,bh.ManageNo_,");
        f.add("bh.Ver_,bh.Status_,bh.Final_,bh.Remark_,bh.AppDate_,");
        f.add("bh.UpdateDate_,bh.AppUser_,bh.UpdateUser_,bh.PrintTimes_");
        // PartInfo is reached through the left-joined body lines, so the
        // Class1_/Class2_/Class3_/CWCode_/Brand_/Classify_ filters match a header if any one of
        // its parts matches. The distinct above keeps a header with several matching lines to one
        // row.
        f.add("from %s bh left join %s b on bh.CorpNo_=b.CorpNo_ and bh.TBNo_=b.TBNo_", "BOMH", "BOMB");
        f.add("left join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("order by bh.TBDate_,bh.TBNo_");
        MysqlQuery query = f.openReadonly();

        // 取配置
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.OM.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");

        query.first();
        // Product details for all returned headers are loaded in one call, keyed by the distinct
        // TBNo_ list, and then matched per row with locate.
        List<String> tbNoList = query.records().stream().map(x -> x.getString("TBNo_")).distinct().toList();
        var ds = this.GetBOMProductsList(tbNoList, false);
        while (query.fetch()) {
            // 客户信息
            String cusCode = query.getString("CusCode_");
            // A customer code starting with "S" is looked up among suppliers. Any other code,
            // including an empty one, is looked up among customers.
            if (!Utils.isEmpty(cusCode) && cusCode.startsWith("S")) {
                BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
                query.setValue("CusName", supList.getOrDefault(SupInfoEntity::getShortName_, cusCode));
            } else {
                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                query.setValue("CusName", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            }

            // 产品信息
            if (ds.locate("TBNo_", query.getString("TBNo_"))) {
                query.setValue("Products_", ds.getString("Products_"));
                query.setValue("PartCodes", ds.getString("PartCodes"));
                // The location fields are copied only when the product row carries ProductSite.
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
            
            // Only BOMs in status 2 get their audit record. "<br>" is replaced so the record shows
            // on one line.
            if (status == 2) { // 如果是审核中，直接显示出审核记录
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord
                        .callLocal(handle, DataRow.of("TBNo_", tbNo, "data", "")).getHeadOutElseThrow().getString("result");
                query.setValue("CheckRecord_", result.replace("<br>", "&nbsp;"));
            }

            // Reject remarks are added only when workflow is enabled for OM and the BOM is back in
            // status 0.
            if (workFlowEnabled && status == 0)
                DitengCommon.getRejectCheckRemark(handle, tbNo).ifPresent(item -> {
                    query.setValue("check_remark_", item);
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
            // An empty TBNo_ gets a newly generated number of type OM. A supplied number is used
            // as given and checked for duplicates below.
            if ("".equals(tbNo))
                tbNo = BuildTBNo.CreateOfTB(this, TBType.OM);
            f1.byField("CorpNo_", this.getCorpNo());
            f1.byField("TBNo_", tbNo);
            f1.setMaximum(1);
            f1.add("select * ");
            f1.add("from %s", "BOMH");
            f1.open();
            // A header is written only when the number is not yet in BOMH. Otherwise the exception
            // leaves the transaction uncommitted, so no header or body row is saved.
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

                this.dataIn().first();
                while (!this.dataIn().eof()) {
                    APartCode.append(this.dataIn().getString("PartCode_")).append(";");
                    // Only the first three part codes go into the header summary. For input A, B,
                    // C, D the loop stops after C and PartCode_ becomes "A;B;C;...".
                    if (++i == 3) {
                        break;
                    }
                    this.dataIn().next();
                }
                if (i == 3)
                    f1.dataSet().setValue("PartCode_", APartCode + "...");
                else
                    f1.dataSet().setValue("PartCode_", APartCode.toString());

                // This uses exists rather than hasValue, so an explicitly supplied false still
                // overrides the default of true set above.
                if (this.dataIn().head().exists("UpdatePartLevel_")) {
                    f1.dataSet().setValue("UpdatePartLevel_", dataIn().head().getBoolean("UpdatePartLevel_"));
                }

                f1.dataSet().setValue("TBNo_", tbNo);
                f1.dataSet().setValue("AppUser_", this.getUserCode());
                f1.dataSet().setValue("AppDate_", new Datetime());
                f1.dataSet().setValue("UpdateUser_", this.getUserCode());
                f1.dataSet().setValue("UpdateDate_", new Datetime());
                f1.dataSet().post();

                this.dataOut().head().setValue("TBNo_", tbNo);

                // A maximum of 0 opens BOMB with no rows. The query serves only as a target for
                // appending the new body lines.
                f2.setMaximum(0);
                f2.add("select * ");
                f2.add("from %s", "BOMB");
                f2.open();
                // The summary loop above moved the cursor, so dataIn is rewound before every input
                // row is written as a body line.
                this.dataIn().first();
                while (!this.dataIn().eof()) {
                    // It_ follows each row's position in dataIn, so body line order matches input
                    // order.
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

}
