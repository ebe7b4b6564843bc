/*
 * Manages material cost estimate documents, each a header row (PCostEstimateHEntity) with body
 * rows (PCostEstimateBEntity) keyed by document number and sequence. Editing goes through saveHead
 * and saveBody, or modify for both; the body amounts are recalculated and their sum is written
 * back to the header. Only status 0 (draft) may be edited, and updateStatus moves a document
 * between draft, effective (1) and void (-1), with 2 used while a workflow approval is pending.
 * search, download and exportExcel read documents and fill in user, customer/supplier, part and
 * process names from batch caches. batchUpdateObj and clearObj keep the obj_tb_/obj_no_/obj_it_
 * link from effective body rows to a downstream purchase document.
 */
package com.sytenix.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import com.sytenix.pdm.entity.PCostEstimateBEntity;
import com.sytenix.pdm.entity.PCostEstimateHEntity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.pdm.entity.PartAssemblyHEntity;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.TradeServices;

/**
 * 标准成本-材料成本估价单
 */
@Component
public class SvrTranCO implements IService {

    /**
     * Turns create/update user codes into display names in search and download.
     */
    @Autowired
    private UserList userList;

    /**
     * Passes this class to ServiceSign.buildSourceCode; it is not called by any service method
     * here.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTranCO.class);
    }

    // 查询
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // Part code to part entity, built from whichever part filters (code, classes, brand, desc,
        // spec) headIn carries; it narrows the header query and supplies desc/spec below.
        Map<String, PartinfoEntity> part = new HashMap<>();
        EntityQuery.findMany(handle, PartinfoEntity.class, where -> {
            where.setDataRow(headIn).eq("Code_").eq("Class1_");
            where.eq("Class2_").eq("Class3_")
                    .eq("Brand_").eq("Desc_").eq("Spec_");
        }).forEach(item -> part.put(item.getCode_(), item));

        // 原始数据集
        DataSet dataOut = EntityQuery.findDataSet(handle, PCostEstimateHEntity.class, where -> {
                    where.setDataRow(headIn).eq("corp_no_", handle.getCorpNo());
                    where.like("tb_no_").eq("cus_code_");
                    // If no part matched, the part_code_ filter is not added, but the loop below
                    // still deletes every row whose part code is not in this map.
                    if (!part.isEmpty()) {
                        where.in("part_code_", part.keySet());
                    }
                    // With ShowAllCus on, the creator filter comes from headIn if given; otherwise
                    // users only see documents they created themselves.
                    if (ShowAllCus.isOn(handle)) {
                        where.eq("create_user_");
                    } else {
                        where.eq("create_user_", handle.getUserCode());
                    }
                    // A status of -2 or lower means "all except void": status_ -2 returns rows
                    // with status 0, 1 or 2, while status_ 1 returns only effective rows.
                    if (headIn.hasValue("status_")) {
                        if (headIn.getInt("status_") > -2)
                            where.eq("status_", headIn.getInt("status_"));
                        else
                            where.gt("status_", -1);
                    }
                })
                .setReadonly(false);

        // 关联数据 map
        BatchCache<CusInfoEntity> cus = EntityQuery.findBatch(handle, CusInfoEntity.class);
        // Customers and suppliers share the cus_code_ column, so both caches are needed and the
        // code prefix picks one.
        BatchCache<SupInfoEntity> sup = EntityQuery.findBatch(handle, SupInfoEntity.class);

        // Each header row gets its creator name, partner name, part desc/spec and, when pending,
        // the workflow audit text.
        while (dataOut.fetch()) {
            String createUser = dataOut.getString("create_user_");
            dataOut.setValue("create_name_", userList.getName(createUser));
            //客户补齐
            String cusCode = dataOut.getString("cus_code_");
            // Codes beginning with "C" are customers; any other code is looked up as a supplier.
            if (cusCode.startsWith("C")) {
                dataOut.setValue("cus_name_", cus.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            } else {
                //供应商
                dataOut.setValue("cus_name_", sup.getOrDefault(SupInfoEntity::getShortName_, cusCode));
            }
            // 补齐品名规格，不在商品筛选结果中的记录删除
            String partCode = dataOut.getString("part_code_");
            // Rows whose part is not among the filtered parts are removed from the result instead
            // of being filled in.
            PartinfoEntity partInfo;
            if (part.containsKey(partCode)) {
                partInfo = part.get(partCode);
                dataOut.setValue("desc_", partInfo.getDesc_());
                dataOut.setValue("spec_", partInfo.getSpec_());
            } else {
                dataOut.delete();
            }
            // 工作流程
            if (dataOut.getInt("status_") == 2) {
                // Status 2 is the workflow-pending state set by updateStatus1; the audit record
                // comes from a local service call that throws if it reports failure.
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord
                        .callLocal(handle, DataRow.of("TBNo_", dataOut.getString("tb_no_"), "data", ""))
                        .getHeadOutElseThrow()
                        .getString("result");
                // <br> from the audit record is replaced with &nbsp; so the result stays on one
                // line.
                dataOut.setValue("check_record", result.replace("<br>", "&nbsp;"));
            }
        }
        // Returns the filtered, name-filled header rows.
        return dataOut.setOk();
    }

    /**
     * Builds the print data set: body rows of one document with the header copied into the data
     * set head, plus partner, part, process, category and company names.
     */
    public DataSet download(IHandle handle, DataRow headIn) throws DataException {
        // Supplies the company name for the printout.
        ReportOptions app = new ReportOptions(handle);
        // 打印单据
        String tbNo = headIn.getString("tbNo");
        // A missing tbNo stops before any query; an unknown number raises DataQueryException on
        // the next line.
        DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), Utils.isEmpty(tbNo));
        EntityOne<PCostEstimateHEntity> entityH = EntityOne.open(handle, PCostEstimateHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        DataSet dsB = EntityMany.open(handle, PCostEstimateBEntity.class, tbNo)
                .dataSet().disableStorage();
        // Header values go into the body data set's head so the printout has header and lines in
        // one data set.
        dsB.head().copyValues(entityH.dataSet().current());
        DataRow head = dsB.head();

        // One cache per lookup table, reused for the header and for every body row.
        BatchCache<BomProcessEntity> proc = EntityQuery.findBatch(handle, BomProcessEntity.class);
        BatchCache<PartinfoEntity> part = EntityQuery.findBatch(handle, PartinfoEntity.class);
        BatchCache<CusInfoEntity> cus = EntityQuery.findBatch(handle, CusInfoEntity.class);
        BatchCache<SupInfoEntity> sup = EntityQuery.findBatch(handle, SupInfoEntity.class);

        // Creator and updater names are set here and set again further down from the same header
        // fields.
        String createUser = head.getString("create_user_");
        dsB.head().setValue("create_name_", userList.getName(createUser));

        String updateUser = head.getString("update_user_");
        dsB.head().setValue("update_name_", userList.getName(updateUser));

        // 客户/供应商名称 如代码以C开头则为客户，其他都为供应商
        String cusCode = head.getString("cus_code_");
        // Same rule as in search: "C" prefix means customer, anything else supplier.
        if (cusCode.startsWith("C")) {
            dsB.head().setValue("cus_name_", cus.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        } else {
            dsB.head().setValue("cus_name_", sup.getOrDefault(SupInfoEntity::getShortName_, cusCode));
        }

        // 品名
        String partCode = head.getString("part_code_");
        // descSpec joins description and spec with no separator.
        dsB.head().setValue("descSpec", part.getOrDefault(p -> p.getDesc_() + p.getSpec_(), partCode));
        dsB.head().setValue("Desc_", part.getOrDefault(PartinfoEntity::getDesc_, partCode));
        dsB.head().setValue("Spec_", part.getOrDefault(PartinfoEntity::getSpec_, partCode));

        // 创建人
        dsB.head().setValue("update_name_", userList.getName(head.getString("update_user_")));
        dsB.head().setValue("create_name_", userList.getName(head.getString("create_user_")));

        // 公司名称
        dsB.head().setValue("CorpName_", app.getCorpName());

        // Body genre_code_ values are resolved to names from PartAssemblyHEntity, not from a
        // separate category table.
        BatchCache<PartAssemblyHEntity> assemblyList = EntityQuery.findBatch(handle, PartAssemblyHEntity.class);
        while (dsB.fetch()) {
            // 品名规格处理
            String code = dsB.getString("part_code_");
            dsB.setValue("Desc_", part.getOrDefault(PartinfoEntity::getDesc_, code));
            dsB.setValue("Spec_", part.getOrDefault(PartinfoEntity::getSpec_, code));

            // 制程转中文
            String procCode = dsB.getString("proc_code_");
            dsB.setValue("proc_name_", proc.getOrDefault(BomProcessEntity::getName_, procCode));

            // 类别转中文
            String genreCode = dsB.getString("genre_code_");
            dsB.setValue("genre_name_", assemblyList.getOrDefault(PartAssemblyHEntity::getName_, genreCode));
        }
        // The caller gets body rows with the filled head and state 1.
        return dsB.setState(1);
    }

    // 头档保存(新增/修改)
    public DataSet saveHead(IHandle handle, DataRow headIn) throws DataException {
        // Creates a draft header or updates an existing draft. It returns the header data set,
        // whose tb_no_ modify uses to save the body.
        String partCode = headIn.getString("part_code_");
        DataValidateException.stopRun(Lang.as("估价料品不允许为空！"), Utils.isEmpty(partCode));
        String cusCode = headIn.getString("cus_code_");
        // The duplicate check runs only when a customer is supplied: a second estimate for the
        // same part and customer is refused, excluding the document whose tb_no_ is in headIn.
        if (headIn.hasValue("cus_code_")) {
            // 检查同一个客户是否已经为某商品开出估价单，如果已开出，则不允许再保存
            EntityOne<PCostEstimateHEntity> open = EntityOne.open(handle, PCostEstimateHEntity.class,
                    (Consumer<SqlWhere>) where -> where.setDataRow(headIn).neq("tb_no_")
                            .eq("part_code_").eq("cus_code_"));
            open.isPresentThrow(() -> {
                // 客户 xxxx 已存在料品 xxx 的估价单 xxx
                String hasNo = open.get().getTb_no_();
                return new DataQueryException(Lang.as("客户 %s 已存在料品 %s 的估价单 %s！"), cusCode, partCode, hasNo);
            });
        }

        // With no tb_no_ in the request, a new CO number is generated, so the open below finds
        // nothing and the new-document branch runs.
        String tbNo = headIn.hasValue("tb_no_") ? headIn.getString("tb_no_")
                : BuildTBNo.CreateOfTB(handle, TBType.CO);
        EntityOne<PCostEstimateHEntity> entity = EntityOne.open(handle, PCostEstimateHEntity.class, tbNo);
        PCostEstimateHEntity pCost = entity.get();
        // Existing documents may only change while in draft. Only fields the entity defines are
        // copied from the request, and status_ is restored from the stored row so a save cannot
        // change the status.
        if (entity.isPresent()) {
            DataValidateException.stopRun(String.format(Lang.as("单据 %s 不是草稿状态，不允许修改！"), tbNo),
                    pCost.getStatus_() != 0);
            DataRow row = new DataRow();
            row.copyValues(headIn, entity.dataSet().fields());
            row.setValue("status_", pCost.getStatus_());
            pCost = row.asEntity(PCostEstimateHEntity.class);
            pCost.setEntityHome(entity);
        } else {
            // New documents start as drafts dated today with amount 0 and quantity 1; num_ is
            // later the multiplier for total_amount_.
            pCost = new PCostEstimateHEntity();
            pCost.setTb_no_(tbNo).setTb_date_(new FastDate());
            pCost.setTb_(TBType.CO.name()).setPart_code_(partCode);
            pCost.setCus_code_(cusCode).setAmount_(0D).setStatus_(0);
            pCost.setManage_no_(headIn.getString("manage_no_"));
            pCost.setNum_(1D);
            pCost.setRemark_(headIn.getString("remark_"));
        }

        // 保存
        entity.post(pCost);
        // Returns the saved header, including a newly generated tb_no_.
        return entity.dataSet().setOk();
    }

    // 保存身档
    public DataSet saveBody(IHandle handle, DataSet dataIn) throws DataException {
        // Replaces the body of a draft in one transaction. Incoming rows are matched to stored
        // rows by position, amounts are recalculated, and header amount_ and total_amount_ are
        // updated.
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");
        // The row limit of 500 is checked on the request size before anything is opened.
        DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));
        DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"),
                dataIn.size() > 500);
        // Nothing is written unless commit is reached at the end, so any validation failure in the
        // loop leaves the document unchanged.
        try (Transaction tx = new Transaction(handle)) {
            // 表头
            EntityOne<PCostEstimateHEntity> entityH = EntityOne.open(handle, PCostEstimateHEntity.class,
                    tbNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("单据编号%s不存在！"), tbNo));
            // Body rows can only be saved while the header is a draft.
            DataValidateException.stopRun(String.format(Lang.as("单据 %s 不是草稿状态，不允许修改！"), tbNo),
                    entityH.get().getStatus_() != 0);
            // 表体
            EntityMany<PCostEstimateBEntity> entityB = EntityMany.open(handle, PCostEstimateBEntity.class, tbNo);
            // Stored rows keyed by it_. An incoming row whose record number equals a stored it_
            // updates that row; for example the third incoming row updates the stored row with it_
            // 3, and rows beyond the stored count are added.
            Map<Integer, PCostEstimateBEntity> map = entityB.map(PCostEstimateBEntity::getIt_);

            // 同一商品同一制程只能有一笔记录，重复则报错
            Map<String, List<DataRow>> collect = dataIn.records().stream()
                    .collect(Collectors.groupingBy(i -> i.getString("part_code_") + "`" + i.getString("proc_code_")));

            BatchCache<BomProcessEntity> proc = EntityQuery.findBatch(handle, BomProcessEntity.class);
            for (List<DataRow> val : collect.values()) {
                if (val.size() > 1) {
                    String name = proc.getOrDefault(BomProcessEntity::getName_, val.get(0).getString("proc_code_"));
                    String partCode = val.get(0).getString("part_code_");
                    throw new DataValidateException(String.format(Lang.as("商品%s已存在制程为%s的记录！"), partCode, name));
                }
            }

            // Processes not used by any incoming row, computed once before the loop; new rows with
            // no process take the first entry.
            List<BomProcessEntity> procList = EntityQuery.findMany(handle, BomProcessEntity.class).
                    stream().filter(item -> !dataIn.locate("proc_code_", item.getCode_())).toList();
            // 金额：round(组成用量 / 底数 * (1 + 损耗率) + 固定损耗, 4) * 单价
            BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
            // Running sum of body amounts, written to the header after the loop.
            double amount = 0;
            while (dataIn.fetch()) {
                String code = dataIn.getString("part_code_");
                PCostEstimateBEntity costB = entityB.newEntity();
                // Updated rows take their process, price, quantities and category from the
                // request; unit is left as stored.
                if (map.containsKey(dataIn.recNo())) { // 已存在的修改
                    // 此行数据已存在
                    costB = map.get(dataIn.recNo());
                    costB.setProc_code_(dataIn.getString("proc_code_"));
                    costB.setPrice_(dataIn.getDouble("price_"));
                    costB.setAss_num_(dataIn.getDouble("ass_num_"));
                    costB.setBase_num_(dataIn.getInt("base_num_"));
                    costB.setLose_rate_(dataIn.getDouble("lose_rate_"));
                    costB.setFixed_loss_(dataIn.getDouble("fixed_loss_"));
                    costB.setMain_material_(dataIn.getBoolean("main_material_"));
                    costB.setGenre_code_(dataIn.getString("genre_code_"));
                } else {
                    // 制程为空，则取未使用制程中的第一个
                    String procCode = dataIn.getString("proc_code_");
                    // A new row with no process takes the first unused process, and fails if every
                    // process is already in the request.
                    if (Utils.isEmpty(procCode)) {
                        DataValidateException.stopRun(String.format(Lang.as("商品 %s 已导入所有制程！"), code),
                                procList.isEmpty());
                        procCode = procList.get(0).getCode_();
                    }
                    costB.setProc_code_(procCode);

                    // New rows must refer to an existing part, which supplies the default unit and
                    // cost price.
                    PartinfoEntity part = partBatch.get(code)
                            .orElseThrow(() -> new DataQueryException(Lang.as("找不到商品%s"), code));
                    // 单位
                    if (dataIn.current().hasValue("unit_")) {
                        // A unit or price given in the request overrides the part's unit and cost
                        // price.
                        costB.setUnit_(dataIn.getString("unit_"));
                    } else {
                        costB.setUnit_(part.getUnit_());
                    }
                    if (dataIn.current().hasValue("price_")) {
                        costB.setPrice_(dataIn.getDouble("price_"));
                    } else {
                        costB.setPrice_(part.getCostUP_());
                    }
                    costB.setAss_num_(dataIn.getDouble("ass_num_"));
                    costB.setBase_num_(dataIn.getInt("base_num_"));
                    costB.setLose_rate_(dataIn.getDouble("lose_rate_"));
                    costB.setFixed_loss_(dataIn.getDouble("fixed_loss_"));
                    costB.setMain_material_(dataIn.getBoolean("main_material_"));
                    costB.setGenre_code_(dataIn.getString("genre_code_"));
                }
                // it_ is rewritten to the incoming position, so the sequence always follows the
                // order of the request; final_ is reset because edited rows are not yet effective.
                costB.setTb_no_(tbNo);
                costB.setIt_(dataIn.recNo());
                costB.setPart_code_(code);
                costB.setFinal_(false);
                // A zero base quantity is rejected before it is used as a divisor.
                DataValidateException.stopRun(String.format(Lang.as("商品 %s 的底数不允许为0！"), code),
                        costB.getBase_num_() == 0);
                // base_num_ is an int but ass_num_ is a double, so the division is not truncated.
                // Example: ass 2, base 1, loss 0.05, fixed 0.1 gives 2 × 1.05 + 0.1 = 2.2, rounded
                // to 4 decimals; at price 3 the amount is 6.6.
                double accNum = costB.getAss_num_() / costB.getBase_num_() * (1 + costB.getLose_rate_()) + costB.getFixed_loss_();
                costB.setAmount_(Utils.roundTo(accNum, -4) * costB.getPrice_());
                costB.setRemark_(dataIn.getString("remark_"));
                entityB.post(costB);
                amount += costB.getAmount_();
            }
            // 更新表头
            double fAmount = amount;
            entityH.update(item -> {
                item.setAmount_(fAmount);
                // The header total is the body sum times the header quantity; new headers start
                // with num_ 1, so both values start equal.
                item.setTotal_amount_(fAmount * item.getNum_());
            });
            // Output holds the saved body rows with the updated header in its head.
            DataSet dataOut = entityB.dataSet().disableStorage();
            dataOut.head().copyValues(entityH.dataSet().current());
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * 保存
     */
    public DataSet modify(IHandle handle, DataSet dataIn) throws DataException {
        // Saves header and body in one transaction; a body failure therefore also discards a new
        // header and its generated number.
        try (Transaction tx = new Transaction(handle)) {
            // 保存表头
            DataSet dataOut = this.saveHead(handle, dataIn.head());
            // The possibly new number is written back into the request head because saveBody reads
            // tb_no_ from there.
            dataIn.head().setValue("tb_no_", dataOut.getString("tb_no_"));
            // 保存表体
            if (!dataIn.eof()) {
                dataOut = this.saveBody(handle, dataIn);
            }
            tx.commit();
            return dataOut;
        }
    }

    // 删除明细
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws DataQueryException {
        // Deletes the body row with the given it_, renumbers the rest and recalculates the header
        // amounts.
        String tbNo = headIn.getString("tb_no_");
        int it = headIn.getInt("it_");
        // 删除单身
        EntityOne<PCostEstimateHEntity> entityH = EntityOne.open(handle, PCostEstimateHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        EntityMany<PCostEstimateBEntity> entityB = EntityMany.open(handle, PCostEstimateBEntity.class, tbNo);
        // it_ values that match no row delete nothing, but the renumbering and totals below still
        // run.
        entityB.deleteIf(item -> item.getIt_() == it);
        // 更新序号
        entityB.updateAll(item -> {
            // Renumbering keeps it_ contiguous: after deleting row 2 of rows 1, 2, 3, the old row
            // 3 becomes 2, matching the positional matching in saveBody.
            item.setIt_(item.findRecNo());
        });

        // 更新表头金额
        double totalAmount = entityB.stream()
                .mapToDouble(PCostEstimateBEntity::getAmount_).sum();
        // Header amount and total are recomputed from the remaining rows, as in saveBody.
        PCostEstimateHEntity item = entityH.get();
        item.setAmount_(totalAmount);
        item.setTotal_amount_(totalAmount * item.getNum_());
        item.post();
        return new DataSet().setOk();
    }

    // 更新生效、非生效、作废
    @DataValidate(value = "tb_no_", message = "成本估价单号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws Exception {
        // status_ -1 voids, 0 reverts to draft, 1 confirms. The header must exist and the
        // permission check runs before dispatch, all in one transaction.
        String tbNo = headIn.getString("tb_no_");
        int status = headIn.getInt("status_");
        try (Transaction tx = new Transaction(handle)) {
            // 表头
            EntityOne<PCostEstimateHEntity> entityH = EntityOne.open(handle, PCostEstimateHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
            // 表体
            this.verifyPassport(handle, status);
            EntityMany<PCostEstimateBEntity> entityB = EntityMany.open(handle, PCostEstimateBEntity.class, tbNo);
            DataSet dataOut;
            switch (status) {
                case -1 -> dataOut = this.updateStatus3(handle, entityH, entityB, tbNo);
                case 0 -> dataOut = this.updateStatus0(handle, entityH, entityB, tbNo);
                case 1 -> dataOut = this.updateStatus1(handle, entityH, entityB, tbNo);
                default ->
                    // 不存在的更新状态
                        throw new DataValidateException(Lang.as("错误的调用方式, 不存在的更新状态：") + status);
            }
            // Committed only after the chosen transition returns without throwing.
            tx.commit();
            return dataOut.setOk();
        }
    }

    // 更新为未生效
    private DataSet updateStatus0(IHandle handle, EntityOne<PCostEstimateHEntity> entityH, EntityMany<PCostEstimateBEntity> entityB, String tbNo) throws DataException {
        // Reverts an effective or workflow-pending document to draft; drafts and voided documents
        // are refused.
        PCostEstimateHEntity caH = entityH.get();
        DataValidateException.stopRun(Lang.as("不可以重复撤消单据！"), caH.getStatus_() == 0);
        // 已作废的单据不能再次撤销
        DataValidateException.stopRun(
                String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), caH.getUpdate_time_(),
                        caH.getUpdate_user_()), caH.getStatus_() == -1);
        // 工作流程
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(handle, DataRow.of("tb", TBType.CO.name()))
                .getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        // With workflow enabled for CO documents, the workflow status is updated before the body
        // is touched.
        if (workFlowEnabled) WorkflowConfig.updateFlowStatus(handle, tbNo);
        // 更新表体状态
        entityB.updateAll(item -> item.setFinal_(false));
        // A body row already linked to a downstream document (obj_no_ set) blocks the revert;
        // since commit is reached only on success, nothing from this call is committed.
        for (PCostEstimateBEntity entity : entityB) {
            if (!Utils.isEmpty(entity.getObj_no_()))
                throw new DataQueryException(Lang.as("该成本估价单已存在单据：[%s-%s]，不允许撤销"), entity.getObj_no_(), entity.getObj_it_());
            entity.setFinal_(false);
            entityB.post(entity); // 保存先
        }
        // Header goes back to draft only after every body row has passed the link check.
        entityH.update(item -> item.setStatus_(0));

        String tempStr = String.format(Lang.as("%s 撤销了生效状态的成本估价单 %s"),
                handle.getSession().getUserName(), tbNo);
        // The revert is recorded in the history log under HistoryLevel.Year1.
        HistoryLevel.Year1.append(handle, tempStr);
        return new DataSet().setOk();
    }

    // 更新为已生效
    private DataSet updateStatus1(IHandle handle, EntityOne<PCostEstimateHEntity> entityH, EntityMany<PCostEstimateBEntity> entityB, String tbNo) throws DataException {
        // 更新为已生效
        PCostEstimateHEntity caH = entityH.get();
        // Confirms a draft or workflow-pending document; already effective or voided documents are
        // refused.
        DataValidateException.stopRun(Lang.as("不可以重复确认单据！"), caH.getStatus_() == 1);
        DataValidateException.stopRun(Lang.as("已作废的单据不允许确认！"), caH.getStatus_() == -1);

        // 工作流程
        TBType tb = TBType.CO;
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(handle, DataRow.of("tb", tb.name()))
                .getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");
        // When workflow is enabled, the configured WorkflowImpl bean judges the header. If check
        // returns false, the document becomes status 2 (pending), body rows stay non-final, and
        // work_flow_ tells the caller approval is pending.
        if (workFlowEnabled) {
            String flowClass = TbUtils.getFlowClass(handle, tb);
            WorkflowImpl obj = Application.getBean(handle, flowClass);
            if (!obj.check(new DataRow().loadFromEntity(caH))) {
                entityH.update(item -> item.setStatus_(2));
                DataSet dataOut = new DataSet();
                dataOut.head().setValue("work_flow_", true);
                return dataOut.setOk();
            }
        }
        // 无需工作流程时
        entityB.updateAll(item -> item.setFinal_(true));
        entityH.update(item -> item.setStatus_(1));

        // The confirmation is recorded in the history log.
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的成本估价单 %s"),
                handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return new DataSet().setOk();
    }

    // 更新为作废
    private DataSet updateStatus3(IHandle handle, EntityOne<PCostEstimateHEntity> entityH, EntityMany<PCostEstimateBEntity> entityB, String tbNo) throws DataValidateException {
        // Voids a document; this is allowed for drafts and workflow-pending documents, while
        // effective documents must be reverted first.
        PCostEstimateHEntity caH = entityH.get();
        DataValidateException.stopRun(Lang.as("不可以重复作废单据！"), caH.getStatus_() == -1);
        DataValidateException.stopRun(Lang.as("您不可以直接作废已生效的单据！"), caH.getStatus_() == 1);
        // Only the header status changes; body rows are left as they are.
        entityH.update(item -> item.setStatus_(-1));

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的成本估价单 %s"),
                handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return new DataSet().setOk();
    }

    /**
     * Maps the requested status to a permission on the make.stdcost.material passport: -1 needs
     * recycle, 0 cancel, 1 finish.
     */
    private void verifyPassport(IHandle handle, int status) throws DataValidateException {
        // 权限配置
        PassportRecord ps = new PassportRecord(handle, "make.stdcost.material");
        // Stays false for any other status, so those are always refused.
        boolean permission = false;
        String msg = switch (status) {
            case -1 -> {
                permission = ps.isRecycle();
                yield Lang.as("作废");
            }
            case 0 -> {
                permission = ps.isCancel();
                yield Lang.as("撤销");
            }
            case 1 -> {
                permission = ps.isFinish();
                yield Lang.as("生效");
            }
            default -> "";
        };
        // %s and %1$s both refer to the action name, which appears twice in the message.
        DataValidateException.stopRun(String.format(Lang.as("您没有成本估价单的%s权限，不允许%1$s！"), msg), !permission);
    }

    // 导出excel
    public DataSet exportExcel(IHandle handle, DataRow headIn) throws DataException {
        // headMap keeps the headers in query order, keyed by number, so each body row can find its
        // header.
        LinkedHashMap<String, DataRow> headMap = new LinkedHashMap<>();
        // tb_no_ in headIn holds a list of document numbers.
        List<String> tbNos = DitengCommon.castList(headIn.getValue("tb_no_"), String.class);
        EntityQuery.findDataSet(handle, PCostEstimateHEntity.class, where -> where.in("tb_no_", tbNos))
                .forEach(row -> headMap.put(row.getString("tb_no_"), row));

        // Fails if none of the requested numbers exist.
        DataValidateException.stopRun(Lang.as("数据异常，请重新查询后再执行导出！"), headMap.isEmpty());
        DataSet dsBody = EntityQuery.findDataSet(handle, PCostEstimateBEntity.class, where -> where.in("tb_no_", tbNos));
        // Body fields copied unchanged into each export row.
        String[] copy = {"unit_", "ass_num_", "base_num_", "lose_rate_", "fixed_loss_", "main_material_", "remark_"};

        BatchCache<BomProcessEntity> proc = EntityQuery.findBatch(handle, BomProcessEntity.class);
        BatchCache<PartinfoEntity> part = EntityQuery.findBatch(handle, PartinfoEntity.class);
        DataSet dataOut = new DataSet();
        // One export row per body row, holding the header's part, the body row's component part
        // and the process name.
        for (DataRow item : dsBody) {
            DataRow head = headMap.get(item.getString("tb_no_"));
            dataOut.append();
            String partCode = head.getString("part_code_");
            // 商品号码(Y)，品名(随)，规格(随）
            dataOut.setValue("part_code_", partCode);
            // manage_no_ in the export carries the document number, not the header's manage_no_.
            dataOut.setValue("manage_no_", head.getString("tb_no_"));
            // Desc and spec fall back to the part code when the part is not in the cache; the same
            // rule applies to the component part below.
            part.get(partCode).ifPresentOrElse(i -> {
                dataOut.setValue("desc_", i.getDesc_());
                dataOut.setValue("spec_", i.getSpec_());
            }, () -> {
                dataOut.setValue("desc_", partCode);
                dataOut.setValue("spec_", partCode);
            });
            dataOut.copyRecord(item, copy);
            // 组件料号(Y)，品名(随)，规格(随）
            dataOut.setValue("l_part_ode_", item.getString("part_code_"));
            part.get(dataOut.getString("l_part_ode_")).ifPresentOrElse(i -> {
                dataOut.setValue("l_desc_", i.getDesc_());
                dataOut.setValue("l_spec_", i.getSpec_());
            }, () -> {
                dataOut.setValue("l_desc_", item.getString("part_code_"));
                dataOut.setValue("l_spec_", item.getString("part_code_"));
            });
            // 工序(知道）
            String procName = proc.getOrDefault(BomProcessEntity::getName_, item.getString("proc_code_"));
            dataOut.setValue("proc_name_", procName);
            // The process name fills both proc_name_ and t_proc_name_.
            dataOut.setValue("t_proc_name_", procName);
            // 单耗类别
            dataOut.setValue("genre_", "");
        }
        return dataOut.setOk();
    }

    // 更新工作流为待生效
    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean updateFlowHB(IHandle handle, DataRow headIn) throws DataException {
        // Calls WorkflowConfig.updateFlowH_B first, then returns the header to draft unless it has
        // already become effective.
        String tbNo = headIn.getString("tb_no_");
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        // 表头
        EntityOne<PCostEstimateHEntity> one = EntityOne.open(handle, PCostEstimateHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException(Lang.as("找不到单据编号：%s"), tbNo));
        PCostEstimateHEntity headEntity = one.get();

        // An effective document is refused even though the workflow update above has already run.
        if (headEntity.getStatus_() == 1) {
            throw new DataQueryException(String.format(Lang.as("单据 %s 已生效，不允许撤销，请重新进入此页面！"), tbNo));
        }
        // 更新为待生效后的处理,还原状态
        one.update(item -> item.setStatus_(0));
        return true;
    }

    // 生成采购计划后 同步单据编号
    public boolean batchUpdateObj(IHandle handle, DataSet dataIn) throws DataException {
        // Records, for each request row, the downstream document type, number and sequence on the
        // body row identified by tb_no_ and it_.
        try (Transaction tx = new Transaction(handle)) {
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("tb_no_");
                String it = dataIn.getString("it_");
                EntityOne<PCostEstimateBEntity> one = EntityOne.open(handle, PCostEstimateBEntity.class,
                        tbNo, it);
                PCostEstimateBEntity entity = one.get();
                // Only final (effective) body rows may be linked; one non-final row stops the loop
                // and the commit below is never reached.
                if (!entity.getFinal_()) {
                    throw new DataValidateException(Lang.as("该单据未生效，不允许生成采购订单"));
                }
                entity.setObj_tb_(dataIn.getString("obj_tb_"));
                entity.setObj_no_(dataIn.getString("obj_no_"));
                entity.setObj_it_(dataIn.getInt("obj_it_"));
                one.post(entity);
            }
            // All links are committed together after every row has passed.
            tx.commit();
        }
        return true;
    }

    /**
     * Keeps links in step after a change to a downstream document: body rows whose obj_no_ equals
     * TBNo_ are adjusted.
     */
    @DataValidates({
            @DataValidate(value = "TBNo_", name = "单据编号"),
            @DataValidate(value = "It_", name = "单序")
    })
    public boolean clearObj(IHandle handle, DataRow headIn) {
        // 删除采购单后，C的成本同步
        String tbNo = headIn.getString("TBNo_");
        // It_ is the sequence of the downstream line that was deleted.
        int it = headIn.getInt("It_");
        EntityMany<PCostEstimateBEntity> many = EntityMany.open(handle, PCostEstimateBEntity.class,
                (Consumer<SqlWhere>) where -> where.eq("obj_no_", tbNo));
        for (PCostEstimateBEntity entity : many) {
            // When a downstream line is deleted, links to later lines move down by one and the
            // link to the deleted line is cleared. Example with It_ 3: obj_it_ 5 becomes 4, 3 is
            // cleared, 2 is kept.
            if (headIn.getBoolean("IsDelete_")) {
                if (entity.getObj_it_() > it) {
                    entity.setObj_it_(entity.getObj_it_() - 1);
                } else if (entity.getObj_it_() == it) {
                    entity.setObj_tb_(null);
                    entity.setObj_no_(null);
                    entity.setObj_it_(null);
                }
            } else {
                // Without IsDelete_, every link to this downstream document is cleared.
                entity.setObj_tb_(null);
                entity.setObj_no_(null);
                entity.setObj_it_(null);
            }
            // Each body row is saved on its own; this method opens no transaction.
            many.post(entity);
        }
        return true;
    }
}
