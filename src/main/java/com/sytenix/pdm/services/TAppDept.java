/*
 * Serves a company's department records: it lists, creates and edits rows of the dept table, and
 * keeps related capacity, process, accounting and position data in step. Department codes are
 * hierarchical. A top-level code is 8 characters, and each sub-level appends a 4-character
 * segment. GetNewDeptCode, escapeSqlText and the capacity helpers support the public service
 * methods. Request text that is spliced into SQL strings by hand is passed through escapeSqlText
 * first. Staff, subordinate-department and fleet lookups are forwarded to remote services, and
 * their failures are rethrown as exceptions.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IStatus;
import cn.cerc.mis.other.MemoryBuffer;

import com.sytenix.make.entity.MakeCapacityEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.entity.AccountingObjEntity;
import site.diteng.common.accounting.entity.Acctype2Entity;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.other.AdminTools;
import site.diteng.common.admin.other.Original;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.utils.PdmTools;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.salary.entity.SalaryDeptAccEntity;
import site.diteng.common.sign.FinanceServices;
import site.diteng.common.sign.FplServices;
import site.diteng.csp.api.ApiUserInfo;
import site.diteng.csp.api.CspServer;

@Component
@Scope("prototype")
public class TAppDept extends CustomService {

    /**
     * User cache shared by the methods of this service; it turns user codes into display names and
     * supplies the current user's department.
     */
    @Autowired
    private UserList userList;
    /**
     * Server configuration; appendDefault reads only its industry value.
     */
    @Autowired
    private ServerConfig serverConfig;

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppDept.class);
    }

    /**
     * Builds a filtered department list into dataOut. All filters are joined onto one query for
     * the current company. ACode_ is used only when Code_ is absent, and it matches the code
     * itself or codes exactly four characters longer (the four "_" wildcards). For ACode_
     * "10010001", both "10010001" and "100100011001" match. The rows are then enriched with user
     * names, parent names and process names.
     */
    public boolean Download() throws ServiceExecuteException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();

            // BuildQuery collects the conditions; the statement text and the order are added only
            // after every condition has been registered.
            BuildQuery f = new BuildQuery(this);
            f.byField("d.CorpNo_", getCorpNo());

            // 搜索关键字
            if (headIn.hasValue("SearchText_"))
                f.byLink(new String[]{"d.Code_", "d.Name_", "d.Remark_"}, headIn.getString("SearchText_"));
            // Code_ 条件
            if (headIn.hasValue("Code_"))
                f.byField("d.Code_", headIn.getString("Code_"));
            // ACode_ 条件
            else if (headIn.hasValue("ACode_"))
                f.byParam(String.format("d.Code_='%s' or d.Code_ like '%s____'", escapeSqlText(headIn.getString("ACode_")), escapeSqlText(headIn.getString("ACode_"))));
            if (headIn.hasValue("Disable_"))
                f.byField("d.Disable_", headIn.getBoolean("Disable_"));
            // 生产部门设定
            if (headIn.hasValue("MakeDept_"))
                f.byField("d.MakeDept_", headIn.getBoolean("MakeDept_"));
            // 部门级数
            if (headIn.hasValue("DeptLevel_") && !headIn.hasValue("SearchText_")) {
                // DeptLevel_ is ignored when SearchText_ is present, so a keyword search spans all
                // levels. Level 8 also returns deputy departments of any code length.
                int deptLevel = headIn.getInt("DeptLevel_");
                if (deptLevel == 8) {
                    //8位部门代码或代理部门
                    f.byParam(String.format("length(d.Code_)=%s or d.Depute_=1", deptLevel));
                } else {
                    f.byField("length(d.Code_)", deptLevel);
                }
            }
            // 代理标识
            if (headIn.hasValue("Depute_"))
                f.byField("d.Depute_", headIn.getBoolean("Depute_"));
            //部门流程
            if (headIn.hasValue("ProcCode_"))
                f.byField("d.ProcCode_", headIn.getString("ProcCode_"));
            // PCode 条件
            if (headIn.hasValue("PCode"))
                f.byParam(String.format("d.Code_ like '%s%%' and length(d.Code_)>%s and length(d.Code_)=%s", escapeSqlText(headIn.getString("PCode")), headIn.getString("PCode").length(), headIn.getString("PCode").length() + 4));

            // With user accreditation enabled, a department is visible only if one of the user's
            // ObjCode_ values is a prefix of its code. A grant on "10010001" therefore also
            // exposes "100100011001".
            if (PdmTools.enableUserAccredit(this)) {
                f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(d.Code_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), getUserCode()));
            }

            // Department names are resolved from batch caches rather than one query per row,
            // because every output row needs up to three name lookups.
            f.add("select * from %s d", "dept");
            f.setOrderText("order by d.Disable_,d.Code_,d.Name_");
            MysqlQuery cdsTmp = f.open();
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(this, BomProcessEntity.class);

            // Rows are read through fetch after first(), so the loop covers the whole result set
            // even if the cursor was moved.
            cdsTmp.first();
            while (cdsTmp.fetch()) {
                // A row with an empty name is treated as holding the name in Code_. The text moves
                // into Name_, a real code is derived from it, and the row is saved before it is
                // emitted.
                if ("".equals(cdsTmp.getString("Name_"))) {
                    String strName = cdsTmp.getString("Code_");
                    String strCode = AdminTools.getDeptCodeByName(this, strName);
                    cdsTmp.edit();
                    cdsTmp.setValue("Name_", strName);
                    cdsTmp.setValue("Code_", strCode);
                    cdsTmp.post();
                    // Other tables still reference the old text as a department code, so these
                    // references are rewritten to the new code in the same transaction.
                    ReplaceDeptCode(strName, strCode);
                }

                // ShowSelf keeps only the rows whose Remark_ contains the caller's user code. The
                // check runs after the name repair, so skipped rows are still repaired.
                if (headIn.hasValue("ShowSelf"))
                    if (cdsTmp.getString("Remark_").indexOf(getUserCode()) == -1)
                        continue;

                dataOut().append();
                dataOut().current().copyValues(cdsTmp.current());

                String appUser = cdsTmp.getString("AppUser_");
                dataOut().setValue("AppName", userList.getName(appUser));
                String updateUser = cdsTmp.getString("UpdateUser_");
                dataOut().setValue("UpdateName", userList.getName(updateUser));

                //若编码是8位，则上级是空的
                if (cdsTmp.getString("Code_").length() > 8) {
                    // Codes longer than 8 characters have ancestors. The first 8 characters give
                    // the top-level department, and dropping the last 4 gives the direct parent.
                    // For "1001000110021003" these are "10010001" and "100100011002". Codes of
                    // exactly 8 characters get neither field.
                    String deptCode = cdsTmp.getString("Code_").substring(0, 8);
                    String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                    dataOut().setValue("ParentName", deptName);

                    // For a 12-character code the direct parent and the top-level department are
                    // the same, so UpName equals ParentName.
                    deptCode = cdsTmp.getString("Code_").substring(0, cdsTmp.getString("Code_").length() - 4);
                    deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                    dataOut().setValue("UpName", deptName);
                }

                // 负责人名称
                String assignee = dataOut().getString("Assignee_");
                dataOut().setValue("Assignee_name", userList.getName(assignee));
                // 工序名称
                String procCode = dataOut().getString("ProcCode_");
                dataOut().setValue("ProcName_", processList.getOrDefault(BomProcessEntity::getName_, procCode));
            }
            // The commit is needed only when the name repair above wrote rows; a plain listing
            // leaves nothing to commit.
            tx.commit();
            return true;
        }
    }

    /**
     * Creates a deputy department under PCode_, or reuses an existing one. Name matching is exact.
     * If any department already has this name, its code is returned and nothing is inserted, which
     * makes repeated calls with one name idempotent.
     */
    @DataValidates({
            @DataValidate(value = "PCode_", name = "上级部门"),
            @DataValidate(value = "Name_", name = "部门名称"),
    })
    public DataSet appendDeputeDept(IHandle handle, DataRow headIn) throws DataException {
        DataSet dataSet = new DataSet();
        String deptName = headIn.getString("Name_");
        String remark = headIn.getString("Remark_");
        String pcode = headIn.getString("PCode_");

        EntityOne<DeptEntity> dept = EntityOne.open(this, DeptEntity.class, where -> where.eq("Name_", deptName));
        if (dept.isPresent()) {
            dataSet.head().setValue("Code_", dept.get().getCode_());
            return dataSet.setOk();
        }

        // The new code is the next free 4-character child segment under pcode; see GetNewDeptCode
        // for how it is numbered.
        String deptCode = GetNewDeptCode(pcode);

        // 检查部门编码是否已存在
        EntityOne.open(this, DeptEntity.class, deptCode)
                .isPresentThrow(() -> new DataQueryException(
                        String.format(Lang.as("%s 部门代码已经存在！"), deptCode)))
                .orElseInsert(entity -> {
                    entity.setCorpNo_(getCorpNo());
                    entity.setCode_(deptCode);
                    entity.setName_(deptName);
                    entity.setAmount_(0.0);
                    entity.setDisable_(false);
                    // Departments created here are always flagged as deputy departments; Append
                    // takes the flag from the request instead.
                    entity.setDepute_(true);
                    entity.setPositions_(Lang.as("主管,员工"));
                    entity.setCalType_(DeptEntity.CalTypeEnum.计时);
                    entity.setRemark_(remark);
                    if (headIn.hasValue("EfficiencyCoefficient_")) {
                        entity.setEfficiencyCoefficient_(headIn.getDouble("EfficiencyCoefficient_"));
                    }
                    entity.setProcCode_(headIn.getString("ProcCode_"));
                    entity.setAssignee_(headIn.getString("Assignee_"));
                });
        //财务绑定
        FinanceServices.SvrAccountingObj.append.callLocal(
                this,
                DataRow.of("code_", deptCode, "name_", deptName,
                        "obj_type_", AccountingObjEntity.ObjTypeEnum.部门));

        dataSet.head().setValue("Code_", deptCode);
        return dataSet.setOk();
    }

    // 新增部门, 参数: ( Name_, PCode_, Depute_, Remark_ )
    // 并返回部门代码
    public boolean Append() throws DataValidateException, ServiceExecuteException, DataQueryException {
        // The department insert and the accounting-object registration share this transaction. If
        // the later call throws, the department row is not committed.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            String deptName = headIn.getString("Name_");
            String remark = headIn.getString("Remark_");
            boolean depute = headIn.getBoolean("Depute_");
            String pcode = headIn.getString("PCode_");
            // An empty name is rejected before any code is generated or any row is read.
            DataValidateException.stopRun(Lang.as("部门名称不允许为空！"), "".equals(deptName));

            // Without a parent code, the code is derived from the name as for a top-level
            // department. With a parent, it is the next child code under it.
            String code = "";
            if ("".equals(pcode))
                code = AdminTools.getDeptCodeByName(this, deptName);
            else
                code = GetNewDeptCode(pcode);
            // The effectively-final copy lets the insert lambda and the error message below
            // capture the code.
            String deptCode = code;

            // 检查部门名称是否已存在
            EntityOne.open(this, DeptEntity.class, where -> where.eq("Name_", deptName))
                    .isPresentThrow(() -> new DataQueryException(
                            String.format(Lang.as("%s 部门名称已经存在！"), deptName)));

            // 检查部门编码是否已存在
            EntityOne.open(this, DeptEntity.class, deptCode)
                    .isPresentThrow(() -> new DataQueryException(
                            String.format(Lang.as("%s 部门代码已经存在！"), deptCode)))
                    .orElseInsert(entity -> {
                        // New departments start with zero amount, enabled, default positions
                        // "主管,员工" and time-based pay; the caller supplies the deputy flag, remark,
                        // process and assignee.
                        entity.setCorpNo_(getCorpNo());
                        entity.setCode_(deptCode);
                        entity.setName_(deptName);
                        entity.setAmount_(0.0);
                        entity.setDisable_(false);
                        entity.setDepute_(depute);
                        entity.setPositions_(Lang.as("主管,员工"));
                        entity.setCalType_(DeptEntity.CalTypeEnum.计时);
                        entity.setRemark_(remark);
                        if (headIn.hasValue("EfficiencyCoefficient_")) {
                            entity.setEfficiencyCoefficient_(headIn.getDouble("EfficiencyCoefficient_"));
                        }
                        entity.setProcCode_(headIn.getString("ProcCode_"));
                        entity.setAssignee_(headIn.getString("Assignee_"));
                    });
            //财务绑定
            FinanceServices.SvrAccountingObj.append.callLocal(
                    this,
                    DataRow.of("code_", deptCode, "name_", deptName,
                            "obj_type_", AccountingObjEntity.ObjTypeEnum.部门));


            dataOut().head().setValue("Code_", deptCode);
            // Code_ was written to dataOut before the commit; a commit failure escapes through the
            // exception and the method never returns true.
            tx.commit();
        }
        return true;
    }

    // 修改部门
    public boolean Modify() throws DataValidateException, DataQueryException {
        // Updates an existing department by Code_. It also recalculates daily capacity when the
        // person/machine count changes, binds an unassigned process to the department, and renames
        // the linked accounting object.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            String deptCode = headIn.getString("Code_");
            String deptName = headIn.getString("Name_");
            boolean depute = headIn.getBoolean("Depute_");

            DataValidateException.stopRun(Lang.as("部门代码不允许为空！"), "".equals(deptCode));
            DataValidateException.stopRun(Lang.as("部门名称不允许为空！"), "".equals(deptName));
            // "[0-9]*" also accepts an empty string, so a missing count passes this check and is
            // later read through getInt.
            DataValidateException.stopRun(Lang.as("人(机)数必须是整数！"), !headIn.getString("PersonMachineryNum_").matches("[0-9]*"));

            EntityOne<DeptEntity> dept = EntityOne.open(this, DeptEntity.class, deptCode)
                    .isEmptyThrow(() -> new DataQueryException(
                            String.format(Lang.as("部门代码  %s 不存在！"), deptCode)));
            // Duplicate names are checked only when the name actually changes, so saving a
            // department under its own name does not collide with itself.
            if (!dept.get().getName_().equals(deptName)) {
                // 检查部门名称是否重复
                EntityMany.open(this, DeptEntity.class, where -> where.eq("Name_", deptName))
                        .isPresentThrow(() -> new DataQueryException(
                                String.format(Lang.as("%s 部门名称已经存在！"), deptName)));
            }

            // 修改部门的每日产能
            DeptEntity entity = dept.get();
            // Capacity rows are rewritten only if the stored count is null or differs from the
            // incoming one. This keeps unrelated edits from touching every calendar day.
            if (entity.getPersonMachineryNum_() == null || entity.getPersonMachineryNum_() != headIn.getInt("PersonMachineryNum_")) {
                updateDeptCapacity(deptCode, headIn.getInt("PersonMachineryNum_"));
            }

            // Fields guarded by hasValue keep their old value when omitted. Remark_, ProcCode_,
            // Assignee_, the deputy flag and PersonMachineryNum_ are always overwritten, even with
            // empty input.
            dept.update(item -> {
                if (headIn.hasValue("Name_")) {
                    item.setName_(headIn.getString("Name_"));
                    // The cached department name for this code is dropped so later lookups reload
                    // the new name.
                    MemoryBuffer.delete(BufferType.getDeptName, getCorpNo(), item.getCode_());
                }
                if (headIn.hasValue("Amount_"))
                    item.setAmount_(headIn.getDouble("Amount_"));
                if (headIn.hasValue("Disable_"))
                    item.setDisable_(headIn.getBoolean("Disable_"));
                // 修改生产部门标识
                if (headIn.hasValue("MakeDept_"))
                    item.setMakeDept_(headIn.getBoolean("MakeDept_"));
                item.setRemark_(headIn.getString("Remark_"));
                item.setDepute_(depute);

                if (headIn.hasValue("EfficiencyCoefficient_"))
                    item.setEfficiencyCoefficient_(headIn.getDouble("EfficiencyCoefficient_"));
                item.setProcCode_(headIn.getString("ProcCode_"));
                if (headIn.hasValue("CalType_")) {
                    item.setCalType_(headIn.getEnum("CalType_", DeptEntity.CalTypeEnum.class));
                }
                item.setAssignee_(headIn.getString("Assignee_"));
                // 更新人机数量
                item.setPersonMachineryNum_(headIn.getInt("PersonMachineryNum_"));
            });

            // A process is bound to this department only if it has no department yet; a process
            // that already belongs to another department is left unchanged.
            if (headIn.hasValue("ProcCode_")) {
                EntityOne<BomProcessEntity> process = EntityOne.open(this, BomProcessEntity.class, headIn.getString("ProcCode_"));
                if (process.isPresent() && Utils.isEmpty(process.get().getDeptCode_())) {
                    process.update(item -> item.setDeptCode_(deptCode));
                }
            }

            // The accounting object is looked up through the ObjCode_ read before the update, and
            // it receives the new department name.
            if (!Utils.isEmpty(entity.getObjCode_())) {
                EntityOne<AccountingObjEntity> accObj = EntityOne.open(this, AccountingObjEntity.class, entity.getObjCode_());
                if (!accObj.isEmpty()) {
                    accObj.update(Item -> Item.setName_(headIn.getString("Name_")));
                }
            }

            tx.commit();
        }
        return true;
    }

    // 修改部门的每日产能
    private void updateDeptCapacity(String deptCode, int personMachineryNum) {
        // Recomputes this department's capacity for today and every later calendar date of the
        // company. If the company has no such calendar rows, nothing is written.
        MysqlQuery dsTmp = new MysqlQuery(this);
        dsTmp.add("select * from %s", "t_make_calendar");
        dsTmp.addWhere()
                .eq("corp_no_", getCorpNo())
                .gte("date_", new FastDate())
                .build();
        dsTmp.openReadonly();
        if (dsTmp.eof()) {
            return;
        }
        // A count of zero would make every capacity zero, so it is raised to one.
        if (personMachineryNum == 0) {
            personMachineryNum = 1;
        }

        // Collects this department's own calendar rows by date. Collectors.toMap throws
        // IllegalStateException if the department has two rows for the same date.
        Map<FastDate, DataRow> map = dsTmp.records().stream().filter(item -> deptCode.equals(item.getString("dept_code_")))
                .collect(Collectors.toMap(item -> item.getFastDate("date_"), row1 -> row1));
        if (!map.isEmpty()) {
            for (FastDate date : map.keySet()) {
                DataRow row = map.get(date);
                // 编辑产能
                double coefficient = row.getDouble("coefficient_"); // 部门效率
                int work_times = row.getInt("work_times_"); // 默认工时
                updateCapacity(deptCode, personMachineryNum, date, coefficient, work_times);
            }
        }
        // The second pass handles company-wide rows (empty dept_code_ and parent_dept_). They are
        // used only for dates where the department has no calendar row of its own, so a
        // department-specific setting always wins.
        dsTmp.first();
        while (dsTmp.fetch()) {
            // This branch is deliberately empty: the matching dates were already written in the
            // loop above.
            if (deptCode.equals(dsTmp.getString("dept_code_")) && map.containsKey(dsTmp.getFastDate("date_"))) {
                // 本部门当天的日历已在上面处理
            } else if (Utils.isEmpty(dsTmp.getString("dept_code_")) && Utils.isEmpty(dsTmp.getString("parent_dept_"))
                    && !map.containsKey(dsTmp.getFastDate("date_"))) {
                double coefficient = dsTmp.getDouble("coefficient_"); // 部门效率
                int work_times = dsTmp.getInt("work_times_"); // 默认工时
                updateCapacity(deptCode, personMachineryNum, dsTmp.getFastDate("date_"), coefficient, work_times);
            }
        }
    }

    /**
     * Upserts one MakeCapacityEntity row keyed by department and date, storing capacity in
     * seconds.
     */
    private void updateCapacity(String deptCode, int personMachineryNum, FastDate date, double coefficient, int work_times) {
        EntityOne
                .open(this, MakeCapacityEntity.class, deptCode, date.getDate())
                .update(item -> {
                    // Hours become seconds, then the result is scaled by efficiency and head count
                    // and rounded up. For 8 hours, coefficient 0.9 and 5 people: 8*3600*0.9*5 =
                    // 129600.
                    item.setWork_times_(Utils.ceil(work_times * 3600 * coefficient * personMachineryNum)); // 每日产能
                    // On update the used time already scheduled is kept, and the remainder is
                    // recomputed from the new capacity.
                    item.setLeft_times_(item.getWork_times_() - item.getUsed_times_()); // 剩余产能
                })
                .orElseInsert(item -> {
                    item.setCorp_no_(getCorpNo());
                    item.setDate_(date);
                    item.setDept_code_(deptCode);
                    item.setWork_times_(Utils.ceil(work_times * 3600 * coefficient * personMachineryNum)); // 每日产能
                    // A newly created day has nothing scheduled, so the remaining capacity equals
                    // the full capacity.
                    item.setUsed_times_(0); // 各个部门在排期的耗时
                    item.setLeft_times_(item.getWork_times_() - item.getUsed_times_()); // 剩余产能 = 每日产能 - 各个部门在排期的耗时
                });
    }

    /**
     * Prepares text for a single-quoted SQL literal by doubling backslashes and single quotes.
     * Null becomes an empty string. For example, O'Neil becomes O''Neil.
     */
    private static String escapeSqlText(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // 更改部门名称以后,在一些相关表中进行替换
    private void ReplaceDeptCode(String oldDeptCode, String newDeptCode) {
        // Both codes are escaped before being formatted into the three UPDATE statements. Each
        // UPDATE is scoped to the current company.
        oldDeptCode = escapeSqlText(oldDeptCode);
        newDeptCode = escapeSqlText(newDeptCode);
        BatchScript bs = new BatchScript(this);
        // The statements are separated by semicolons and sent as one batch by exec.
        bs.add("update %s set DeptCode_='%s' where CorpNo_='%s' and DeptCode_='%s'", "TranD2H", newDeptCode, getCorpNo(), oldDeptCode);
        bs.addSemicolon();
        bs.add("update %s set DeptCode_='%s' where CorpNo_='%s' and DeptCode_='%s'", "APDeptH", newDeptCode, getCorpNo(), oldDeptCode);
        bs.addSemicolon();
        bs.add("update %s set DeptCode_='%s' where CorpNo_='%s' and DeptCode_='%s'", "TranC2H", newDeptCode, getCorpNo(), oldDeptCode);
        bs.exec();
    }

    // 根据部门名称查询部门编号, 没有则自动创建并返回此新的部门代码
    public static String GetDeptCode(CustomService owner, String deptName) throws ServiceExecuteException, DataValidateException {
        // Returns the code of the department with this exact name, creating the department first
        // if none exists. It is static so other services can call it with their own handle.
        if ("".equals(deptName))
            throw new DataValidateException(Lang.as("部门名称不允许为空！"));

        MysqlQuery cdsTmp = new MysqlQuery(owner);
        cdsTmp.add("select * from %s", "dept");
        cdsTmp.addWhere().eq("CorpNo_", owner.getCorpNo()).eq("Name_", deptName).build();
        cdsTmp.open();

        // 若部门不存在，则自动建立部门
        if (cdsTmp.eof()) {
            // A new row is appended to the empty query. Its code is derived from the name, and its
            // creator and update audit fields are set to the calling user and the current time.
            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", owner.getCorpNo());
            cdsTmp.setValue("Code_", AdminTools.getDeptCodeByName(owner, deptName));
            cdsTmp.setValue("Name_", deptName);
            cdsTmp.setValue("Amount_", 0.0);
            cdsTmp.setValue("Disable_", false);
            cdsTmp.setValue("UpdateUser_", owner.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.setValue("AppUser_", owner.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.setValue("UpdateKey_", Utils.newGuid());
            cdsTmp.post();
        }

        // Reads Code_ from the current row, which is either the first department found by name or
        // the newly posted one.
        return cdsTmp.getString("Code_");
    }

    // 根据编码规则建立新部门编码
    public String GetNewDeptCode(String pCode) throws DataValidateException {
        // Numbers children of pCode from 1001 upward. The largest existing child code of length
        // pCode+4 is read, and its trailing four-character segment is parsed. If that text is not
        // a number, the default 1000 stands, so the first child is pCode+"1001". If the largest
        // child is "100100011003", the result is "100100011004".
        int maxCode = 1000;
        String str = "";
        int aLen = pCode.length();

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select Max(Code_) as MaxCode_ from %s", "dept");
        cdsTmp.add("where CorpNo_='%s' and Code_ like '%s%%' and len(Code_)=%d",
                getCorpNo(), escapeSqlText(pCode), aLen + 4);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            str = cdsTmp.getString("MaxCode_");
            // Utils.strToIntDef returns 1000 for non-numeric text, which covers a parent that has
            // no children yet.
            maxCode = Utils.strToIntDef(Utils.copy(str, str.length() - 3, 4), 1000);
        }
        // A segment of 9999 is the highest four-digit value, so 9998 is the last maximum that
        // still allows an increment.
        if (maxCode > 9998)
            throw new DataValidateException(Lang.as("部门编码太多，生成失败！"));
        // intToStr adds no padding. The four-character width holds because numbering starts at
        // 1001 and stops before 10000.
        String deptCode = pCode + Utils.intToStr(maxCode + 1);            // 四位数编码
        // Codes longer than 28 characters are refused; with 4-character segments under an
        // 8-character root, that allows six sub-levels below the top.
        if (deptCode.length() > 28)
            throw new DataValidateException(Lang.as("部门编码长度超过28位，生成失败！"));
        return deptCode;
    }

    // AppDept 的服务定义参数:(DeptCode_,)
    // 返回此部门名称及其下级部门的部门条
    public IStatus searchDept(DataSet dataIn, DataSet dataOut) throws WorkingException {
        // Lists the direct children of DeptCode_ from the local dept table, marked type true. It
        // then appends the departments returned by the remote user-info service, marked type
        // false.
        DataRow headIn = dataIn.head();
        String deptCode = headIn.getString("DeptCode_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "dept");
        cdsTmp.add("where CorpNo_='%s' and Code_ like '%s%%'", getCorpNo(), escapeSqlText(deptCode));
        // The length filter restricts the prefix match to exactly one level down, so grandchildren
        // are excluded.
        cdsTmp.add("and length(Code_)=%d", deptCode.length() + 4);
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            dataOut.append().copyRecord(cdsTmp.current(), "Name_", "Code_");
            dataOut.setValue("type", true);
        }

        headIn.setValue("CorpNo_", this.getCorpNo());
        // The request head, with CorpNo_ added, is forwarded as is. A failed remote call aborts
        // the method with the remote message, and the rows already appended are kept in dataOut.
        DataSet ds = CspServer.target(ApiUserInfo.class).searchDept(this, headIn.toDataSet());
        if (ds.isFail()) {
            throw new WorkingException(ds.message());
        }
        while (ds.fetch()) {
            dataOut.append().copyRecord(ds.current());
            dataOut.setValue("type", false);
        }
        return success();
    }

    // 根据部门代码搜索出其下所有的员工信息
    public IStatus searchStaff(DataSet dataIn, DataSet dataOut) throws WorkingException {
        // Fetches staff of a department from the remote user-info service; an empty DeptCode_
        // falls back to a fixed department code.
        DataRow headIn = dataIn.head();
        String deptCode = headIn.getString("DeptCode_");
        if ("".equals(deptCode))
            deptCode = "1005";

        headIn.setValue("CorpNo_", getCorpNo());
        headIn.setValue("DeptCode_", deptCode); // 寻找部门只需deptCode_即可
        DataSet cdsTmp = CspServer.target(ApiUserInfo.class).searchStaff(this, headIn.toDataSet());
        if (cdsTmp.isFail()) {
            throw new WorkingException(cdsTmp.message());
        }
        while (cdsTmp.fetch()) {
            String dept = cdsTmp.getString("DeptCode_");
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            // Builds a breadcrumb for each staff member from the code's 8-, 12-, 16-character
            // prefixes. For "100100011002" the result is 总公司>name of "10010001">name of
            // "100100011002".
            StringBuffer deptNavigation = new StringBuffer(Lang.as("总公司"));
            //8位 部门代码 ；12位 部门代码 等等
            for (int codeLength = 8; codeLength <= dept.length(); codeLength = codeLength + 4) {
                deptNavigation.append(">");
                String deptCode2 = dept.substring(0, codeLength);
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode2);
                deptNavigation.append(deptName);
            }
            cdsTmp.setValue("DeptName_", deptNavigation);

            dataOut.append().copyRecord(cdsTmp.current());
        }

        return success();
    }

    // 搜索下属部门(非主要部门也将列入)
    public IStatus searchSubordinate(DataSet dataIn, DataSet dataOut) throws WorkingException, UserNotFindException {
        // Delegates to the remote searchAllDept using the current user's department. It throws
        // UserNotFindException if the user is not in the cache and WorkingException on a remote
        // failure.
        DataRow headIn = dataIn.head();

        UserInfoEntity ur = userList.get(this.getUserCode()).orElseThrow(() -> new UserNotFindException(this.getUserCode()));
        String deptCode = ur.getDeptCode_();
        headIn.setValue("DeptCode_", deptCode); // 当前用户所在部门
        headIn.setValue("CorpNo_", this.getCorpNo());
        DataSet cdsUser = CspServer.target(ApiUserInfo.class).searchAllDept(this, headIn.toDataSet());
        if (cdsUser.isFail()) {
            throw new WorkingException(cdsUser.message());
        }
        dataOut.appendDataSet(cdsUser);

        return success();
    }

    // 获取当前公司的部门与人力资源
    public IStatus getDeptAndHRList(DataSet dataIn, DataSet dataOut) {
        // Returns each enabled department that has at least one employee in the personnel table
        // with WorkStatus_ 1. distinct keeps one row per department.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select distinct p.DeptCode_,d.Name_ from %s p", "p_hr");
        ds.add("inner join %s d on p.CorpNo_=d.CorpNo_ and p.DeptCode_=d.Code_", "dept");
        ds.add("where p.CorpNo_='%s' and p.WorkStatus_=1 and d.Disable_=0", this.getCorpNo());
        ds.open();
        dataOut.appendDataSet(ds);
        return success();
    }

    /**
     * @return true=ok
     * @read Code_|部门代码
     */
    public boolean downloadSingle() throws DataValidateException {
        // Copies the single department row for Code_ into the output head; an empty code or a
        // missing row stops with a validation error.
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun(Lang.as("部门代码不允许为空"), "".equals(code));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "dept");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("Code_", code).build();
        cdsTmp.open();
        DataValidateException.stopRun(Lang.as("部门基本资料不存在"), cdsTmp.eof());
        dataOut().head().copyValues(cdsTmp.current());
        return true;
    }

    public DataSet getFleets(IHandle handle, DataRow headIn) throws DataValidateException {
        // Forwards the request head to the remote FPL department download under a token for the
        // current company. On failure, the remote message is raised as a validation error.
        ServiceSign svr = FplServices.SvrDept.download
                .callRemote(new RemoteToken(this, getCorpNo()), headIn);

        DataValidateException.stopRun(svr.dataOut().message(), svr.isFail());
        return svr.dataOut();
    }

    // 部门核算下载
    @DataValidate(value = "code_", message = "部门代码不允许为空")
    public DataSet deptAccDownload(IHandle handle, DataRow headIn) {
        //检查是否存在此部门核算,若不存在则新增
        EntityOne<SalaryDeptAccEntity> entity = EntityOne.open(handle, SalaryDeptAccEntity.class, headIn.getString("code_"));
        // The accounting row is created on first access, with all credit codes set to empty
        // strings, so the read below always finds a row.
        entity.orElseInsert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setDept_code_(headIn.getString("code_"));
            item.setCr_birth_code_("");
            item.setCr_housing_code_("");
            item.setCr_injury_code_("");
            item.setCr_medical_code_("");
            item.setCr_pension_code_("");
            item.setCr_unemployment_code_("");
        });

        DataSet dataSet = entity.dataSet();
        // The dataset is made writable so the display-only name columns below can be added without
        // saving them.
        dataSet.setReadonly(false);
        BatchCache<Acctype2Entity> findAccBatch = EntityQuery.findBatch(handle, Acctype2Entity.class);
        BatchCache<DeptEntity> dept = EntityQuery.findBatch(handle, DeptEntity.class);
        // Each account code is turned into its name through the batch cache; unknown or empty
        // codes get the cache's default.
        while (dataSet.fetch()) {
            //部门代码查名称
            String name = dept.getOrDefault(DeptEntity::getName_, headIn.getString("code_"));
            dataSet.setValue("name_", name);
            //借方科目代码查名称
            String crAccName = findAccBatch.getOrDefault(Acctype2Entity::getName_, dataSet.getString("dr_acc_code_"));
            dataSet.setValue("dr_acc_name_", crAccName);
            //养老保险费科目代码查名称
            String crPensionCode = findAccBatch.getOrDefault(Acctype2Entity::getName_, dataSet.getString("cr_pension_code_"));
            dataSet.setValue("cr_pension_name_", crPensionCode);
            //失业保险费科目代码查名称
            String crUnemploymentCode = findAccBatch.getOrDefault(Acctype2Entity::getName_, dataSet.getString("cr_unemployment_code_"));
            dataSet.setValue("cr_unemployment_name_", crUnemploymentCode);
            //医疗保险费科目代码查名称
            String crMedicalCode = findAccBatch.getOrDefault(Acctype2Entity::getName_, dataSet.getString("cr_medical_code_"));
            dataSet.setValue("cr_medical_name_", crMedicalCode);
            //生育保险费科目代码查名称
            String crBirthCode = findAccBatch.getOrDefault(Acctype2Entity::getName_, dataSet.getString("cr_birth_code_"));
            dataSet.setValue("cr_birth_name_", crBirthCode);
            //工伤保险费科目代码查名称
            String crInjuryCode = findAccBatch.getOrDefault(Acctype2Entity::getName_, dataSet.getString("cr_injury_code_"));
            dataSet.setValue("cr_injury_name_", crInjuryCode);
            //住房公积金科目代码查名称
            String crHousingCode = findAccBatch.getOrDefault(Acctype2Entity::getName_, dataSet.getString("cr_housing_code_"));
            dataSet.setValue("cr_housing_name_", crHousingCode);
        }

        // State 1 marks the result as successful for the caller.
        return entity.dataSet().setState(1);
    }

    // 部门核算修改
    @DataValidate(value = "code_", message = "部门代码不允许为空")
    public DataSet deptAccModify(IHandle handle, DataRow headIn) throws DataQueryException {
        //检查部门是否存在
        EntityOne.open(handle, DeptEntity.class, headIn.getString("code_"))
                .isEmptyThrow(() -> new DataQueryException(
                        String.format(Lang.as("部门代码：%s不存在，无法修改！"), headIn.getString("code_"))));
        //检查是否已经设定部门核算
        EntityOne<SalaryDeptAccEntity> entity = EntityOne.open(handle, SalaryDeptAccEntity.class, headIn.getString("code_"));
        //部门核算为空, 新增
        if (entity.isEmpty()) {
            //新增部门核算
            entity.orElseInsert(item -> {
                // Without an existing accounting row, one is inserted with every account code
                // taken from the request. Omitted fields become empty values.
                item.setCorp_no_(handle.getCorpNo());
                item.setDept_code_(headIn.getString("code_"));
                item.setDr_acc_code_(headIn.getString("dr_acc_code_"));
                item.setCr_birth_code_(headIn.getString("cr_birth_code_"));
                item.setCr_housing_code_(headIn.getString("cr_housing_code_"));
                item.setCr_injury_code_(headIn.getString("cr_injury_code_"));
                item.setCr_medical_code_(headIn.getString("cr_medical_code_"));
                item.setCr_pension_code_(headIn.getString("cr_pension_code_"));
                item.setCr_unemployment_code_(headIn.getString("cr_unemployment_code_"));
            });

        } else {
            //部门核算不为空， 修改
            entity.update(item -> {
                // The update overwrites all account codes from the request, so any field the
                // caller leaves out is cleared.
                item.setDept_code_(headIn.getString("code_"));
                item.setDr_acc_code_(headIn.getString("dr_acc_code_"));
                item.setCr_birth_code_(headIn.getString("cr_birth_code_"));
                item.setCr_housing_code_(headIn.getString("cr_housing_code_"));
                item.setCr_injury_code_(headIn.getString("cr_injury_code_"));
                item.setCr_medical_code_(headIn.getString("cr_medical_code_"));
                item.setCr_pension_code_(headIn.getString("cr_pension_code_"));
                item.setCr_unemployment_code_(headIn.getString("cr_unemployment_code_"));
            });
        }
        return new DataSet().setState(1);
    }

    @Description("删除部门职位")
    public DataSet deletePosition(IHandle handle, DataRow headIn) throws DataQueryException {
        // Removes one position from the comma-separated Positions_ list. Every exact match is
        // removed, and unknown names are ignored. The list is rebuilt with a trailing comma, for
        // example "主管,员工," minus 员工 becomes "主管,". String.split drops trailing empty strings, so
        // the trailing comma adds no empty entry when the list is read back.
        EntityOne<DeptEntity> dept = EntityOne.open(handle, DeptEntity.class, headIn.getString("Code_"))
                .isEmptyThrow(() -> new DataQueryException(Lang.as("未查询到此部门")));
        //将前端传入的岗位名称在entity中的去除
        String[] positions = dept.get().getPositions_().orElse("").split(",");
        List<String> positionList = new ArrayList<>(Arrays.asList(positions));
        positionList.removeIf(s -> headIn.getString("Position_").equals(s));
        StringBuffer newPosition = new StringBuffer();
        for (String position : positionList) {
            newPosition.append(String.format("%s,", position));
        }
        dept.update(item -> item.setPositions_(newPosition.toString()));
        //日志
        String deptName = dept.get().getName_();
        // The change is written to the three-month history log with the session user's name.
        HistoryLevel.Month3.append(handle, String.format(Lang.as("%s 删除了部门职位：%s-%s"), handle.getSession().getUserName(), deptName, headIn.getString("Position_")));
        return dept.dataSet().setOk();
    }

    @Description("新增部门")
    public DataSet appendPosition(IHandle handle, DataRow headIn) throws DataQueryException, DataValidateException {
        // Adds a position to the department's comma-separated list, rejecting a name that is
        // already present.
        EntityOne<DeptEntity> one = EntityOne.open(handle, DeptEntity.class, headIn.getString("Code_"))
                .isEmptyThrow(() -> new DataQueryException(Lang.as("未查询到此部门")));
        // When Positions_ is empty, split yields one empty entry, so the rebuilt list starts with
        // a comma, for example ",主管,".
        String[] positions = one.get().getPositions_().orElse("").split(",");
        for (String item : positions) {
            if (item.equals(headIn.getString("Position_")))
                throw new DataValidateException(Lang.as("部门已存在该职位"));
        }

        List<String> positionList = new ArrayList<>(Arrays.asList(positions));
        positionList.add(headIn.getString("Position_"));
        StringBuffer newPosition = new StringBuffer();
        for (String position : positionList) {
            newPosition.append(String.format("%s,", position));
        }
        one.update(item -> item.setPositions_(newPosition.toString()));
        //日志
        String deptName = one.get().getName_();
        HistoryLevel.Month3.append(handle, String.format(Lang.as("%s 新增了部门职位：%s-%s"), handle.getSession().getUserName(), deptName, headIn.getString("Position_")));
        return one.dataSet().setOk();
    }

    @Description("获取当前登录用户的部门信息")
    public DataSet getMyDept(IHandle handle, DataRow headIn) throws UserNotFindException, DataQueryException {
        // Resolves the caller's department. If the user is linked to a personnel record that has a
        // non-empty department, that department wins. Otherwise the department stored on the user
        // is used.
        UserInfoEntity userInfo = userList.get(handle.getUserCode())
                .orElseThrow(() -> new UserNotFindException(handle.getUserCode()));

        String personCode = userInfo.getPersonCode_();
        final String deptCode = Utils.isEmpty(personCode) ? userInfo.getDeptCode_() : EntityQuery.findOne(handle, PhrEntity.class, personCode)
                .map(PhrEntity::getDeptCode_).filter(item -> !Utils.isEmpty(item)).orElse(userInfo.getDeptCode_());

        // A department code that resolves to no dept row raises DataQueryException naming the
        // code.
        DeptEntity dept = EntityQuery.findOne(handle, DeptEntity.class, deptCode)
                .orElseThrow(() -> new DataQueryException(String.format(Lang.as("%s 部门基本资料不存在"), deptCode)));

        DataSet dataOut = new DataSet();
        dataOut.append().current().loadFromEntity(dept);
        return dataOut.setOk();
    }

    @Description("添加默认部门")
    public boolean appendDefault(IHandle handle, DataRow headIn) throws DataQueryException {
        // Inserts the built-in departments for the server's industry, each with a fixed code, a
        // localized name and the remark 内置部门.
        Original original = MyConfig.getOriginal(serverConfig.getIndustry());
        List<DeptEntity> deptList = new ArrayList<>();

        // The map is keyed by ordinal and holds the enum names as default text. Lang.get returns
        // the translated names under the same keys, which the loop below reads back by ordinal.
        LinkedHashMap<String, String> internalDeptEnumMap = new LinkedHashMap<>();
        for (StdCommon.InternalDeptEnum item : StdCommon.InternalDeptEnum.values()) {
            internalDeptEnumMap.put(String.valueOf(item.ordinal()), item.name());
        }
        Map<String, String> internalDeptMap = Lang.get(StdCommon.InternalDeptEnum.class, internalDeptEnumMap);

        for (StdCommon.InternalDeptEnum item : StdCommon.InternalDeptEnum.getList(original)) {
            DeptEntity entity = new DeptEntity();
            entity.setCorpNo_(getCorpNo());
            entity.setCode_(item.deptCode());
            entity.setName_(internalDeptMap.get(String.valueOf(item.ordinal())));
            entity.setAmount_(0.0);
            entity.setDisable_(false);
            entity.setDepute_(false);
            entity.setPositions_(Lang.as("主管,员工"));
            entity.setCalType_(DeptEntity.CalTypeEnum.计时);
            entity.setRemark_(Lang.as("内置部门"));
            entity.setEfficiencyCoefficient_(1.0);
            deptList.add(entity);
        }
        if (!Utils.isEmpty(deptList)) {
            // setMaximum(0) opens the entity set without loading existing rows before the batch
            // insert.
            EntityMany.open(handle, DeptEntity.class, where -> where.sqlText().setMaximum(0)).insert(deptList);
        }

        return true;
    }
}
